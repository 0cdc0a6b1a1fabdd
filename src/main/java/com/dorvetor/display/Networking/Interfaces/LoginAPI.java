/*
 * Declares a Retrofit POST to "login" that sends email and password as form-encoded fields and
 * hands back the reply as an untyped Gson JsonElement.
 */
package com.dorvetor.display.Networking.Interfaces;

import com.google.gson.JsonElement;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface LoginAPI {
    @FormUrlEncoded
    @POST("login")
    Call<JsonElement> loginPoint(@Field("email") String email, @Field("password") String password);
}
