/*
 * Sends HTTP GET, PUT, POST and DELETE requests through one lazily built OkHttp client and returns
 * the raw OkHttp Response. Callers pass parameters and headers as Gson elements. GET turns the
 * parameters into a URL-encoded query string, while the body methods turn them into a multipart
 * form, a JSON string or key=value& text, chosen by the content type string. Every request skips
 * any cache and logs the response at info level on success and at warn level otherwise. Calls run
 * synchronously on the calling thread, and the caller gets the Response and must close it.
 */
package unnamed

import android.util.Log
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException

class AppConstants {

    companion object {

        class EndpointPaths {

            companion object {
                /**
                 * Holds the multipart/form-data media type as a string. putWithBody and
                 * postWithFile compare the caller's contentType against it by exact string
                 * equality to decide on a multipart body.
                 */
                val formType: String = MultipartBody.FORM.toString()
            }
        }

        private val logTag: String = AppConstants::class.java.simpleName

        /**
         * Backing field for client. It stays null until the first read of client builds it, and
         * later requests then reuse that same instance and its connection pool.
         */
        private var httpClient: OkHttpClient? = null

        val tag: String
            get() = logTag


        /**
         * Builds the client on first access with a 25-second connect timeout, 45-second read and
         * write timeouts and no response cache, then returns the stored instance on later reads.
         */
        val client: OkHttpClient?
            get() {

                if (httpClient == null) {
                    httpClient = OkHttpClient.Builder()
                            .connectTimeout(25000, TimeUnit.MILLISECONDS)
                            .readTimeout(45000, TimeUnit.MILLISECONDS)
                            .writeTimeout(45000, TimeUnit.MILLISECONDS)
                            .cache(null)
                            .build()
                }

                return httpClient
            }

        /**
         * Declared as an operator so a GET can be written as AppConstants[url], with no query
         * parameters and no extra headers.
         */
        @Throws(IOException::class)
        operator fun get(url: String): Response? {
            return getWithParams(url, null)
        }

        @Throws(IOException::class)
        fun getWithParams(url: String, requestParams: JsonElement?): Response? {
            return getWithParamsAndHeaders(url, requestParams, null)
        }

        /**
         * Builds the final URL, adds the headers, forces a network fetch and executes the call
         * synchronously. An IOException from execute reaches the caller.
         */
        @Throws(IOException::class)
        fun getWithParamsAndHeaders(url: String, requestParams: JsonElement?, paramHeaders: JsonObject?): Response? {

            var response: Response? = null
            val myRequestParamsStr: StringBuilder

            var finalUrl = url
            // The query string is built only when requestParams is non-null and its isJsonObject is
            // true.
            if (requestParams != null && requestParams.isJsonObject) {
                myRequestParamsStr = StringBuilder(url)
                myRequestParamsStr.append("?")
                // Keys are appended in the JsonObject's order, and empty values are skipped. For
                // example, url "u" with {"q":"a b","p":""} gives "u?q=a+b&", because URLEncoder
                // turns a space into a plus and each kept pair ends with an ampersand. Values are
                // read with asString, so they are expected to be JSON primitives.
                for (param in requestParams.asJsonObject.keySet()) {
                    val pValue = requestParams.asJsonObject.get(param).asString
                    if (pValue.length > 0) {
                        myRequestParamsStr.append(param)
                        myRequestParamsStr.append("=")
                        myRequestParamsStr.append(URLEncoder.encode(pValue, "UTF-8"))
                        myRequestParamsStr.append("&")
                    }
                }
                finalUrl = myRequestParamsStr.toString()
            }

            val newRequest = Request.Builder()
            if (paramHeaders != null) {
                for (hName in paramHeaders.keySet()) {
                    // Each header goes through addHeader, which appends rather than replacing an
                    // existing header of the same name.
                    var hValue = paramHeaders.get(hName)
                    val tmpVal: String?
                    tmpVal = if (hValue != null) {
                        hValue.asString
                    } else {
                        ""
                    }
                    newRequest.addHeader(hName, if (tmpVal != null) tmpVal else "")
                }
            }
            // FORCE_NETWORK makes OkHttp skip any cache and always contact the server.
            val request = newRequest
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .url(finalUrl)
                    .build()

            val theCall = client?.newCall(request)
            if (theCall != null)
                response = theCall.execute()
            // Both branches log the response, with non-2xx codes going to warn level.
            if (response != null && response.isSuccessful) {
                Log.i(tag, response.toString())
            } else {
                Log.w(tag, response.toString())
            }
            return response
        }

        /**
         * Sends a PUT whose body depends on contentType. The multipart/form-data string gives one
         * form field per parameter. The exact JSON type string sends requestParams.toString(). Any
         * other type with a JsonObject gives URL-encoded key=value pairs, and null parameters
         * leave an empty body. Any exception while building or executing the request is caught, so
         * a failure comes back as a null Response.
         */
        @Throws(IOException::class)
        fun putWithBody(url: String, requestParams: JsonElement?, contentType: String, paramHeaders: JsonObject?): Response? {

            var response: Response? = null
            val myRequestParamsStr = StringBuilder()
            var rBody: RequestBody

            // The Body parameters
            val jsonFormType = "application/json; charset=utf-8"
            // toMediaTypeOrNull returns null for a string it cannot parse, and the body is then sent
            // without a media type.
            val mediaType = contentType.toMediaTypeOrNull()
            // Default empty body, kept when the type is not the form type and requestParams is
            // null.
            rBody = RequestBody.create(mediaType, "")


            if (contentType == EndpointPaths.formType) {
                val multipartBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                if (requestParams != null && requestParams.isJsonObject) {
                    for (elementKey in requestParams.asJsonObject.keySet()) {
                        multipartBodyBuilder.addFormDataPart(elementKey, requestParams.asJsonObject.get(elementKey).asString)
                    }
                }
                rBody = multipartBodyBuilder.build()
            } else if (requestParams != null) {
                // The comparison is exact, so a type such as application/json without the charset
                // suffix falls through to the key=value branch.
                if (contentType == jsonFormType) {
                    myRequestParamsStr.append(requestParams.toString())
                } else if (requestParams.isJsonObject) {

                    try {
                        // With {"a":"1","b":"x y"} this builds "a=1&b=x+y&". A non-object element
                        // with a non-JSON type leaves the string empty.
                        for (param in requestParams.asJsonObject.keySet()) {
                            myRequestParamsStr.append(param).append("=")
                                    .append(URLEncoder.encode(requestParams.asJsonObject.get(param).asString, "UTF-8")).append("&")
                        }
                    } catch (e: JSONException) {
                        Logger.logException(e)
                    }

                }
                // Replaces the default body for every non-form call that has parameters, using the
                // caller's media type.
                rBody = RequestBody.create(mediaType, myRequestParamsStr.toString())
                Log.i(tag, String.format("params: %1s", myRequestParamsStr.toString()))
            }


            val newRequest = Request.Builder()
            if (paramHeaders != null) {
                for (hName in paramHeaders.keySet()) {
                    val hValue = paramHeaders.get(hName)
                    if (hValue != null) {
                        newRequest.addHeader(hName, hValue.asString ?: "")
                    } else {
                        newRequest.addHeader(hName, "")
                    }
                }
            }
            try {
                val request = newRequest
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .url(url)
                        .put(rBody)
                        .build()

                val theCall = client?.newCall(request)
                if (theCall != null)
                    response = theCall.execute()
            } catch (e: Exception) {

            }

            // Nothing is logged when the request failed and response stayed null.
            if (response != null) {
                if (response.isSuccessful) {
                    Log.i(tag, response.toString())
                } else {
                    Log.w(tag, response.toString())
                }
            }
            return response
        }

        /**
         * Sends a POST whose body is built like putWithBody's, except that the form case can start
         * with a file part. Exceptions while building or executing are logged through Logger and
         * produce a null Response.
         */
        @Throws(IOException::class)
        fun postWithFile(url: String, requestParams: JsonElement?, contentType: String, paramHeaders: JsonObject?, fileParamName: String?, fileName: String?, fileBytes: ByteArray?): Response? {

            var response: Response? = null
            val myRequestParamsStr = StringBuilder()
            var rBody: RequestBody

            // The Body parameters
            val jsonFormType = "application/json; charset=utf-8"
            val mediaType = contentType.toMediaTypeOrNull()
            rBody = RequestBody.create(mediaType, "")


            if (contentType == EndpointPaths.formType) {
                val multipartBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                // The file part is named by fileParamName and fileName, each falling back to
                // "image", and its bytes are labelled image/jpg. With null fileBytes only the
                // parameter fields are sent.
                if (fileBytes != null) {
                    multipartBodyBuilder.addFormDataPart(
                            if (fileParamName != null) fileParamName else "image",
                            if (fileName != null) fileName else "image",
                            RequestBody.create("image/jpg".toMediaTypeOrNull(), fileBytes))
                }
                if (requestParams != null && requestParams.isJsonObject) {
                    for (elementKey in requestParams.asJsonObject.keySet()) {
                        multipartBodyBuilder.addFormDataPart(elementKey, requestParams.asJsonObject.get(elementKey).asString)
                    }
                }
                rBody = multipartBodyBuilder.build()
            } else if (requestParams != null) {
                if (contentType == jsonFormType) {
                    myRequestParamsStr.append(requestParams.toString())
                } else if (requestParams.isJsonObject) {

                    try {
                        for (param in requestParams.asJsonObject.keySet()) {
                            myRequestParamsStr.append(param).append("=")
                                    .append(URLEncoder.encode(requestParams.asJsonObject.get(param).asString, "UTF-8")).append("&")
                        }
                    } catch (e: JSONException) {
                        Logger.logException(e)
                    }

                }
                rBody = RequestBody.create(mediaType, myRequestParamsStr.toString())
                Log.i(tag, String.format("params: %1s", myRequestParamsStr.toString()))
            }


            val newRequest = Request.Builder()
            if (paramHeaders != null) {
                for (hName in paramHeaders.keySet()) {
                    val tmpVal = paramHeaders.get(hName)?.asString ?: ""
                    newRequest.addHeader(hName, tmpVal)
                }
            }
            try {
                val request = newRequest
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .url(url)
                        .post(rBody)
                        .build()

                val theCall = client?.newCall(request)
                if (theCall != null)
                    response = theCall.execute()
            } catch (e: Exception) {
                Logger.logException(e)
            }

            if (response != null) {
                if (response.isSuccessful) {
                    Log.i(tag, response.toString())
                } else {
                    Log.w(tag, response.toString())
                }
            }
            return response
        }

        /**
         * Sends a DELETE with an optional body. Unlike the PUT and POST helpers, it catches
         * nothing, so an IOException from execute reaches the caller. The media type is parsed
         * only when parameters are present.
         */
        @Throws(IOException::class)
        fun deleteWithBody(url: String, requestParams: JsonElement?, contentType: String, paramHeaders: JsonObject?): Response? {

            val myRequestParamsStr = StringBuilder()
            var rBody: RequestBody

            // The Body parameters
            val jsonFormType = "application/json; charset=utf-8"
            val mediaType: MediaType?

            if (requestParams != null) {
                if (contentType == jsonFormType) {
                    mediaType = contentType.toMediaTypeOrNull()
                    myRequestParamsStr.append(requestParams.toString())
                } else {
                    mediaType = contentType.toMediaTypeOrNull()
                    if (requestParams.isJsonObject) {

                        try {
                            for (param in requestParams.asJsonObject.keySet()) {
                                myRequestParamsStr.append(param).append("=")
                                        .append(URLEncoder.encode(requestParams.asJsonObject.get(param).asString, "UTF-8")).append("&")
                            }
                        } catch (e: JSONException) {
                            Logger.logException(e)
                        }

                    }
                }
                rBody = RequestBody.create(mediaType, myRequestParamsStr.toString())
                Log.i(tag, String.format("params: %1s", myRequestParamsStr.toString()))
            } else {
                // Empty body with no media type, so delete() still receives a body when there are
                // no parameters.
                rBody = RequestBody.create(null, myRequestParamsStr.toString())
            }

            val newRequest = Request.Builder()
            if (paramHeaders != null) {
                for (hName in paramHeaders.keySet()) {
                    newRequest.addHeader(hName, paramHeaders.get(hName)?.asString ?: "")
                }
            }
            val request = newRequest
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .url(url)
                    .delete(rBody)
                    .build()

            var response: Response? = null

            val theCall = client?.newCall(request)
            if (theCall != null)
                response = theCall.execute()

            if (response != null && response.isSuccessful) {
                Log.i(tag, response.toString())
            } else {
                Log.w(tag, response.toString())
            }
            return response
        }

    }
}
