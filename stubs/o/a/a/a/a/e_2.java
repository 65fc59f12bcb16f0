// Stand-in for the synthesizer library's checked exception for a synthesizer that is not
// available (a port of javax.sound.midi under shrunk names, which no registry here serves).
package o.a.a.a.a;

public class e_2 extends Exception {
}
