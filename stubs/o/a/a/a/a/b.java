// Stand-in for the synthesizer library's checked exception for invalid MIDI data (a port of
// javax.sound.midi under shrunk names, which no registry here serves).
package o.a.a.a.a;

public class b extends Exception {
    public b(String message) {
        super(message);
    }
}
