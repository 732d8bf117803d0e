/*
 * Robolectric tests of the record tab, driven like a user. They cover a full recording from a 72
 * bpm monitor, lost electrode contact, pausing the activity during the countdown, drawing a graph
 * under six pixels high, and a phone on the charger. Each test opens the tab through recordTab.
 * Host.runUntil runs the main looper in step with real time, so the app's timers fire. Results are
 * read from the latest dialog, the toast, the fragment in the container, or CacheManager's private
 * fields through ReflectionHelpers.
 */
package ru.renmeto.ecgmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.renmeto.ecgmob.stubs.Host;
import ru.renmeto.ecgmob.stubs.MonitorStub;
import ru.renmeto.ecgmob.ui.EcgFinishedFragment;
import ru.renmeto.ecgmob.ui.EcgFragment;
import ru.renmeto.ecgmob.ui.MainActivity_;
import ru.renmeto.ecgmob.ui.views.Graph;
import ru.renmeto.ecgmob.utils.CacheManager;
import ru.renmeto.ecgmob.utils.CacheManager_;

public class RecordingTest extends AppTest {

    /**
     * The loggedIn pref must be set before the start, because a logged-out MainActivity_ finishes
     * at once and opens the licence screen (see StartTest).
     */
    private MainActivity_ recordTab() {
        app.prefs.loggedIn().put(true);
        MainActivity_ main = start(MainActivity_.class, new Intent());
        ((RadioGroup) main.findViewById(R.id.radio)).check(R.id.tab_record);
        return main;
    }

    /**
     * Gives the fragment now in R.id.container, or null when there is none.
     */
    private static Fragment shown(MainActivity_ main) {
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Gives null until a dialog is showing, or once it is dismissed, so runUntil can poll it
     * before any dialog exists.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
    }

    /** Retry on the failure dialog opens a new recording screen with the contract of 42. */
    private static void retryKeepsTheContract(MainActivity_ main) {
        // Dismissing the dialog and idling the main looper lets the work it posts run before the
        // container is checked.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof EcgFragment);
        // getSerializable gives a boxed Integer, so 42 is compared as an Integer.
        assertEquals(42, shown(main).getArguments().getSerializable("contractId"));
        assertEquals("agent-token", shown(main).getArguments().getString("agentToken"));
    }

    @Test
    public void recordingA72BpmMonitorEndsOnTheFinishedScreenWithItsSamples() {
        MainActivity_ main = recordTab();
        // Allows up to 60 s of real time for the countdown plus the recording.
        assertTrue(Host.runUntil(() -> shown(main) instanceof EcgFinishedFragment, 60000));

        CacheManager cache = CacheManager_.getInstance_(app);
        // The outputs field can still be null when the finished screen appears, hence a second
        // wait.
        assertTrue(Host.runUntil(() -> ReflectionHelpers.getField(cache, "outputs") != null, 5000));
        short[] samples = ReflectionHelpers.getField(cache, "outputs");
        // 30 s at 689 samples a second is 20670 samples, with a tolerance of 10.
        assertEquals(30 * 689, samples.length, 10);
        // R peaks of about 1 mV (a short of 13000) up to the recording's last seconds
        int lastPeak = 0;
        // The last 3 s are 2067 samples; at 72 bpm, one beat every 0.83 s, that span holds about
        // 3.6 beats, so at least one R peak.
        for (int i = samples.length - 3 * 689; i < samples.length; i++) {
            lastPeak = Math.max(lastPeak, Math.abs(samples[i]));
        }
        assertTrue(Integer.toString(lastPeak), lastPeak > 8000);
        // The computed heart rate must be within 2 of 72.
        assertEquals(72, (int) ReflectionHelpers.getField(cache, "heartRate"), 2);
    }

    @Test
    public void lostContactStopsTheRecordingWithItsDialogWhoseRetryKeepsTheContract() {
        // Contract and token go into prefs before the tab opens, so the recording screen gets them
        // as arguments.
        app.prefs.contractId().put(42);
        app.prefs.agentToken().put("agent-token");
        MainActivity_ main = recordTab();
        // the countdown, then a second of recording
        assertTrue(Host.runUntil(() -> main.findViewById(R.id.webView).getVisibility() == View.GONE, 15000));
        // A condition that never comes true just runs the looper for about one second.
        Host.runUntil(() -> false, 1000);
        monitor.setState(MonitorStub.State.NO_CONTACT);
        String message = app.getString(R.string.error_device_detection);
        // The result is ignored here; the assert below reports the message actually shown.
        Host.runUntil(() -> message.equals(dialogMessage()), 8000);
        assertEquals(message, dialogMessage());
        assertEquals(app.getString(R.string.record_interrupted), toast());
        assertNotNull(shown(main));

        retryKeepsTheContract(main);
    }

    @Test
    public void retryAfterLeavingTheAppDuringTheCountdownKeepsTheContract() {
        app.prefs.loggedIn().put(true);
        app.prefs.contractId().put(42);
        app.prefs.agentToken().put("agent-token");
        // launch keeps the controller so the test can pause and resume the activity.
        ActivityController<MainActivity_> controller = launch(MainActivity_.class, new Intent());
        MainActivity_ main = controller.get();
        ((RadioGroup) main.findViewById(R.id.radio)).check(R.id.tab_record);
        // 1.5 s is still inside the countdown, which the contact test allows up to 15 s to finish.
        Host.runUntil(() -> false, 1500);
        controller.pause().resume();
        assertEquals(app.getString(R.string.ecg_interrupted_retry), dialogMessage());

        retryKeepsTheContract(main);
    }

    @Test
    public void aGraphUnderSixPixelsHighIsDrawn() throws Exception {
        MainActivity_ main = recordTab();
        shadowOf(Looper.getMainLooper()).idle();
        Graph graph = main.findViewById(R.id.graph);
        // The graph is given a height of 5 pixels, one below six.
        graph.layout(0, 0, 300, 5);
        // Dispatching the global layout lets the graph react to its new size before drawing.
        graph.getViewTreeObserver().dispatchOnGlobalLayout();
        // The drawing runs on a daemon thread, so a draw that never returns cannot block the test
        // run; the join waits 5 s and the assert fails if the thread is still alive.
        Thread draw = new Thread(() -> graph.draw(new Canvas(Bitmap.createBitmap(300, 5, Bitmap.Config.ARGB_8888))));
        draw.setDaemon(true);
        draw.start();
        draw.join(5000);
        assertFalse(draw.isAlive());
    }

    @Test
    public void aPhoneOnTheChargerDoesNotStartRecording() {
        // The sticky battery intent says charging from the mains before the tab opens.
        Host.setOnCharger(true);
        recordTab();
        Host.runUntil(() -> false, 300);
        assertEquals(app.getString(R.string.error_device_plugged_in), dialogMessage());
    }
}
