/*
 * Declares one Retrofit call that POSTs a form-encoded message with from, to, subject and text
 * fields to "messages" under the client's base URL.
 */
package com.midarex.screenrecorder.mailgun;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface Api {

    @FormUrlEncoded
    @POST("messages")
    Call<ResponseBody> sendMessage(
            @Field("from") String from,
            @Field("to") String to,
            @Field("subject") String subject,
            @Field("text") String text
    );

}
