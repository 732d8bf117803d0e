/*
 * Runs one ECG recording screen. It shows a countdown with a loading page, then a timed recording
 * that AudioReceiver feeds into the Graph, and ends either in EcgFinishedFragment or in a retry
 * dialog. ready() builds the receiver and its listener and starts the countdown; startCountdown
 * ticks through Handler posts and then starts recording, the delayed stop and the once-a-second
 * startTimer loop. Each tick updates the timer, progress and heart rate, and checks battery,
 * signal and charging; a failed check calls stop(). stop() reads the flags shared with these
 * checks and onPause, and picks the outcome in a fixed order.
 */
package ru.renmeto.ecgmob.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.text.HtmlCompat;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.IntegerRes;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.renmeto.ecgmob.MyApplication;
import ru.renmeto.ecgmob.NativeUtils;
import ru.renmeto.ecgmob.R;
import ru.renmeto.ecgmob.ui.views.Graph;
import ru.renmeto.ecgmob.utils.AudioReceiver;
import ru.renmeto.ecgmob.utils.CacheManager;
import ru.renmeto.ecgmob.utils.Reporter;
import ru.renmeto.ecgmob.utils.Utils;

@EFragment(R.layout.fragment_ecg)
public class EcgFragment extends Fragment {

    private static final String LOG_TAG = EcgFragment.class.getSimpleName();

    @FragmentArg("contractId")
    Integer contractId;

    @FragmentArg("agentToken")
    String agentToken;

    @App
    MyApplication app;

    /**
     * Number of countdown seconds before recording begins.
     */
    private static final int START_COUNTDOWN_SEC = 5;
    private static final int ONE_SECOND_MILLIS = 1000;
    /**
     * Recording length in milliseconds, read from preferences in ready(). It serves as the delay
     * for the automatic stop and is divided by 1000 to get seconds. updateProgress divides by it.
     */
    private int ECG_TIME;

    /**
     * Decremented once per countdown tick. It is reset to START_COUNTDOWN_SEC when recording
     * starts, so a later countdown runs its full length.
     */
    private int countdownSeconds = START_COUNTDOWN_SEC;
    /**
     * True from startRecord until stop. The tick loop and the delayed stop both check it.
     */
    private boolean started;
    /**
     * Elapsed milliseconds of the recording, counted up from 0.
     */
    private long elapsedMillis;

    NativeUtils nativeUtils = new NativeUtils();

    /**
     * Elapsed time of the most recent bad-signal tick; 0 means none has been seen yet.
     */
    private long lastBadSignalMillis = 0;
    private boolean connectedCorrectly = true;
    private boolean charging = false;
    /**
     * Set when the monitor reports a low battery.
     */
    private boolean batteryLow = false;

    /**
     * stopped is set by stop() and cleared when a new countdown starts. interrupted is set by
     * onPause or when the device check fails, and cleared by onResume.
     */
    private boolean stopped, interrupted;

    /**
     * Maps the whole second of the recording to bpm. A second reading for the same second
     * overwrites the first.
     */
    private Map<Integer, Integer> heartRates = new HashMap<>();

    /**
     * The last failure dialog shown. stop() checks isShowing on it so that dialogs do not stack.
     */
    private AlertDialog dialog = null;

    @ViewById(R.id.root)
    ViewGroup root;

    @ViewById(R.id.graph)
    Graph graph;

    @ViewById(R.id.timer)
    TextView timer;

    @ViewById(R.id.heartbit_large)
    TextView heartbitLarge;

    @ViewById(R.id.progress)
    ProgressBar progress;

    @ViewById(R.id.webView)
    WebView webView;

    @Bean
    CacheManager cacheManager;
    @IntegerRes(R.integer.ecg_max_progress)
    int maxProgress;
    /**
     * A main-looper handler, created once in init(). It runs the countdown ticks and the automatic
     * stop.
     */
    private Handler handler;
    private AudioReceiver receiver;

    @Override
    public void onResume() {
        super.onResume();
        // Shows the full duration on the timer and clears interrupted, so a countdown started
        // after resuming can run.
        setInitialTime();
        interrupted = false;
    }

