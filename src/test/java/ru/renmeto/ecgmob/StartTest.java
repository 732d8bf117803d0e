/*
 * Checks a logged-out first launch. The manifest's launcher is MainActivity_, which finishes and
 * starts the licence screen, and that screen's accept button starts login. start, nextStarted and
 * click are inherited from AppTest.
 */
package ru.renmeto.ecgmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import ru.renmeto.ecgmob.login.view.LoginActivity_;
import ru.renmeto.ecgmob.ui.LicenceActivity_;
import ru.renmeto.ecgmob.ui.MainActivity_;

public class StartTest extends AppTest {

    @Test
    public void loggedOutStartShowsLicenceAndAcceptOpensLogin() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity_.class.getName(), launch.getComponent().getClassName());
        MainActivity_ main = start(MainActivity_.class, launch);
        // A logged-out main screen finishes at once instead of showing its tabs.
        assertTrue(main.isFinishing());

        Intent licence = nextStarted(main);
        assertEquals(LicenceActivity_.class.getName(), licence.getComponent().getClassName());
        Activity licenceScreen = start(LicenceActivity_.class, licence);
        click(licenceScreen, R.id.accept);
        assertEquals(LoginActivity_.class.getName(), nextStarted(licenceScreen).getComponent().getClassName());
    }
}
