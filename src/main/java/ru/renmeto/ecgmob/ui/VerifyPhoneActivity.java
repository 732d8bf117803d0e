/*
 * Checks the code the user typed against the server for the given email and routes the outcome.
 * Success starts a sync, marks the user logged in and opens the instruction screen. A rejected
 * code shows a toast chosen by status, and a network failure shows an error toast. verifyPhone
 * makes a blocking call, so VerifyPhoneActivity_ runs it on a background thread and posts the UI
 * methods back to the main thread.
 */
package ru.renmeto.ecgmob.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import retrofit.RetrofitError;

import ru.renmeto.ecgmob.MyApplication;
import ru.renmeto.ecgmob.R;
import ru.renmeto.ecgmob.api.RestClient;
import ru.renmeto.ecgmob.api.SyncManager_;
import ru.renmeto.ecgmob.api.responses.Response;

public class VerifyPhoneActivity extends BaseActivity {
    private static final String LOG_TAG = VerifyPhoneActivity.class.getSimpleName();

    MyApplication app;

    String email;

    TextView code;

    void onError() {
        hideLoadingDialog();
        Toast.makeText(VerifyPhoneActivity.this, R.string.toast_error_network, Toast.LENGTH_SHORT).show();
        Log.e(LOG_TAG, "error dismiss");
    }

    void onPhoneVerified() {
        hideLoadingDialog();
        SyncManager_.intent(this).sync().start();
        this.app.prefs.loggedIn().put(true);
        InstructionActivity_.intent(this).start();
    }

    void displayError(Response resp) {
        hideLoadingDialog();
        // Any status other than these two hides the dialog without showing a message.
        if (TextUtils.equals(resp.status, "wrong_code_try_more")) {
            Toast.makeText(VerifyPhoneActivity.this, "Неверный код, попробуйте ещё", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.equals(resp.status, "wrong_code_wait_new")) {
            Toast.makeText(VerifyPhoneActivity.this, "Неверный код. Дождись нового кода в смс сообщении", Toast.LENGTH_SHORT).show();
        }
    }

    void onNextClick() {
        verifyPhone();
    }

    void verifyPhone() {
        showLoadingDialog();
        Log.d(LOG_TAG, "verifyPhone");
        try {
            // A new REST adapter is built for every attempt; email comes from the launching intent
            // and the code from the text field.
            Response response = app.getRestAdapterBuilder().build().create(RestClient.class)
                    .verifyCode(email, code.getText().toString());
            if (response.isSuccessful()) {
                onPhoneVerified();
            } else {
                displayError(response);
            }
        } catch (RetrofitError e) {
            onError();
        }
    }

    void backClicked() {
        RegistrationActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
    }

    void ready() {
    }

}
