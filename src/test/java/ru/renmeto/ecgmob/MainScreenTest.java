/*
 * Tests the main screen: the archive list, the tab and header buttons, launch extras, the settings
 * fields and the charger warning. mainScreen sets loggedIn before starting the activity. shown
 * idles the main looper so that posted fragment transactions have run before the container is
 * inspected. storeRecord writes record JSON files straight into the archive directory that the
 * archive tab lists.
 */
package ru.renmeto.ecgmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import ru.renmeto.ecgmob.api.Ecg;
import ru.renmeto.ecgmob.stubs.Host;
import ru.renmeto.ecgmob.api.SyncManager;
import ru.renmeto.ecgmob.ui.ArchiveFragment;
import ru.renmeto.ecgmob.ui.EcgFragment;
import ru.renmeto.ecgmob.ui.GuideFragment;
import ru.renmeto.ecgmob.ui.InstructionActivity_;
import ru.renmeto.ecgmob.ui.MainActivity_;
import ru.renmeto.ecgmob.ui.PdfDisplayerActivity_;
import ru.renmeto.ecgmob.ui.SettingsFragment;
import ru.renmeto.ecgmob.utils.CacheManager_;

public class MainScreenTest extends AppTest {

    private MainActivity_ mainScreen() {
        // The flag is put before the activity starts, so the screen opens for a logged-in user.
        app.prefs.loggedIn().put(true);
        return start(MainActivity_.class, new Intent());
    }

    private Fragment shown(MainActivity_ main) {
        // Tab switches post fragment transactions to the main looper. Without idling, the
        // container could still hold the previous fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    private void storeRecord(String name, String date, String time, String comment) throws IOException {
        // The record is serialised by Gson, then date and time are added as separate properties.
        // The record name doubles as the file name.
        JsonObject json = new Gson().toJsonTree(new Ecg("", "sn", comment, 689, 70, new HashMap<Integer, Integer>(), 30, name)).getAsJsonObject();
        json.addProperty("date", date);
        json.addProperty("time", time);
        try (FileWriter out = new FileWriter(new File(CacheManager_.getInstance_(app).getArchiveDirectory(), name))) {
            out.write(json.toString());
        }
    }

