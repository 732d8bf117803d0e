/*
 * Shows a non-cancelable warning dialog while a wired headset is plugged in during charging, and
 * dismisses it when that combination ends. It reacts to power-connected, power-disconnected and
 * headset-plug broadcasts. State lives in static fields shared by every receiver instance.
 * setActivity must run before a broadcast arrives, because both showDialog and isConnected use
 * that activity.
 */
package ru.renmeto.ecgmob;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.util.Log;

public class PowerConnectionReceiver extends BroadcastReceiver {
    public static Activity activity;
    public static AlertDialog dialog;
    /**
     * True from the moment the warning dialog is shown until the bad combination ends and the
     * dialog is dismissed.
     */
    public static boolean badState = false;

    public void setActivity(Activity activity) {
        PowerConnectionReceiver.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null || context == null) {
            return;
        }

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        boolean nowBadState = false;

        boolean headphones = audioManager.isWiredHeadsetOn();
        // Charging is read from the sticky battery broadcast rather than from this intent, so it
        // is correct for headset events too.
        boolean charging = isConnected();

        // A wired headset plugged in while charging is a bad state
        if (intent.getAction().contains("ACTION_POWER_CONNECTED")) {
            // A power-connected event already implies power, so only the headset state decides.
            nowBadState = headphones;
            Log.i("LISTENER", "Action:: " + intent.getAction() + " nowBadState: " + Boolean.toString(nowBadState));
        } else if (intent.getAction().contains("HEADSET_PLUG")) {
            // The extra is 1 when a headset is plugged in and 0 when unplugged; -1, meaning
            // missing, never counts as bad.
            final int state = intent.getIntExtra("state", -1);

            Log.i("LISTENER", "Action" + intent.getAction() + " state: " + Integer.toString(state));

            // Example: headset plugged in (state 1) while isConnected() is true gives a bad state;
            // unplugging (state 0) clears it.
            nowBadState = (state == 1) && charging;
            Log.i("LISTENER", "Action:: " + intent.getAction() + " nowBadState: " + Boolean.toString(nowBadState));

        } else if (intent.getAction().contains("ACTION_POWER_DISCONNECTED")) {
            // Any action not matched above also leaves nowBadState false, so it is treated as the
            // bad state ending.
            nowBadState = false;
            Log.i("LISTENER", "Action:: " + intent.getAction() + " nowBadState: " + Boolean.toString(nowBadState));
        }

        // If the dialog went away while badState is still set, it is shown again; dialog is
        // non-null here because badState is set only after showDialog.
        if (badState && !dialog.isShowing()) {
            showDialog();
        }

        // Acts only on transitions: false to true shows the dialog, true to false dismisses it,
        // and an unchanged state does nothing more.
        if(nowBadState && !badState) {
            showDialog();
            badState = true;
        } else if (badState && !nowBadState) {
            dialog.dismiss();
            badState = false;
        }
    }
    void showDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.error_charging);
        builder.setTitle(R.string.retry_warning);
        builder.setCancelable(false);
        // show() creates and displays the dialog; the instance is kept in the static field so a
        // later broadcast can dismiss it.
        dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
    }

    public boolean isConnected(){
        boolean batteryCharging = false;
        try {
            // Registering a null receiver just returns the current sticky ACTION_BATTERY_CHANGED
            // intent without registering anything.
            Intent intent = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int     status             = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            batteryCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
            int     chargePlug         = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean usbCharge          = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
            boolean acCharge           = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

            // Counts as charging if the status says charging or the plug is AC or USB; another
            // plug type counts only through the status.
            batteryCharging = acCharge || batteryCharging || usbCharge;
        }
        catch (Exception e) {
            // On failure, such as a null activity, the value computed so far is returned: false,
            // or the status-only result if the failure came later.
            Log.e("PowerConnectionReceiver", e.toString());
        }
        return batteryCharging;
    }
}
