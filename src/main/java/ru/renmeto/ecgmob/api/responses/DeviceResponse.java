package ru.renmeto.ecgmob.api.responses;

@SuppressWarnings("unused")
public class DeviceResponse extends Response {
	/**
	 * Device number in API.
	 */
	long number;

	/**
	 * Zero when the response has no number field.
	 */
	public long getNumber() {
		return number;
	}
}
