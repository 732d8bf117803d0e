/*
 * Login reply adding a user-exists flag and a wrong-password string constant to the base status
 * fields.
 */
package ru.renmeto.ecgmob.api.responses;

@SuppressWarnings("unused")
public class LoginResponse extends Response {
	public static final String WRONG_PASSWORD = "wrong password";
	/**
	 * Whether the user exists
	 */
	boolean isUserExisting;

	public boolean isUserExisting() {
		return isUserExisting;
	}
}