    @Test
    public void instructionOpensMainScreenOverTheLoginScreens() {
        InstructionActivity_ instruction = start(InstructionActivity_.class, new Intent());
        click(instruction, R.id.start);
        Intent main = nextStarted(instruction);
        assertEquals(MainActivity_.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void archiveListsRecordsByDateNewestFirstAndOpensTheTappedOne() throws IOException {
        // Three records on two dates: b and c share 15 December.
        storeRecord("a", "2026-12-01", "09:00:00", "утро");
        storeRecord("b", "2026-12-15", "08:00:00", "до еды");
        storeRecord("c", "2026-12-15", "10:30:00", "после еды");
        // This file is not JSON. The list below still counts only the two dates of the three valid
        // records, so the broken file is left out.
        try (FileWriter out = new FileWriter(new File(CacheManager_.getInstance_(app).getArchiveDirectory(), "broken"))) {
            out.write("not a record");
        }
        MainActivity_ main = mainScreen();
        assertTrue(shown(main) instanceof ArchiveFragment);
        ExpandableListView list = main.findViewById(R.id.list);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        // Group headers use the day/month/year form, with the newest date first.
        assertEquals("15/12/2026", list.getExpandableListAdapter().getGroup(0));
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        // Inside a group, c at 10:30 comes before b at 08:00, again newest first.
        assertEquals("c", ((Ecg) list.getExpandableListAdapter().getChild(0, 0)).getFilename());

        // the first child of the first group, under its header
        list.layout(0, 0, 480, 800);
        // Layout gives the list its child views. Position 0 is the group header, so position 1 is
        // record c.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfDisplayerActivity_.class.getName(), pdf.getComponent().getClassName());
        assertEquals("c", pdf.getStringExtra(PdfDisplayerActivity_.ECG_FILENAME_EXTRA));

        // Record d adds a third date. The records-change broadcast makes the archive reload, and
        // idling delivers it before the count is checked.
        storeRecord("d", "2026-11-30", "12:00:00", "");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(SyncManager.RECORDS_CHANGE_BROADCAST));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void tabsGuideInfoAndBackSwitchTheScreens() {
        MainActivity_ main = mainScreen();
        TextView header = main.findViewById(R.id.header_title);
        RadioGroup radio = main.findViewById(R.id.radio);

        radio.check(R.id.tab_record);
        // The record tab shows EcgFragment and puts its title into the header.
        assertTrue(shown(main) instanceof EcgFragment);
        assertEquals(app.getString(R.string.tab_record), header.getText().toString());
        radio.check(R.id.tab_settings);
        assertTrue(shown(main) instanceof SettingsFragment);
        // the recording tab's countdown tick, due after it was left, finds it closed
        Host.runUntil(() -> false, 1500);

        // The guide replaces the settings tab that was shown.
        click(main, R.id.guide);
        assertTrue(shown(main) instanceof GuideFragment);
        // the longest title and each header button stay on one line within the screen
        for (int id : new int[]{R.id.header_title, R.id.back, R.id.guide, R.id.info}) {
            TextView view = main.findViewById(id);
            // Each header view must fit on one line and end inside the container's width.
            assertEquals(1, view.getLineCount());
            assertTrue(view.getRight() <= main.findViewById(R.id.container).getWidth());
        }
        // The guide's PDFView holds an asset name, for either the Russian or the English manual.
        String manual = (String) ((PDFView) main.findViewById(R.id.pdfViewGuide)).getDocument();
        assertTrue(manual, manual.matches("manual_(ru|en)\\.pdf"));

        // Back from the guide returns to the archive tab, not to the settings tab shown before it,
        // and restores the archive title.
        click(main, R.id.back);
        assertTrue(shown(main) instanceof ArchiveFragment);
        assertEquals(app.getString(R.string.tab_archive), header.getText().toString());

        click(main, R.id.info);
        // The info button opens the instruction screen again.
        assertEquals(InstructionActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchKeepsTheContractAndAsksForTheMicrophone() {
        // The microphone permission is denied, so the screen has to request it on start.
        shadowOf((Application) app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        app.prefs.loggedIn().put(true);
        MainActivity_ main = start(MainActivity_.class, new Intent()
                .putExtra("contractId", 42).putExtra("agentToken", "token"));
        // The contractId and agentToken extras of the launch intent are kept in the preferences.
        assertEquals(42, (int) app.prefs.contractId().get());
        assertEquals("token", app.prefs.agentToken().get());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    /**
     * Appends one character at a time, so the fields' text watchers see each keystroke as typing
     * would. The dot and dash formatting checked below relies on that.
     */
    private static void type(TextView field, String text) {
        for (char c : text.toCharArray()) {
            field.append(String.valueOf(c));
        }
    }

    @Test
    public void settingsReachPrefsAndFollowUserChange() {
        MainActivity_ main = mainScreen();
        ((RadioGroup) main.findViewById(R.id.radio)).check(R.id.tab_settings);
        shown(main);

        ((TextView) main.findViewById(R.id.first_name_value)).setText("анна");
        // The lowercase name is saved with a capital first letter.
        assertEquals("Анна", app.prefs.userFirstName().get());
        TextView email = main.findViewById(R.id.email);
        email.setText("bad-address");
        // The focus listener is called directly to act as leaving the field, which is when the
        // email is checked.
        email.getOnFocusChangeListener().onFocusChange(email, false);
        assertEquals(app.getString(R.string.setting_incorrect_email), email.getError().toString());

        TextView birthdate = main.findViewById(R.id.birthdate);
        // A birth date in 1850 is refused: an error is shown and the preference stays empty.
        type(birthdate, "01011850");
        assertEquals(app.getString(R.string.birth_date), birthdate.getError().toString());
        assertEquals("", app.prefs.userBirthday().get());
        // The field is cleared first, because type only appends.
        birthdate.setText("");
        type(birthdate, "01021990");
        // Eight typed digits become "01.02.1990" in both the field and the preference.
        assertEquals("01.02.1990", birthdate.getText().toString());
        assertEquals("01.02.1990", app.prefs.userBirthday().get());
        TextView snils = main.findViewById(R.id.snils);
        type(snils, "12345678901");
        // Eleven typed digits are stored with dashes and a space, as 123-456-789 01.
        assertEquals("123-456-789 01", app.prefs.snils().get());

        click(main, R.id.sec_60);
        click(main, R.id.mic_input_bottom);
        click(main, R.id.gender_female);
        // sec_60 sets 60000 ms, the bottom-microphone input sets polarity to false, and the female
        // option sets the gender flag to true.
        assertEquals(60000, (int) app.prefs.ecgTime().get());
        assertFalse(app.prefs.polarity().get());
        assertTrue(app.prefs.userGender().get());

        // The preference is changed outside the screen. The user-change broadcast then makes the
        // settings tab reload its fields.
        app.prefs.userFirstName().put("Мария");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(SyncManager.USER_CHANGE_BROADCAST));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Мария", ((TextView) main.findViewById(R.id.first_name_value)).getText().toString());
    }

    @Test
    public void chargerWarningShowsForHeadsetWhileChargingAndHidesWhenUnplugged() {
        mainScreen();
        // With the phone charging, plugging in a headset (state 1) shows PowerConnectionReceiver's
        // dialog. Unplugging (state 0) hides it again.
        Host.setOnCharger(true);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(PowerConnectionReceiver.dialog);
        assertTrue(PowerConnectionReceiver.dialog.isShowing());

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PowerConnectionReceiver.dialog.isShowing());
    }
}
