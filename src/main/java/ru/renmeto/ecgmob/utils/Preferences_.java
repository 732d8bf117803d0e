/*
 * Gives typed access to the app's private SharedPreferences file "Preferences". Each getter
 * returns a field bound to one key and its default value, and edit() returns an editor whose
 * methods reach the same keys for writing. Reader and editor methods must use identical key
 * strings, because a value is found only under the exact key it was stored under. Most defaults
 * are false or the empty string; the exceptions are ecgTime, contractId, polarity and enable25Hz.
 */
package ru.renmeto.ecgmob.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class Preferences_ extends SharedPreferencesHelper {

    public Preferences_(Context context) {
        // Mode 0 is Context.MODE_PRIVATE; renaming the file would leave previously stored values
        // unreachable.
        super(context.getSharedPreferences("Preferences", 0));
    }

    public PreferencesEditor_ edit() {
        // The editor writes to the same SharedPreferences instance this helper reads from.
        return new PreferencesEditor_(getSharedPreferences());
    }

    public BooleanPrefField loggedIn() {
        return booleanField("loggedIn", false);
    }

    public IntPrefField ecgTime() {
        // In milliseconds. CacheManager divides by 1000, so the default means 30 seconds.
        return intField("ecgTime", 30000);
    }

    public StringPrefField userFirstName() {
        return stringField("userFirstName", "");
    }

    public StringPrefField userSecondName() {
        return stringField("userSecondName", "");
    }

    public StringPrefField email() {
        return stringField("email", "");
    }

    public StringPrefField userBirthday() {
        // PdfCreator parses this as dd.MM.yyyy; the empty default fails to parse there and leaves
        // the report's age blank.
        return stringField("userBirthday", "");
    }

    public IntPrefField contractId() {
        // -1 is returned whenever no contract id has been stored.
        return intField("contractId", -1);
    }

    public StringPrefField agentToken() {
        return stringField("agentToken", "");
    }

    public StringPrefField snils() {
        return stringField("snils", "");
    }

    public BooleanPrefField userGender() {
        // PdfCreator prints the female label for true, so an unset value prints as male.
        return booleanField("userGender", false);
    }

    public BooleanPrefField audioPosition() {
        return booleanField("audioPosition", false);
    }

    public BooleanPrefField polarity() {
        // Defaults to true, unlike most flags here.
        return booleanField("polarity", true);
    }

    public BooleanPrefField enable25Hz() {
        // Also defaults to true.
        return booleanField("enable25Hz", true);
    }

    /**
     * Writes through the same keys as the getters above; each field method returns a field typed
     * on this editor, so several writes can be chained before applying them.
     */
    public static final class PreferencesEditor_ extends EditorHelper<PreferencesEditor_> {

        /**
         * Package-private, so code outside this package obtains an editor through edit().
         */
        PreferencesEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public BooleanPrefEditorField<PreferencesEditor_> loggedIn() {
            return booleanField("loggedIn");
        }

        public IntPrefEditorField<PreferencesEditor_> ecgTime() {
            return intField("ecgTime");
        }

        public StringPrefEditorField<PreferencesEditor_> userFirstName() {
            return stringField("userFirstName");
        }

        public StringPrefEditorField<PreferencesEditor_> userSecondName() {
            return stringField("userSecondName");
        }

        public StringPrefEditorField<PreferencesEditor_> email() {
            return stringField("email");
        }

        public StringPrefEditorField<PreferencesEditor_> userBirthday() {
            return stringField("userBirthday");
        }

        public IntPrefEditorField<PreferencesEditor_> contractId() {
            return intField("contractId");
        }

        public StringPrefEditorField<PreferencesEditor_> agentToken() {
            return stringField("agentToken");
        }

        public StringPrefEditorField<PreferencesEditor_> snils() {
            return stringField("snils");
        }

        public BooleanPrefEditorField<PreferencesEditor_> userGender() {
            return booleanField("userGender");
        }

        public BooleanPrefEditorField<PreferencesEditor_> audioPosition() {
            return booleanField("audioPosition");
        }

        public BooleanPrefEditorField<PreferencesEditor_> polarity() {
            return booleanField("polarity");
        }

        public BooleanPrefEditorField<PreferencesEditor_> enable25Hz() {
            return booleanField("enable25Hz");
        }

    }
}
