/*
 * Wraps one shared OkHttp client with blocking and AsyncTask-based helpers that GET, POST and PUT
 * JSON resources, form fields and raw byte streams, all built from a link plus optional query
 * parameters. Each blocking method builds a request, executes it on the calling thread and throws
 * HttpException for any non-2xx status; JSON bodies are written and read by a BaseResourceParser.
 * Each async method runs its blocking counterpart in doInBackground, stores any thrown exception
 * in a field and, in onPostExecute, passes either that exception to the failure callback or the
 * result to the success callback. Credentials come from Authentication, and the client's
 * authenticator retries a challenged request once.
 */
package com.weltazo.plusside.rest

import android.annotation.SuppressLint
import android.net.Uri
import android.os.AsyncTask
import android.util.Log

import com.google.common.collect.Multimap
import com.weltazo.plusside.domain.BaseResource
import com.weltazo.plusside.parsing.BaseResourceParser

import java.io.IOException
import java.io.OutputStream
import java.util.LinkedHashMap

import okhttp3.Authenticator
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.Route
import okhttp3.logging.HttpLoggingInterceptor

import okio.BufferedSink

@SuppressLint("StaticFieldLeak")
object RestClient {

    /**
     * Shared by every method here, so the logging level and the authenticator apply to all
     * requests; BASIC logs one line per request and response, without headers or bodies.
     */
    val client = OkHttpClient.Builder()
            .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC })
            .authenticator(object : Authenticator {
                override fun authenticate(route: Route?, response: Response): Request? {
                    // The retry credential puts "user/" before the username, unlike the header the
                    // request methods add themselves, so a request challenged with the plain form
                    // is retried once with this prefixed form.
                    val credential = Credentials.basic("user/" + Authentication.username, Authentication.password)
                    // Comparing with the header already sent stops an endless retry loop: the
                    // second challenge for the same credential returns null, and OkHttp then hands
                    // the 401 response back to the caller.
                    return if (credential == response.request().header("Authorization")) {
                        null // If we already failed with these credentials, don't retry.
                    } else response.request().newBuilder().header("Authorization", credential).build()

                } }
            )
            .build()

    @SuppressLint("StaticFieldLeak")
    fun <R: BaseResource> getResourceAsync(link: String, queryParams: Multimap<String, String>?, parser: BaseResourceParser<R>, failedCallback: (Exception) -> Unit, successCallback: (R?) -> Unit) {
        // SERIAL_EXECUTOR runs AsyncTasks one at a time in submission order, so async requests
        // from all these helpers queue behind each other rather than running in parallel.
        object : AsyncTask<Void, Void, R?>() {
            private var e: Exception? = null

            override fun doInBackground(vararg params: Void): R? {
                try {
                    return RestClient.getResourceSync(link, queryParams, parser)
                } catch (e: Exception) {
                    // The exception is kept in a field because doInBackground runs on a worker
                    // thread, while onPostExecute runs on the main thread and is where the
                    // callbacks must be invoked.
                    this.e = e
                    return null
                }
            }

            override fun onPostExecute(result: R?) {
                if (e != null) {
                    Log.i("REST_EXCEPTION", "Exception on http request to " + link, e)
                    failedCallback.invoke(e!!)
                } else {
                    // Success may still deliver null, for example when the parser returns null for
                    // an empty body.
                    successCallback.invoke(result)
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    }

    @Throws(IOException::class, HttpException::class)
    fun <R : BaseResource> getResourceSync(link: String, queryParams: Multimap<String, String>?, parser: BaseResourceParser<R>): R {
        val response = doGetSync(link, queryParams)
        // A missing body reaches the parser as a null stream, so the parser decides what an empty
        // response means.
        return parser.parseEntity(response.body()?.byteStream())
    }

    @Throws(IOException::class)
    private fun doGetSync(link: String, queryParams: Multimap<String, String>?): Response {
        val request = Request.Builder()
                .url(buildUriWithQuery(link, queryParams))
                .addHeader("Authorization", Credentials.basic(Authentication.username, Authentication.password))
                .build()
        val response = client.newCall(request).execute()

        // The thrown HttpException carries the response so that callers can inspect the status
        // code and body.
        if (!response.isSuccessful) throw HttpException(response.code(), response)
        return response
    }

    fun <R: BaseResource> postResourceAsync(link: String, queryParams: Multimap<String, String>?, resource: R, parser: BaseResourceParser<R>, failedCallback: ((Exception) -> Unit)?, successCallback: ((R?) -> Unit)?) {
        // The same parser both serialises the request and parses the reply, so the reply is
        // expected to be the same resource type.
        postResourceAsync(link, queryParams, resource, parser, parser, failedCallback, successCallback)
    }

    @SuppressLint("StaticFieldLeak")
    fun <S: BaseResource, R: BaseResource> postResourceAsync(link: String, queryParams: Multimap<String, String>?, resource: S, sourceParser: BaseResourceParser<S>, resultParser: BaseResourceParser<R>, failedCallback: ((Exception) -> Unit)?, successCallback: ((R?) -> Unit)?) {
        object : AsyncTask<Void, Void, R?>() {
            private var e: Exception? = null

            override fun doInBackground(vararg params: Void): R? {
                try {
                    // This calls the five-argument postResourceSync, which closes the response
                    // after parsing.
                    return RestClient.postResourceSync(link, queryParams, resource, sourceParser, resultParser)
                } catch (e: Exception) {
                    this.e = e
                    return null
                }

            }

            override fun onPostExecute(result: R?) {
                if (e != null) {
                    Log.i("REST_EXCEPTION", "Exception on http request to " + link, e)
                    failedCallback?.invoke(e!!)
                } else {
                    successCallback?.invoke(result)
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    }

    @Throws(IOException::class, HttpException::class)
    fun <R: BaseResource> postResourceSync(link: String, queryParams: Multimap<String, String>?, resource: R, parser: BaseResourceParser<R>): R? {
            val response = doPost(link, queryParams, parser, resource)
            return parser.parseEntity(response.body()?.byteStream())
    }

    @Throws(IOException::class, HttpException::class)
    fun <S: BaseResource, R: BaseResource> postResourceSync(link: String, queryParams: Multimap<String, String>?, resource: S, sourceParser: BaseResourceParser<S>, resultParser: BaseResourceParser<R>?): R? {
        val response = doPost(link, queryParams, sourceParser, resource)
        val stream = response.body()?.byteStream()
        // With no resultParser, the request is still sent and checked for status, but null is
        // returned and the body is closed unread.
        return response.use { resultParser?.parseEntity(stream) }
    }

    @SuppressLint("StaticFieldLeak")
    fun postFormParamsAsync(link: String, queryParams: Multimap<String, String>?, formParams: LinkedHashMap<String, String>, failedCallback: ((Exception) -> Unit)?, successCallback: ((String?) -> Unit)?) {
        object : AsyncTask<Void, Void, String?>() {
            private var e: Exception? = null

            override fun doInBackground(vararg params: Void): String? {
                try {
                    return RestClient.postFormParamsSync(link, queryParams, formParams)
                } catch (e: Exception) {
                    this.e = e
                    return null
                }

            }

            override fun onPostExecute(result: String?) {
                if (e != null) {
                    Log.i("REST_EXCEPTION", "Exception on http request to " + link, e)
                    failedCallback?.invoke(e!!)
                } else {
                    successCallback?.invoke(result)
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    }

    @Throws(IOException::class, HttpException::class)
    fun postFormParamsSync(link: String, queryParams: Multimap<String, String>?, formParams: LinkedHashMap<String, String>): String? {
        val formEncodingBuilder = FormBody.Builder()
        // LinkedHashMap iterates in insertion order, so fields are encoded in the order they were
        // put; for example a=1 then b=2 gives the body a=1&b=2.
        for ((key, value) in formParams) {
            formEncodingBuilder.add(key, value)
        }
        val response = doPostRequestBody(link, queryParams, formEncodingBuilder.build())
        // string() reads the whole body into memory and closes it; a response with no body yields
        // null.
        return response.body()?.string()
    }

    @Throws(IOException::class)
    private fun <R : BaseResource> doPost(link: String, queryParams: Multimap<String, String>?, parser: BaseResourceParser<R>, resource: R?): Response {
        if (resource == null) {
            return doPostRequestBody(link, queryParams, null)
        } else {
            // The JSON is produced only when OkHttp writes the body during execute, on the calling
            // thread, and it is written again if the authenticator retries the request.
            val requestBody = object : RequestBody() {
                override fun contentType(): MediaType {
                    return MediaType.parse("application/json")!!
                }

                override fun writeTo(sink: BufferedSink) {
                    parser.writeAsJsonToOutputStream(resource, sink.outputStream())
                }
            }
            return doPostRequestBody(link, queryParams, requestBody)
        }
    }

    @Throws(IOException::class)
    private fun doPostRequestBody(link: String, queryParams: Multimap<String, String>?, requestBody: RequestBody?): Response {
        val requestBuilder = Request.Builder()
                .url(buildUriWithQuery(link, queryParams))
        // Without a user, no Authorization header is sent up front, and credentials are added only
        // if the server challenges and the authenticator supplies them.
        if (Authentication.user != null) {
            requestBuilder.addHeader("Authorization", Credentials.basic(Authentication.username, Authentication.password))
        }
        requestBuilder.post(requestBody)
        val request = requestBuilder.build()
        val response = client.newCall(request).execute()

        if (!response.isSuccessful) {
            throw HttpException(response.code(), response)
        }
        return response
    }

    @SuppressLint("StaticFieldLeak")
    fun <R: BaseResource> putResourceAsync(link: String, queryParams: Multimap<String, String>?, resource: R, parser: BaseResourceParser<R>, failedCallback: ((Exception) -> Unit)?, successCallback: ((R?) -> Unit)?) {
        object : AsyncTask<Void, Void, R?>() {
            private var e: Exception? = null

            override fun doInBackground(vararg params: Void): R? {
                try {
                    // Unlike the other async wrappers, this task returns the parsed resource
                    // itself rather than a nullable one from the blocking call, but failures still
                    // arrive through the stored exception.
                    return putResourceSync(link, queryParams, resource, parser)
                } catch (e: Exception) {
                    this.e = e
                    return null
                }

            }

            override fun onPostExecute(result: R?) {
                if (e != null) {
                    Log.i("REST_EXCEPTION", "Exception on http request to " + link, e)
                    failedCallback?.invoke(e!!)
                } else {
                    successCallback?.invoke(result)
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    }

    @Throws(IOException::class, HttpException::class)
    fun <R: BaseResource> putResourceSync(link: String, queryParams: Multimap<String, String>?, resource: R, parser: BaseResourceParser<R>): R {

        val requestBody = object : RequestBody() {
            override fun contentType(): MediaType {
                return MediaType.parse("application/json")!!
            }

            override fun writeTo(sink: BufferedSink) {
                parser.writeAsJsonToOutputStream(resource, sink.outputStream())
            }
        }
        val request = Request.Builder()
                .url(buildUriWithQuery(link, queryParams))
                .addHeader("Authorization", Credentials.basic(Authentication.username, Authentication.password))
                .put(requestBody)
                .build()
        val response = client.newCall(request).execute()

        if (!response.isSuccessful) {
            throw HttpException(response.code(), response)
        }
        // The body is parsed after the status check, so a non-2xx reply never reaches the parser.
        return parser.parseEntity(response.body()?.byteStream())
    }

    @SuppressLint("StaticFieldLeak")
    fun putDataAsync(link: String, queryParams: Multimap<String, String>?, mediaType: String, contentLengthCallback: () -> Long, outputStreamConsumer: (OutputStream) -> Unit, failedCallback: ((Exception) -> Unit)?, successCallback: (() -> Unit)?) {
        object : AsyncTask<Void, Void, Void?>() {
            private var e: Exception? = null

            override fun doInBackground(vararg params: Void): Void? {
                try {
                    // The returned response is closed at once because this path reports only
                    // success or failure and never reads the body.
                    putDataSync(link, queryParams, mediaType, contentLengthCallback, outputStreamConsumer).close()
                } catch (e: Exception) {
                    this.e = e
                }
                return null
            }

            override fun onPostExecute(result: Void?) {
                if (e != null) {
                    Log.i("REST_EXCEPTION", "Exception on http request to " + link, e)
                    failedCallback?.invoke(e!!)
                } else {
                    successCallback?.invoke()
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    }

    @Throws(IOException::class, HttpException::class)
    fun putDataSync(link: String, queryParams: Multimap<String, String>?, mediaType: String, contentLengthCallback: () -> Long, outputStreamConsumer: (OutputStream) -> Unit): Response {

        val requestBody = object : RequestBody() {
            // If mediaType cannot be parsed, this yields null and no Content-Type is sent.
            override fun contentType(): MediaType?  = MediaType.parse(mediaType)

            // OkHttp treats -1 as an unknown length and sends the body chunked; any other value is
            // sent as Content-Length and must match the number of bytes the consumer writes.
            override fun contentLength(): Long = contentLengthCallback.invoke()

            override fun writeTo(sink: BufferedSink) {
                // No Authorization header is set on this request, so a challenged upload is
                // retried by the authenticator and this consumer is called a second time; it must
                // be able to write the same data again.
                outputStreamConsumer.invoke(sink.outputStream())
            }
        }

        val requestBuilder = Request.Builder()
                .url(buildUriWithQuery(link, queryParams))
                .put(requestBody)
        val request = requestBuilder.build()
        val response = client.newCall(request).execute()

        if (!response.isSuccessful) {
            throw HttpException(response.code(), response)
        }
        return response
    }

    private fun buildUriWithQuery(link: String, queryParams: Multimap<String, String>?): String {
        // A query already present in the link is kept, and new parameters are appended after it.
        val builder = Uri.parse(link).buildUpon()
        if (queryParams != null) {
            // A Multimap can hold repeated keys, and each entry is appended separately and
            // URL-encoded, so tag→[a, b] becomes ?tag=a&tag=b; a null map leaves the link's query
            // unchanged.
            for (queryParam in queryParams.entries()) {
                builder.appendQueryParameter(queryParam.key, queryParam.value)
            }
        }
        return builder.toString()
    }
}
