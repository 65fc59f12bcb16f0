/*
 * Records 80 ms blocks of 16-bit mono microphone audio at 44100 Hz on a background thread and
 * estimates each block's pitch with a Yin detector. Each block is halved in rate by a small
 * low-pass filter that also yields its RMS, high-pass filtered, halved again when the configured
 * rate is 11025, and passed to Yin only if it is loud enough, outside the caller's skip ranges and
 * not too far behind real time. Results land in a 16-entry ring inside one long array whose first
 * entry is the instance id; startAudio creates the recorder and thread, stopAudio tears them down,
 * and getData hands out the array.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import dsp.pitch.yin.core.impl.fast.FastYin;
import dsp.pitch.yin.core.impl.fast.YinResult;
import dsp.pitch.yin.core.impl.search.Yin;

import java.io.IOException;

/**
 * Records microphone audio and estimates its pitch block by block with Yin.
 */
public class PitchDetector {
    private double minFreq;
    private double maxFreq;
    /**
     * Given in thousandths, so 150 becomes 0.15.
     */
    double scoreThreshold;

    /**
     * Blocks whose RMS after the first low-pass stage is below this value skip Yin.
     */
    double rmsThreshold;

    private int sampleRate;

    /**
     * 441 at 22050 Hz and 220 at any other rate, because 882 / 4 truncates.
     */
    private int yinTauMax;

    private AudioThread audioThread = null;

    // slot 0 holds the id, followed by 16 blocks of 8 values each
    private long[] blockData = new long[129];
    /**
     * Entries 2i and 2i+1 bound one period during which Yin may be skipped; an odd last entry is
     * never read.
     */
    private long[] skipRanges;

    /**
     * Status 0, a value storeResult never writes, marks a ring slot not yet filled; all other
     * slots start at -1. minFreq follows from rate and lag, 22050 / 441 giving 50 Hz, while
     * maxFreq halves the rate with integer division, so 11025 gives 5512.
     */
    public PitchDetector(long timeStamp, long score_threshold, long yin_rms_threshold, int sample_rate, long[] skip_list) {

        blockData[0] = timeStamp; // store timestamp...
        for (int i = 1; i < blockData.length; i++) {
            blockData[i] = -1; // initialize everything as -1
        }
        for (int j = 1; j < blockData.length; j += 8) {
            blockData[j] = 0; // the status slot of every block starts at 0
        }

        skipRanges = skip_list;
        scoreThreshold = score_threshold / 1000.0;
        rmsThreshold = yin_rms_threshold;
        sampleRate = sample_rate;
        maxFreq = sampleRate / 2;
        yinTauMax = (sampleRate == 22050 ? 1764 : 882) / 4;
        minFreq = (double) sampleRate / yinTauMax;
    }

    /**
     * Halves the sample rate of inputBuffer into outputBuffer with a [1 2 1] / 4 filter
     * and returns the energy of the result.
     */
    private static long lowPassEnergy(short[] outputBuffer, short[] inputBuffer) {
        // Output sample i weights input 2i twice plus its two neighbours, so the input must hold
        // at least twice as many samples as the output; sample 0 has no left neighbour and
        // averages inputs 0 and 1. Each squared sample fits an int and the sum is a long, so 1764
        // full-scale samples cannot overflow.
        short previousSample, nextSample;
        long energy;
        previousSample = inputBuffer[0];
        nextSample = inputBuffer[1];
        energy = ((previousSample + nextSample) * (previousSample + nextSample) / 4);
        outputBuffer[0] = (short) ((previousSample + nextSample) / 2);
        for (int i = 1; i < outputBuffer.length; i++) {
            previousSample = inputBuffer[2 * i - 1];
            nextSample = inputBuffer[2 * i + 1];
            short sample = (short) ((previousSample * 1 + inputBuffer[2 * i] * 2 + nextSample * 1) / 4);
            outputBuffer[i] = sample;
            energy += sample * sample;
        }
        return energy;
    }

