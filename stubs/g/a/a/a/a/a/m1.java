// Stand-in for the synthesizer library's software synthesizer (an Android port of
// javax.sound.midi under shrunk names, which no registry here serves). It renders no sound, as no
// machine here has a sound device: it keeps the state that its messages set, in its channels.
package g.a.a.a.a.a;

import javax.sound.midi.Instrument;
import javax.sound.midi.ShortMessage;

import o.a.a.a.a.g_2;

public class m1 {
    private MidiChannel[] channels;
    private Instrument[] instruments = new Instrument[0];

    /** Opens the synthesizer with its 16 channels. */
    public void v() {
        channels = new MidiChannel[16];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new MidiChannel();
        }
    }

    /** Loads all the bank's instruments. */
    public void s(k0 bank) {
        instruments = bank.soundbank.getInstruments();
    }

    public MidiChannel[] d() {
        return channels;
    }

    /** The receiver: applies each message to the channel that it names. */
    public g_2 l() {
        return (message, timeStamp) -> {
            MidiChannel channel = channels[message.getChannel()];
            int data1 = message.getData1();
            int data2 = message.getData2();
            switch (message.getCommand()) {
                case ShortMessage.NOTE_ON:
                    channel.noteOn(data1, data2);
                    break;
                case ShortMessage.NOTE_OFF:
                    channel.noteOn(data1, 0);
                    break;
                case ShortMessage.CONTROL_CHANGE:
                    channel.controllers[data1] = data2;
                    break;
                case ShortMessage.PROGRAM_CHANGE:
                    channel.e(data1);
                    break;
                default:
                    break;
            }
        };
    }
}
