package unnamed

import android.os.Handler
import android.os.Looper
import java.util.Collections
import java.util.WeakHashMap

/** Remembers the objects whose code threw and reports the throwables.  */
object CrashShield {
    /**
     * Weak keys let reported objects be garbage collected; the set only answers isProtected.
     */
    private val protectedObjects = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())
    private var enabled = false

    /**
     * enable the CrashShield
     */
    @JvmStatic
    fun enable() {
        enabled = true
    }

    /**
     * report the crash throwable
     * @param e the throwable
     * @param o the object whose code threw
     */
    @JvmStatic
    fun report(e: Throwable?, o: Any) {
        // Until enable is called, reports are ignored entirely and no object is recorded.
        if (!enabled) {
            return
        }
        protectedObjects.add(o)
        if (com.facebook.b.i()) {
            CrashAnalyzer.analyze(e)

            CrashReport.Builder.build(e, CrashReport.Type.CrashShield).save()

        }
        // Rethrowing is posted to the main looper so the crash surfaces outside the caller's
        // stack; shouldCrash returns false, so this never happens now.
        postCrash(e)
    }

    @JvmStatic
    fun postCrash(a: Throwable?) {
        if (shouldCrash()) {
            // A new Handler per call; the post happens only when shouldCrash is true.
            Handler(Looper.getMainLooper())
                .post(
                    Runnable {
                        throw RuntimeException(a)
                    })
        }
    }

    /** return the judge whether should throw crash again.  */
    @JvmStatic
    fun shouldCrash(): Boolean {
        return false
    }



    /**
     * check if the object is protected.
     * @param o the checking object
     * @return true if the object is protected.
     */
    @JvmStatic
    fun isProtected(o: Any): Boolean {
        return protectedObjects.contains(o)
    }
}
