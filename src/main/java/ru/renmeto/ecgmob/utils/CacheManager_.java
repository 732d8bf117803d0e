/*
 * Generated subclass that supplies CacheManager's injected fields and keeps one process-wide
 * instance. It is built on the application context, so that context outlives any activity that
 * asks for the instance.
 */
package ru.renmeto.ecgmob.utils;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

import ru.renmeto.ecgmob.MyApplication_;

public final class CacheManager_
    extends CacheManager
{

    private Context context_;
    private Object rootFragment_;
    private static CacheManager_ instance_;

    private CacheManager_(Context context) {
        context_ = context;
    }

    private CacheManager_(Context context, Object rootFragment) {
        context_ = context;
        rootFragment_ = rootFragment;
    }

    public static CacheManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The view-change notifier is detached while init_ runs and restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new CacheManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        app = MyApplication_.getInstance();
        context = context_;
    }

}
