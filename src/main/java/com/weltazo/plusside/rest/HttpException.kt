/*
 * Carries the HTTP status and response of a failed call, reading the body text once when
 * constructed; a read IOException leaves responseStr null.
 */
package com.weltazo.plusside.rest

import okhttp3.Response
import java.io.IOException

class HttpException(val status: Int, val response: Response)
    : RuntimeException("Http error status $status") {

    var responseStr: String? = null
        private set

    init {
        try {
            responseStr = response.body()?.string()
        } catch (ignored: IOException) { }
    }
}
