/*
 * Replays a script of channel calls against a launched MainActivity. It first installs a
 * Microphone if -Dmic names a WAV, then reads the calls file one line at a time on the test
 * thread. It sleeps on wait lines; on other lines it puts NOW timestamps into the JSON, turns it
 * into a map and prints the reply or error code. Each call returns before the next line is read.
 */
package com.tordador.earmuscle;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioSystem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android launches MainActivity, and this plays the Dart side's part. It sends the
 * calls of the file -Dcalls=FILE on the channel, one a line as `method {JSON arguments}` or
 * `wait MS`, and prints each reply. NOW, or NOW+MS, in a line is the clock's time in
 * milliseconds when the line is sent. -Dmic=FILE, a 16-bit mono 44100 Hz WAV, is what the
 * microphone hears. Run it with: mvn -q test -Dtest=RunApp -Dcalls=FILE [-Dmic=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private static final Pattern NOW = Pattern.compile("NOW(\\+(\\d+))?");

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String mic = System.getProperty("mic");
        if (mic != null) {
            // Only the sample data after the header is read, taken as 16-bit little-endian with no
            // check of the format, so a WAV in another format is misread rather than refused.
            byte[] bytes = AudioSystem.getAudioInputStream(new File(mic)).readAllBytes();
            short[] sound = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sound);
            ShadowAudioRecord.setSourceProvider(new Microphone(sound));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splits the method name from the rest at the first run of whitespace; a blank line
            // trims to one empty part and is skipped.
            String[] parts = line.trim().split("\\s+", 2);
            if (parts[0].isEmpty()) {
                continue;
            }
            if (parts[0].equals("wait")) {
                Thread.sleep(Long.parseLong(parts[1]));
                continue;
            }
            // A method given no arguments gets an empty JSON object, and so an empty map.
            Matcher now = NOW.matcher(parts.length > 1 ? parts[1] : "{}");
            StringBuffer json = new StringBuffer();
            while (now.find()) {
                long offset = now.group(2) == null ? 0 : Long.parseLong(now.group(2));
                // Each match is timed on its own: NOW+300 becomes the current millisecond count
                // plus 300 at that moment.
                now.appendReplacement(json, String.valueOf(System.currentTimeMillis() + offset));
            }
            now.appendTail(json);
            Object reply;
            try {
                reply = activity.getFlutterView().invokeMethod("flutter.native/earmuscle_helper", parts[0],
                        asMap(new JSONObject(json.toString())));
            } catch (IllegalStateException e) {
                // An error reply is printed as error and its code, and the run goes on.
                reply = "error " + e.getMessage();
            }
            // long[] replies are printed element by element, since their own toString shows only
            // identity.
            System.out.println(">>> " + parts[0] + " -> " + (reply instanceof long[] ? Arrays.toString((long[]) reply) : reply));
        }
    }

    /**
     * Only top-level arrays become Lists; nested objects stay JSONObject. Whole numbers that fit
     * an int come as Integer and larger ones as Long, so NOW timestamps arrive as Long.
     */
    private static Map<String, Object> asMap(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    list.add(((JSONArray) value).get(i));
                }
                value = list;
            }
            map.put(key, value);
        }
        return map;
    }
}
