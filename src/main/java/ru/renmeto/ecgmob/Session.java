/*
 * Holds the logged-in user's state. restore loads the first stored UserInfo row, and isOpen reads
 * the logged-in flag from preferences. logout clears the flag, cookies, cached files and stored
 * Record rows, then restarts MainActivity. updateUserInfo replaces and persists the user. app and
 * cacheManager are filled by Session_.
 */
package ru.renmeto.ecgmob;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

import ru.renmeto.ecgmob.api.Record;
import ru.renmeto.ecgmob.api.responses.UserInfo;
import ru.renmeto.ecgmob.ui.MainActivity_;
import ru.renmeto.ecgmob.utils.CacheManager;
import ru.renmeto.ecgmob.utils.PersistentCookieStore;

public class Session {
    private static final String LOG_TAG = Session.class.getSimpleName();

    MyApplication app;

    CacheManager cacheManager;

    UserInfo userInfo;

    public void restore() {
        List<UserInfo> userInfos = new Select().from(UserInfo.class).execute();
        // An empty table leaves userInfo as it was, which is null on a fresh instance.
        if (userInfos != null && userInfos.size() != 0) {
            userInfo = userInfos.get(0);
        }
        if (userInfo != null) {
            Log.i(LOG_TAG, "restore session " + userInfo.getLastName() + " " + userInfo.getFirstName());
        }
    }

    public boolean isOpen() {
        return app.prefs.loggedIn().get();
    }

    public void logout(Activity currentActivity) {
        app.prefs.loggedIn().put(false);
        new PersistentCookieStore(app).removeAll();
        currentActivity.finish();
        // CLEAR_TOP removes any activities above an existing MainActivity, so the back stack does
        // not return to screens of the logged-out user.
        MainActivity_.intent(currentActivity).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
        cacheManager.deleteAllFiles();
        // Removes every locally stored Record row; SyncManager.getRecords fills the table again on
        // a later sync.
        new Delete().from(Record.class).execute();
    }

    public void updateUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        // Persists the row so that restore can read it back after a restart.
        userInfo.save();
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
