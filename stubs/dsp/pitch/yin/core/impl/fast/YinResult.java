// Stand-in for the YIN estimator's result (see FastYin): the period in samples, -1 when none is
// found, and the cumulative mean normalized difference at it, its aperiodicity.
package dsp.pitch.yin.core.impl.fast;

public final class YinResult {
    private final double period;
    private final double aperiodicity;

    public YinResult(double period, double aperiodicity) {
        this.period = period;
        this.aperiodicity = aperiodicity;
    }

    public double getPeriod() {
        return period;
    }

    public double getAperiodicity() {
        return aperiodicity;
    }
}
