/*
 * Drives MainActivity as its Dart side would: each test launches the activity under Robolectric
 * and sends named calls, with argument maps, on the earmuscle_helper channel through the
 * FlutterView. An error reply comes back as a thrown IllegalStateException. The MIDI tests inspect
 * the player's synthesizer voices by reflection, the recording tests read back the WAV file, and
 * the pitch tests feed a Microphone and poll getReadings. Calls carry absolute wall-clock
 * milliseconds, and the tests sleep to fixed offsets from them. They expect blocks of 3528 samples
 * (7056 bytes), 80 ms at 44100 samples a second.
 */
package com.tordador.earmuscle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ComponentName;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sound.midi.Synthesizer;
import javax.sound.midi.VoiceStatus;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import unnamed.MidiPlayer;

/** Each job through MainActivity's channel, as the Dart side calls it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The MIDI tests load this SoundFont from the machine's file system, so it must be installed
     * there.
     */
    private static final String SOUNDFONT = "/usr/share/sounds/sf2/TimGM6mb.sf2";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    @Before
    public void launch() {
        // With an empty sound, every AudioRecord the activity reads hears zeros; a test that needs
        // sound installs its own Microphone before the call that starts reading.
        ShadowAudioRecord.setSourceProvider(new Microphone(new short[0]));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopAll() {
        // Long.MAX_VALUE outranks every id the tests use, because a stop whose id is older than
        // the held one is answered 0 and does nothing.
        call("midi_stop");
        call("stop_recording", "myID", Long.MAX_VALUE);
        call("stop_audio", "myID", Long.MAX_VALUE);
    }

    private Object call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Arguments come as key, value pairs: an odd count overruns the array, and a key that
            // is not a String fails the cast.
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return activity.getFlutterView().invokeMethod("flutter.native/earmuscle_helper", method, arguments);
    }

    private Object startAudio(long id, int sampleRate, List<?> skippableBlocks) {
        // The thresholds are sent as integers in thousandths: getParams later shows 150 as
        // yin_score_threshold = 0.15.
        return call("start_audio", "myID", id, "yinScoreThreshold", 150, "yinRmsThreshold", 100,
                "sampleRate", sampleRate, "skippableBlocks", skippableBlocks);
    }

    private static void sleepUntil(long time) throws InterruptedException {
        // A moment already past clamps to zero, so the method returns at once instead of
        // Thread.sleep throwing on a negative time.
        Thread.sleep(Math.max(0, time - System.currentTimeMillis()));
    }

    private static void assertRefused(Runnable call) {
        try {
            call.run();
            fail("no error reply");
        } catch (IllegalStateException e) {
            // An obsolete recording id and an obsolete tracker id are both refused with this same
            // code, so assertRefused serves both.
            assertEquals("TRIED TO start_audio() with an obsolete tid", e.getMessage());
        }
    }

    // The start

    @Test
    public void launchesFromItsManifestAndAnswersOnTheChannel() throws Exception {
        assertEquals("com.tordador.earmuscle", activity.getPackageName());
        activity.getPackageManager().getActivityInfo(new ComponentName(activity, MainActivity.class), 0);
        assertEquals(0, call("midi_stop"));
    }

    // MIDI playback

    private Synthesizer synthesizer() throws Exception {
        // MidiPlayer keeps its synthesizer private, so the field is read by reflection; it is null
        // after a file that is no SoundFont, as a test below expects.
        Field field = MidiPlayer.class.getDeclaredField("synthesizer");
        field.setAccessible(true);
        return (Synthesizer) field.get(MainActivity.getMidiPlayer(activity));
    }

    /**
     * The notes that sound on channel 0, each with its voice's level: a held note keeps its
     * level, and a released one fades.
     */
    private Map<Integer, Integer> sounding() throws Exception {
        Map<Integer, Integer> notes = new TreeMap<>();
        for (VoiceStatus voice : synthesizer().getVoiceStatus()) {
            if (voice.active && voice.channel == 0) {
                notes.put(voice.note, voice.volume);
            }
        }
        return notes;
    }

    @Test
    public void playsThePlaylistOnChannelZeroInItsSlots() throws Exception {
        assertEquals(0, call("load_midi", "path", SOUNDFONT));
        // Slots are 400 ms long from start: note 60 in 0–400, the rest (-1) in 400–800 and note 64
        // in 800–1200; the 300 ms lead lets the call arrive before the first slot.
        long start = System.currentTimeMillis() + 300;
        call("midi_start", "startTs", start, "millisPerNote", 400, "playlist", Arrays.asList(60, -1, 64));
        sleepUntil(start - 60);
        assertTrue(sounding().isEmpty());
        sleepUntil(start + 60);
        int held = sounding().get(60);
        sleepUntil(start + 260);
        assertEquals(Collections.singletonMap(60, held), sounding());
        // At 380 ms, still inside the slot, the level must already have dropped, so the note is
        // released before its slot ends.
        sleepUntil(start + 380);
        assertTrue(sounding().get(60) < held);
        sleepUntil(start + 740);
        assertFalse(sounding().containsKey(64));
        sleepUntil(start + 860);
        held = sounding().get(64);
        sleepUntil(start + 1060);
        assertEquals(held, (int) sounding().get(64));
        sleepUntil(start + 1180);
        assertTrue(sounding().get(64) < held);
    }

    @Test
    public void stopSilencesWhatSounds() throws Exception {
        call("load_midi", "path", SOUNDFONT);
        long start = System.currentTimeMillis() + 100;
        // Slots of 1000 ms hold 60, then 62; the stop falls 200 ms into the first one.
        call("midi_start", "startTs", start, "millisPerNote", 1000, "playlist", Arrays.asList(60, 62));
        sleepUntil(start + 200);
        int held = sounding().get(60);
        call("midi_stop");
        Thread.sleep(100);
        assertTrue(sounding().get(60) < held);
        // At 1200 ms the second slot is under way, so the absence of 62 shows that the stop also
        // cancels notes still to come.
        sleepUntil(start + 1200);
        assertFalse(sounding().containsKey(62));
    }

    @Test
    public void aFileThatIsNoSoundFontLeavesNothingToPlay() throws Exception {
        File wav = folder.newFile("tone.wav");
        AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
        // 0.1 s of silence: 4410 mono frames of 2 bytes make 8820 bytes.
        byte[] samples = new byte[8820];
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, 4410),
                AudioFileFormat.Type.WAVE, wav);
        call("load_midi", "path", wav.getPath());
        call("midi_start", "startTs", System.currentTimeMillis(), "millisPerNote", 100, "playlist", Arrays.asList(60));
        // Neither call replied an error, since call would have thrown; the player is simply left
        // without a synthesizer.
        assertNull(synthesizer());
    }

    // Recording to WAV

    private File recordingOf(String path, int blocks) throws Exception {
        File file = new File(path);
        // Polls every 20 ms, for at most 2 s, until the file holds the 44-byte header plus 7056
        // bytes per block; if that size never comes, it returns anyway and the length assertion
        // fails.
        for (int i = 0; i < 100 && file.length() < 44 + blocks * 7056; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(50);
        return file;
    }

    @Test
    public void recordsTheBlocksHeardAfterTheDeadlineToWav() throws Exception {
        short[] ramp = new short[44100 * 2];
        for (int i = 0; i < ramp.length; i++) {
            // Each sample holds its own index, wrapping as a short, so a recorded sample shows
            // where in the sound it came from.
            ramp[i] = (short) i;
        }
        Microphone microphone = new Microphone(ramp);
        ShadowAudioRecord.setSourceProvider(microphone);
        String path = folder.getRoot() + "/take.wav";
        long deadline = System.currentTimeMillis() + 300;
        long[] reply = (long[]) call("start_recording", "myID", 1000L, "filename", path,
                "start_timestamp", deadline, "num_blocks", 3);
        assertEquals(3, reply.length);
        assertTrue(reply[0] <= reply[1] && reply[2] >= 0);

        byte[] wav = Files.readAllBytes(recordingOf(path, 3).toPath());
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size 36 + 21168 = 21204, a 16-byte PCM (1) fmt chunk, 1 channel, 44100 Hz, 88200
        // bytes a second, 2-byte frames of 16 bits, and 3 × 7056 = 21168 data bytes.
        header.put("RIFF".getBytes()).putInt(36 + 3 * 7056).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(3 * 7056);
        assertEquals(44 + 3 * 7056, wav.length);
        assertArrayEquals(header.array(), Arrays.copyOf(wav, 44));
        short[] samples = new short[3 * 3528];
        ByteBuffer.wrap(wav, 44, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        for (int i = 0; i < samples.length; i++) {
            // Consecutive values, compared as shorts so the wrap matches: the three blocks are
            // recorded with no gap or repeat.
            assertEquals((short) (samples[0] + i), samples[i]);
        }
        // The first sample's index, read unsigned, divided by 3528 gives its block, and a
        // remainder of 0 shows the recording starts on a block boundary: 14112, for example, is
        // block 4.
        int first = (samples[0] & 0xffff) / 3528;
        assertEquals(0, (samples[0] & 0xffff) % 3528);
        // Indexing blocks by block number assumes that every read was one 3528-sample block. The
        // block before was heard in full by the deadline and the first recorded block finished
        // after it, with a 5 ms allowance.
        assertTrue(first > 0 && microphone.blocks.get(first - 1)[1] <= deadline);
        assertTrue(microphone.blocks.get(first)[1] >= deadline - 5);
    }

    @Test
    public void aDeadlineTooCloseRecordsNothing() throws Exception {
        String path = folder.getRoot() + "/late.wav";
        long[] reply = (long[]) call("start_recording", "myID", 1000L, "filename", path,
                "start_timestamp", System.currentTimeMillis() + 50, "num_blocks", 1);
        // A deadline only 50 ms away gets a two-entry reply whose second entry is -2, and no file
        // is created.
        assertEquals(2, reply.length);
        assertEquals(-2, reply[1]);
        Thread.sleep(300);
        assertFalse(new File(path).exists());
    }

    @Test
    public void anOlderRecordingIdNeitherReplacesNorStopsTheHeldOne() throws Exception {
        String path = folder.getRoot() + "/held.wav";
        call("start_recording", "myID", 2000L, "filename", path,
                "start_timestamp", System.currentTimeMillis() + 300, "num_blocks", 2);
        // With 2000 held, 1000 is obsolete: a start with it is refused, and a stop with it replies
        // 0 while the held recording still writes both its blocks.
        assertRefused(() -> call("start_recording", "myID", 1000L, "filename", folder.getRoot() + "/old.wav",
                "start_timestamp", System.currentTimeMillis() + 100, "num_blocks", 2));
        assertEquals(0, call("stop_recording", "myID", 1000L));
        assertEquals(44 + 2 * 7056, recordingOf(path, 2).length());
    }

    // Pitch tracking

    /** The blocks that getReadings holds, each {status, block number, read time, pitch, ...}. */
    private List<long[]> readings(long id) {
        // The reply is the tracker id followed by 8 longs per block; groups with a negative block
        // number are left out.
        long[] data = (long[]) call("getReadings");
        assertEquals(id, data[0]);
        List<long[]> blocks = new ArrayList<>();
        for (int i = 1; i < data.length; i += 8) {
            if (data[i + 1] >= 0) {
                blocks.add(Arrays.copyOfRange(data, i, i + 8));
            }
        }
        return blocks;
    }

    @Test
    public void tracksTheTonesPitchAndMarksQuietBlocks() throws Exception {
        int[] rates = {22050, 11025};
        double[] tones = {440, 196};
        for (int r = 0; r < rates.length; r++) {
            // 5 blocks of tone, then 5 of zeros padded by copyOf. The tone is made at the
            // microphone's 44100 Hz, while the rate passed to start_audio varies.
            short[] sound = Arrays.copyOf(Microphone.tone(tones[r], 5 * 3528), 10 * 3528);
            ShadowAudioRecord.setSourceProvider(new Microphone(sound));
            // Each round uses a larger id, since a start with an older id than the held one is
            // refused.
            long id = 1000L + r;
            startAudio(id, rates[r], Collections.emptyList());
            Thread.sleep(900);
            List<long[]> blocks = readings(id);
            assertTrue(blocks.size() >= 9);
            for (long[] block : blocks) {
                assertEquals(1, block[0]);
                if (block[1] < 5) {
                    // Pitch comes in thousandths of a hertz: 440 Hz is 440000, with 1% (4400)
                    // allowed either way; a silent block reads -1000.
                    assertEquals(tones[r] * 1000, block[3], tones[r] * 10);
                } else {
                    assertEquals(-1000, block[3]);
                }
            }
            call("stop_audio", "myID", id);
            assertNull(call("getReadings"));
        }
    }

    @Test
    public void skipsTheBlocksInsideASkippableRange() throws Exception {
        ShadowAudioRecord.setSourceProvider(new Microphone(Microphone.tone(440, 44100)));
        long now = System.currentTimeMillis();
        // The skip runs from 200 to 620 ms after now. If block n spans n × 80 to (n + 1) × 80 ms,
        // blocks 3–6 (240–560) lie wholly inside it and get status 3, while blocks 2 and 7
        // straddle its edges and keep status 1.
        startAudio(1000L, 22050, Arrays.asList(now + 200, now + 620));
        Thread.sleep(900);
        List<long[]> blocks = readings(1000L);
        assertTrue(blocks.size() >= 9);
        for (long[] block : blocks) {
            assertEquals("block " + block[1], block[1] >= 3 && block[1] <= 6 ? 3 : 1, block[0]);
        }
    }

    @Test
    public void onlyANewerTrackerIdReplacesOrStopsTheHeldOne() {
        startAudio(2000L, 22050, Collections.emptyList());
        assertRefused(() -> startAudio(1000L, 22050, Collections.emptyList()));
        assertEquals(0, call("stop_audio", "myID", 1000L));
        assertEquals(2000L, call("IDIffRunning"));
        // A newer id replaces the held tracker with no stop in between.
        startAudio(3000L, 22050, Collections.emptyList());
        assertEquals(3000L, call("IDIffRunning"));
    }

    // The tracker's state

    @Test
    public void reportsTheHeldTrackersState() {
        assertNull(call("IDIffRunning"));
        assertNull(call("getBufferLen"));
        assertNull(call("getParams"));
        startAudio(3000L, 22050, Collections.emptyList());
        assertEquals(3000L, call("IDIffRunning"));
        // The reply must be a Double; an Integer 80 would not equal 80.0.
        assertEquals(80.0, call("getBufferLen"));
        String params = (String) call("getParams");
        assertTrue(params, params.startsWith("sample_rate_used = 22050\n") && params.endsWith("yin_score_threshold = 0.15"));
        call("stop_audio", "myID", 3000L);
        assertNull(call("IDIffRunning"));
        assertNull(call("getParams"));
    }
}
