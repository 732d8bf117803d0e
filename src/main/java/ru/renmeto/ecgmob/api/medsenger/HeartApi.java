/*
 * Declares one Retrofit multipart POST to /receive that uploads an ECG file with an agent token
 * and contract id, answering through a callback.
 */
package ru.renmeto.ecgmob.api.medsenger;

import retrofit.ResponseCallback;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

/**
 * Medsenger Heart API service
 */
public interface HeartApi {

	@Multipart
	@POST("/receive")
	void sendFileToContract(@Part("agent_token") String token, @Part("contract_id") Integer contract, @Part("ecg") TypedFile file, ResponseCallback cb);
}
