/*
 * Keeps the token string and application id of an AccessToken and serializes them through a
 * private proxy. On write, writeReplace puts a SerializationProxyV1 in its place. On read, the
 * proxy's readResolve rebuilds the object through the two-argument constructor, so the class's own
 * fields never reach the stream directly.
 */
package unnamed

import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.facebook.internal.k
import java.io.ObjectStreamException
import java.io.Serializable

internal class SerializableAccessToken : Serializable {
    val token: String?
    val applicationId: String

    /**
     * The application id comes from FacebookSdk, not from the token.
     */
    constructor(accessToken: AccessToken) :
            this(accessToken.m(), FacebookSdk.getApplicationId())

    constructor(token: String?, applicationId: String) {
        this.token =
            if (k.S(token)) null else token
        this.applicationId = applicationId
    }

    @Throws(ObjectStreamException::class)
    private fun writeReplace(): Any {
        return SerializationProxyV1(token, applicationId)
    }

    override fun equals(other: Any?): Boolean {
        if (other !is SerializableAccessToken) {
            return false
        }
        return (k.a(other.token, token) &&
                k.a(other.applicationId, applicationId))
    }

    override fun hashCode(): Int {
        // A null token adds 0 to the XOR, which leaves just the hash of the application id.
        return (if (token == null) 0 else token.hashCode()) xor
                this.applicationId.hashCode()
    }

    private class SerializationProxyV1 constructor(private val token: String?, private val applicationId: String) :
        Serializable {
        @Throws(ObjectStreamException::class)
        private fun readResolve(): Any {
            return SerializableAccessToken(token, applicationId)
        }

        companion object {
            private const val serialVersionUID = -2488473066578201069L
        }
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
