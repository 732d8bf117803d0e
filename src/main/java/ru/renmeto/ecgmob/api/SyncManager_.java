/*
 * Wires SyncManager's dependencies and maps intent actions to its work. onCreate injects the
 * application, cache manager and session singletons. onHandleIntent runs sync or updateUserInfo on
 * the service's worker thread, chosen by the action. Callers build intents through
 * intent(context), then choose sync() or updateUserInfo().
 */
package ru.renmeto.ecgmob.api;

import android.content.Context;
import android.content.Intent;

import org.androidannotations.api.builder.ServiceIntentBuilder;

import ru.renmeto.ecgmob.MyApplication_;
import ru.renmeto.ecgmob.Session_;
import ru.renmeto.ecgmob.utils.CacheManager_;

public final class SyncManager_ extends SyncManager {
    public static final String ACTION_UPDATE_USER_INFO = "updateUserInfo";
    public static final String ACTION_SYNC = "sync";

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    private void init_() {
        app = MyApplication_.getInstance();
        cacheManager = CacheManager_.getInstance_(this);
        session = Session_.getInstance_(this);
    }

    @Override
    public void onCreate() {
        // The fields are injected before the base onCreate, so they are set before any intent
        // reaches the worker thread.
        init_();
        super.onCreate();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        // A null intent is ignored.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // Any action other than these two is ignored.
        if (ACTION_SYNC.equals(action)) {
            super.sync();
        } else if (ACTION_UPDATE_USER_INFO.equals(action)) {
            // Refreshes the user info alone, without the upload and record download that sync
            // performs.
            super.updateUserInfo();
        }
    }

    public static class IntentBuilder_ extends ServiceIntentBuilder<IntentBuilder_> {
        public IntentBuilder_(Context context) {
            super(context, SyncManager_.class);
        }
        public IntentBuilder_ sync() {
            return action(ACTION_SYNC);
        }
        public IntentBuilder_ updateUserInfo() {
            return action(ACTION_UPDATE_USER_INFO);
        }
    }
}
