/*
 * Tests the login, password-reset, registration and code-verification screens against the server
 * prepared by AppTest. Each test uses a fresh address from newEmail, so accounts never clash
 * between tests. Answers from the server arrive asynchronously, so the tests poll with
 * Host.runUntil for up to eight seconds before asserting on toasts or started screens. Checks the
 * app makes before sending any request are asserted straight after the click.
 */
package ru.renmeto.ecgmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.renmeto.ecgmob.api.SyncManager_;
import ru.renmeto.ecgmob.login.view.LoginActivity_;
import ru.renmeto.ecgmob.stubs.Host;
import ru.renmeto.ecgmob.ui.InstructionActivity_;
import ru.renmeto.ecgmob.ui.RegistrationActivity_;
import ru.renmeto.ecgmob.ui.VerifyPhoneActivity_;

public class AccountTest extends AppTest {

    /**
     * Opens a new login screen with both fields filled but presses nothing, so each test chooses
     * how to submit.
     */
    private LoginActivity_ loginScreen(String email, String password) {
        LoginActivity_ login = start(LoginActivity_.class, new Intent());
        ((TextView) login.findViewById(R.id.email)).setText(email);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        return login;
    }

    @Test
    public void logInOpensInstructionStartsSyncAndSetsLoggedIn() {
        // registerUser registers and verifies through the REST client directly, so the login meets
        // an account that is already verified.
        String email = registerUser(newEmail(), "secret1");
        LoginActivity_ login = loginScreen(email, "secret1");
        click(login, R.id.login);

        // nextStarted waits for the instruction screen, because the login answer is asynchronous.
        // loggedIn and the sync service are only checked after that.
        assertEquals(InstructionActivity_.class.getName(), nextStarted(login).getComponent().getClassName());
        assertTrue(app.prefs.loggedIn().get());
        assertEquals(SyncManager_.ACTION_SYNC, shadowOf(login).getNextStartedService().getAction());
    }

