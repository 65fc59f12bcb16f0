// Stand-in for one channel of the synthesizer library's synthesizer (see m1): its program, its
// controllers and the notes that sound on it.
package g.a.a.a.a.a;

import java.util.Set;
import java.util.TreeSet;

public class MidiChannel {
    int program;
    final int[] controllers = new int[128];
    private final Set<Integer> notes = new TreeSet<>();

    /** Program change. */
    public void e(int program) {
        this.program = program;
    }

    /** A velocity of 0 turns the note off, as in MIDI. */
    synchronized void noteOn(int note, int velocity) {
        if (velocity > 0) {
            notes.add(note);
        } else {
            notes.remove(note);
        }
    }

    /** The notes that sound now. */
    public synchronized Set<Integer> sounding() {
        return new TreeSet<>(notes);
    }
}
