/*
 * Publishes the application as the static instance, then fills prefs and calls ready(), all before
 * the parent onCreate runs.
 */
package ru.renmeto.ecgmob;

import ru.renmeto.ecgmob.utils.Preferences_;

public final class MyApplication_
    extends MyApplication
{

    private static MyApplication INSTANCE_;

    /**
     * The application object, kept from onCreate on.
     */
    public static MyApplication getInstance() {
        return INSTANCE_;
    }

    @Override
    public void onCreate() {
        // Set first so getInstance already returns this object inside ready().
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    private void init_() {
        prefs = new Preferences_(this);
        ready();
    }

}
