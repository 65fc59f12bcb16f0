// Stand-in for the device's sound output, where the synthesizer plays (no machine here has a sound
// device): Java Sound finds this mixer through its service file, and its line takes the samples
// at the pace of their format and lets them go.
package speaker;

import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class Speaker extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Speaker", "stand-in", "the device's sound output", "1") {
    };
    private static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, false);
    private static final Line.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, FORMAT);

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (!INFO.equals(info)) {
            throw new IllegalArgumentException("no mixer " + info);
        }
        return new SpeakerMixer();
    }

    /** Any number of lines, each playing on its own. */
    static final class SpeakerMixer extends Part implements Mixer {
        SpeakerMixer() {
            super(new Line.Info(Mixer.class));
        }

        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[]{LINE_INFO}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return getTargetLineInfo(); }
        public boolean isLineSupported(Line.Info info) { return info.getLineClass() == SourceDataLine.class; }
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
        public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("no synchronization"); }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("no line " + info);
            }
            return new SpeakerLine();
        }
    }

    /**
     * A write returns once its data lies no more than the buffer's length ahead of the time
     * since the first write, as a device plays it.
     */
    static final class SpeakerLine extends Part implements SourceDataLine {
        private AudioFormat format = FORMAT;
        private int bufferSize = FORMAT.getFrameSize() * (int) FORMAT.getFrameRate() / 10;
        private boolean running;
        private long firstWrite;
        private long bytesWritten;

        SpeakerLine() {
            super(LINE_INFO);
        }

        public void open(AudioFormat format, int bufferSize) {
            this.format = format;
            this.bufferSize = bufferSize;
            open();
        }

        public void open(AudioFormat format) { open(format, bufferSize); }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        /**
         * Always reports the whole buffer as free, where a device's line reports only the space
         * left, so a caller checking it never holds back.
         */
        public int available() { return bufferSize; }
        public void start() { running = true; }
        /**
         * Unlike a device's line, stopping does not block writes: write keeps its own pace whether
         * the line is running or not.
         */
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        /**
         * Returns at once, where a device's drain blocks until the queued data has played.
         */
        public void drain() { }
        public void flush() { }
        public int getFramePosition() { return (int) getLongFramePosition(); }
        public long getLongFramePosition() { return bytesWritten / format.getFrameSize(); }
        public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

        /**
         * A length that is not a whole number of frames is accepted, where SourceDataLine's
         * contract throws IllegalArgumentException.
         */
        public int write(byte[] data, int offset, int length) {
            long now = System.nanoTime();
            if (bytesWritten == 0) {
                firstWrite = now;
            }
            bytesWritten += length;
            double bytesPerSecond = format.getFrameSize() * format.getFrameRate();
            long ahead = (long) ((bytesWritten - bufferSize) / bytesPerSecond * 1e9) - (now - firstWrite);
            if (ahead > 0) {
                LockSupport.parkNanos(ahead);
            }
            return length;
        }
    }

    /** What a mixer and a line share: open or not, no controls, no listeners. */
    abstract static class Part implements Line {
        private final Line.Info info;
        private volatile boolean open;

        Part(Line.Info info) {
            this.info = info;
        }

        public Line.Info getLineInfo() { return info; }
        public void open() { open = true; }
        public void close() { open = false; }
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no control " + control); }
        /**
         * Listeners are dropped, so no OPEN, START, STOP or CLOSE events arrive, as they would
         * from Java Sound's lines.
         */
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }
}