    @AfterViews
    void ready() {
        Reporter.log("start EcgFragment");
        receiver = new AudioReceiver();
        receiver.setListener(new AudioReceiver.Listener() {
            @Override
            public void onSuccess(short[] left, short[] right, float fs) {
                // The average uses integer division: {11:70, 12:75} gives 145 / 2 = 72. Only the
                // left channel is stored. Nothing is stored if no heart rate was recorded, which
                // happens when the recording ends before second 11 or every reading was 0.
                int sum = 0;
                for (Integer hr : heartRates.values()) {
                    sum += hr;
                }
                if (heartRates.values().size() > 0) {
                    int avgHr = sum / heartRates.size();
                    cacheManager.store(left, fs, avgHr, heartRates);
                }
            }

            @Override
            public void addPoints(float[] chunk) {
                // Errors from the graph are logged and dropped, so they do not propagate into the
                // receiver.
                try {
                    graph.addPoints(chunk);
                } catch (Exception e) {
                    Log.e("READY_RECORD", e.toString());
                }
            }
        });

        // Read before init(), because startCountdown passes it to receiver.start.
        ECG_TIME = app.prefs.ecgTime().get();
        init();
    }

    private void init() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        startCountdown(false);
    }

    /**
     * Called with fromTick false once, to set up the loading page, graph and receiver. Called with
     * true by each tick, which only counts down.
     */
    void startCountdown(boolean fromTick) {
        // Checked on every call, including ticks. Setting interrupted ends the countdown loop, and
        // so does a stop(): a tick still due after it belongs to a countdown that was cut short.
        if (Utils.isConnected(getActivity())) {
            showFailedDialog(R.string.error_device_plugged_in);
            interrupted = true;
        }
        if (interrupted || (fromTick && stopped)) {
            return;
        }
        if (!fromTick) {
            stopped = false;
            webView.setVisibility(View.VISIBLE);
            webView.setWebViewClient(new WebViewClient());
            String lang = Locale.getDefault().getLanguage();
            // A language code containing "ru" picks the Russian loading page; any other language
            // gets the English one.
            String assetFile = lang.contains("ru") ? "loading.html" : "loading_en.html";
            webView.loadUrl("file:///android_asset/" + assetFile);
            graph.init();
            // Without RECORD_AUDIO permission it returns before starting the receiver or
            // scheduling any tick, so the countdown never runs.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // The duration is passed in seconds, for example 30000 ms becomes 30.
            receiver.start(ECG_TIME / ONE_SECOND_MILLIS,
                    app.prefs.polarity().get(),
                    app.prefs.enable25Hz().get());
        }
        // Starting from 5, the ticks go 5→4, 4→3, 3→2, 2→1 and 1→0, each posted one second apart.
        // The next tick finds 0 and starts recording, about five seconds after the first call.
        if (countdownSeconds > 0) {
            countdownSeconds -= 1;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCountdown(true);
                }
            }, ONE_SECOND_MILLIS);
        } else {
            // The graph is initialised again right before receiver.startRecording, so the
            // recording starts on a freshly initialised graph.
            graph.init();
            receiver.startRecording();
            countdownSeconds = START_COUNTDOWN_SEC;
            webView.setVisibility(View.GONE);
            updateTimer();
            startRecord();
        }
    }

    /**
     * Schedules the automatic stop after ECG_TIME and starts the tick loop. The automatic stop
     * does nothing if stop() already ran, because started is then false.
     */
    void startRecord() {
        started = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (started) {
                    stop();
                }
            }
        }, ECG_TIME);
        startTimer();
    }

    @UiThread(propagation = UiThread.Propagation.REUSE)
    void stop() {
        // Setting stopped makes pending countdown ticks return. Clearing started ends the tick
        // loop at its next run and turns the delayed stop into a no-op.
        stopped = true;
        Log.d(LOG_TAG, "stop");
        started = false;
        // setInitialTime immediately resets elapsedMillis to 0 and shows the full duration again.
        elapsedMillis = ECG_TIME;
        setInitialTime();
        updateProgress();

        receiver.stop();

        // The outcome is checked in a fixed order: low battery, then bad signal, then charging,
        // then success unless interrupted. For example, onPause during a good recording leads to
        // the retry dialog, but if the battery was also low, the battery dialog wins.
        if (batteryLow) {
            Toast.makeText(getActivity(), R.string.record_interrupted, Toast.LENGTH_SHORT).show();
            // A dialog is shown only while the fragment is visible and no other failure dialog is
            // up.
            if (isVisible() && (dialog == null || !dialog.isShowing())) {
                showFailedDialogFullRestart(R.string.error_battery_ok);
            }
        } else {
            if (!connectedCorrectly) {
                Toast.makeText(getActivity(), R.string.record_interrupted, Toast.LENGTH_SHORT).show();
                if (isVisible() && (dialog == null || !dialog.isShowing())) {
                    showFailedDialogFullRestart(R.string.error_device_detection); // BAD SIGNAL
                }
            } else {
                if (charging) {
                    Toast.makeText(getActivity(), R.string.record_interrupted, Toast.LENGTH_SHORT).show();
                    // Charging does not offer a retry. It hides any dialog and returns to
                    // MainActivity's initial fragment.
                    if (dialog != null) {
                        dialog.hide();
                    }
                    ((MainActivity) getActivity()).setInitialFragment();
                } else if (!interrupted) {
                    onSuccess(); // if no interrupted and no plugged
                } else {
                    Toast.makeText(getActivity(), R.string.record_interrupted, Toast.LENGTH_SHORT).show();
                    if (isVisible() && (dialog == null || !dialog.isShowing())) {
                        showFailedDialog(R.string.ecg_interrupted_retry);
                    }
                }
            }
        }
    }

    /**
     * One tick per second on the UI thread. It increments first, then checks: with ECG_TIME 30000,
     * the ticks at 1000 through 30000 update the screen, and the one at 31000 returns. It
     * reschedules itself before running the checks, so a stop() from a check ends the loop at the
     * next tick through !started.
     */
    @UiThread(delay = ONE_SECOND_MILLIS)
    void startTimer() {
        elapsedMillis += ONE_SECOND_MILLIS;
        if (elapsedMillis > ECG_TIME || !started) {
            return;
        }
        updateTimer();
        startTimer();

        updateProgress();
        updateHeartRate();

        checkBatteryOk();
        checkBadSignal();
        checkCharging();

    }

    private void checkBadSignal() {
        boolean isBadSignal = nativeUtils.isSignalBad();
        if (isBadSignal) {
            Log.i("BADSIGNAL", Long.toString(lastBadSignalMillis));
        }
        // Only two bad ticks in a row stop the recording. Bad at 3000 stores 3000, and bad again
        // at 4000 matches 3000 + 1000. Bad at 3000, good at 4000 and bad at 5000 does not match,
        // and stores 5000 instead.
        if (isBadSignal && lastBadSignalMillis > 0 && lastBadSignalMillis + ONE_SECOND_MILLIS == elapsedMillis) {
            connectedCorrectly = false;
            stop();
        } else {
            if (isBadSignal) {
                lastBadSignalMillis = elapsedMillis;
            }
        }
    }

    private void checkBatteryOk() {
        if (!nativeUtils.isBatteryOk()) {
            // batteryLow is checked first in stop(), so it decides the dialog over any other
            // cause.
            batteryLow = true;
            stop();
        }
    }

    private void checkCharging() {
        // charging holds only this tick's result.
        charging = isConnected();
        if (charging) {
            stop();
        }
    }

    private void updateHeartRate() {
        int hr = nativeUtils.getHeartRate();
        // A reading of 0 is skipped. The bpm is shown from second 6 onward (whole seconds greater
        // than 5) and stored from second 11 onward.
        if (hr != 0) {
            if (elapsedMillis / ONE_SECOND_MILLIS > 5) {
                heartbitLarge.setText(Integer.toString(hr) + " " + getString(R.string.ecg_bpm));
            }
            if (elapsedMillis / ONE_SECOND_MILLIS > 10) {
                heartRates.put((int) (elapsedMillis / ONE_SECOND_MILLIS), hr);
            }
        }
    }

    private void updateTimer() {
        // Fractions of a second are dropped, for example 2999 ms shows as 2 seconds.
        int ecgSec = (int) (elapsedMillis / ONE_SECOND_MILLIS);
        timer.setText(getTimerText(ecgSec));
    }

    private void setInitialTime() {
        elapsedMillis = 0;
        // Shows the full recording length, for example 30000 ms shows as "00:30".
        timer.setText(getTimerText(ECG_TIME / ONE_SECOND_MILLIS));
    }

    /**
     * 95 seconds gives "01:35" and 5 seconds gives "00:05". Minutes are always prefixed with a
     * single "0".
     */
    private String getTimerText(int totalSeconds) {
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        return "0" + Integer.toString(minutes) + ":" + (seconds < 10 ? "0" + seconds : Integer.toString(seconds));
    }

    @UiThread
    void updateProgress() {
        if (progress != null) {
            // Computed in long because elapsedMillis is long. For example 1000 * 15000 / 30000
            // gives 500.
            int percentProgress = (int) (maxProgress * elapsedMillis / ECG_TIME);
            progress.setProgress(percentProgress);
        }
    }

    /**
     * Clears the graph and replaces this fragment with EcgFinishedFragment, passing the same
     * contractId and agentToken. The recording stays in cacheManager for that screen to save or
     * clean.
     */
    private void onSuccess() {
        Reporter.log("EcgFragment onSuccess");
        graph.clear();
        EcgFinishedFragment fragment = EcgFinishedFragment_.builder()
                .contractId(contractId)
                .agentToken(agentToken).build();
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, "EcgFinishedFragment")
                .commit();
    }

    /**
     * The Retry button has no action of its own. Any dismissal, by the button or otherwise,
     * replaces this fragment with a fresh EcgFragment with the same arguments, which restarts the
     * flow. Exceptions from the replacement are discarded.
     */
    void showFailedDialog(@StringRes int resId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(resId);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        })
        .setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    EcgFragment fragment = EcgFragment_.builder().contractId(contractId).agentToken(agentToken).build();
                    getFragmentManager().beginTransaction()
                            .replace(R.id.container, fragment, "EcgFragment")
                            .commit();
                }
                catch(Exception e){}
            }
        });

        dialog = builder.show();
    }

    void showFailedDialogFullRestart(@StringRes int resId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The message text is wrapped in two big tags and parsed as HTML to enlarge it. The dialog
        // also gets a warning title; its dismissal restarts the fragment the same way as
        // showFailedDialog.
        builder.setMessage(HtmlCompat.fromHtml("<big><big>" + getText(resId).toString() + "</big></big>", HtmlCompat.FROM_HTML_MODE_LEGACY));
        builder.setTitle(R.string.retry_warning);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        try {
                            EcgFragment fragment = EcgFragment_.builder().contractId(contractId).agentToken(agentToken).build();
                            getFragmentManager().beginTransaction()
                                    .replace(R.id.container, fragment, "EcgFragment")
                                    .commit();
                        }
                        catch(Exception e){}
                    }
                });

        dialog = builder.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        graph.clear();

        // interrupted is set before stop(), so stop() takes the interrupted branch unless an
        // earlier flag applies. A recording that already stopped is not stopped again.
        interrupted = true;
        if (!stopped) {
            stop();
        }
    }

    /**
     * Returns true only when a wired headset is reported and the sticky battery broadcast shows
     * either a charging status or a USB or AC plug. Calling registerReceiver with a null receiver
     * returns that sticky intent without registering anything.
     */
    public boolean isConnected() {
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        boolean headsetOn = audioManager.isWiredHeadsetOn();
        Intent intent = getActivity().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
        // How are we charging?
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        return (usbCharge || acCharge || isCharging) && headsetOn;
    }
    /**
     * Having any WebViewClient set keeps page loads inside the WebView instead of handing URLs to
     * another app.
     */
    private static class WebViewClient extends android.webkit.WebViewClient{}
}
