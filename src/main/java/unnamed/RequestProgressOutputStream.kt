/*
 * Counts the bytes written for GraphRequest uploads instead of storing them. Each write reports
 * its size to addProgress, which credits the request chosen by setCurrentRequest and adds to the
 * batch total.
 */
package unnamed

import android.os.Handler
import com.facebook.GraphRequest
import java.io.OutputStream

internal class RequestProgressOutputStream(private val handler: Handler?) : OutputStream(),
    RequestOutputStream {
    private var currentRequest: GraphRequest? = null
    private var currentProgress: RequestProgress? = null
    var batchProgress = 0
        private set
    val progressMap: MutableMap<GraphRequest, RequestProgress?> = HashMap()
    override fun setCurrentRequest(request: GraphRequest?) {
        currentRequest = request
        currentProgress =
            if (request != null) progressMap[request] else null
    }

    /**
     * Bytes written while no request is current are dropped. A request's RequestProgress is
     * created on its first write and kept in progressMap, so switching back to that request reuses
     * it.
     */
    fun addProgress(size: Long) {
        currentRequest?.let {
            if (currentProgress == null) {
                currentProgress =
                    RequestProgress(handler, it)
                progressMap[it] = currentProgress
            }
            (currentProgress as RequestProgress).addProgress(size)
            batchProgress += size.toInt()
        }
    }

    override fun write(buffer: ByteArray) {
        addProgress(buffer.size.toLong())
    }

    override fun write(buffer: ByteArray, offset: Int, length: Int) {
        addProgress(length.toLong())
    }

    override fun write(oneByte: Int) {
        addProgress(1)
    }
}
