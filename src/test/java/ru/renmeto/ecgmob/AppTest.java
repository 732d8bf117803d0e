package ru.renmeto.ecgmob;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ru.renmeto.ecgmob.api.RestClient;
import ru.renmeto.ecgmob.stubs.Host;
import ru.renmeto.ecgmob.stubs.MonitorStub;
import ru.renmeto.ecgmob.stubs.ServerStub;
import ru.renmeto.ecgmob.utils.AudioReceiver;
import ru.renmeto.ecgmob.utils.CacheManager_;

/**
 * Each test starts on a prepared host, as the app would on a phone, with the process-wide
 * singletons of an earlier test's application dropped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final MonitorStub monitor = new MonitorStub(72, MonitorStub.State.GOOD);
    protected ServerStub server;
    protected MyApplication app;
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void prepareHost() throws Exception {
        ReflectionHelpers.setStaticField(CacheManager_.class, "instance_", null);
        ReflectionHelpers.setStaticField(Session_.class, "instance_", null);
        PowerConnectionReceiver.badState = false;
        PowerConnectionReceiver.dialog = null;
        // FileProvider keeps the roots it resolved, which lie in an earlier test's files folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        server = Host.prepare(monitor);
        app = MyApplication_.getInstance();
    }

    /**
     * The test's screens are left as Android leaves them, so a recording stops; its audio thread is
     * awaited, as libnative's state is one per process.
     */
    @After
    public void leaveScreensAndUnplugMonitor() throws InterruptedException {
        for (ActivityController<?> controller : launched) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyLeft) {
                // the test itself left or finished it
            }
        }
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // one started so late that its run has not begun yet may still be a recording's
            boolean notRunningYet = thread.getValue().length == 0 && !thread.getKey().isDaemon();
            boolean recording = Arrays.stream(thread.getValue())
                    .anyMatch(frame -> frame.getClassName().equals(AudioReceiver.class.getName()));
            if (notRunningYet || recording) {
                thread.getKey().join(5000);
            }
        }
        MonitorStub.detach();
    }

    protected static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** A user registered and verified on the server through the app's own client. */
    protected String registerUser(String email, String password) {
        RestClient client = app.getRestAdapterBuilder().build().create(RestClient.class);
        client.register("Иванов Пётр Сергеевич", "10.02.1970", email, "+7 900 000-00-00", "1122334455", password);
        client.verifyCode(email, server.user(email).code());
        return email;
    }

    protected <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller;
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        return launch(type, intent).get();
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next activity the given one starts, waiting for it up to a few seconds. */
    protected static Intent nextStarted(Activity activity) {
        Host.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 8000);
        return shadowOf(activity).getNextStartedActivity();
    }
}
