/*
 * Retrofit interface whose single GET fetches the base URL itself.
 */
package com.calreren.InsDown2.util;

import retrofit2.Call;
import retrofit2.http.GET;

public interface GithubService {
    @GET(".")
    Call<String> getdata();
}
