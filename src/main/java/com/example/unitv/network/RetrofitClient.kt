/*
 * Builds Retrofit services for the player_api.php user-info request and keeps the one for the last
 * configured base URL in api; reading api before configureRetrofit has run throws, because it is
 * lateinit.
 */
package com.example.unitv.network

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiService {
    @GET("player_api.php")
    suspend fun getUserInfo(
        @Query("username") username: String,
        @Query("password") password: String
    ): Response<ResponseBody>
}

object RetrofitClient {

    // API of the last configured base URL
    lateinit var api: ApiService
        private set

    fun getApiForUrl(url: String): ApiService =
        Retrofit.Builder()
            .baseUrl(if (url.endsWith("/")) url else "$url/")
            .build()
            .create(ApiService::class.java)

    fun configureRetrofit(url: String) {
        api = getApiForUrl(url)
    }
}