    /**
     * Works in place; the numerator 1, -2, 1 puts a zero at DC, removing any constant offset. The
     * two leading zeros in xv and yv restart the filter from rest on every call, so no state
     * carries between blocks, and results outside 16 bits are clamped rather than wrapped.
     */
    private static void highPassFilter(short[] input_buffer) {

        // second-order IIR high pass filter
        double[] xv = new double[input_buffer.length + 2];
        double[] yv = new double[input_buffer.length + 2];

        for (int i = 0; i < input_buffer.length; i++) {
            xv[i + 2] = input_buffer[i];
        }

        for (int i = 2; i < input_buffer.length + 2; i++) {
            yv[i] = xv[i - 2] - 2.0 * xv[i - 1] + xv[i]
                    + (-0.9508748529 * yv[i - 2])
                    + (1.9496374359 * yv[i - 1]);
        }
        for (int i = 0; i < input_buffer.length; i++) {
            int value = (int) (yv[i + 2]);
            if (value <= -32768) {
                input_buffer[i] = -32768;
            } else if (value >= 32767) {
                input_buffer[i] = 32767;
            } else {
                input_buffer[i] = (short) value;
            }
        }
    }

    private void logDebug(String msg) {
        logMessage(msg, false); // is_error false
    }

    private void logMessage(String msg, boolean is_error) {
        String tag = "AudioBridge<id=" + blockData[0] + ">";
        long timestamp = System.currentTimeMillis();
        msg = timestamp + " : " + msg;
        if (is_error) {
            Log.e(tag, msg);
        } else {
            Log.d(tag, msg);
        }
    }

    private void logConfig() {
        logDebug("\n" + describe());
    }

    /**
     * 3528 samples at 44100 Hz last 80 ms.
     */
    public double getBufferDuration() {
        return 80.0;
    }

    public long getId() {
        return blockData[0];
    }
    public String describe() {
        String text = "";
        text += "sample_rate_used = " + sampleRate + "\n";
        text += "buffer_duration = " + 80.0 + " ms\n";
        text += "min_freq = " + 12.5 + " Hz\n";
        text += "max_freq = " + maxFreq + " Hz\n";
        text += "yin_min_freq = " + minFreq + " Hz\n";
        text += "yin_tau_max = " + yinTauMax + "\n";
        text += "yin_rms_threshold = " + rmsThreshold + "\n";
        text += "yin_score_threshold = " + scoreThreshold;
        return text;
    }

    /**
     * Hands out the same array storeResult keeps overwriting; the lock covers only the return.
     */
    public synchronized long[] getData() {
        return blockData;
    }

    public boolean isRunning() {
        AudioThread thread = audioThread;
        return (thread != null && !thread.should_stop);
    }

