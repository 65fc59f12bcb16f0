// Stand-in for the synthesizer library's SoundFont 2 bank (an Android port of javax.sound.midi
// under shrunk names, which no registry here serves). The JDK's javax.sound.midi reads the file.
package g.a.a.a.a.a;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Soundbank;

public class k0 {
    final Soundbank soundbank;

    /**
     * Throws IOException for a missing file and for one that is not a SoundFont 2 bank (a RIFF
     * file of form "sfbk"), which the JDK alone would also take, a WAV file among them.
     */
    public k0(File file) throws IOException {
        byte[] head = new byte[12];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(head);
        }
        String riff = new String(head, StandardCharsets.US_ASCII);
        if (!riff.startsWith("RIFF") || !riff.endsWith("sfbk")) {
            throw new IOException(file + " is not a SoundFont 2 bank");
        }
        try {
            soundbank = MidiSystem.getSoundbank(file);
        } catch (InvalidMidiDataException e) {
            throw new IOException(e);
        }
    }
}
