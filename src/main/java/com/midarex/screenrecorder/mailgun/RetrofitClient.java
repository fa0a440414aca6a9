package com.midarex.screenrecorder.mailgun;

import android.util.Base64;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Process-wide singleton holding one Retrofit, whose OkHttp client adds the auth header to every
 * request.
 */
public class RetrofitClient {
    public static RetrofitClient instance;
    public Retrofit retrofit;

    private static final String authKey = "api:YOUR_MAILGUN_API_KEY";
    /**
     * Computed once at class load. NO_WRAP keeps line breaks out of the header value.
     */
    public static final String authHeader = "Basic " + Base64.encodeToString(authKey.getBytes(), Base64.NO_WRAP);

    public static String getAuthHeader() {
        return authHeader;
    }

    public RetrofitClient(){
        //an interceptor to add our authorization header
        Interceptor interceptor  = chain -> {
            //first grabbing the original request
            Request original = chain.request();

            //then grabbing the original request's builder
            Request.Builder builder= original.newBuilder()
                    .header("Authorization", getAuthHeader());

            //then building a new request
            Request newRequest = builder.method(original.method(),original.body()).build();

            //returning the new request
            return chain.proceed(newRequest);
        };

        //creating okhttpbuilder which uses the interceptor
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();

        //making the retrofit builder, which uses the client and base url
        //also adding gsonConverterFactory to it
        //calling the build method to get the retrofit object

        Retrofit.Builder builder = new Retrofit.Builder();
        // Retrofit requires the trailing slash, and it lets "messages" append to this path instead
        // of replacing its last segment. The system property "mailgun.baseUrl" points it at a
        // stand-in server for runs on this machine.
        builder.baseUrl(System.getProperty("mailgun.baseUrl", "https://api.mailgun.net/v3/YOUR_MAILGUN_DOMAIN/"));
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.client(client);
        this.retrofit = builder.build();
    }

    /**
     * Synchronized so that concurrent first calls build only one client.
     */
    public static synchronized RetrofitClient getInstance(){
        if(instance == null){
            instance = new RetrofitClient();
        }
        return instance;
    }


    /**
     * Builds a new proxy on every call; the Retrofit and OkHttp client underneath are shared.
     */
    public Api getApi(){
        return retrofit.create(Api.class);
    }


}
