/*
 * When ready() runs, a logged-out user is sent to LicenceActivity_ and this activity finishes.
 * Otherwise it asks for RECORD_AUDIO if not granted, registers a PowerConnectionReceiver once for
 * power and headset-plug actions, and stores any contract id or agent token extras in prefs. It
 * then hooks the tab radio group and shows the archive. tabChecked maps each tab id to a fragment
 * that showFragment puts into the container under a header title. The guide button shows the
 * guide, back returns to the archive, and info opens the instruction screen.
 */
package ru.renmeto.ecgmob.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import ru.renmeto.ecgmob.MyApplication;
import ru.renmeto.ecgmob.PowerConnectionReceiver;
import ru.renmeto.ecgmob.R;

/**
 * The main screen: the archive, recording and settings tabs over one container, the guide and the
 * instruction. Logged out, it hands over to the licence screen.
 */
@EActivity(R.layout.activity_main)
public class MainActivity extends Activity {

    /**
     * Intent extra keys read in ready() and saved to prefs.
     */
    public static final String CONTRACT_ID_EXTRA = "contractId";
    public static final String AGENT_TOKEN_EXTRA = "agentToken";

    @App
    MyApplication app;

    @ViewById(R.id.radio)
    RadioGroup radio;

    @ViewById(R.id.header_title)
    TextView headerTitle;

    @ViewById(R.id.info)
    View info;

    @ViewById(R.id.guide)
    View guide;

    @ViewById(R.id.back)
    View back;

    private PowerConnectionReceiver powerConnectionReceiver;

    void ready() {
        // The early return skips all setup, so no receiver is registered and no tab is shown for a
        // logged-out user.
        if (!app.prefs.loggedIn().get()) {
            LicenceActivity_.intent(this).start();
            finish();
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The request is made without waiting; ready() goes on whether or not it is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        }
        // The null check keeps a repeated ready() from registering a second receiver.
        if (powerConnectionReceiver == null) {
            powerConnectionReceiver = new PowerConnectionReceiver();
            powerConnectionReceiver.setActivity(this);
            IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            filter.addAction(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(powerConnectionReceiver, filter);
        }
        // A launching app may hand in the contract that records are sent to.
        Intent intent = getIntent();
        if (intent.hasExtra(CONTRACT_ID_EXTRA)) {
            // -1 is returned only if the extra is present but not stored as an int.
            app.prefs.contractId().put(intent.getIntExtra(CONTRACT_ID_EXTRA, -1));
        }
        if (intent.hasExtra(AGENT_TOKEN_EXTRA)) {
            app.prefs.agentToken().put(intent.getStringExtra(AGENT_TOKEN_EXTRA));
        }
        // Set before setInitialFragment so that radio.check there fires tabChecked.
        radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                tabChecked(checkedId);
            }
        });
        setInitialFragment();
    }

    void tabChecked(int checkedId) {
        if (checkedId == R.id.tab_record) {
            // Built fresh on each switch with the current prefs, so a contract id changed by a
            // launching app reaches the next record tab.
            showFragment(EcgFragment_.builder()
                    .contractId(app.prefs.contractId().get())
                    .agentToken(app.prefs.agentToken().get())
                    .build(), R.string.tab_record);
        } else if (checkedId == R.id.tab_settings) {
            showFragment(SettingsFragment_.builder().build(), R.string.tab_settings);
        } else if (checkedId == R.id.tab_archive) {
            showFragment(ArchiveFragment_.builder().build(), R.string.tab_archive);
        }
    }

    /**
     * Shows the archive, the screen the app opens on.
     */
    public void setInitialFragment() {
        // RadioGroup.check on an already checked button fires no change, so that case calls
        // tabChecked directly; e.g. after the guide with the archive still checked, back reloads
        // the archive this way.
        if (radio.getCheckedRadioButtonId() == R.id.tab_archive) {
            tabChecked(R.id.tab_archive);
        } else {
            radio.check(R.id.tab_archive);
        }
    }

    private void showFragment(Fragment fragment, int titleId) {
        headerTitle.setText(titleId);
        // replace removes whatever fragment the container held; the commit is applied
        // asynchronously.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    @Click(R.id.guide)
    void guideClicked() {
        // The guide leaves the checked tab unchanged, which is why backClicked can return through
        // setInitialFragment.
        showFragment(GuideFragment_.builder().build(), R.string.guide);
    }

    @Click(R.id.back)
    void backClicked() {
        setInitialFragment();
    }

    @Click(R.id.info)
    void onInfoClicked() {
        InstructionActivity_.intent(this).start();
    }

    @Override
    protected void onDestroy() {
        // Null when ready() returned early for a logged-out user or never ran, so there is nothing
        // to unregister.
        if (powerConnectionReceiver != null) {
            unregisterReceiver(powerConnectionReceiver);
        }
        super.onDestroy();
    }
}
