/*
 * Each public action wraps its server call and its success step in a Request and passes it to
 * call. call turns loading on, runs send on a background task against a freshly built RestClient,
 * and then goes back to the UI thread. There it turns loading off and picks one of three outcomes:
 * a network error when there is no response, onSuccess when the response is successful, or
 * otherwise a message from the response.
 */
package ru.renmeto.ecgmob.presenters;

import android.text.TextUtils;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import retrofit.RetrofitError;

import ru.renmeto.ecgmob.MyApplication;
import ru.renmeto.ecgmob.R;
import ru.renmeto.ecgmob.api.RestClient;
import ru.renmeto.ecgmob.api.responses.Response;
import ru.renmeto.ecgmob.login.view.LoginView;

/**
 * Sends the login screen's requests to the server off the main thread and reports the results to
 * the view on the main thread.
 */
public class LoginPresenter {

    private final MyApplication app;
    private final LoginView view;

    public LoginPresenter(MyApplication app, LoginView view) {
        this.app = app;
        this.view = view;
    }

    public void loginByEmail(final String email, final String password) {
        call(new Request() {
            @Override
            public Response send(RestClient client) {
                return client.loginGeneral(email, password);
            }

            @Override
            public void onSuccess() {
                view.onLoginSuccess();
            }
        });
    }

    public void resetPassword(final String email) {
        call(new Request() {
            @Override
            public Response send(RestClient client) {
                return client.resetPassword(email);
            }

            @Override
            public void onSuccess() {
                view.displayMessage(R.string.toast_password_sent);
            }
        });
    }

    /**
     * send runs on the background thread and only talks to the server; onSuccess runs on the UI
     * thread and is reached only for a successful response.
     */
    private interface Request {
        Response send(RestClient client);

        void onSuccess();
    }

    private void call(final Request request) {
        // Loading is turned on in the caller's thread before the task is queued; each of the three
        // outcomes below turns it off again.
        view.showLoading(true);
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                Response response = null;
                try {
                    // A new RestClient is built from the application's adapter builder for every
                    // request, not shared between calls.
                    response = request.send(app.getRestAdapterBuilder().build().create(RestClient.class));
                } catch (RetrofitError e) {
                    // response stays null: a network error
                }
                // Copied into a final local so the UI-thread Runnable can read it.
                final Response result = response;
                UiThreadExecutor.runTask("", new Runnable() {

                    @Override
                    public void run() {
                        view.showLoading(false);
                        // The null check comes first because a RetrofitError leaves no response to
                        // ask isSuccessful of.
                        if (result == null) {
                            view.displayNetworkError();
                        } else if (result.isSuccessful()) {
                            request.onSuccess();
                        } else {
                            // The comment is shown when present, otherwise the status.
                            view.displayMessage(TextUtils.isEmpty(result.comment) ? result.status : result.comment);
                        }
                    }
                }, 0L);
            }
        });
    }
}
