/*
 * Screen-side callbacks for messages, loading, network errors and successful login.
 */
package ru.renmeto.ecgmob.login.view;

public interface LoginView {
	void displayMessage(String message);

	void displayMessage(int resId);

	void showLoading(boolean flag);

	void displayNetworkError();

	void onLoginSuccess();
}
