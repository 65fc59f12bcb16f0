// Stand-in for the YIN pitch estimator's settings and difference function (de Cheveigne and
// Kawahara, 2002), outside code that no registry here serves. Yin (search) finds the period.
// Builder.sampleRate(n) sets the longest lag searched, n samples; the lowest pitch found is the
// buffer's sample rate / n. threshold is YIN's absolute threshold on the cumulative mean
// normalized difference. margin is how far above the threshold the global minimum may lie and
// still count as the period when no dip falls under the threshold; above it, no period is found.
package dsp.pitch.yin.core.impl.fast;

public final class FastYin {
    public final int tauMax;
    public final double margin;
    public final double threshold;

    private FastYin(Builder builder) {
        tauMax = builder.tauMax;
        margin = builder.margin;
        threshold = builder.threshold;
    }

    /**
     * The difference function d(tau) for tau = 0..tauMax over the window that starts at offset
     * and ends tauMax samples before the buffer's end.
     */
    public double[] difference(short[] buffer, int offset) {
        int window = buffer.length - offset - tauMax;
        double[] d = new double[tauMax + 1];
        for (int tau = 1; tau <= tauMax; tau++) {
            double sum = 0;
            for (int j = offset; j < offset + window; j++) {
                double delta = buffer[j] - buffer[j + tau];
                sum += delta * delta;
            }
            d[tau] = sum;
        }
        return d;
    }

    public static final class Builder {
        private int tauMax;
        private double margin;
        private double threshold;

        public Builder sampleRate(int tauMax) {
            this.tauMax = tauMax;
            return this;
        }

        public Builder margin(double margin) {
            this.margin = margin;
            return this;
        }

        public Builder threshold(double threshold) {
            this.threshold = threshold;
            return this;
        }

        public FastYin create() {
            return new FastYin(this);
        }
    }
}
