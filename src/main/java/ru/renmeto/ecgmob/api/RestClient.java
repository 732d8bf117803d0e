/*
 * Retrofit interface for the backend. Each method is a synchronous call that is resolved against
 * MyApplication's endpoint and returns a Gson-parsed object. Network and HTTP failures surface as
 * RetrofitError. SyncManager calls these methods from its IntentService worker thread.
 */
package ru.renmeto.ecgmob.api;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

import ru.renmeto.ecgmob.api.responses.CommentResponse;
import ru.renmeto.ecgmob.api.responses.LoginResponse;
import ru.renmeto.ecgmob.api.responses.RecordsArray;
import ru.renmeto.ecgmob.api.responses.Response;
import ru.renmeto.ecgmob.api.responses.UserInfo;
import ru.renmeto.ecgmob.registration.model.RegistrationResponse;

public interface RestClient {

    // помощь, обратная связь
    @GET("/user/comment")
    CommentResponse comment(@Query("comment") String comment);

    // вход в аккаунт
    @GET("/user/login/general")
    LoginResponse loginGeneral(@Query("mail") String mail, @Query("pass") String password);

    /**
     * The Java parameter names differ from the query keys: fio is sent as name and device as
     * device_id.
     */
    @GET("/user/register/new")
    RegistrationResponse register(@Query("name") String fio,
                                  @Query("birthday") String birthday,
                                  @Query("email") String email,
                                  @Query("phone") String phone,
                                  @Query("device_id") String device,
                                  @Query("pass") String password);

    // верификация введенного кода
    @GET("/user/register/code")
    Response verifyCode(@Query("email") String email, @Query("code") String code);

    // сброс пароля
    @GET("/user/reset_password")
    Response resetPassword(@Query("email") String email);

    // информация о пользователе
    @GET("/user/info")
    UserInfo userInfo();

    // добавить запись
    @POST("/records/add/")
    Response addRecord(@Body Ecg body);

    /**
     * The id travels as a query parameter on a GET request, not in a body.
     */
    @GET("/records/send_to_doctor")
    Response sendToDoctor(@Query("id") long id);

    // получить записи
    @GET("/records/get")
    RecordsArray getRecords();
}
