/*
 * Tests NativeUtils directly on audio produced by MonitorStub, with no screen involved. Each test
 * calls initialize before feeding. Buffers are then passed to process in blocks of 64 samples, and
 * the heart rate, signal and battery flags are read afterwards. The polarity test initializes
 * twice on the same instance, so initialize restarts processing with the new settings.
 */
package ru.renmeto.ecgmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.renmeto.ecgmob.stubs.MonitorStub;

/** The rules of libnative that recording rests on, fed straight from the monitor stand-in. */
public class NativeUtilsTest extends AppTest {
    /**
     * With blocks of 64 samples, the demodulator rate is asserted to be 44100/64, about 689.06 per
     * second.
     */
    private static final int BLOCK = 64;
    private final NativeUtils nativeUtils = new NativeUtils();

    /** Feeds seconds of the monitor's tone; returns the last ECG value. */
    private float feed(MonitorStub source, double seconds) {
        short[] buffer = new short[2048];
        float last = 0;
        // The loop counts samples in whole 2048-sample buffers, so the time fed is rounded up to a
        // full buffer. Each buffer is cut into 32 blocks of 64.
        for (int read = 0; read < seconds * MonitorStub.SAMPLE_RATE; read += buffer.length) {
            source.fill(buffer, 0, buffer.length);
            for (int i = 0; i < buffer.length; i += BLOCK) {
                // Only the value from the last block is kept and returned.
                last = nativeUtils.process(buffer, i, BLOCK);
            }
        }
        return last;
    }

    @Test
    public void heartRateFollowsTheMonitor() {
        MonitorStub source = new MonitorStub(110, MonitorStub.State.GOOD);
        nativeUtils.initialize(BLOCK, MonitorStub.SAMPLE_RATE, true, true);
        assertEquals(44100f / 64, nativeUtils.getDemodulatorSampleRate(), 0.01f);
        // Before any input, the heart rate reads 0.
        assertEquals(0, nativeUtils.getHeartRate());
        feed(source, 12);
        // After twelve seconds of a 110 bpm tone, the rate must be within 2 of 110, with good
        // signal and battery.
        assertEquals(110, nativeUtils.getHeartRate(), 2);
        assertFalse(nativeUtils.isSignalBad());
        assertTrue(nativeUtils.isBatteryOk());
    }

    @Test
    public void demodulatesMillivoltsAndPolarityInvertsThem() {
        MonitorStub flat = new MonitorStub(60, MonitorStub.State.NO_CONTACT);
        nativeUtils.initialize(BLOCK, MonitorStub.SAMPLE_RATE, true, false);
        // A NO_CONTACT tone demodulates to a flat level near 2.8. Initializing with false as the
        // third argument gives -2.8 instead.
        assertEquals(2.8, feed(flat, 0.5), 0.05);
        nativeUtils.initialize(BLOCK, MonitorStub.SAMPLE_RATE, false, false);
        assertEquals(-2.8, feed(flat, 0.5), 0.05);
    }

    @Test
    public void lowBatteryLostContactAndNoMonitorAreReported() {
        MonitorStub source = new MonitorStub(72, MonitorStub.State.LOW_BATTERY);
        nativeUtils.initialize(BLOCK, MonitorStub.SAMPLE_RATE, true, true);
        feed(source, 2);
        assertFalse(nativeUtils.isBatteryOk());
        assertFalse(nativeUtils.isSignalBad());

        // The state is changed mid-stream without initializing again, and each flag follows the
        // new state within two seconds.
        source.setState(MonitorStub.State.NO_CONTACT);
        feed(source, 2);
        assertTrue(nativeUtils.isSignalBad());
        assertTrue(nativeUtils.isBatteryOk());

        source.setState(MonitorStub.State.ABSENT);
        feed(source, 2);
        assertTrue(nativeUtils.isSignalBad());
    }
}
