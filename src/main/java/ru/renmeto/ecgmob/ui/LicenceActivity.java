package ru.renmeto.ecgmob.ui;

import android.app.Activity;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

import ru.renmeto.ecgmob.R;
import ru.renmeto.ecgmob.login.view.LoginActivity_;

/**
 * The licence agreement, shown while logged out; accepting it opens the login screen.
 */
@EActivity(R.layout.activity_licence)
public class LicenceActivity extends Activity {

    @Click(R.id.accept)
    void acceptClicked() {
        LoginActivity_.intent(this).start();
    }
}
