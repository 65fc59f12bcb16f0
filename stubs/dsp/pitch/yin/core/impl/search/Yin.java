// Stand-in for the YIN estimator's period search (see FastYin for the settings), outside code
// that no registry here serves: cumulative mean normalized difference, absolute threshold, and
// parabolic interpolation of the difference function around the chosen lag.
package dsp.pitch.yin.core.impl.search;

import dsp.pitch.yin.core.impl.fast.FastYin;
import dsp.pitch.yin.core.impl.fast.YinResult;

public final class Yin {
    private final short[] buffer;
    private final FastYin fastYin;

    public Yin(short[] buffer, FastYin fastYin) {
        this.buffer = buffer;
        this.fastYin = fastYin;
    }

    /** Estimates the period of the buffer from offset on. */
    public YinResult detect(int offset) {
        int tauMax = fastYin.tauMax;
        double[] d = fastYin.difference(buffer, offset);
        double[] normalized = new double[tauMax + 1];
        normalized[0] = 1;
        double sum = 0;
        for (int tau = 1; tau <= tauMax; tau++) {
            sum += d[tau];
            normalized[tau] = sum == 0 ? 1 : d[tau] * tau / sum;
        }
        // The first dip under the threshold, followed down to its minimum; else the global minimum.
        int best = 2;
        for (int tau = 2; tau <= tauMax; tau++) {
            if (normalized[tau] < fastYin.threshold) {
                while (tau < tauMax && normalized[tau + 1] < normalized[tau]) {
                    tau++;
                }
                best = tau;
                break;
            }
            if (normalized[tau] < normalized[best]) {
                best = tau;
            }
        }
        if (normalized[best] >= fastYin.threshold + fastYin.margin) {
            return new YinResult(-1, normalized[best]);
        }
        double period = best;
        if (best < tauMax) {
            double curvature = d[best - 1] - 2 * d[best] + d[best + 1];
            if (curvature > 0) {
                period += (d[best - 1] - d[best + 1]) / (2 * curvature);
            }
        }
        return new YinResult(period, normalized[best]);
    }
}
