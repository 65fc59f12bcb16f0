// Stand-in for the synthesizer library's MIDI receiver (a port of javax.sound.midi under shrunk
// names, which no registry here serves): a(message, timeStamp) hands it one message, and a
// timeStamp of -1 means at once.
package o.a.a.a.a;

public interface g_2 {
    void a(h_2 message, long timeStamp);
}
