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
        try {
            sendStoredRecords();
            updateUserInfo();
            getRecords();
        } catch (RetrofitError e) {
            Log.w(LOG_TAG, "retrofit error");
            e.printStackTrace();
        }
    }

    void updateUserInfo() throws RetrofitError {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    private void getRecords() throws RetrofitError {

        RecordsArray recordsArray = new RecordsArray();

        Log.v(LOG_TAG, "getRecords " + recordsArray.getRecords().length);
        for (Record record : recordsArray.getRecords()) {
            record.save();
        }
        Intent intent = new Intent(RECORDS_CHANGE_BROADCAST);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
    }

    void sendStoredRecords() {
        File dir = cacheManager.getArchiveDirectory();

        for (File file : dir.listFiles()) {
            Ecg ecg = cacheManager.readJsonOutPut(file);
            if (ecg == null) {
                // удалить файл, если он не содержит валидную запись
                file.delete();
            }
        }
    }

    public static final String RECORDS_CHANGE_BROADCAST = "ru.renmeto.ecgmob.records_change";
    public static final String USER_CHANGE_BROADCAST = "ru.renmeto.ecgmob.user_change";

}