    /**
     * Returns {call time, -1} if the recorder cannot be initialised, otherwise {call time, time
     * recording began, ms spent in startRecording}. The recording start time becomes the thread's
     * reference for each block's expected start.
     */
    public long[] startAudio() {
        long timestamp = System.currentTimeMillis();

        logDebug("start()");
        logConfig();

        AudioRecord audioRecord;

        long start_t;

        start_t = SystemClock.elapsedRealtime();
        int min_buffer_size = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Eight times the larger of one block and the platform minimum, leaving room if processing
        // falls behind.
        int record_buffer_size = Math.max(3528, min_buffer_size) * 8;
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, record_buffer_size);

        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            logMessage("AudioRecord could not be initialized!", true);
            audioRecord.release();
            return new long[]{timestamp, -1};
        }
        logDebug("AudioRecord object created in " + (SystemClock.elapsedRealtime() - start_t) + " ms");

        start_t = System.currentTimeMillis();
        audioRecord.startRecording();
        long stop_t = System.currentTimeMillis();
        long start_duration = stop_t - start_t;
        logDebug("AudioRecord.startRecording() finished in " + start_duration + " ms");
        logDebug("AudioRecord: recording started around " + stop_t);

        start_t = SystemClock.elapsedRealtime();
        audioThread = new AudioThread(audioRecord, stop_t);
        int priority = 7;
        logDebug("AudioThread setting priority = " + priority);

        audioThread.setPriority(priority);
        audioThread.start();

        logDebug("AudioThread up in " + (SystemClock.elapsedRealtime() - start_t) + " ms");

        return new long[]{timestamp, stop_t, start_duration};
    }


    /**
     * A stop carrying a value below this instance's id is ignored, so it cannot end a newer
     * instance. Otherwise the thread is flagged and detached from the field, its recorder stopped
     * and released so the loop's next read fails, then interrupted and given 600 ms to end.
     */
    public synchronized void stopAudio(long requested_timestamp) {
        logDebug("stop()");
        if (blockData[0] > requested_timestamp) {
            logDebug("stop() called with a too low ID, ignoring.");
            return;
        }
        try {
            if (audioThread != null) {
                if (audioThread.should_stop) {
                    logDebug("stop() AudioThread.should_stop already true");
                } else {
                    audioThread.should_stop = true;
                }
                AudioThread thread = audioThread;
                audioThread = null;
                if (thread.isAlive()) {
                    thread.releaseRecorder();
                }
                thread.interrupt();
                thread.join(600);
                if (thread.isAlive()) {
                    logMessage("stop() failed to join audio_thread", true);
                }
            } else {
                logDebug("stop() audio_thread == null already");
            }
        } catch (InterruptedException e) {
            logMessage("stop() failed to join audio_thread", true);
            e.printStackTrace();
        }
        logDebug("stop() finished");
    }


    /**
     * The AudioThread class execute the audio processing.
     * This method receive the audio stream, processes it and stores it in the data buffer.
     */
    class AudioThread extends Thread {
        public volatile boolean should_stop = false;
        private AudioRecord audioRecord;
        private final long start_timestamp;

        AudioThread(AudioRecord arg_audio_record, long arg_timestamp) {
            audioRecord = arg_audio_record;
            start_timestamp = arg_timestamp;
        }

        /**
         * Synchronized on the thread so stopAudio and the thread's finally block cannot release
         * the recorder at the same time; the null check makes a second call do nothing.
         */
        synchronized void releaseRecorder() {
            if (audioRecord == null) { return; }
            try {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    logDebug("AudioThread: calling audioRecord.stop()");
                    audioRecord.stop();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                logMessage("AudioThread: WTF", true);
            }
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                logDebug("AudioThread: calling audioRecord.release()");
                audioRecord.release();
            }
            audioRecord = null;
        }

        boolean isHalted() { return should_stop || isInterrupted() || audioRecord == null; }

        @Override
        public void run() {
            // 3528 samples are 80 ms at 44100 Hz; the two smaller buffers hold the same 80 ms at
            // 22050 Hz and 11025 Hz.
            short[] buffer_in_shorts = new short[3528]; // 882 * 4

            short[] mLowFreqAudioBuffer = new short[3528 / 2];
            short[] mVeryLowFreqAudioBuffer = new short[3528 / 4];

            FastYin.Builder lowFreqBuilder = new FastYin.Builder();
            lowFreqBuilder.sampleRate(441);
            lowFreqBuilder.margin(0.2);
            lowFreqBuilder.threshold(scoreThreshold);
            final FastYin mLowFreqFastYin = lowFreqBuilder.create();
            FastYin.Builder veryLowFreqBuilder = new FastYin.Builder();
            veryLowFreqBuilder.sampleRate(220);
            veryLowFreqBuilder.margin(0.2);
            veryLowFreqBuilder.threshold(scoreThreshold);
            final FastYin mVeryLowFreqFastYin = veryLowFreqBuilder.create();

            // Starting at -1 makes the first block number 0; the number also picks the ring slot
            // and the block's expected start time.
            int blocks_received = -1;
            int slow_blocks = 0;
            boolean run_yin = true;
            long status;
            long yin_temp;

            // Milliseconds by which Yin has overrun the 80 ms each block allows, summed over
            // blocks and never below zero.
            long time_debt = 0;

            try {
                logDebug("audio_thread: up and running!");
                // stopAudio may release and null audioRecord at any time, so the loop reads
                // through this reference; a released recorder's read returns an error code.
                final AudioRecord record = audioRecord;

                blocks_received = -1;
                while (!isHalted()) {
                    blocks_received += 1;
                    run_yin = true;
                    // Stored status codes: 1 for a block handled normally, 2 for a short read or a
                    // time-debt skip, 3 for a skip-range skip, -1 for a read error.
                    status = 1;

                    int actually_read;

                    actually_read = record.read(buffer_in_shorts, 0, 3528);
                    long read_timestamp = System.currentTimeMillis();

                    // A read error or a zero-length read is stored with status -1 before the
                    // exception ends the loop; the finally block then releases the recorder.
                    if (actually_read < 0) {
                        storeResult(-1, blocks_received, read_timestamp,
                                        -1, 0.0, 0.0, 0, -1.0);
                        throw new IOException(
                                "AudioRecord.read() returned ERROR " + actually_read
                        );
                    }
                    if (actually_read != 3528) {
                        if (actually_read == 0) {
                            storeResult(-1, blocks_received, read_timestamp,
                                            -1, 0.0, 0.0, 0, -1.0);
                            throw new IOException(
                                    "AudioRecord.read() read 0 bytes, audioRecord in a weird state probably"
                            );
                        }
                        // A partial block is stored with status 2 and dropped without touching the
                        // time debt.
                        storeResult(2, blocks_received, read_timestamp,
                                        -1, 0.0, 0.0, 0, -1.0);
                        logMessage(
                                "AudioRecord.read() returned an unexpected number of samples: expected: 3528 got: "
                                        + actually_read, true
                        );
                        continue;
                    }

                    // stopAudio may have run during the blocking read, so the block is discarded
                    // with no result stored.
                    if (isHalted()) {
                        logDebug("AudioThread: halting before Yin");
                        break;
                    }

                    // downsample by 2, compute rms and apply high pass filter to the result

                    double yin_rms = Math.sqrt((double) lowPassEnergy(mLowFreqAudioBuffer, buffer_in_shorts) / mLowFreqAudioBuffer.length);

                    highPassFilter(mLowFreqAudioBuffer);

                    // The quarter-rate buffer is filled only at 11025 Hz; the RMS stays the one
                    // from the first stage.
                    if (sampleRate == 11025) {
                        lowPassEnergy(mVeryLowFreqAudioBuffer, mLowFreqAudioBuffer);
                    }

                    // only run yin on blocks that are loud enough
                    run_yin = (yin_rms >= rmsThreshold);

                    if (run_yin) {
                        // skip yin if this block lies inside one of the skip ranges
                        long timestamp_now = start_timestamp + blocks_received * 80;
                        // The expected start comes from the recording start, not the read time; a
                        // block is skipped when it begins at least 40 ms after a range starts and
                        // ends before the range ends. The search stops at the first range starting
                        // after the read time, so ranges are taken as sorted. With recording at 0
                        // and a range 1000 to 2000, block 13 starts at 1040: 1000 >= 1000 and 1120
                        // < 2000 give status 3, while block 12 at 960 is not skipped.
                        for (int i = 0; i < skipRanges.length / 2; i++) {
                            long earliest_paused = skipRanges[2*i];
                            long latest_resumed = skipRanges[2*i + 1];

                            if (read_timestamp < earliest_paused) {
                                // we've reached the end of the "too early" ranges, stop checking
                                break;
                            } else if (timestamp_now - 40/* hack */ >= earliest_paused && timestamp_now + 80.0 < latest_resumed) {
                                // the period between timestamp_now and timestamp_now + buffer_duration lies inside
                                // the skip_range, which means nothing will change during this block and we might as well skip it
                                logDebug("block_num = " + blocks_received + " can be safely skipped " + earliest_paused + " <= " + timestamp_now + " < " + latest_resumed + ". skipping yin.");
                                run_yin = false;
                                status = 3;
                                break;
                            }
                        }
                    }

                    if (run_yin) {
                        // if we're too far back in time, skip yin
                        if (time_debt >= 560.0) {
                            logDebug("block_num = " + blocks_received + " time debt = " + time_debt + " too high, skipping yin");
                            run_yin = false;
                            status = 2;
                        }
                    }

                    short[] mAudioBuffer;
                    FastYin mFastYin;
                    double pitch = -1.0; // default if not found
                    double period = -1.0;
                    double harmonicity = 0.0; // default if not found

                    if (run_yin) {
                        long tic = SystemClock.elapsedRealtime();

                        if (sampleRate == 22050) {
                            mAudioBuffer = mLowFreqAudioBuffer;
                            mFastYin = mLowFreqFastYin;

                        } else {
                            mAudioBuffer = mVeryLowFreqAudioBuffer;
                            mFastYin = mVeryLowFreqFastYin;
                        }

                        Yin yin = new Yin(mAudioBuffer, mFastYin);
                        YinResult yin_result = yin.detect(0);
                        yin_temp = SystemClock.elapsedRealtime() - tic;

                        if (yin_temp > 50) {
                            slow_blocks += 1;
                            logDebug("block_num = " + blocks_received + " slow_blocks = " + slow_blocks + " yin_duration = " + (yin_temp));
                        }
                        period = yin_result.getPeriod();
                        harmonicity = 1.0 - yin_result.getAperiodicity();

                        // The rate divided by the period gives the pitch: a period of 100 at 22050
                        // Hz gives 220.5 Hz.
                        if (period > 0) {
                            pitch = sampleRate / period;
                            // the last slot keeps the pitch before the range check
                            period = pitch;
                        } else {
                            pitch = -1.0;
                            period = -1.0;
                        }

                        // Pitches below minFreq or 12.5 Hz, or above maxFreq, become -1, while
                        // period keeps the unchecked value.
                        if (pitch != -1 && (pitch < minFreq || pitch < 12.5 || pitch > maxFreq)) {
                            logMessage("block_num = " + blocks_received + " rms = " + yin_rms + " has incorrect pitch: " + pitch, true);
                            pitch = -1.0;
                        }

                    } else {
                        yin_temp = 0;
                    } // if run_yin

                    // Every block earns back 80 ms, and a block where Yin did not run adds
                    // nothing.
                    time_debt = Math.max(0, time_debt - 80 + yin_temp);

                    storeResult(status, blocks_received, read_timestamp,
                                pitch, harmonicity, yin_rms, yin_temp, period);

                } // while not halted

            } catch (IOException x) {
                logMessage("IO exception: " + x.toString(), true);
                x.printStackTrace();
            } finally {
                releaseRecorder();
            }
            logDebug("AudioThread: stopped.");
        }
    } // class AudioThread

    /**
     * Writes eight longs from buffer_id*8+1: status, block number, read time, pitch times 1000,
     * harmonicity clamped to 0..1 times 1000, RMS truncated, Yin ms, and the unchecked pitch times
     * 1000. Block 17 lands in entries 9 to 16, replacing block 1, and a missing pitch of -1 is
     * stored as -1000.
     */
    protected synchronized void storeResult(long status, int block_num, long timestamp, double pitch, double harmonicity, double yin_rms, long yin_duration, double period) {
        int buffer_id = block_num % 16;
        int i = buffer_id * 8 + 1;
        blockData[i] = status;

        blockData[i + 1] = block_num;
        blockData[i + 2] = timestamp;

        blockData[i + 3] = (long) (pitch * 1000.0);

        harmonicity = Math.max(0.0, Math.min(1.0, harmonicity)); // cap to 0 and 1
        blockData[i + 4] = (long) (harmonicity * 1000.0);

        blockData[i + 5] = (long) yin_rms;
        blockData[i + 6] = yin_duration;
        blockData[i + 7] = (long) (period * 1000.0);
    }

}
