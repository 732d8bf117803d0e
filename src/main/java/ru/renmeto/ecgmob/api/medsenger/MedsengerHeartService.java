package ru.renmeto.ecgmob.api.medsenger;

import retrofit.RestAdapter;

/**
 * Medsenger Heart service implementation
 */
public class MedsengerHeartService {

	/**
	 * Static access only; the class is never instantiated.
	 */
	private MedsengerHeartService() {
	}

	private static final RestAdapter medsengerHeartRestAdapter = new RestAdapter.Builder()
			.setEndpoint("https://heart.medsenger.ru/api")
			.build();

	private static HeartApi api = null;

	/**
	 * Creates the API proxy on the first call and returns that same instance afterwards.
	 */
	public static HeartApi getApi() {
		if (api == null) {
			api = medsengerHeartRestAdapter.create(HeartApi.class);
		}
		return api;
	}
}
