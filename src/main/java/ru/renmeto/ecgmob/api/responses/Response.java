package ru.renmeto.ecgmob.api.responses;

import android.text.TextUtils;

import com.activeandroid.Model;

/**
 * Extends Model so that subclasses can be stored through ActiveAndroid.
 */
@SuppressWarnings("unused")
public class Response extends Model {
	/**
	 * Response status, expected to have "ok" value on success.
	 */
	public String status;

	private static final CharSequence STATUS_OK = "ok";

	/**
	 * @return false if status is an error
	 */
	public boolean isSuccessful() {
		// TextUtils.equals handles null, so a missing status counts as failure and does not throw.
		return TextUtils.equals(status, STATUS_OK);
	}

	/**
	 * @return "ok" on success, otherwise the error status.
	 */
	public String getStatus() {
		return status;
	}

	public String comment;
}
