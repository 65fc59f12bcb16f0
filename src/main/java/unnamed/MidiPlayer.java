/*
 * Plays a list of notes through a software synthesizer loaded from a SoundFont file, on a
 * wall-clock schedule. loadMidi must run first to create the synthesizer and its receiver. start
 * then turns the playlist into timed note-on and note-off events and launches a high-priority
 * thread that sleeps until each event is due and sends it. The caller and the player thread share
 * the events list, the event index and the volatile state; stop moves the state off RUNNING,
 * interrupts the thread and waits for it, and the thread silences notes still sounding before
 * marking the player STOPPED.
 */
package unnamed;

import android.util.Log;

import com.sun.media.sound.SF2Soundbank;
import com.sun.media.sound.SoftSynthesizer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

public class MidiPlayer {

    /**
     * start accepts a playlist only in STOPPED; WAITING_TO_START covers the gap until the player
     * thread sets RUNNING, and any state other than RUNNING ends the playback loop.
     */
    enum PlayerState {STOPPED, WAITING_TO_START, RUNNING, WAITING_TO_STOP}


    private SoftSynthesizer synthesizer = null;
    private Receiver receiver = null;
    private PlayerThread playerThread = null;
    /**
     * The order of this list is the order in which events are sent, and eventIndex points at the
     * next one to send.
     */
    ArrayList<MidiEvent> events;
    int eventIndex;

    volatile PlayerState state = PlayerState.STOPPED;

    /**
     * Each non-negative playlist entry becomes a note-on at startTs plus its index times speedInMs
     * and a note-off 80 ms before the next slot; negative entries add no events but still use up
     * their slot. With startTs 1000 and speedInMs 500, the entry at index 2 sounds from 2000 to
     * 2420.
     */
    private void calculateEvents(long startTs, int speedInMs, short[] playlist) {
        events = new ArrayList<>();

        for (int note_ind = 0; note_ind < playlist.length; note_ind++) {
            short note = playlist[note_ind];

            if (note >= 0) {
                MidiEvent e;

                e = new MidiEvent();
                e.note = note;
                e.isOn = true;
                e.timestamp = startTs + speedInMs * note_ind;
                events.add(e);

                e = new MidiEvent();
                e.note = note;
                e.isOn = false;
                e.timestamp = events.get(events.size() - 1).timestamp + speedInMs - 80;
                events.add(e);

                Log.i("MIDIPLAYER.calculateEvents()", "midi = " + e.note + " start ts = " + events.get(events.size() - 2).timestamp + " stop  ts = " + events.get(events.size() - 1).timestamp);
            }
        }
        eventIndex = 0;
    }


    /**
     * Any exception reaches loadMidi before receiver is assigned, so after a failed first load
     * start refuses to run.
     */
    private void loadSoundbank(String soundbankFileName) throws IOException, MidiUnavailableException {
        File soundbankFile = new File(soundbankFileName);
        SF2Soundbank soundbank = new SF2Soundbank(soundbankFile);
        synthesizer = new SoftSynthesizer();
        synthesizer.open();
        synthesizer.loadAllInstruments(soundbank);

        synthesizer.getChannels()[0].programChange(0);
        synthesizer.getChannels()[1].programChange(1);

        receiver = synthesizer.getReceiver();
    }


    /**
     * Sends on channel 0 at full velocity with time stamp -1, which javax.sound.midi uses for no
     * time stamp, so the synthesizer acts on it as it arrives; an invalid note number is only
     * logged.
     */
    private void sendNote(int note, boolean on) {
        try {
            ShortMessage message = new ShortMessage();
            // On channel 0 with velocity 127.
            message.setMessage(on ? ShortMessage.NOTE_ON : ShortMessage.NOTE_OFF, 0, note, 127);
            receiver.send(message, -1);
            Log.d("Play MIDI", (on ? "START" : "STOP") + note + " @" + System.currentTimeMillis());
        } catch (InvalidMidiDataException e) {
            e.printStackTrace();
        }
    }


