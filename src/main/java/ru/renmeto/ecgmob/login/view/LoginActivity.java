/*
 * Login screen that checks the email and password locally, then passes the credentials to
 * LoginPresenter. It implements LoginView, so the presenter reports back through toasts, the
 * loader view and onLoginSuccess. The app and the views must be injected before createPresenter
 * and the click handlers run. A successful login starts a sync, stores the logged-in flag and
 * opens the instruction screen.
 */
package ru.renmeto.ecgmob.login.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EditorAction;
import org.androidannotations.annotations.LongClick;
import org.androidannotations.annotations.ViewById;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.renmeto.ecgmob.MyApplication;
import ru.renmeto.ecgmob.R;
import ru.renmeto.ecgmob.api.SyncManager_;
import ru.renmeto.ecgmob.presenters.LoginPresenter;
import ru.renmeto.ecgmob.ui.InstructionActivity_;
import ru.renmeto.ecgmob.ui.LicenceActivity_;
import ru.renmeto.ecgmob.ui.RegistrationActivity_;

@EActivity(R.layout.activity_login)
public class LoginActivity extends Activity implements LoginView {
	LoginPresenter loginPresenter;
	/**
	 * Also fills the placeholder in the too-short toast; with 5, a four-character password is
	 * rejected.
	 */
	public static final int MIN_PASSWORD_LENGTH = 5;
	@App
	MyApplication app;
	@ViewById
	TextView email, password;
	@ViewById
	View loader;

	/**
	 * Runs after injection, so app is already set when the presenter is built.
	 */
	@AfterInject void createPresenter() {
		loginPresenter = new LoginPresenter(app, this);
	}

	@EditorAction(R.id.password)
	void passwordEntered(int actionId) {
		// Only the keyboard Done action submits; Next and other actions do nothing.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			onLoginClicked();
		}
	}

	@Click(R.id.login)
	void onLoginClicked() {
		// The email is checked first, so a bad email shows only its own toast and the password is
		// never checked.
		if (checkEmail()) {
			if (!isPasswordValid()) {
				Toast.makeText(this,  getString(R.string.toast_error_min_pass_length, MIN_PASSWORD_LENGTH), Toast.LENGTH_SHORT).show();
				return;
			}
			loginByEmail();
		}
	}

	private boolean checkEmail() {
		if(!isValidEmail()) {
			Toast.makeText(this, R.string.toast_error_invalid_email, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	void loginByEmail() {
		loginPresenter.loginByEmail(email.getText().toString(), password.getText().toString());
	}

	@Override
	public void displayMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showLoading(boolean flag) {
		loader.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void displayNetworkError() {
		Toast.makeText(this, R.string.toast_error_network, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void displayMessage(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onLoginSuccess() {
		// The sync starts before the flag is stored and the next screen opens; this activity does
		// not finish itself.
		SyncManager_.intent(this).sync().start();
		app.prefs.loggedIn().put(true);
		InstructionActivity_.intent(this).start();
	}

	@Click(R.id.register)
	void onRegisterClicked() {
		RegistrationActivity_.intent(this).start();
	}

	@Click(R.id.reset_password)
	void onResetPasswordClicked() {
		// A reset needs only a valid email; the password is ignored.
		if(checkEmail()) {
			loginPresenter.resetPassword(email.getText().toString());
		}
	}

	private boolean isPasswordValid() {
		return password.length() >= MIN_PASSWORD_LENGTH;
	}

	private boolean isValidEmail() {
		Pattern p = Pattern.compile("^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$");
		Matcher m = p.matcher(email.getText());
		return m.matches();
	}

	@Click(R.id.back)
	void backClicked() {
		LicenceActivity_.intent(this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
	}

	@LongClick(R.id.title)
	void titleLongClicked() {

	}

}
