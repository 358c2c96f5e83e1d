/*
 * Base for one API call: the constructor sets default headers, and subclasses fill `params` with
 * the put methods or `setParams`, then run `execute`. `execute` calls `call`, which picks an
 * `AppConstants` helper by the `method` code and logs the request first. A non-null okhttp
 * response goes to the subclass's `handleResponse`, which can use `readBody`, `parseResponse` or
 * `parseWrapped` to build a `Response` with the HTTP status. When `call` catches an IO or JSON
 * error, it returns null, and `execute` returns null without calling `handleResponse`.
 */
package unnamed

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import it.fenvivo.generic.R
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.utils.GsonWrapper
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import okhttp3.ResponseBody
import org.json.JSONException

abstract class ApiRequest(val url: String, val method: Int, ctx: Context) :
    LocalBroadcastTask(ctx) {

    companion object {}

    @JvmField
    protected var params: JsonElement? = null
    private var headers: JsonObject? = null
    var body: ByteArray? = null
    var fileName: String? = null
    var fileMimeType: String? = null

    init {
        val context: WeakReference<Context> = WeakReference<Context>(ctx)
        addHeader("gs-app-id", "YOUR_APP_ID")
        addHeader("gs-app-package", "com.example.transitapp")
        addHeader("gs-app-version", Analytics.getAppVersion(ctx))
        addHeader("gs-client-os", "Android")
        // Sends the default locale's language code as read at construction time, for example "it"
        // for an Italian locale.
        val language: String = Locale.getDefault().language
        addHeader("Accept-Language", language)

        // The device id header is sent only when the stored anonymous id is non-empty.
        val deviceId: String = AppStorage.getInstance().anonymousId
        if (deviceId.isNotEmpty()) {
            addHeader("Gs-Device-Id", deviceId)
        }
    }

    /**
     * Runs through `execute`, so a subclass that overrides `execute` changes what the task
     * performs.
     */
    override fun performRequest(): Response? {
        return execute()
    }

    /**
     * Only IOException and JSONException are caught here and turned into a null result; any other
     * exception propagates to `execute` and its caller.
     */
    private fun call(): okhttp3.Response? {
        try {
            // The "{method}" placeholder is replaced in each branch below with the verb name used
            // in the log.
            val logMessage: String = """
                
                Request!
                
                Url:$url
                
                Method:
                {method}
                
                Params:
                $params
                
                Headers:
                $headers
                """.trimIndent()

            // Code 10 is logged as Post and is the only branch that passes `fileMimeType`,
            // `fileName` and `body`. Code 20 is logged as Put, 80 as Delete, and 1 as Get.
            when (method) {
                10 -> {
                    Logger.log("BaseApi", logMessage.replace("{method}", "Post"))
                    return AppConstants.postWithFile(
                        url,
                        params,
                        contentType,
                        headers,
                        fileMimeType,
                        fileName,
                        body
                    )
                }
                20 -> {
                    Logger.log("BaseApi", logMessage.replace("{method}", "Put"))
                    // `contentType` is open, so a subclass override changes the content type sent
                    // with PUT, POST and DELETE.
                    return AppConstants.putWithBody(url, params, contentType, headers)
                }
                80 -> {
                    Logger.log("BaseApi", logMessage.replace("{method}", "Delete"))
                    return AppConstants.deleteWithBody(url, params, contentType, headers)
                }
                1 -> {
                    Logger.log("BaseApi", logMessage.replace("{method}", "Get"))
                    return AppConstants.getWithParamsAndHeaders(url, params, headers)
                }
                else -> {
                    // Any unrecognised code, for example 0, falls back to the same GET call as
                    // code 1.
                    Logger.log("BaseApi", logMessage.replace("{method}", "Get"))
                    return AppConstants.getWithParamsAndHeaders(url, params, headers)
                }
            }
        } catch (ioe: IOException) {
            Logger.logException(ioe)
        } catch (je: JSONException) {
            Logger.logException(je)
        }
        return null
    }

    @Throws(Exception::class)
    open fun execute(): Response? {
        // A null result from `call` skips `handleResponse` entirely.
        val response: okhttp3.Response? = call()
        return if (response != null) handleResponse(response) else null
    }

    @Throws(Exception::class)
    protected abstract fun handleResponse(response: okhttp3.Response?): Response?

    open val contentType: String
        get() = "application/json; charset=utf-8"

    protected fun getClientId(ctx: Context): String {
        return ctx.getString(R.string.client_id)
    }

    protected fun getClientSecret(ctx: Context): String {
        return ctx.getString(R.string.client_secret)
    }

    /**
     * Returns null when `params` is unset or is not a JSON object, for example an array given
     * through `setParams`; otherwise it returns the member, or null if the key is absent.
     */
    fun getParam(key: String): JsonElement? {
        if (this.params == null) {
            return null
        }
        if (params!!.isJsonObject) {
            return params!!.asJsonObject.get(key)
        }
        return null
    }

    fun getParams(): JsonElement? {
        return params
    }

    /**
     * Returns the HTTP status with the body text, and turns a null or empty body into "{}" so Gson
     * parses it to an object with default fields. If reading throws, the error is logged and
     * whatever `bodyString` held is still logged and returned. The okhttp body can be read only
     * once, so call this once per response.
     */
    @Throws(Exception::class)
    protected fun readBody(response: okhttp3.Response, TAG: String): Pair<Int, String?> {
        val statusCode: Int = response.code
        var bodyString: String? = null
        try {
            val responseBody: ResponseBody? = response.body
            if (responseBody != null) {
                bodyString = responseBody.string()
            }
            if(bodyString != null) {
                if (bodyString!!.isEmpty()) {
                    bodyString = "{}"
                }
            } else
                bodyString = "{}"
        } catch (e: java.lang.Exception) {
            Logger.logException(e)
        }

        Logger.log(TAG, bodyString)

        return Pair(statusCode, bodyString)
    }

    /**
     * Parses the body into `responseClass` and copies the HTTP status onto it. On any failure it
     * returns `Response(false)`, which gets the HTTP code only for an unsuccessful status, so a
     * 200 with malformed JSON keeps the default status.
     */
    @Throws(Exception::class)
    protected fun parseResponse(
        callResponse: okhttp3.Response,
        TAG: String,
        responseClass: Class<out Response?> = Response::class.java
    ): Response? {
        var response: Response? = null

        try {
            val pair: Pair<Int, String?> = readBody(callResponse, TAG)
            val bodyString: String? = pair.second
            val responseCode: Int = pair.first

            val gson: Gson = GsonWrapper.getOrCreateGson()
            response = gson.fromJson(bodyString, responseClass)

            response.setStatusCode(responseCode)
        } catch (e: java.lang.Exception) {
            Logger.logException(e)
            response = Response(false)
            if (!callResponse.isSuccessful) {
                response.setStatusCode(callResponse.code)
            }
        }

        return response
    }

    /**
     * Unsuccessful responses are parsed as a plain `Response` by `parseResponse`, ignoring
     * `responseClass`.
     */
    @Throws(Exception::class)
    protected fun parseWrapped(
        callResponse: okhttp3.Response,
        TAG: String,
        responseClass: Class<out Response?>,
        fieldToSearch: String
    ): Response? {
        if(!callResponse.isSuccessful)
            return parseResponse(callResponse, TAG)

        var response: Response? = null
        try
        {
            val pair: Pair<Int, String?> = readBody(callResponse, TAG)
            val responseCode: Int = pair.first

            // Wraps the raw body under one key so `responseClass` can map it to a field: a body
            // `[{"id":1}]` with field "items" becomes `{"items":[{"id":1}]}`.
            val bodyString: String = "{\"$fieldToSearch\":${pair.second}}"

            val gson: Gson = GsonWrapper.getOrCreateGson()
            response = gson.fromJson(bodyString, responseClass)

            response.setStatusCode(responseCode)
        }
        catch (e: java.lang.Exception)
        {
            Logger.logException(e)
            response = Response(false)
            if (!callResponse.isSuccessful)
            {
                response.setStatusCode(callResponse.code)
            }
        }

        return response
    }

    /**
     * Headers are created on first use. Adding an existing key replaces its value in the Gson
     * JsonObject, so a subclass can override a default header.
     */
    protected fun addHeader(key: String, value: String) {
        if (this.headers == null) {
            this.headers = JsonObject()
        }
        try {
            headers!!.addProperty(key, value)
        } catch (e: JSONException) {
            Logger.logException(e)
        }
    }

    /**
     * The put methods create `params` as a JsonObject when it is null. If `setParams` has stored a
     * non-object element, the cast throws ClassCastException, which is not caught here.
     */
    fun putObject(key: String, obj: JsonElement) {
        if (this.params == null) {
            this.params = JsonObject()
        }
        try {
            (params as JsonObject?)!!.add(key, obj)
        } catch (e: JSONException) {
            Logger.logException(e)
        }
    }

    fun putNumber(key: String, obj: Number) {
        if (this.params == null) {
            this.params = JsonObject()
        }
        try {
            (params as JsonObject?)!!.addProperty(key, obj)
        } catch (e: JSONException) {
            Logger.logException(e)
        }
    }

    fun putString(key: String, obj: String) {
        if (this.params == null) {
            this.params = JsonObject()
        }
        try {
            (params as JsonObject?)!!.addProperty(key, obj)
        } catch (e: JSONException) {
            Logger.logException(e)
        }
    }

    fun putBoolean(key: String, value: Boolean) {
        if (this.params == null) {
            this.params = JsonObject()
        }
        try {
            (params as JsonObject?)!!.addProperty(key, value)
        } catch (e: JSONException) {
            Logger.logException(e)
        }
    }

    /**
     * Replaces all params at once; if `toJsonElement` throws, the error is logged and the previous
     * `params` are kept.
     */
    fun setParams(obj: JsonConvertible)
    {
        try {
            this.params = obj.toJsonElement()
        } catch (e: Exception) {
            Logger.logException(e)
        }
    }

}
