/*
 * The base class for parsed REST replies. The JSON wrapper fills the annotated fields and then
 * calls afterRead, which unpacks a structured error object into the error message, the error code
 * and the header map. The HTTP status and headers are transient and are set through setters, not
 * read from the body. The status checks combine that HTTP code with the body's status string.
 * Through Parcelable, the class carries only the status code and the two messages.
 */
package it.fenvivo.generic.rest.response.base

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.internal.LinkedTreeMap
import it.fenvivo.generic.utils.GsonWrapper
import unnamed.JsonField
import unnamed.KeyValueMap
import unnamed.Logger

open class Response : Parcelable, GsonWrapper.Companion.JsonHooks {
    @JsonField("status")
    private var _status: String? = null

    @JsonField("error")
    private var _error: Any? = null

    @JsonField(value = "message")
    private var _msg: String? = null
    val message: String?
        get() = _msg

    @JsonField(value = "errorcode")
    private var _errorCode: String? = null
    val errorCode: String?
        get() = _errorCode

    @JsonField(value = "errormessage")
    private var _errorMsg: String? = null
    /**
     * The JVM getter is renamed so it does not clash with the explicit getErrorMessage method; the
     * same pattern is used for statusCode, hasErrorMessage, hasMessage, isSuccess and
     * isUnauthorized.
     */
    val errorMessage: String?
        @JvmName("errorMessageValue") get() = _errorMsg

    fun getErrorMessage(): String? {
        return _errorMsg
    }


    /**
     * Marked transient, so it is excluded from serialisation. afterRead may create this map to
     * hold per-field error texts, so it can mix real headers with error entries.
     */
    @Transient
    @JvmField
    var _headers: KeyValueMap<String, String>? = null

    /**
     * A value of 0 means no status was ever set, and isSuccess then returns false.
     */
    @Transient
    @JvmField
    var _statusCode: Int = 0

    fun getStatusCode(): Int {
        return _statusCode
    }

    var statusCode: Int
        @JvmName("statusCodeValue") get() = _statusCode
        @JvmName("statusCodeValue") set(value) {
            _statusCode = value
        }

    fun setStatusCode(statusCode: Int) {
        _statusCode = statusCode
    }

    /**
     * Builds a response without a server reply: true gives 200 and false gives 400.
     */
    constructor(success: Boolean) {
        _statusCode = if (success) 200 else 400
    }

    constructor()

    fun getHeaders(): KeyValueMap<String, String>? {
        return _headers
    }

    fun setHeaders(headers: KeyValueMap<String, String>?) {
        _headers = headers
    }

    /**
     * Null both when no headers are set and when the key is missing.
     */
    fun getHeader(key: String): String? {
        return if(_headers == null)
            null
        else _headers!![key]
    }

    /**
     * Only checks that the body's error field was present and non-null; the value may be an
     * object, a string or any other JSON value.
     */
    fun hasError(): Boolean {
        return _error != null
    }

    fun hasHeader(key: String): Boolean {
        // hasHeaders runs first and guards the !!, so a null map yields false instead of throwing.
        return hasHeaders() && _headers!!.containsKey(key)
    }

    fun hasHeaders(): Boolean {
        return !_headers.isNullOrEmpty()
    }

    fun hasErrorMessage(): Boolean {
        return !_errorMsg.isNullOrEmpty()
    }

    val hasErrorMessage: Boolean
        @JvmName("hasErrorMessageValue") get() = hasErrorMessage()

    fun hasMessage(): Boolean {
        return !_msg.isNullOrEmpty()
    }

    val hasMessage: Boolean
        @JvmName("hasMessageValue") get() = hasMessage()

    /**
     * An exact, case-sensitive comparison; a null code matches none of these checks.
     */
    fun isEa01Error(): Boolean {
        return _errorCode == "EA01"
    }

    fun isDeprecatedError(): Boolean {
        return _errorCode == "EA_DEPRECATED"
    }

    fun isOldError(): Boolean {
        return _errorCode == "EA_OLD"
    }

    /**
     * Needs a 403 and the email_not_verified key. afterRead can add that key from error.errors, so
     * a body-level field error can make this true.
     */
    fun isEmailNotVerified(): Boolean {
        return _statusCode == 403 && hasHeader("email_not_verified")
    }

    fun isNotFound(): Boolean {
        return _statusCode == 404
    }

    /**
     * The HTTP code must be 2xx, and the body status must be missing or exactly "OK". For example,
     * 200 with status "FAIL" is not a success, and neither is an unset code of 0.
     */
    fun isSuccess(): Boolean {
        return _statusCode in 200..299 && (_status == null || _status == "OK")
    }

    val isSuccess: Boolean
        @JvmName("isSuccessValue") get() = isSuccess()

    fun isUnauthorized(): Boolean {
        return _statusCode == 401
    }

    val isUnauthorized: Boolean
        @JvmName("isUnauthorizedValue") get() = isUnauthorized()

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the code, then the message, then the error message, in the order the parcel
     * constructor reads them. A null message is written as "", so hasMessage still returns false
     * after the round trip.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(_statusCode)
        dest.writeString(_msg ?: "")
        dest.writeString(_errorMsg ?: "")
    }

    /**
     * Headers, the raw error, the body status and the error code are not restored.
     */
    constructor(`in`: Parcel) : this() {
        _statusCode = `in`.readInt()
        _msg = `in`.readString()
        _errorMsg = `in`.readString()
    }

    /**
     * Only a map-shaped error is unpacked. Each key of error.errors becomes a header entry, then
     * error.message and error.code replace the values read from the top-level errormessage and
     * errorcode.
     */
    override fun afterRead() {
        if (hasError()) {
            if (_error is LinkedTreeMap<*, *>) {
                val err = _error as LinkedTreeMap<*, *>
                try {
                    if (err.keys.contains("errors")) {
                        val errs: LinkedTreeMap<*, *>? = err["errors"] as? LinkedTreeMap<*, *>
                        if (errs != null) {
                            for (s in errs.keys) {
                                @Suppress("UNCHECKED_CAST")
                                var vals: ArrayList<String>? = errs[s] as? ArrayList<String>
                                if (vals != null) {
                                    if (_headers == null) _headers = KeyValueMap()
                                    _headers!![s as String] = vals[0]
                                } else {
                                    val str: String? = errs[s] as? String
                                    if (str != null) {
                                        if (_headers == null) _headers = KeyValueMap()
                                        _headers!![s as String] = str
                                    }
                                }
                            }
                        }
                    }
                    if (err.keys.contains("message")) {
                        // A non-string message gives null here, which replaces any top-level
                        // errormessage; the code at 371 works the same way.
                        _errorMsg = err["message"] as? String
                    }
                    if (err.keys.contains("code")) {
                        _errorCode = err["code"] as? String
                    }
                } catch (e: Exception) {
                    // Any failure is only logged, and values set before it stay in place.
                    Logger.error(e)
                }
            }
        }
    }

    override fun beforeWrite() {
    }

    companion object {
        /**
         * Always builds a plain Response, so a subclass sent through a parcel comes back as the
         * base type holding only the three parcelled fields.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Response?> = object : Parcelable.Creator<Response?> {
            override fun createFromParcel(`in`: Parcel): Response {
                return Response(`in`)
            }

            override fun newArray(size: Int): Array<Response?> {
                return arrayOfNulls(size)
            }
        }
    }
}
