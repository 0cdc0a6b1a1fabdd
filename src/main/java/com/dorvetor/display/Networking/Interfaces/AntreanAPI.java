/*
 * Declares a Retrofit GET to "antrean" that sends each map entry as a query parameter and parses
 * the reply into an AntreanModel.
 */
package com.dorvetor.display.Networking.Interfaces;

import com.dorvetor.display.Models.AntreanModel;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface AntreanAPI {
    @GET("antrean")
    Call<AntreanModel> getSingleAntrean(@QueryMap Map<String, String> params);
}
