/*
 * The host's part of the stand-ins: what Android and the phone would provide before the app
 * starts. It starts the server stand-in, mounts external storage, gives a battery that is not
 * charging, grants RECORD_AUDIO and plugs the monitor stand-in in as the microphone.
 */
package ru.renmeto.ecgmob.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

public final class Host {
    private Host() {
    }

    public static ServerStub prepare(MonitorStub monitor) throws IOException {
        ServerStub server = ServerStub.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setOnCharger(false);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        monitor.attach();
        return server;
    }

    /** The sticky battery intent: charging from the mains, or discharging and unplugged. */
    public static void setOnCharger(boolean onCharger) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, onCharger ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, onCharger ? BatteryManager.BATTERY_PLUGGED_AC : 0));
    }

    /**
     * Runs the main looper, its clock kept in step with real time, until done or the timeout.
     * Returns whether done came true.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(now - last));
            last = now;
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
