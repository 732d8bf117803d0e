/*
 * Static pass-throughs to Firebase Crashlytics: one records throwables as non-fatal reports, and
 * the others append log messages, set custom keys and set the user identifier.
 */
package ru.renmeto.ecgmob.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Reporter {

    public static void log(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    public static void log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static void setKey(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setUserName(String userName) {
        FirebaseCrashlytics.getInstance().setUserId(userName);
    }
}