    public void loadMidi(String soundbankFileName) {
        Log.i("MIDIPLAYER", "loadMidi()");

        try {
            loadSoundbank(soundbankFileName);
            ShortMessage message = new ShortMessage();
            // In General MIDI, controller 91 is the reverb send level, so this turns reverb off on
            // channel 0.
            message.setMessage(ShortMessage.CONTROL_CHANGE, 0, 91, 0); // controller 91 set to 0
            receiver.send(message, -1);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidMidiDataException | MidiUnavailableException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns {0} once the thread is launched, or {1} if loadMidi has not produced a synthesizer
     * and receiver or the player is not STOPPED. The check and the move to WAITING_TO_START share
     * one lock, so two concurrent calls cannot both start a thread.
     */
    public long[] start(long startTs, int speedInMs, short[] playlist) {
        Log.i("MIDIPLAYER.start()", "startTs: " + startTs + ",  millisPerNote: " + speedInMs + ", playlistLength: " + playlist.length + ", playlist: " + Arrays.toString(playlist));
        if (synthesizer == null || receiver == null) {
            Log.i("MIDIPLAYER.start()", "ERROR: synthesizer/receiver not initialized.");
            return new long[]{1};
        }

        synchronized (this) {
            if (this.state != PlayerState.STOPPED) {
                Log.i("MIDIPLAYER.start()", "ERROR: can only start if in state stopped.");
                return new long[]{1};
            }
            this.state = PlayerState.WAITING_TO_START;
        }

        calculateEvents(startTs, speedInMs, playlist);

        playerThread = new PlayerThread();
        playerThread.setPriority(Thread.MAX_PRIORITY);
        playerThread.start();
        Log.i("MIDIPLAYER.start()", "OK: midi player started.");
        return new long[]{0};
    }


    /**
     * Only a RUNNING player is asked to stop through the state, but any existing thread is
     * interrupted and joined for up to one second, and the state is forced to STOPPED afterwards
     * even if the thread is still alive.
     */
    public void stop() {
        synchronized (this) {
            if (this.state == PlayerState.RUNNING) {
                this.state = PlayerState.WAITING_TO_STOP;
                Log.i("MIDIPLAYER.stop()", "OK: setting to state WAITING_TO_STOP");
                if (!playerThread.isAlive()) {
                    Log.i("MIDIPLAYER.stop()", "WATCHOUT, player_thread.isAlive() == false already");
                }
            } else {
                Log.i("MIDIPLAYER.stop()", "ERROR: can only stop if in state running.");
            }
        }
        if (playerThread != null) {
            // The interrupt wakes the thread from its sleep between events instead of letting it
            // wait for the next event time.
            playerThread.interrupt();
            try {
                playerThread.join(1000);
            } catch (InterruptedException e) {
            }
            if (playerThread.isAlive()) {
                Log.i("MIDIPLAYER.stop()", "failed to stop PlayerThread in time");
            }
        }
        playerThread = null;
        this.state = PlayerState.STOPPED;
        Log.i("MIDIPLAYER.stop()", "STOPPED");
    }


    /**
     * activeNotes holds notes whose note-on was sent without a matching note-off, so ending early
     * still silences them.
     */
    class PlayerThread extends Thread {
        HashSet<Short> activeNotes = new HashSet<Short>();

        private void stopActiveNotes() {
            if (activeNotes.size() > 0) {
                Log.i("MIDIPLAYER.cleanup()", "will stop " + activeNotes.size() + " notes");

                for (short note : activeNotes) {
                    sendNote(note, false);
                }
            }
        }

        private void playNextEvent() {
            Log.i("MIDIPLAYER.process()", "tick.");
            MidiEvent event = events.get(eventIndex);
            sendNote(event.note, event.isOn);
            if (event.isOn) {
                activeNotes.add(event.note);
            } else {
                activeNotes.remove(event.note);
            }
            eventIndex++;
        }

        @Override
        public void run() {
            state = PlayerState.RUNNING;

            // An event is sent once its timestamp has passed, otherwise the thread sleeps exactly
            // until it is due; late events are therefore sent back to back with no sleep between
            // them.
            while (!isInterrupted() && state == PlayerState.RUNNING && eventIndex < events.size()) {
                long nowTs = System.currentTimeMillis();
                long nextTs = events.get(eventIndex).timestamp;

                if (nowTs >= nextTs) {
                    Log.i("MIDIPLAYER awoke", "late = " + (nowTs - nextTs));
                    playNextEvent();
                    Log.i("MIDIPLAYER process", "took = " + (System.currentTimeMillis() - nowTs));
                } else {
                    long sleepTs = nextTs - nowTs;
                    Log.i("MIDIPLAYER sleep", "" + sleepTs);
                    try {
                        Thread.sleep(sleepTs);
                    } catch (InterruptedException e) {
                        // midi_player has called interrupt() on this thread
                        Log.i("MIDIPLAYER Thread", "interrupted from the sleep");
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }

            stopActiveNotes();
            Log.i("MIDIPLAYER Thread", "leaving state RUNNING");
            // Setting STOPPED here lets start accept a new playlist after one ends on its own
            // without stop.
            state = PlayerState.STOPPED;
        }
    }


    /**
     * timestamp is compared against System.currentTimeMillis, and isOn selects note-on or
     * note-off.
     */
    class MidiEvent {
        public Boolean isOn;
        public short note;
        public long timestamp;
    }


}
