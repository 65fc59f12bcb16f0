// Stand-in for the synthesizer library's short MIDI message (a port of javax.sound.midi under
// shrunk names, which no registry here serves), handed on to the JDK's ShortMessage.
package o.a.a.a.a;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.ShortMessage;

public class h_2 extends ShortMessage {
    public void s(int command, int channel, int data1, int data2) throws b {
        try {
            setMessage(command, channel, data1, data2);
        } catch (InvalidMidiDataException e) {
            throw new b(e.getMessage());
        }
    }
}
