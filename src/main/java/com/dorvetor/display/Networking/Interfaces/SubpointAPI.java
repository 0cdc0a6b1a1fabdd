/*
 * Declares a Retrofit GET to "subpoint" that passes idpoint as a query parameter and parses the
 * reply into a list of Subpoint.
 */
package com.dorvetor.display.Networking.Interfaces;

import com.dorvetor.display.Models.Subpoint;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SubpointAPI {
    @GET("subpoint")
    Call<List<Subpoint>> getSubpoint(@Query("idpoint") String idpoint);
}
