/*
 * IntentService that exchanges data with the backend. sync uploads cached ECG files, refreshes
 * user info and downloads records, in that order. Fields are injected by SyncManager_ in onCreate,
 * and that subclass also dispatches intents, because onHandleIntent here is empty. Local
 * broadcasts announce changed user info and records.
 */
package ru.renmeto.ecgmob.api;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import retrofit.RetrofitError;

import ru.renmeto.ecgmob.MyApplication;
import ru.renmeto.ecgmob.Session;
import ru.renmeto.ecgmob.api.responses.RecordsArray;
import ru.renmeto.ecgmob.api.responses.UserInfo;
import ru.renmeto.ecgmob.utils.CacheManager;

public class SyncManager extends IntentService {
    private static final String LOG_TAG = SyncManager.class.getSimpleName();

    public SyncManager() {
        super(LOG_TAG);
    }

    MyApplication app;

    CacheManager cacheManager;

    Session session;

    void sync() {
        Log.d(LOG_TAG, "sync");
        // A RetrofitError at any step skips the remaining steps; it is logged and not rethrown.
        try {
            sendStoredRecords();
            updateUserInfo();
            getRecords();
        } catch (RetrofitError e) {
            Log.w(LOG_TAG, "retrofit error");
            e.printStackTrace();
        }
    }

    private RestClient restClient() {
        // A new adapter is built for each call, but all of them share the persistent cookie store,
        // so the login cookie is sent every time.
        return app.getRestAdapterBuilder().build().create(RestClient.class);
    }

    void updateUserInfo() throws RetrofitError {
        UserInfo userInfo = restClient().userInfo();
        // On failure, session, preferences and listeners are left untouched.
        if (!userInfo.isSuccessful()) {
            Log.w(LOG_TAG, "userInfo " + userInfo.getStatus());
            return;
        }
        session.updateUserInfo(userInfo);
        // userGender is true only when sex is known and not male; an unknown sex is stored as
        // false.
        app.prefs.edit()
                .userFirstName().put(userInfo.getFirstName())
                .userSecondName().put(userInfo.getLastName())
                .email().put(userInfo.getEmail())
                .userBirthday().put(userInfo.getBirthdate())
                .userGender().put(userInfo.getSex() != null && !userInfo.isMale())
                .apply();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(USER_CHANGE_BROADCAST));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    private void getRecords() throws RetrofitError {

        RecordsArray recordsArray = restClient().getRecords();
        // A null array counts as a failed response; an empty array saves nothing but still sends
        // the broadcast.
        if (recordsArray.getRecords() == null) {
            Log.w(LOG_TAG, "getRecords " + recordsArray.getStatus());
            return;
        }
        Log.v(LOG_TAG, "getRecords " + recordsArray.getRecords().length);
        for (Record record : recordsArray.getRecords()) {
            // The unique id column with REPLACE makes this an update for records that are already
            // stored.
            record.save();
        }
        Intent intent = new Intent(RECORDS_CHANGE_BROADCAST);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
    }

    void sendStoredRecords() {
        File dir = cacheManager.getArchiveDirectory();
        RestClient client = restClient();

        for (File file : dir.listFiles()) {
            Ecg ecg = cacheManager.readEcg(file);
            // readEcg returns null for a file that does not hold a valid record.
            if (ecg == null) {
                // удалить файл, если он не содержит валидную запись
                file.delete();
            } else {
                // A RetrofitError here stops the loop and, through sync, the rest of the sync.
                client.addRecord(ecg);
            }
        }
    }

    /**
     * Listeners registered with LocalBroadcastManager must use these exact action strings.
     */
    public static final String RECORDS_CHANGE_BROADCAST = "ru.renmeto.ecgmob.records_change";
    public static final String USER_CHANGE_BROADCAST = "ru.renmeto.ecgmob.user_change";

}
