/*
 * Feeds Robolectric's AudioRecord from a fixed array. get gives each AudioRecord its own source,
 * and each read on it copies the next samples, sleeps until that many samples would have played
 * since the first read, and logs the block in blocks for the tests.
 */
package com.tordador.earmuscle;

import android.media.AudioRecord;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The microphone, a device that Robolectric's AudioRecord stands in for: each AudioRecord hears
 * the sound from its first read on, then silence, at a device's pace of 44100 samples a second.
 */
final class Microphone implements ShadowAudioRecord.AudioRecordSourceProvider {
    private final short[] sound;
    /**
     * computeIfAbsent returns the same source for every later get on a record, so its position and
     * start carry over between reads.
     */
    private final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = new ConcurrentHashMap<>();
    /** Each block read, as {index in the sound of its first sample, time it was heard in full}. */
    final List<long[]> blocks = new CopyOnWriteArrayList<>();

    Microphone(short[] sound) {
        this.sound = sound;
    }

    static short[] tone(double hertz, int samples) {
        short[] tone = new short[samples];
        for (int i = 0; i < samples; i++) {
            // Sampled at the same 44100 Hz as the read pace, with a peak of 8000; 440 Hz repeats
            // every 44100 / 440 ≈ 100.2 samples.
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * hertz * i / 44100));
        }
        return tone;
    }

    @Override
    public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
        return sources.computeIfAbsent(audioRecord, record -> new ShadowAudioRecord.AudioRecordSource() {
            private long position;
            private long start;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                // position is 0 only before the first read, or after reads of size 0, so the clock
                // starts when reading does.
                if (position == 0) {
                    start = System.currentTimeMillis();
                }
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = position + i < sound.length ? sound[(int) (position + i)] : 0;
                }
                position += size;
                try {
                    // After two reads of 3528 samples, position is 7056, so the second read
                    // returns at start + 160 ms; a reader that has fallen behind is not made to
                    // sleep.
                    Thread.sleep(Math.max(0, start + position * 1000 / 44100 - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                blocks.add(new long[]{position - size, System.currentTimeMillis()});
                return size;
            }
        });
    }
}
