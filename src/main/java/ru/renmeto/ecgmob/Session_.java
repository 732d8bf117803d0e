/*
 * Process-wide singleton that wires Session's dependencies. getInstance_ creates the one instance
 * on its first call, bound to the application context, and init_ fills app and cacheManager. Later
 * calls return the same object whatever context they pass.
 */
package ru.renmeto.ecgmob;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.renmeto.ecgmob.utils.CacheManager_;

public final class Session_ extends Session {
    private Context context_;
    private Object rootFragment_;

    private static Session_ instance_;

    private Session_(Context context) {
        context_ = context;
    }

    private Session_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static Session_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view-change notifier is set aside during construction and restored
            // afterwards, so building this object reports nothing to it.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Using the application context keeps the long-lived singleton from holding an
            // activity.
            instance_ = new Session_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        app = MyApplication_.getInstance();
        cacheManager = CacheManager_.getInstance_(context_);
    }
}
