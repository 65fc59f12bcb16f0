package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class Recorder {


  final static int BITNESS = 2;

  // samples to write during each iteration of recorder_thread
  final static int RECORDER_CHUNK_NUM_SAMPLES = 3528;

  long recorder_id = -1;
  String filename;
  long duration_blocks;
  long startDeadline;  // millis

  private RecorderThread recorder_thread = null;

  public Recorder(long id, String filename, long startDeadline, long duration_blocks) {
      this.recorder_id = id;
      this.filename = filename;
      this.startDeadline = startDeadline;
      this.duration_blocks = duration_blocks;
  }



  private void logDebug(String message) {
    log(message, false);
  }
  private void log(String message, boolean is_err) {
    String tag = "Recorder<id="+recorder_id+">";
    long now = System.currentTimeMillis();
    String line = now + " : " + message;
    if (is_err) {
      Log.e(tag, line);
    } else {
      Log.d(tag, line);
    }
  }


  public long getRecorderId() {
    return recorder_id;
  }



  /**
   * Creates the AudioRecord, starts recording and spawns the RecorderThread.
   *
   * @return {call time, recording start time, startRecording() latency},
   *         {call time, -1} if the AudioRecord could not be initialized, or
   *         {call time, -2} if the start deadline could not be met
   */
  public long[] start() {
    long clock_now = System.currentTimeMillis();

    logDebug("start()");


    long t0 = SystemClock.elapsedRealtime();

    AudioRecord ar;
    int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
    int SAMPLE_RATE = 44100;
    int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    int AR_BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
    int MAX_SAMPLE_CHUNKS = 4;
    int BUFFERED_SIZE_MULTIPLIER = MAX_SAMPLE_CHUNKS;
    // Mixes the chunk size in samples with the minimum buffer size in bytes, then multiplies by 4.
    // For example, a minimum of 2048 gives max(3528, 2048) * 4 = 14112.
    AR_BUFFER_SIZE = Math.max(RECORDER_CHUNK_NUM_SAMPLES, AR_BUFFER_SIZE)*BUFFERED_SIZE_MULTIPLIER;


    ar = new AudioRecord(AUDIO_SOURCE, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, AR_BUFFER_SIZE);
    if (ar.getState() != AudioRecord.STATE_INITIALIZED) {
      log("AudioRecord could not be initialized!", true);
      ar.release();
      return new long[]{clock_now, -1};
    }
    logDebug("AudioRecord object created in " + (SystemClock.elapsedRealtime() - t0) + " ms");

    long t2 = System.currentTimeMillis();
    ar.startRecording();

    long t3 = System.currentTimeMillis();
    long t_start = t3;
    // Measured in wall-clock millis around the startRecording() call, which blocks.
    long estimated_arecord_startup_latency = t3 - t2;
    logDebug("AudioRecord.startRecording() finished in " + estimated_arecord_startup_latency + " ms");

    logDebug("AudioRecord: recording started around " + t3);


    long t4 = SystemClock.elapsedRealtime();
    recorder_thread = new RecorderThread(ar, t3);
    // This is a java.lang.Thread priority (1 to 10), so 7 is above NORM_PRIORITY.
    int ANDROID_THREAD_PRIORITY = 7;
    logDebug("RecorderThread setting priority = " + ANDROID_THREAD_PRIORITY);
    recorder_thread.setPriority(ANDROID_THREAD_PRIORITY);
    recorder_thread.start();
    logDebug("RecorderThread up in " + (SystemClock.elapsedRealtime() - t4) + " ms");


    // safety margin before the start deadline
    double SYSTEM_SPEED_MILLIS = 80;
    // Gives up when fewer than 80 ms remain before startDeadline, which is in wall-clock millis.
    // The thread already started is torn down through stop.
    boolean stop_early = SYSTEM_SPEED_MILLIS > 0 &&
        System.currentTimeMillis() + SYSTEM_SPEED_MILLIS >= startDeadline;

    if (stop_early) {
      log("Could not make the start in time.", true);
      stop(recorder_id);
      return new long[]{clock_now, -2};
    }

    return new long[]{clock_now, t_start, estimated_arecord_startup_latency};
  }

  class RecorderThread extends Thread {
    public volatile boolean shouldStop = false;
    private int blocksWritten = 0;
    FileOutputStream outputStream = null;
    WaveHeader header = null;

    private AudioRecord audioRecord;

    RecorderThread(AudioRecord audioRecord, long startTime) {
      this.audioRecord = audioRecord;
      // The data size must equal the content_copy length allocated in run(). Each block is 3528
      // samples * 2 bytes = 7056 bytes, about 80 ms at 44100 Hz, so 10 blocks give 70560 bytes.
      // The int cast wraps for very large duration_blocks.
      this.header = new WaveHeader(
                WaveHeader.FORMAT_PCM,
                (short) 1,
                44100,
                (short) 16,
                (int) (duration_blocks * (Recorder.RECORDER_CHUNK_NUM_SAMPLES * Recorder.BITNESS))
      );
    }


    /**
     * Should be idempotent
     */
    synchronized void shutdown() {
      closeOutputStream();
      releaseAudioRecord();
    }

    void releaseAudioRecord() {
      if (audioRecord == null) {
        return;
      }
      // if it is in "recording" state
      try {
        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
          logDebug("RecorderThread: calling audioRecord.stop()");
          audioRecord.stop();
        }
      } catch (IllegalStateException e) {
        e.printStackTrace();
        log("RecorderThread: WTF", true);
      }

      // and is in INITIALIZED state
      if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
        logDebug("RecorderThread: calling audioRecord.release()");
        audioRecord.release();
      }
      // After this, shouldStopRecording() returns true and further calls return immediately.
      audioRecord = null;
    }

    void closeOutputStream() {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
          log("RecorderThread: IOEx while cleaning up", true);
        }
      }
      outputStream = null;
    }

    boolean shouldStopRecording() {
      // Any one of these ends the loop: enough blocks, an external stop, an interrupt, or a
      // released AudioRecord.
      return blocksWritten >= duration_blocks || shouldStop ||
        isInterrupted() ||
        audioRecord == null;
    }






    @Override
    public void run() {

      // this is our buffer which we need to read samples into from the audioRecord object
      short[] data_buf = new short[RECORDER_CHUNK_NUM_SAMPLES];
      // and here we keep the larger chunk in which we will accumulate data_buf samples
      byte[] content_copy = new byte[(int) (duration_blocks * BITNESS * data_buf.length)];


      try {
        int block_num = -1;
        int read_num_samples = -1;

        logDebug("recorder_thread: up and running!");
        // stop may release and null audioRecord at any time, so the loop reads through this
        // reference; a released recorder's read returns an error code.
        final AudioRecord record = audioRecord;

        while (! shouldStopRecording()) {
          block_num++;

          read_num_samples = record.read(data_buf, 0, data_buf.length);
          long it_now = System.currentTimeMillis();

          if (read_num_samples < 0) {
            log("block " + block_num + ": AudioRecord.read() returned ERROR " + read_num_samples, true);
            throw new IOException("block " + block_num + "AudioRecord.read() returned ERROR " + read_num_samples);
          } else if (read_num_samples != data_buf.length) {
            if (read_num_samples == 0) {
              log("block " + block_num + ": AudioRecord.read() read 0 bytes", true);
              throw new IOException("block " + block_num + "AudioRecord.read() read 0 bytes, audioRecord in a weird state probably");
            }
            log("block " + block_num + ": AudioRecord.read() returned an unexpected number of samples:" +
                    " expected: " + RECORDER_CHUNK_NUM_SAMPLES +
                    " got: " + read_num_samples, true);
            // Short reads are dropped and not counted, so they do not advance blocksWritten. Only
            // full chunks fill content_copy.
            continue;
          }
          // A chunk whose read returns at or before the deadline is discarded. The first kept
          // block therefore begins at most one chunk (about 80 ms) after startDeadline.
          if (it_now <= startDeadline) {
            // blocks read before the start deadline are dropped
            logDebug("block " + block_num + ": recorder_thread: block " + block_num + " before start (" + (startDeadline - it_now) + " ms)");
          } else {
            for (int i = 0; i < data_buf.length; i++) {
              // Index in samples across all blocks written so far. Each sample takes two bytes,
              // hence the *2.
              int chunk_offset = blocksWritten * data_buf.length + i;
              // little endian 16 bit samples
              content_copy[chunk_offset*2 + 0] = (byte) ((data_buf[i] >> 0) & 0xff);
              content_copy[chunk_offset*2 + 1] = (byte) ((data_buf[i] >> 8) & 0xff);
            }

            blocksWritten++;
            logDebug("block " + block_num + ": recorder_thread: have recorded block " + blocksWritten);
          }
        }

        // see if we can proceed to actually *creating the file*
        if (blocksWritten == duration_blocks) {
          // Holds the lock that shutdown takes, so a stop arriving now waits for the whole file.
          synchronized (this) {
            outputStream = new FileOutputStream(filename);
            logDebug("writing wav header");
            header.writeTo(outputStream);

            logDebug("writing wav content");
            outputStream.write(content_copy, 0, content_copy.length);
            logDebug("writing wav done, written " + content_copy.length + " B + header");
          }

        } else {
          log("recorded weird num of blocks, skipping file: " + blocksWritten + " != " + duration_blocks, true);
        }
      } catch (IOException e) {
        e.printStackTrace();
        log("IO exception: " + e.toString(), true);
      } finally {
        // Runs on every exit path, including exceptions. Shutdown is synchronized and nulls its
        // fields, so a concurrent call from stop is harmless.
        shutdown();
      }
      logDebug("RecorderThread: stopped.");
    }
  }




  /**
   * Stops the running RecorderThread, unless this recorder's ID is higher than the given one.
   */
  public synchronized void stop(long recorder_id) {
    logDebug("stop()");
    // Stop requests carrying an ID lower than this recorder's are ignored.
    if (this.recorder_id > recorder_id) {
      logDebug("stop() called with a too low ID, ignoring.");
      return;
    }

    try {
      if (recorder_thread != null) {
        if (recorder_thread.shouldStop) {
          logDebug("stop() RecorderThread.should_stop already true");
        } else {
          recorder_thread.shouldStop = true;
        }

        // The field is cleared before teardown, so a repeated stop takes the null branch.
        RecorderThread rec = recorder_thread;
        recorder_thread = null;

        // part 1: try to gently leave
        if (rec.isAlive()) {
          // Releases the stream and the AudioRecord from the calling thread, so the run loop no
          // longer sees a live AudioRecord.
          rec.shutdown();
        }

        // part 2: interrupt and wait for the thread
        rec.interrupt();
        long timeout = 600;

        // Waits at most 600 ms. The thread may still be alive afterwards, which is only logged.
        rec.join(timeout);

        if (rec.isAlive()) {
          log("stop() failed to join recorder_thread", true);
        }
      } else {
        logDebug("stop() recorder_thread == null already");
      }
    } catch (InterruptedException e) {
      log("stop() failed to join recorder_thread", true);
      e.printStackTrace();
    }
    logDebug("stop() finished");
  }
}
