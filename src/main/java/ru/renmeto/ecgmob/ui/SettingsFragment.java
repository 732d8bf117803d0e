/*
 * Shows and edits user settings held in app.prefs. ready and onUserUpdated both call init, which
 * fills the text fields from prefs and checks the radio buttons for the stored ECG duration,
 * microphone polarity and gender. The selection and text handlers write back to the same prefs, so
 * the views and app must be set before ready runs. Name, birthdate and SNILS handlers validate or
 * format the typed text before saving it.
 */
package ru.renmeto.ecgmob.ui;

import android.app.Fragment;
import android.content.Context;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.renmeto.ecgmob.MyApplication;
import ru.renmeto.ecgmob.R;

public class SettingsFragment extends Fragment {

    private static final String LOG_TAG = "SettingsFragment";

    TextView secondName;

    TextView firstName;

    TextView email;

    MyApplication app;

    RadioGroup timerRadio;

    RadioGroup micInputRadio;

    RadioGroup userGender;

    TextView birthdate;

    TextView snils;

    /**
     * Birthdate text after the previous change; comparing lengths tells typing from deleting.
     */
    private String birthdate_previous = "";

    void onUserUpdated() {
        Log.i(LOG_TAG, "userUpdated");
        init();
    }

    void ready() {
        init();
    }

    private void init() {
        firstName.setText(app.prefs.userFirstName().get());
        secondName.setText(app.prefs.userSecondName().get());
        email.setText(app.prefs.email().get());
        birthdate.setText(app.prefs.userBirthday().get());
        snils.setText(app.prefs.snils().get());
        Log.i(LOG_TAG, "user birthday");
        setupTimerSettings();
        setupMicInputSettings();
        setupSexSettings();

    }

    private void setupTimerSettings() {
        int time_id = R.id.sec_30;
        // Maps the stored duration in milliseconds to its radio button; any other value leaves the
        // 30-second button checked.
        switch (app.prefs.ecgTime().get()) {

            case 30000:
                time_id = R.id.sec_30;
                break;

            case 60000:
                time_id = R.id.sec_60;
                break;

            case 180000:
                time_id = R.id.sec_180;
                break;

        }
        timerRadio.check(time_id);
    }

    private void setupMicInputSettings() {
        // True checks the top microphone input, false the bottom one.
        boolean polarity_is_top = app.prefs.polarity().get();
        if (polarity_is_top)
            micInputRadio.check(R.id.mic_input_top);
        else
            micInputRadio.check(R.id.mic_input_bottom);
    }

    private void setupSexSettings() {
        // Stored gender true means female, matching onGenderFemaleSelected.
        if (app.prefs.userGender().get())
            userGender.check(R.id.gender_female);
        else
            userGender.check(R.id.gender_male);
    }

    void timer30SecondsSelected(boolean isChecked) {
        // Each timer handler saves only when its button becomes checked, so the uncheck event of
        // the previous button does not overwrite the value; 30*1000 gives 30000, the value
        // setupTimerSettings maps back to sec_30.
        if (isChecked)
            app.prefs.ecgTime().put(30*1000);
    }

    void timer60SecondsSelected(boolean isChecked) {
        if (isChecked)
            app.prefs.ecgTime().put(60*1000);
    }

    void timer180SecondsSelected(boolean isChecked) {
        if (isChecked)
            app.prefs.ecgTime().put(180*1000);
    }

    void onGenderMaleSelected(boolean isChecked) {
        if (isChecked)
            app.prefs.userGender().put(false);
    }

    void onGenderFemaleSelected(boolean isChecked) {
        if (isChecked)
            app.prefs.userGender().put(true);
    }



    void onMicOnTopSelected(boolean isChecked) {
        if (isChecked) {
            app.prefs.polarity().put(true);
        }
    }

    void onMicAtBottomSelected(boolean isChecked) {
        if (isChecked) {
            app.prefs.polarity().put(false);
        }
    }

    void onFirstNameChange(TextView textView) {
        // Saves the name with its first letter upper-cased, so "ivan" is stored as "Ivan"; empty
        // text gets an error and is not saved, leaving the previous name in prefs.
        if (textView.getText().length() > 0) {
            String string = textView.getText().toString();
            app.prefs.userFirstName().put(string.substring(0,1).toUpperCase() + string.substring(1));
        } else {
            textView.setError(getString(R.string.setting_empty));
        }
    }

