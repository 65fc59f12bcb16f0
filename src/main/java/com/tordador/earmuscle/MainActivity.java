/*
 * Bridges a Flutter method channel to three native audio helpers: a MIDI player built in onCreate,
 * plus a recorder and a pitch detector that are built on demand. Each incoming call is dispatched
 * by its method name, and the reply is sent back synchronously through the Result. The recorder
 * and the pitch detector share one id guard. Each instance keeps the caller's numeric id. A start
 * call with a lower id than the live instance is rejected, while an equal or higher id stops and
 * replaces it. A stop call with a lower id is logged and ignored.
 */
package com.tordador.earmuscle;

import android.os.Bundle;
import android.util.Log;

import java.util.List;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.collections.CollectionsKt;

import unnamed.MidiPlayer;
import unnamed.PitchDetector;
import unnamed.Recorder;

/**
 * The embedding activity hosts the FlutterView whose messenger carries the channel below.
 */
public final class MainActivity extends io.flutter.app.FlutterActivity {
    /**
     * Set once in onCreate and never replaced, so every MIDI call reaches the same player.
     */
    private MidiPlayer midiPlayer;
    /**
     * Null while no pitch session exists; start_audio replaces it and stop_audio clears it.
     */
    private PitchDetector pitchTracker;
    /**
     * Null while no recording exists; start_recording replaces it and stop_recording clears it.
     */
    private Recorder recorder;
    /**
     * The Dart side must open a channel under this same name for calls to reach the handler.
     */
    private final String channelName = "flutter.native/earmuscle_helper";

    /**
     * Lets the anonymous handler read the player field; it returns null if called before onCreate
     * has run.
     */
    public static final MidiPlayer getMidiPlayer(MainActivity activity) {
        return activity.midiPlayer;
    }

    public final PitchDetector getPitchTracker() {
        return this.pitchTracker;
    }

    public final Recorder getRecorder() {
        return this.recorder;
    }

    public final void setPitchTracker(PitchDetector pitchDetector) {
        this.pitchTracker = pitchDetector;
    }

