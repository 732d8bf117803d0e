/*
 * Handles sign-up. ready() shows the initial birth date and installs a phone watcher.
 * registerClicked checks the consents, the required fields and the password match, then register()
 * sends the form through a RestClient built from the application's adapter. Success opens phone
 * verification with the entered e-mail and closes this screen. A server rejection or a
 * RetrofitError hides the loading dialog and shows a toast.
 */
package ru.renmeto.ecgmob.ui;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import retrofit.RetrofitError;

import ru.renmeto.ecgmob.MyApplication;
import ru.renmeto.ecgmob.R;
import ru.renmeto.ecgmob.api.RestClient;
import ru.renmeto.ecgmob.login.view.LoginActivity_;
import ru.renmeto.ecgmob.registration.model.RegistrationResponse;

public class RegistrationActivity extends BaseActivity {

    TextView firstName, secondName, email, password, repeatPass, date, deviceId, middleName;

    EditText phone;

    CheckBox offer, personalData;

    MyApplication app;

    /**
     * Backing values for the date field; the month is stored one-based.
     */
    private int year = 1970;
    private int month = 1;
    private int day = 10;

    /**
     * Static, so the cycling position carries over between instances of this screen within the
     * process.
     */
    private static int idIndex = 0;

    private static final String[] ids = {
            "1122334455",
            "2211335544",
            "3355221144",
            "4422331155"
    };

    void ready() {
        // setDate treats its month as zero-based, so the stored 1 becomes 2 and the field shows
        // month 02.
        setDate(year, month, day);
        phone.addTextChangedListener(new MyPhoneFormatter(phone));
    }

    void onTitleLongClicked() {
        deviceId.setText(ids[idIndex]);
        // The modulo wraps the index, so after the fourth value the next long click starts again
        // with the first.
        idIndex = (idIndex + 1) % ids.length;
    }

    void dateClicked() {
        // The picker takes a zero-based month, hence month - 1. The month it reports back is also
        // zero-based and goes straight to setDate.
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                setDate(year, month, day);
            }

        }, year, month - 1, day);

        dialog.show();
    }

    // month comes zero-based from the picker and is stored one-based
    private void setDate(int year, int month, int day) {
        this.day = day;
        this.month = month+1;
        this.year = year;

        date.setText(formatString(this.day) + "." + formatString(this.month) + "." + this.year);
    }

    private String formatString(int  n) {
        // Pads single digits, so 5 gives "05" while 12 stays "12".
        if (n < 10) return "0" + n;
        return Integer.toString(n);
    }

    void registerClicked() {
        // The checks run in this order and stop at the first failure: both consents, then the
        // required fields (the middle name is optional), then matching passwords.
        if (!offer.isChecked() || !personalData.isChecked()) {
            Toast.makeText(this, R.string.toast_error_accept_offer_data, Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(firstName.getText()) ||
                TextUtils.isEmpty(secondName.getText()) ||
                TextUtils.isEmpty(email.getText()) ||
                TextUtils.isEmpty(phone.getText()) ||
                TextUtils.isEmpty(password.getText()) ||
                TextUtils.isEmpty(repeatPass.getText()) ||
                TextUtils.isEmpty(deviceId.getText())) {
            Toast.makeText(this, R.string.toast_error_fields_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!TextUtils.equals(password.getText(), repeatPass.getText())) {
            Toast.makeText(this, R.string.toast_error_passwords_doesnt_match, Toast.LENGTH_SHORT)
                    .show();
            return;
        }

        // The dialog stays up until register() ends in success, rejection or an error; each of
        // those paths hides it.
        showLoadingDialog();
        register();
    }

    void register () {
        try {
            // Surname comes first. With an empty middle name the string ends in a space, which the
            // trim below removes.
            String fio = secondName.getText() + " " + firstName.getText() + " " + middleName.getText();
            RegistrationResponse response = app.getRestAdapterBuilder().build().create(RestClient.class)
                    .register(fio.trim(), date.getText().toString(), email.getText().toString(),
                            phone.getText().toString(), deviceId.getText().toString(), password.getText().toString());
            if (response.isSuccessful()) {
                onRegisterSuccessful();
            } else {
                hideLoadingDialog();
                displayError(response);
            }
        } catch (RetrofitError e) {
            // Every RetrofitError thrown by the call gets the same network-error toast.
            hideLoadingDialog();
            displayNetworkError();
        }
    }

    void onRegisterSuccessful() {
        hideLoadingDialog();
        VerifyPhoneActivity_.intent(this)
                .email(email.getText().toString())
                .start();
        finish();
    }

    void displayNetworkError() {
        Toast.makeText(this, R.string.toast_error_network, Toast.LENGTH_SHORT).show();
    }

    void displayError(RegistrationResponse r) {
        // Falls back to the status text when the response has an empty comment.
        Toast.makeText(this, TextUtils.isEmpty(r.comment) ? r.status : r.comment, Toast.LENGTH_SHORT).show();
    }

    void backClicked() {
        // Returns to login with CLEAR_TOP; this activity is not finished explicitly.
        LoginActivity_.intent(this)
                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .start();

    }

    void onOfferClicked() {
        openUrl("http://docs-host.example/docs/offer");
    }

    void onPersonalDataClicked() {
        openUrl("http://docs-host.example/docs/personal-data");
    }

    private void openUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // Throws ActivityNotFoundException when no installed app can view the URL.
        startActivity(intent);
    }

    private static class MyPhoneFormatter extends PhoneNumberFormattingTextWatcher {

        public static final String COUNTRY_CODE_RU = "+7";
        private final EditText phoneInputField;

        public MyPhoneFormatter(EditText phoneInputField) {
            this.phoneInputField = phoneInputField;
        }

        @Override
        public synchronized void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            String valueForAnalysing = s.toString();
            // Only a lone 7 or 8 is replaced with +7. setText re-enters this method with "+7",
            // whose length of 2 stops any further replacement.
            if (valueForAnalysing.length() == 1 && ("7".equals(valueForAnalysing) ||
                        "8".equals(valueForAnalysing))) {
                phoneInputField.setText(COUNTRY_CODE_RU);
                // The cursor goes after the code.
                phoneInputField.setSelection(COUNTRY_CODE_RU.length());
            }
        }
    }

}
