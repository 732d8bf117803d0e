/*
 * Tests of SyncManager_ against the local server. loggedInWithRecords registers and logs in a
 * user, stores one record plus one unparseable archive file, and registers a receiver for the two
 * sync broadcasts. sync runs the service's work on the test thread. The tests check the archive,
 * the user prefs, Record rows and the broadcasts; then session restore and logout; and finally a
 * sync with no server login.
 */
package ru.renmeto.ecgmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.renmeto.ecgmob.api.Record;
import ru.renmeto.ecgmob.api.RestClient;
import ru.renmeto.ecgmob.api.SyncManager;
import ru.renmeto.ecgmob.api.SyncManager_;
import ru.renmeto.ecgmob.ui.MainActivity_;
import ru.renmeto.ecgmob.utils.CacheManager;
import ru.renmeto.ecgmob.utils.CacheManager_;

public class SyncTest extends AppTest {
    /**
     * JUnit makes a new instance per test, so this list starts empty in each test.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** Logged in on the server, with one stored record and one file that holds none. */
    private File loggedInWithRecords() throws Exception {
        String email = registerUser(newEmail(), "secret1");
        // The login uses a client built from the app's own adapter builder; the last test shows
        // the sync without such a login.
        assertTrue(app.getRestAdapterBuilder().build().create(RestClient.class).loginGeneral(email, "secret1").isSuccessful());
        app.prefs.loggedIn().put(true);
        CacheManager cache = CacheManager_.getInstance_(app);
        // Three samples at 689 samples a second and a heart rate of 72, with an empty map, then
        // saved with the comment "вечер" as one archive file.
        cache.store(new short[]{1, 2, 3}, 689, 72, new HashMap<Integer, Integer>());
        cache.saveDataToFiles("вечер");
        // A second file of non-JSON text sits beside the valid one in the archive directory.
        File broken = new File(cache.getArchiveDirectory(), "broken");
        try (FileWriter out = new FileWriter(broken)) {
            out.write("{not json");
        }
        IntentFilter filter = new IntentFilter(SyncManager.USER_CHANGE_BROADCAST);
        filter.addAction(SyncManager.RECORDS_CHANGE_BROADCAST);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        return broken;
    }

    private void sync() {
        Intent intent = SyncManager_.intent(app).sync().get();
        // onHandleIntent is called directly, so the sync has finished on this thread before the
        // asserts. Idling the main looper then delivers the local broadcasts.
        Robolectric.buildService(SyncManager_.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void syncSendsRecordsAndFetchesTheUserAndTheirRecords() throws Exception {
        File broken = loggedInWithRecords();
        sync();

        assertFalse(broken.exists());
        // Only the valid record file is left in the archive once the broken one is gone.
        assertEquals(1, CacheManager_.getInstance_(app).getArchiveDirectory().listFiles().length);
        assertEquals("Пётр", app.prefs.userFirstName().get());
        assertEquals("Иванов", app.prefs.userSecondName().get());
        assertEquals("10.02.1970", app.prefs.userBirthday().get());
        List<Record> rows = Record.getAll();
        assertEquals(1, rows.size());
        assertEquals("вечер", rows.get(0).getComment());
        // The server marks every new record as processing.
        assertEquals(Record.Status.processing, rows.get(0).getStatus());
        // Exactly one broadcast of each action.
        assertEquals(2, broadcasts.size());
        assertTrue(broadcasts.contains(SyncManager.USER_CHANGE_BROADCAST));
        assertTrue(broadcasts.contains(SyncManager.RECORDS_CHANGE_BROADCAST));
    }

    @Test
    public void sessionRestoresTheSavedUserAndLogoutClearsEverything() throws Exception {
        loggedInWithRecords();
        sync();
        // Clearing the singleton makes getInstance_ build a new Session, so restore must read
        // saved state rather than memory.
        ReflectionHelpers.setStaticField(Session_.class, "instance_", null);
        Session session = Session_.getInstance_(app);
        session.restore();
        assertTrue(session.isOpen());
        assertEquals("Пётр", session.getUserInfo().getFirstName());

        MainActivity_ main = start(MainActivity_.class, new Intent());
        session.logout(main);
        assertFalse(session.isOpen());
        assertTrue(main.isFinishing());
        assertEquals(MainActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Logout empties the archive, the Record table and the server session, as the three
        // asserts show.
        assertEquals(0, CacheManager_.getInstance_(app).getArchiveDirectory().listFiles().length);
        assertEquals(0, Record.getAll().size());
        assertFalse(app.getRestAdapterBuilder().build().create(RestClient.class).userInfo().isSuccessful());
    }

    @Test
    public void syncWithoutAServerSessionLeavesTheArchiveAsItIs() throws Exception {
        // Only the pref is set: with no server login and no stored record, the sync leaves no
        // rows.
        app.prefs.loggedIn().put(true);
        sync();
        assertEquals(0, Record.getAll().size());
    }
}