    void onSecondNameChange(TextView textView) {
        if (textView.getText().length() > 0) {
            String string = textView.getText().toString();
            app.prefs.userSecondName().put(string.substring(0,1).toUpperCase() + string.substring(1));
        } else {
            textView.setError(getString(R.string.setting_empty));
        }
    }

    void onEmailChange(TextView textView) {
        // Saved without checking; the format is checked only when the field loses focus.
        app.prefs.email().put(textView.getText().toString());
    }

    void focusChangedOnEmailTextView(View view, boolean hasFocus){

        // On focus loss, a non-empty address that fails Android's email pattern gets an error but
        // stays saved.
        if(!hasFocus){
            if (!app.prefs.email().get().isEmpty()) {
                if (!Patterns.EMAIL_ADDRESS
                        .matcher(((TextView) view).getText())
                        .matches()) {
                    ((TextView) view).setError(getString(R.string.setting_incorrect_email));
                }
            }
        }
    }

    // Inserts dots after day and month; only a complete valid dd.MM.yyyy date is saved
    void onBirthdateChange(TextView birthdate) {
        boolean error = true;
        // A dot is appended only when the text has grown to 2 or 5 characters, so typing "12"
        // gives "12." and "12.05" gives "12.05."; deleting back to those lengths adds none.
        if ((birthdate_previous.length() < birthdate.getText().length())
                && (birthdate.getText().length() == 2 || birthdate.getText().length() == 5)) {
            birthdate.append(".");
        }
        // Only ten-character text is parsed; shorter or longer text keeps error true, so the field
        // is flagged and nothing is saved.
        if (birthdate.getText().length()  == 10) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
                // Strict, so that a day past the month's end, such as 31.02, is refused.
                format.setLenient(false);
                format.parse(birthdate.getText().toString());
                // Fixed positions follow dd.MM.yyyy: day at 0–2, month at 3–5, year at 6–10.
                int day = Integer.valueOf(birthdate.getText().subSequence(0,2).toString());
                int month = Integer.valueOf(birthdate.getText().subSequence(3,5).toString());
                int year = Integer.valueOf(birthdate.getText().subSequence(6,10).toString());
                // Accepts years 1851 to the current one, months 1 to 12 and days 1 to 31.
                if (year > 1850 && year <= Calendar.getInstance().get(Calendar.YEAR) && day > 0 && day < 32 && month > 0 && month < 13) {
                    error = false;
                }
            } catch (Exception e) {
                error = true;
            }
        }
        if (error){
            birthdate.setError(getString(R.string.birth_date));
        }
        else app.prefs.userBirthday().put(birthdate.getText().toString());
        // Recorded after any dot was appended, so the next call compares against the field's
        // actual text.
        birthdate_previous = birthdate.getText().toString();
    }

    // Formats the SNILS as XXX-XXX-XXX YY while typing
    void onSnilsChange(TextView snils, CharSequence text) {
        // Formatting runs only when the text has not shrunk; a separator goes before the 4th, 8th
        // and 12th characters, so "1234" becomes "123-4" and "123-456-7891" becomes "123-456-789
        // 1".
        if (text.length() >= snils.getText().length()) {
            if (text.length() == 4 && text.charAt(3) != '-') {
                snils.setText(text.subSequence(0, 3) + "-" + text.charAt(3));
                app.prefs.snils().put(text.subSequence(0, 3) + "-" + text.charAt(3));
            } else if (text.length() == 8 && text.charAt(7) != '-') {
                snils.setText(text.subSequence(0, 7) + "-" + text.charAt(7));
                app.prefs.snils().put(text.subSequence(0, 7) + "-" + text.charAt(7));
            } else if (text.length() == 12 && text.charAt(11) != ' ') {
                snils.setText(text.subSequence(0, 11) + " " + text.charAt(11));
                app.prefs.snils().put(text.subSequence(0, 11) + " " + text.charAt(11));
            }
            ((EditText) snils).setSelection(snils.getText().length());
        }
        // The field's text, which holds any separator just inserted.
        app.prefs.snils().put(snils.getText().toString());
    }

    void onEditorActionsOnSnilsTextView(TextView snils, int actionId, KeyEvent event){
        // Hides the soft keyboard for any editor action on the SNILS field; the action id and
        // event are not examined.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow( snils.getWindowToken(), 0);
    }

}
