/*
 * Stand-in for the heart monitor (a device): the audio that the phone hears from it, fed to
 * AudioRecord through the microphone shadow (ShadowMicrophone), paced like a real microphone.
 *
 * The monitor's signal, as this project defines it:
 * - a sine tone sampled at 44100 Hz whose frequency carries the ECG: 2000 Hz at 0 mV and 200 Hz
 *   more per mV, so that +-2.5 mV spans 1500 to 2500 Hz;
 * - its peak amplitude tells the monitor's state: 3000 or more (of 32767) with a good battery,
 *   from 300 up to 3000 with a low battery, under 300 no monitor;
 * - when an electrode loses skin contact, the monitor's amplifier saturates and the tone sits at
 *   either end of its range (2.5 mV or more either way).
 * The ECG itself is synthetic: P, Q, R, S and T waves as Gaussian bumps at the given heart rate.
 */
package ru.renmeto.ecgmob.stubs;

public final class MonitorStub {
    public enum State { GOOD, LOW_BATTERY, NO_CONTACT, ABSENT }

    public static final int SAMPLE_RATE = 44100;
    private static final double CARRIER_HZ = 2000, HZ_PER_MV = 200, SATURATED_MV = 2.8;
    /** Each wave: amplitude in mV, offset from the R peak and width in seconds. */
    private static final double[][] WAVES = {
            {0.15, -0.20, 0.025}, {-0.12, -0.035, 0.010}, {1.20, 0, 0.010}, {-0.25, 0.035, 0.010}, {0.30, 0.25, 0.040}};

    private final double heartRate;
    private volatile State state;
    private long sample;
    private double phase;

    public MonitorStub(double heartRate, State state) {
        this.heartRate = heartRate;
        this.state = state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /** The ECG in mV at time t. */
    private double ecg(double t) {
        double period = 60 / heartRate;
        double sinceR = (t % period) - 0.3 * period;
        double mv = 0;
        for (double[] wave : WAVES) {
            for (int k = -1; k <= 1; k++) {
                double x = (sinceR - wave[1] + k * period) / wave[2];
                mv += wave[0] * Math.exp(-x * x / 2);
            }
        }
        return mv;
    }

    /** The next samples the microphone hears. */
    public synchronized void fill(short[] data, int offset, int size) {
        for (int i = 0; i < size; i++, sample++) {
            State now = state;
            double mv = now == State.NO_CONTACT ? SATURATED_MV : ecg(sample / (double) SAMPLE_RATE);
            phase += 2 * Math.PI * (CARRIER_HZ + HZ_PER_MV * mv) / SAMPLE_RATE;
            double amplitude = now == State.GOOD || now == State.NO_CONTACT ? 8000 : now == State.LOW_BATTERY ? 1200 : 40;
            data[offset + i] = (short) Math.round(amplitude * Math.sin(phase));
        }
        phase %= 2 * Math.PI;
    }

    /** Plugs the monitor into the phone's microphone (ShadowMicrophone). */
    public void attach() {
        ShadowMicrophone.plugIn(this);
    }

    public static void detach() {
        ShadowMicrophone.plugIn(null);
    }
}