    public final void setRecorder(Recorder recorder) {
        this.recorder = recorder;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Created before the channel is registered, so MIDI calls arriving later find a player.
        this.midiPlayer = new MidiPlayer();
        // Only logs feature support for diagnostics; neither this check nor the next one changes
        // behaviour.
        Log.d("AUDIO hasLowLatencyFeature", String.valueOf(this.getPackageManager().hasSystemFeature("android.hardware.audio.low_latency")));
        Log.d("AUDIO hasProFeature", String.valueOf(this.getPackageManager().hasSystemFeature("android.hardware.audio.pro")));
        // Registers the generated plugins with this activity before the custom channel is
        // attached.
        io.flutter.plugins.GeneratedPluginRegistrant.registerWith(this);
        // Method-channel handlers run on the platform main thread, so these branches run one at a
        // time.
        new MethodChannel(this.getFlutterView(), this.channelName).setMethodCallHandler(new MethodChannel.MethodCallHandler() {

            @Override
            public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
                // getReadings is handled in the final else branch; every other name is matched
                // below.
                if (!call.method.equals("getReadings")) {
                    if (call.method.equals("load_midi")) {
                        Log.d("KOTLIN", "CALLED load_midi()");
                        MidiPlayer midiPlayer = MainActivity.getMidiPlayer(MainActivity.this);
                        if (midiPlayer != null) {
                            midiPlayer.loadMidi(call.argument("path"));
                        }
                        // Replies 0 whether or not a player existed, so Dart cannot tell a skipped
                        // load from a real one.
                        result.success(0);
                        return;
                    } else if (call.method.equals("midi_start")) {
                        Long startTs = call.argument("startTs");
                        Integer millisPerNote = call.argument("millisPerNote");
                        List playlist = call.argument("playlist");
                        MidiPlayer midiPlayer = MainActivity.getMidiPlayer(MainActivity.this);
                        if (midiPlayer != null) {
                            // The playlist list is converted to a primitive short array before it
                            // is handed to the player.
                            midiPlayer.start(startTs, millisPerNote, CollectionsKt.toShortArray(playlist));
                        }
                        result.success(0);
                        return;
                    } else if (call.method.equals("midi_stop")) {
                        MidiPlayer midiPlayer = MainActivity.getMidiPlayer(MainActivity.this);
                        if (midiPlayer != null) {
                            midiPlayer.stop();
                        }
                        result.success(0);
                        return;
                    } else if (call.method.equals("start_recording")) {
                        Log.d("KOTLIN", "CALLED start_audio() " + call);
                        Long id = call.argument("myID");
                        String filename = call.argument("filename");
                        Long startTimestamp = call.argument("start_timestamp");
                        Integer numBlocks = call.argument("num_blocks");
                        Log.d("KOTLIN", "start_audio(): tid = " + id);
                        Log.d("KOTLIN", "start_audio(): filename = " + filename);
                        Log.d("KOTLIN", "start_audio(): startTs = " + startTimestamp);
                        Log.d("KOTLIN", "start_audio(): numBlocks = " + numBlocks);
                        // With no live recorder, the id check is skipped and a new recorder starts
                        // at once; the reply carries start()'s return value.
                        if (MainActivity.this.getRecorder() == null) {
                            MainActivity.this.setRecorder(new Recorder(id, filename.toString(), startTimestamp, numBlocks));
                            result.success(MainActivity.this.getRecorder().start());
                            return;
                        }
                        // An id older than the running recorder's is rejected
                        if (id < MainActivity.this.getRecorder().getRecorderId()) {
                            result.error("TRIED TO start_audio() with an obsolete tid", null, null);
                            return;
                        }
                        // For example, with live recorder 5, a request with id 7 stops 5 and
                        // starts 7; a request with id 5 also restarts it.
                        if (MainActivity.this.getRecorder() != null) {
                            // Stops with the old recorder's own id rather than the new one, so the
                            // old instance matches itself.
                            MainActivity.this.getRecorder().stop(MainActivity.this.getRecorder().getRecorderId());
                        }
                        MainActivity.this.setRecorder(new Recorder(id, filename.toString(), startTimestamp, numBlocks));
                        result.success(MainActivity.this.getRecorder().start());
                        return;
                    } else if (call.method.equals("stop_recording")) {
                        Long id = call.argument("myID");
                        if (MainActivity.this.getRecorder() != null) {
                            // For example, stop id 3 against live recorder 5 is only logged, and
                            // recorder 5 keeps running; any id of 5 or more stops it and clears
                            // the field.
                            if (id < MainActivity.this.getRecorder().getRecorderId()) {
                                Log.d("KOTLIN", "trying to kill ID that is already dead " + id + " < " + MainActivity.this.getRecorder().getRecorderId());
                            } else {
                                if (MainActivity.this.getRecorder() != null) {
                                    // Passes the caller's id, which may be higher than the
                                    // recorder's own id.
                                    MainActivity.this.getRecorder().stop(id);
                                }
                                // Clearing the field sends the next start_recording down the
                                // fresh-create path with no id check.
                                MainActivity.this.setRecorder(null);
                            }
                        } else {
                            Log.d("KOTLIN", "dead already");
                        }
                        // Every stop_recording branch replies 0, including the ignored and
                        // already-dead cases.
                        result.success(0);
                        return;
                    } else if (call.method.equals("start_audio")) {
                        Log.d("KOTLIN", "CALLED start_audio() " + call);
                        Long id = call.argument("myID");
                        Integer scoreThreshold = call.argument("yinScoreThreshold");
                        Integer rmsThreshold = call.argument("yinRmsThreshold");
                        Integer sampleRate = call.argument("sampleRate");
                        List skippableBlocks = call.argument("skippableBlocks");
                        Log.d("KOTLIN", "start_audio(): tid = " + id);
                        Log.d("KOTLIN", "start_audio(): scoreThreshold = " + scoreThreshold);
                        Log.d("KOTLIN", "start_audio(): rmsThreshold = " + rmsThreshold);
                        Log.d("KOTLIN", "start_audio(): sampleRate = " + sampleRate);
                        Log.d("KOTLIN", "start_audio(): skippableu = " + skippableBlocks);
                        if (MainActivity.this.getPitchTracker() == null) {
                            // The skippable block list becomes a primitive long array; the id and
                            // thresholds pass through as received.
                            MainActivity.this.setPitchTracker(new PitchDetector(id, scoreThreshold, rmsThreshold, sampleRate, CollectionsKt.toLongArray(skippableBlocks)));
                            result.success(MainActivity.this.getPitchTracker().startAudio());
                            return;
                        }
                        // An id older than the running tracker's is rejected
                        if (id < MainActivity.this.getPitchTracker().getId()) {
                            result.error("TRIED TO start_audio() with an obsolete tid", null, null);
                            return;
                        }
                        if (MainActivity.this.getPitchTracker() != null) {
                            // The old tracker is stopped with its own id before the replacement
                            // starts, so two sessions are never left running.
                            MainActivity.this.getPitchTracker().stopAudio(MainActivity.this.getPitchTracker().getId());
                        }
                        MainActivity.this.setPitchTracker(new PitchDetector(id, scoreThreshold, rmsThreshold, sampleRate, CollectionsKt.toLongArray(skippableBlocks)));
                        result.success(MainActivity.this.getPitchTracker().startAudio());
                        return;
                    } else if (call.method.equals("stop_audio")) {
                        Long id = call.argument("myID");
                        if (MainActivity.this.getPitchTracker() != null) {
                            // Same guard as stop_recording: an id below the live tracker's is
                            // logged and the tracker is kept.
                            if (id < MainActivity.this.getPitchTracker().getId()) {
                                Log.d("KOTLIN", "trying to kill ID that is already dead " + id + " < " + MainActivity.this.getPitchTracker().getId());
                            } else {
                                if (MainActivity.this.getPitchTracker() != null) {
                                    MainActivity.this.getPitchTracker().stopAudio(id);
                                }
                                // Cleared only after stopAudio, so the next start_audio creates a
                                // tracker without an id check.
                                MainActivity.this.setPitchTracker(null);
                            }
                        } else {
                            Log.d("KOTLIN", "dead already");
                        }
                        result.success(0);
                        return;
                    } else if (call.method.equals("IDIffRunning")) {
                        // Replies null when there is no tracker, -1 when the tracker exists but
                        // reports not running, and the tracker id otherwise.
                        PitchDetector pitchTracker = MainActivity.this.getPitchTracker();
                        Object runningId = null;
                        // The Boolean stays null when there is no tracker, which leaves runningId
                        // null as well.
                        Boolean running = pitchTracker != null ? pitchTracker.isRunning() : null;
                        if (MainActivity.this.getPitchTracker() != null && running != null) {
                            if (Boolean.FALSE.equals(running)) {
                                result.success(-1);
                                return;
                            }
                            runningId = MainActivity.this.getPitchTracker().getId();
                        }
                        result.success(runningId);
                        return;
                    } else {
                        if (call.method.equals("getBufferLen")) {
                            PitchDetector pitchTracker = MainActivity.this.getPitchTracker();
                            // Replies with the tracker's buffer duration, or null when no pitch
                            // session exists.
                            result.success(pitchTracker != null ? pitchTracker.getBufferDuration() : null);
                            return;
                        }
                        if (call.method.equals("getParams")) {
                            PitchDetector pitchTracker = MainActivity.this.getPitchTracker();
                            // Replies with the tracker's parameter description, or null when no
                            // tracker exists.
                            result.success(pitchTracker != null ? pitchTracker.describe() : null);
                            return;
                        }
                    }
                } else {
                    // getReadings replies with the tracker's current data, or null when no pitch
                    // session is active.
                    PitchDetector pitchTracker = MainActivity.this.getPitchTracker();
                    result.success(pitchTracker != null ? pitchTracker.getData() : null);
                }
            }
        });
    }
}
