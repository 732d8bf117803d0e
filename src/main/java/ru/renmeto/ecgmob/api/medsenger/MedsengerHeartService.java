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

	/**
	 * The service's address; the system property heart.api.endpoint points it elsewhere.
	 */
	static final String ENDPOINT = System.getProperty("heart.api.endpoint", "https://heart.medsenger.ru/api");

	private static final RestAdapter medsengerHeartRestAdapter = new RestAdapter.Builder()
			.setEndpoint(ENDPOINT)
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