    @Test
    public void logInRejectsBadEmailShortAndWrongPassword() {
        String email = registerUser(newEmail(), "secret1");
        // The malformed address is refused before any request, so the toast is there at once.
        LoginActivity_ login = loginScreen("not-an-email", "secret1");
        click(login, R.id.login);
        assertEquals(app.getString(R.string.toast_error_invalid_email), toast());

        ((TextView) login.findViewById(R.id.email)).setText(email);
        ((TextView) login.findViewById(R.id.password)).setText("abcd");
        click(login, R.id.login);
        // "abcd" has four characters, one under the minimum of 5 passed as the message's format
        // argument.
        assertEquals(app.getString(R.string.toast_error_min_pass_length, 5), toast());

        // The keyboard's Done runs the same checks, here against the server.
        ((TextView) login.findViewById(R.id.password)).setText("wrong-one");
        ((TextView) login.findViewById(R.id.password)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        // "wrong-one" passes the local length check, so this toast carries the server's own
        // wrong-password message and has to be awaited.
        Host.runUntil(() -> "Неверный пароль".equals(toast()), 8000);
        assertEquals("Неверный пароль", toast());
        // A refused login starts no screen and leaves loggedIn false.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(app.prefs.loggedIn().get());
    }

    @Test
    public void resetPasswordSetsANewOne() {
        String email = registerUser(newEmail(), "secret1");
        // The password field is left empty, because a reset needs only the email.
        LoginActivity_ login = loginScreen(email, "");
        click(login, R.id.reset_password);
        String sent = app.getString(R.string.toast_password_sent);
        Host.runUntil(() -> sent.equals(toast()), 8000);
        assertEquals(sent, toast());
        // After the reset, the server holds a password other than the one registered.
        assertNotEquals("secret1", server.user(email).password());
    }

    private RegistrationActivity_ filledRegistration(String email) {
        RegistrationActivity_ form = start(RegistrationActivity_.class, new Intent());
        ((TextView) form.findViewById(R.id.second_name)).setText("Петров");
        ((TextView) form.findViewById(R.id.first_name)).setText("Иван");
        ((TextView) form.findViewById(R.id.middle_name)).setText("Ильич");
        ((TextView) form.findViewById(R.id.email)).setText(email);
        ((TextView) form.findViewById(R.id.phone)).setText("8");
        ((TextView) form.findViewById(R.id.phone)).append("9001234567");
        ((TextView) form.findViewById(R.id.password)).setText("secret1");
        ((TextView) form.findViewById(R.id.repeat_password)).setText("secret1");
        // The long press fills the device-id field, which the title test below shows changing on
        // each press.
        form.findViewById(R.id.title).performLongClick();
        // Each click ticks one of the two consents, so the returned form is complete and valid.
        click(form, R.id.offer);
        click(form, R.id.personal_data);
        return form;
    }

    @Test
    public void registerOpensCodeScreenWithTheEmail() {
        String email = newEmail();
        RegistrationActivity_ form = filledRegistration(email);
        click(form, R.id.register);

        Intent verify = nextStarted(form);
        assertEquals(VerifyPhoneActivity_.class.getName(), verify.getComponent().getClassName());
        assertEquals(email, verify.getStringExtra(VerifyPhoneActivity_.EMAIL_EXTRA));
        assertNotNull(server.user(email));
        // The phone was typed as "8" followed by the remaining digits, and the field now starts
        // with +7 instead.
        assertTrue(((TextView) form.findViewById(R.id.phone)).getText().toString().startsWith("+7"));
    }

    @Test
    public void registerRejectsMissingConsentMismatchAndTakenEmail() {
        String taken = registerUser(newEmail(), "secret1");
        RegistrationActivity_ form = filledRegistration(taken);
        // A second click unticks the offer consent, so the first refusal is the missing consent.
        click(form, R.id.offer);
        click(form, R.id.register);
        assertEquals(app.getString(R.string.toast_error_accept_offer_data), toast());

        // Consent is ticked again, so only the password mismatch is left to refuse.
        click(form, R.id.offer);
        ((TextView) form.findViewById(R.id.repeat_password)).setText("other1");
        click(form, R.id.register);
        assertEquals(app.getString(R.string.toast_error_passwords_doesnt_match), toast());

        ((TextView) form.findViewById(R.id.repeat_password)).setText("secret1");
        click(form, R.id.register);
        // Once every local check passes, the taken address reaches the server. Its refusal is
        // shown and no code screen is opened.
        String comment = "Этот адрес электронной почты уже зарегистрирован";
        Host.runUntil(() -> comment.equals(toast()), 8000);
        assertEquals(comment, toast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void titleLongPressCyclesTestDeviceIdsAndPickerOpensOnShownDate() {
        RegistrationActivity_ form = start(RegistrationActivity_.class, new Intent());
        TextView deviceId = form.findViewById(R.id.device_id);
        // Two presses give two different 10-character ids.
        form.findViewById(R.id.title).performLongClick();
        String first = deviceId.getText().toString();
        form.findViewById(R.id.title).performLongClick();
        assertNotEquals(first, deviceId.getText().toString());
        assertEquals(10, deviceId.getText().length());

        TextView date = form.findViewById(R.id.date);
        // DatePicker months are zero-based, so month 1 is February, matching the shown date.
        // updateDate(1985, 11, 31) therefore means 31 December.
        assertEquals("10.02.1970", date.getText().toString());
        date.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, picker.getDatePicker().getMonth());
        picker.getDatePicker().updateDate(1985, 11, 31);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled so the picker's date listener has written the field before it
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("31.12.1985", date.getText().toString());
    }

    @Test
    public void wrongCodeThenRightCodeOpensInstructionLoggedIn() {
        String email = newEmail();
        // The user is registered but not verified, so the server still holds a pending code.
        app.getRestAdapterBuilder().build().create(ru.renmeto.ecgmob.api.RestClient.class)
                .register("Сидоров Олег", "01.01.1980", email, "+7 900 111-22-33", "2211335544", "secret1");
        VerifyPhoneActivity_ verify = start(VerifyPhoneActivity_.class,
                new Intent().putExtra(VerifyPhoneActivity_.EMAIL_EXTRA, email));
        TextView code = verify.findViewById(R.id.code);
        // Picks a code certain to be wrong: 0001 if the real code is 0000, otherwise 0000.
        code.setText("0000".equals(server.user(email).code()) ? "0001" : "0000");
        click(verify, R.id.next);
        Host.runUntil(() -> toast() != null, 8000);
        assertEquals("Неверный код, попробуйте ещё", toast());
        // Second wrong try. Waiting for two toasts keeps the third one's text from being confused
        // with an earlier one.
        click(verify, R.id.next);
        // each answer is awaited, so the toasts come in the order of the tries
        Host.runUntil(() -> ShadowToast.shownToastCount() == 2, 8000);
        click(verify, R.id.next);
        // The third wrong try gets a different message, which tells the user to wait for a new
        // code by SMS.
        String waitNew = "Неверный код. Дождись нового кода в смс сообщении";
        Host.runUntil(() -> waitNew.equals(toast()), 8000);
        assertEquals(waitNew, toast());

        // The code is read from the server after the failed tries, and entering it opens the
        // instruction screen and marks the user logged in.
        code.setText(server.user(email).code());
        click(verify, R.id.next);
        assertEquals(InstructionActivity_.class.getName(), nextStarted(verify).getComponent().getClassName());
        assertTrue(app.prefs.loggedIn().get());
    }
}
