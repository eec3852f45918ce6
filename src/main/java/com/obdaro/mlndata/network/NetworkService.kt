package com.obdaro.mlndata.network

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import rx.Single
import rx.schedulers.Schedulers
import java.io.IOException

/**
 * Fetches the app's services over HTTP, off the main thread.
 */
class NetworkService(private val client: OkHttpClient = OkHttpClient()) {

    /**
     * The body of a GET of [url]; fails on a transport error or a status other than 2xx.
     */
    fun get(url: String): Single<String> = call(Request.Builder().url(url).build())

    /**
     * POSTs [json] to [url] and gives the answer's body.
     */
    fun post(url: String, json: String): Single<String> =
            call(Request.Builder().url(url).post(RequestBody.create(JSON, json)).build())

    private fun call(request: Request): Single<String> = Single.fromCallable {
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("${request.url()} answered ${response.code()}")
            }
            response.body()?.string().orEmpty()
        }
    }.subscribeOn(Schedulers.io())

    companion object {
        private val JSON = MediaType.parse("application/json; charset=utf-8")
    }
}
