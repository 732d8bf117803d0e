/*
 * Sets up process-wide services and builds the HTTP client used by the API layer. onCreate
 * installs a StrictMode VM policy built with no detections enabled. ready() turns on Crashlytics
 * collection, initializes the ActiveAndroid ORM and starts Stetho. getRestAdapterBuilder returns a
 * Retrofit builder that uses Gson, an OkHttp client with persistent cookies, and basic logging;
 * each call replaces the shared gson field.
 */
package ru.renmeto.ecgmob;

import android.app.Application;
import android.os.StrictMode;

import com.activeandroid.ActiveAndroid;
import com.facebook.stetho.Stetho;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.lang.reflect.Modifier;
import java.net.CookieManager;
import java.net.CookiePolicy;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

import ru.renmeto.ecgmob.utils.PersistentCookieStore;
import ru.renmeto.ecgmob.utils.Preferences_;

public class MyApplication extends Application {
    private static final String LOG_TAG = MyApplication.class.getSimpleName();

    public Preferences_ prefs;
    public Gson gson;

    @Override
    public void onCreate() {
        super.onCreate();
        // No detect methods are called on the builder, so this policy reports nothing.
        StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(policy);
    }

    void ready() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // ActiveAndroid must be initialized before any Select, Delete or Model.save call, such as
        // those in Session and Record.
        initOrm();
        Stetho.initializeWithDefaults(this);
    }

    private void initOrm() {
        ActiveAndroid.initialize(this);
    }

    /**
     * Every RestClient path, for example /user/info, is appended to this endpoint.
     */
    private static final String ENDPOINT = "http://localhost";

    public RestAdapter.Builder getRestAdapterBuilder() {
        // Listing modifiers here replaces Gson's default exclusions, so final instance fields are
        // skipped along with static and transient ones. Disabling HTML escaping sends characters
        // such as < and & literally.
        gson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .disableHtmlEscaping()
                .create();

        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestInterceptor.RequestFacade request) {
                // Requests are sent unchanged.
            }
        };
        OkHttpClient client = new OkHttpClient();
        // Cookies are stored through PersistentCookieStore, so a login session outlives a process
        // restart until Session.logout calls removeAll.
        CookieManager cookieManager = new CookieManager(new PersistentCookieStore(this), CookiePolicy.ACCEPT_ALL);
        client.setCookieHandler(cookieManager);

        return new RestAdapter.Builder()
                .setEndpoint(ENDPOINT)
                .setLogLevel(RestAdapter.LogLevel.BASIC)
                .setRequestInterceptor(requestInterceptor)
                .setClient(new OkClient(client))
                .setConverter(new GsonConverter(gson));
    }
}
