package it.fenvivo.generic.start

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.navigation.NavigationView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import stubs.servers.StandInServers
import unnamed.AppStorage
import unnamed.ServerHosts

/**
 * The start command (README): runs the app as Android does — the manifest's launcher activity with the Application,
 * each activity the app starts in turn, results delivered back — on a script of user actions read from the file named
 * by -Dscript: screen, click <id or text>, type <id> <text>, back, wait <ms>, location <lat> <lon>, grant. An action
 * after the app has closed launches it again, with what it stored kept.
 * Not a test: surefire runs it only when asked for by name (-Dtest=StartApp).
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<Pair<ActivityController<out Activity>, Int>>()
    private val out = File(System.getProperty("out") ?: "target/screens").apply { mkdirs() }
    private var shots = 0
    private var permissionRequest: Triple<Activity, Int, Array<String>>? = null

    private val current: Activity get() = stack.last().first.get()

    @Test
    fun run() {
        val servers = StandInServers.start()
        AppStorage.Preferences.writeString(ServerHosts.PREFS_KEY_SERVER_BASE, servers.base, app)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        open(launch, -1)
        settle()
        val script = System.getProperty("script")?.let { File(it).readLines() } ?: listOf("wait 1000", "screen")
        for (line in script.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            if (stack.isEmpty()) {
                // A later launch: the person taps the app's icon again; what the app stored is kept.
                println("(launching the app again)")
                open(launch, -1)
                settle()
            }
            println("> $line")
            val words = line.split(Regex("\\s+"), limit = 3)
            try {
                act(words)
                settle()
            } catch (e: Throwable) {
                println("!! the app crashed: $e")
                e.printStackTrace(System.out)
                break
            }
            if (stack.isEmpty()) println("(the app has closed)")
        }
        servers.stop()
    }

    private fun act(w: List<String>) {
        when (w[0]) {
            "screen" -> screen()
            "click" -> click(w.drop(1).joinToString(" "))
            "type" -> (find(w[1]) as EditText).setText(w.getOrElse(2) { "" })
            "back" -> current.onBackPressed()
            "wait" -> pass(w[1].toLong())
            "location" -> location(w[1].toDouble(), w[2].toDouble())
            "grant" -> grant()
            else -> println("?? unknown action ${w[0]}")
        }
    }

    /** Starts an activity the way the system does, above the current one. */
    private fun open(intent: Intent, requestCode: Int) {
        val name = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
        if (name == null || !name.startsWith("it.fenvivo.generic")) {
            println("(outside the app: $intent)")
            return
        }
        stack.lastOrNull()?.first?.pause()?.stop()
        val cls = Class.forName(name).asSubclass(Activity::class.java)
        stack.add(Robolectric.buildActivity(cls, intent).setup() to requestCode)
    }

    /** The host's part after each action: runs what is due, starts what the app asked for, returns results. */
    private fun settle() {
        pass(50)
        while (stack.isNotEmpty()) {
            // an activity below the top that finished itself (a splash that moved on) is gone
            stack.dropLast(1).filter { it.first.get().isFinishing }.forEach { stack.remove(it); it.first.destroy() }
            val top = current
            val started = shadowOf(top).nextStartedActivityForResult
            if (started?.intent?.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
                val names = started.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")
                println("(the app asks for ${names?.joinToString()}: `grant` answers yes)")
                permissionRequest = Triple(top, started.requestCode, names ?: emptyArray())
                continue
            }
            if (started != null) {
                open(started.intent, started.requestCode)
                pass(50)
                continue
            }
            if (top.isFinishing) {
                val (controller, requestCode) = stack.removeAt(stack.size - 1)
                val shadow = shadowOf(top)
                controller.pause().stop().destroy()
                if (stack.isNotEmpty()) {
                    val parent = stack.last().first
                    if (requestCode >= 0) {
                        shadowOf(parent.get()).receiveResult(top.intent, shadow.resultCode, shadow.resultIntent)
                    }
                    parent.restart().resume()
                }
                pass(50)
                continue
            }
            break
        }
    }

    /** Runs the main looper for [ms] of app time while background work and network calls finish. */
    private fun pass(ms: Long) {
        val end = SystemClock.uptimeMillis() + ms
        do {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        } while (SystemClock.uptimeMillis() < end)
    }

    private fun click(target: String) {
        var view = find(target)
        // a tap on a row's text reaches the row that listens for it
        while (view != null && !view.isClickable && view.parent is View) view = view.parent as View
        if (view != null) { view.performClick(); return }
        val id = app.resources.getIdentifier(target, "id", app.packageName)
        val drawer = views(current.window.decorView).filterIsInstance<NavigationView>().firstOrNull()
        if (id != 0 && drawer?.menu?.findItem(id) != null) { drawer.menu.performIdentifierAction(id, 0); return }
        if (id != 0 && shadowOf(current).clickMenuItem(id)) return
        println("!! nothing to click: $target")
    }

    /** A visible view by id name, else by its text. */
    private fun find(target: String): View? {
        val all = views(current.window.decorView).filter { it.isShown }
        val id = app.resources.getIdentifier(target, "id", app.packageName)
        return all.firstOrNull { id != 0 && it.id == id }
            ?: all.firstOrNull { (it as? TextView)?.text?.toString()?.equals(target, true) == true }
            ?: all.firstOrNull { (it as? TextView)?.text?.toString()?.contains(target, true) == true }
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun location(lat: Double, lon: Double) {
        val manager = app.getSystemService(LocationManager::class.java)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadowOf(manager).setProviderEnabled(provider, true)
            shadowOf(manager).simulateLocation(Location(provider).apply {
                latitude = lat; longitude = lon; accuracy = 10f; time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
        }
    }

    private fun grant() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*(info.requestedPermissions ?: arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)))
        permissionRequest?.let { (activity, code, names) ->
            activity.onRequestPermissionsResult(code, names, IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
        }
        permissionRequest = null
    }

    /** Prints the activity, its fragments and its visible views, and saves a PNG of the screen. */
    private fun screen() {
        val activity = current
        println("== ${activity.javaClass.name}")
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.forEach { fragments(it, "  ") }
        val decor = activity.window.decorView
        for (v in views(decor).filter { it.isShown }) {
            val name = if (v.id != View.NO_ID) runCatching { app.resources.getResourceEntryName(v.id) }.getOrNull() else null
            val text = (v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
            if (name != null || text != null) {
                println("  ${v.javaClass.simpleName}" + (name?.let { " #$it" } ?: "") + (text?.let { " \"$it\"" } ?: ""))
            }
        }
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File(out, "%02d-%s.png".format(++shots, activity.javaClass.simpleName))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (saved ${file.path})")
    }

    private fun fragments(f: Fragment, indent: String) {
        if (!f.isVisible) return
        println("${indent}fragment ${f.javaClass.name}" + (f.tag?.let { " [$it]" } ?: ""))
        f.childFragmentManager.fragments.forEach { fragments(it, "$indent  ") }
    }
}
