/*
 * Downloads the resource at uriStr into destFile on an AsyncTask worker thread, then calls
 * onDownloaded on the main thread only when the copy is judged complete. doInBackground hands off
 * to download, whose Boolean result flows through onPostExecute to notifyResult. Each method first
 * checks CrashShield.isProtected and returns early when it is true, and passes any Throwable it
 * catches to CrashShield.report.
 */
package unnamed

import android.os.AsyncTask
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

class FileDownloadTask(
    private val uriStr: String,
    private val destFile: File,
    private val onSuccess: DownloadCallback
) : AsyncTask<Any, Any, Any>() {

    interface DownloadCallback {

        fun onDownloaded(destFile: File)
    }

    override fun doInBackground(vararg params: Any): Any? {
        return if (CrashShield.isProtected(this)) null else try {
            download(*params.map { it as? String }.toTypedArray())
        } catch (ex: Throwable) {
            CrashShield.report(ex, this)
            return null
        }
    }

    public fun download(vararg args: String?): Boolean? {
        return if (CrashShield.isProtected(this)) null
        else try {
            var inStream: DataInputStream? = null
            var outStream: DataOutputStream? = null
            try {
                val downloadFileUrl = URL(uriStr)
                val connection = downloadFileUrl.openConnection()

                // URLConnection reports -1 when the server sends no length, and the loop below
                // then reads until the stream ends.
                val fileLength = connection.contentLength
                inStream = DataInputStream(downloadFileUrl.openStream())
                outStream = DataOutputStream(FileOutputStream(destFile))
                val buffer = ByteArray(8192)
                var remaining = fileLength
                // With a known length of 20000, reads are capped at 8192, 8192, then 3616, leaving
                // remaining at 0. If the stream instead ends at 15000 bytes, remaining stays 5000.
                while (fileLength < 0 || remaining > 0) {
                    val toRead = if (fileLength < 0) buffer.size else minOf(buffer.size, remaining)
                    val read = inStream.read(buffer, 0, toRead)
                    if (read == -1) break
                    outStream.write(buffer, 0, read)
                    if (fileLength >= 0) remaining -= read
                }
                inStream.close()
                outStream.flush()
                outStream.close()
                // With an unknown length, remaining keeps the negative value, so the result is
                // true.
                return remaining <= 0
            } catch (ex: Exception) {
                // A URL or I/O error yields false rather than null, so no callback runs.
                return false
            }
        } catch (ex: Throwable) {
            CrashShield.report(ex, this)
            return null
        }
    }

    override fun onPostExecute(result: Any?) {
        if (CrashShield.isProtected(this)) return
        else try {
            // A null result fails this cast, and the error is reported, so no callback runs.
            notifyResult(result as Boolean)
        } catch (ex: Throwable) {
            CrashShield.report(ex, this)
            return
        }
    }

    private fun notifyResult(result: Boolean) {
        if (CrashShield.isProtected(this)) return
        else try {
            // Only success reaches the caller; a failed download produces no callback.
            if (result)
                onSuccess.onDownloaded(destFile)
        } catch (ex: Throwable) {
            CrashShield.report(ex, this)
            return
        }
    }
}
