/*
 * The phone's microphone, for the monitor stand-in: a Robolectric shadow of AudioRecord (listed in
 * robolectric.properties) that reads what the plugged-in monitor sends, in real time, and silence
 * when none is plugged in. It stands in for Robolectric's own ShadowAudioRecord, whose minimum
 * buffer is a quarter of a second of audio, above what phones report and what the app records with.
 */
package ru.renmeto.ecgmob.stubs;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AudioRecord.class)
public class ShadowMicrophone {
    private static volatile MonitorStub monitor;
    private long start;
    private long delivered;

    static void plugIn(MonitorStub plugged) {
        monitor = plugged;
    }

    /** 40 ms of audio, as phones report. */
    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        return 2 * channelCount * (sampleRate / 25);
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        start = System.nanoTime();
        delivered = 0;
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
        delivered += size;
        long wait = start + delivered * 1_000_000_000L / MonitorStub.SAMPLE_RATE - System.nanoTime();
        if (wait > 0) {
            try {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        MonitorStub plugged = monitor;
        if (plugged == null) {
            java.util.Arrays.fill(data, offset, offset + size, (short) 0);
        } else {
            plugged.fill(data, offset, size);
        }
        return size;
    }

    @Implementation
    protected boolean native_setInputDevice(int deviceId) {
        return true;
    }
}
