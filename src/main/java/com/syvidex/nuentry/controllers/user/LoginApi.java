/*
 * Retrofit declaration of the GET "login" request, which sends login, pass and resellerId as query
 * parameters and parses a User.
 */
package com.syvidex.nuentry.controllers.user;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface LoginApi {

    @GET("login")
    Call<User> getUser(@Query(value = "login") String user, @Query(value = "pass") String password, @Query(value = "resellerId") String resellerId);

}
