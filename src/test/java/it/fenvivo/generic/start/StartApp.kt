/*
 * Plays a script of user actions against the whole app, as an interactive session. run() starts
 * the servers, points the app's server base at them, prepares the device and opens the launcher
 * activity, then reads the script one line at a time, hands each line to act() and follows it with
 * settle(). The activity stack is kept by hand in stack; settle() routes whatever the top activity
 * started or finished, and pass() moves time, Services and web pages forward. windows(), views()
 * and onScreen() decide what a user sees, locate() turns a name from the script into a Target, and
 * Seen prints what each action brought.
 */
package it.fenvivo.generic.start

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.text.Html
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.Checkable
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.view.menu.MenuView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import it.fenvivo.generic.scanner.MyZBarZXingScannerView
import it.fenvivo.generic.utils.NoDragBottomSheetBehavior
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.xms.f.messaging.ExtensionMessagingService
import org.xms.f.messaging.RemoteMessage
import stubs.servers.StandIn
import stubs.servers.StandInServers
import unnamed.AppStorage
import unnamed.BottomSheetFragment
import unnamed.MapController
import unnamed.MapMarker
import unnamed.ServerHosts

/**
 * The start command (README): runs the app as Android does — the manifest's launcher activity with the Application,
 * each activity the app starts in turn, results delivered back, services and background work run (Device.kt) — on a
 * script of user actions read from the file named by -Dscript (README's table lists them). It shows what a user
 * sees (the screen, windows on top, toasts, field errors, notifications) and does only what a user can do.
 * An action on the app after it has closed launches it again, with what it stored kept.
 * Not a test: surefire runs it only when asked for by name (-Dtest=StartApp).
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
@Config(
    qualifiers = "w411dp-h820dp-xhdpi",
    shadows = [DeviceInstrumentation::class, DeviceJobScheduler::class, NoGeocodingBackend::class, PlayServicesPresent::class],
    instrumentedPackages = ["com.google.android.gms.common"],
)
/**
 * Native graphics make draw() produce real pixels for frame() and the saved screenshots; the
 * paused looper lets pass() move time on in fixed steps.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The open activities, bottom to top, each with the request code it was started with; -1 means
     * no result is expected, so none is delivered when it finishes.
     */
    private val stack = ArrayList<Pair<ActivityController<out Activity>, Int>>()
    /**
     * Screenshots go to the directory named by -Dout, created when missing.
     */
    private val out = File(System.getProperty("out") ?: "target/screens").apply { mkdirs() }
    private var shots = 0
    /**
     * Set when the top activity asks for runtime permissions; `grant` answers it with the same
     * request code and names, then clears it.
     */
    private var permissionRequest: Triple<Activity, Int, Array<String>>? = null
    /** The screen that asked to draw over other apps, with the intent it sent (answered by `grant`). */
    private var overlayRequest: Pair<Activity, Intent>? = null
    /** The Home button was pressed: the app's screens are stopped, only what it draws over other apps shows. */
    private var inBackground = false
    private lateinit var servers: StandInServers
    /** What each web view was last asked to load, and the page it shows. */
    private val loads = WeakHashMap<WebView, List<Any?>>()
    /**
     * Per web view, the URL a page came from and its visible text lines, printed by `screen`; weak
     * keys let the views of closed screens go.
     */
    private val pages = WeakHashMap<WebView, Pair<String, String>>()
    /** The links of the page each web view shows: (text, absolute URL). */
    private val links = WeakHashMap<WebView, List<Pair<String, String>>>()
    /**
     * One bitmap per window root, reused while the root keeps its size and replaced when it
     * changes.
     */
    private val frames = WeakHashMap<View, Bitmap>()

    /**
     * Throws on an empty stack, so callers check stack before reading it.
     */
    private val current: Activity get() = stack.last().first.get()

    @Test
    fun run() {
        servers = StandInServers.start()
        // Written before anything launches, so the app's first requests already go to the servers.
        AppStorage.Preferences.writeString(ServerHosts.PREFS_KEY_SERVER_BASE, servers.base, app)
        device()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // -1: the launcher activity returns no result to anyone.
        open(launch, -1)
        settle()
        // Without -Dscript the session only waits a second and prints the screen.
        val script = System.getProperty("script")?.let { script(File(it)) } ?: sequenceOf("wait 1000", "screen")
        // Blank lines and lines starting with # are skipped; the first word is the action and the
        // rest its argument.
        for (line in script.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val action = line.substringBefore(' ')
            // The listed actions work with no screen open, so they don't relaunch the app; any
            // other action after the app closed opens the launcher first.
            if (stack.isEmpty() && action !in listOf("push", "pushtap", "newtoken", "mail", "view", "wait", "location", "shortcut")) {
                // A later launch: the person taps the app's icon again; what the app stored is kept.
                println("(launching the app again)")
                open(launch, -1)
                settle()
            }
            println("> $line")
            // Taken before the action, so report() prints only the toasts, errors and
            // notifications that this action brought.
            val seen = Seen()
            try {
                act(action, line.substringAfter(' ', "").trim())
                settle()
            } catch (e: Throwable) {
                println("!! the app crashed: $e")
                e.printStackTrace(System.out)
                // A crash ends the script; the servers are still stopped after the loop.
                break
            }
            seen.report()
            if (stack.isEmpty()) println("(the app has closed)")
        }
        servers.stop()
    }

    /**
     * The script's lines as they come: start.sh writes standard input into [file] while the person types (so a code read
     * with `mail` can be typed next) and marks the end with "<file>.done".
     */
    private fun script(file: File): Sequence<String> = sequence {
        // Lines are yielded as soon as they are complete. When the file has no more data the
        // reader sleeps 100 ms and tries again, and it ends only once the .done file exists and
        // one more read still finds nothing.
        val done = File(file.path + ".done")
        val pending = StringBuilder()
        file.inputStream().bufferedReader().use { reader ->
            val chunk = CharArray(4096)
            while (true) {
                // The reader stays open at the end of the file, so text written to it later is
                // read by the next call.
                val n = reader.read(chunk)
                if (n > 0) pending.append(chunk, 0, n)
                while (pending.indexOf("\n") >= 0) {
                    yield(pending.substring(0, pending.indexOf("\n")))
                    pending.delete(0, pending.indexOf("\n") + 1)
                }
                if (n <= 0) {
                    // One last read after .done appears picks up text written just before it.
                    if (done.exists() && reader.read(chunk).also { if (it > 0) pending.append(chunk, 0, it) } <= 0) break
                    Thread.sleep(100)
                }
            }
        }
        // A last line written without a newline is still yielded.
        if (pending.isNotBlank()) yield(pending.toString())
    }

    /**
     * The phone: a camera with a flash, sounds that play (a second each); the app's process, named after its package,
     * with the content providers of the manifest created as at a process start. It is in Cagliari: its time zone,
     * Europe/Rome, is set as the JVM starts (surefire's argLine).
     */
    private fun device() {
        // The process name is set both in the shadow and in applicationInfo, so it reads the same
        // from either place.
        ShadowApplication.setProcessName(app.packageName)
        app.applicationInfo.processName = app.packageName
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0) }
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        for (provider in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers ?: emptyArray()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(provider.name) as Class<android.content.ContentProvider>, provider.authority)
        }
    }

    private fun act(action: String, rest: String) {
        val w = rest.split(Regex("\\s+"))
        // A malformed argument throws inside act(), and run() reports that as a crash. `click
        // hidden <id>` presses something the app hides, while any other click takes the whole rest
        // as its name. `type` takes its first word as the field and types everything after it,
        // spaces included. `drag up` or `drag down` moves a bottom sheet, while two numbers drag
        // the map to that point.
        when (action) {
            "screen" -> screen()
            "click" -> if (w[0] == "hidden") clickHidden(w.getOrElse(1) { "" }) else press(rest, long = false)
            "longclick" -> press(rest, long = true)
            "type" -> type(w[0], rest.substringAfter(' ', ""))
            "back" -> back()
            "wait" -> pass(w[0].toLong())
            "location" -> location(w[0].toDouble(), w[1].toDouble())
            "grant" -> grant()
            "longpress" -> longPress(w[0].toDouble(), w[1].toDouble())
            "drag" -> if (w[0] == "up" || w[0] == "down") dragSheet(w[0] == "up") else drag(w[0].toDouble(), w[1].toDouble())
            "pick" -> pick(rest)
            "swipe" -> swipe(rest)
            "scan" -> scan(rest)
            "push", "pushtap" -> Regex("([^\\s=]+)=(\"([^\"]*)\"|'([^']*)'|\\S*)").findAll(rest).associate {
                // The arguments are key=value pairs whose value may be in double or single quotes
                // to hold spaces, else it runs to the next space; the quoted groups win over the
                // raw value. For example, title="No service" body=x gives title → No service and
                // body → x.
                it.groupValues[1] to (it.groups[3]?.value ?: it.groups[4]?.value ?: it.groupValues[2])
            }.let { if (action == "push") push(it) else pushTap(it) }
            "newtoken" -> messaging("new token") { it.onNewToken(rest) }
            "view" -> view(rest)
            "mail" -> mail(rest)
            "shortcut" -> shortcut(rest)
            "home" -> home()
            else -> println("?? unknown action $action")
        }
    }

    /** Starts an activity the way the system does, above the current one. */
    private fun open(intent: Intent, requestCode: Int) {
        // The class comes from the intent's component or, for an implicit intent, from the
        // activity it resolves to.
        val name = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
        // Only activities of the app's own package open here; a web link goes to browser(), and
        // anything else is only printed.
        if (name == null || !name.startsWith("it.fenvivo.generic")) {
            // a web link that the app doesn't take: the device's browser opens it
            if (intent.action == Intent.ACTION_VIEW && intent.scheme in listOf("http", "https")) return browser(intent.dataString!!)
            println("(outside the app: $intent)")
            return
        }
        // The screen below stops, unless Home already stopped it; opening a screen brings the app
        // to the front either way.
        if (!inBackground) stack.lastOrNull()?.first?.pause()?.stop()
        inBackground = false
        val cls = Class.forName(name).asSubclass(Activity::class.java)
        // setup() takes the new activity through create, start, postCreate, resume and visible, so
        // it is on screen at once.
        stack.add(Robolectric.buildActivity(cls, intent).setup() to requestCode)
    }

    /** The host's part after each action: runs what is due, starts what the app asked for, returns results. */
    private fun settle() {
        // Loops until the top activity has neither started anything nor finished, since each step
        // may cause another.
        pass(50)
        while (stack.isNotEmpty()) {
            // an activity below the top that finished itself (a splash that moved on) is gone
            stack.dropLast(1).filter { it.first.get().isFinishing }.forEach { stack.remove(it); it.first.destroy() }
            val top = current
            // Reading the next started activity consumes it, so each start is handled once.
            val started = shadowOf(top).nextStartedActivityForResult
            // A permission request shows no screen: it is kept for `grant` and the loop goes on.
            if (started?.intent?.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
                val names = started.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")
                println("(the app asks for ${names?.joinToString()}: `grant` answers yes)")
                permissionRequest = Triple(top, started.requestCode, names ?: emptyArray())
                continue
            }
            if (started?.intent?.action == android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION) {
                println("(the app asks to draw over other apps: `grant` allows it)")
                overlayRequest = top to started.intent
                continue
            }
            // a singleTask activity that runs already comes to the front with the new intent
            val running = stack.lastOrNull { it.first.get().javaClass.name == started?.intent?.component?.className }
            if (started != null && running != null && runCatching {
                    app.packageManager.getActivityInfo(started.intent.component!!, 0).launchMode }.getOrNull() == ActivityInfo.LAUNCH_SINGLE_TASK) {
                inBackground = false
                // Everything above the reused activity is destroyed, then it gets the new intent,
                // a restart and a resume.
                while (stack.last() !== running) stack.removeAt(stack.size - 1).first.pause().stop().destroy()
                running.first.newIntent(started.intent).restart().resume()
                pass(50)
                continue
            }
            // Anything else started opens above the current activity with its request code.
            if (started != null) {
                open(started.intent, started.requestCode)
                pass(50)
                continue
            }
            // A finishing top is destroyed; the activity below gets its result only if it was
            // started for one (request code 0 or more), then restarts and resumes.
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

    /** Runs the app for [ms] of its time while background work, services, network calls and web pages go on. */
    private fun pass(ms: Long) {
        // Time moves in 10 ms steps of the paused main looper, each after a real 10 ms sleep so
        // that worker threads and servers keep pace. Every second step draws a frame, and every
        // tenth step and the last load web pages. For example, pass(50) runs 5 steps, 2 frames and
        // one browse.
        val end = SystemClock.uptimeMillis() + ms
        var step = 0
        do {
            Thread.sleep(10)
            Services.tick()
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            if (++step % 2 == 0) frame()
            if (step % 10 == 0 || SystemClock.uptimeMillis() >= end) browse()
        } while (SystemClock.uptimeMillis() < end)
    }

    /** The display: draws each window that changed, which moves on what animates as it is drawn (a drawer opening). */
    private fun frame() {
        // Only windows marked dirty and of some size are drawn; drawing them runs the animations a
        // frame would.
        for (root in windows().map { it.root }.filter { it.isDirty && it.width > 0 && it.height > 0 }) {
            // The cached bitmap is reused only while it matches the root's size.
            val bitmap = frames[root]?.takeIf { it.width == root.width && it.height == root.height }
                ?: Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { frames[root] = it }
            root.draw(Canvas(bitmap))
        }
    }

    // ---- what is on the screen ----

    /** A window: the current activity's, or one on top of it (dialog, bottom sheet, pop-up). */
    private class Window(val root: View, val name: String, val modal: Boolean)

    /** The current activity's window, then the windows over it, the topmost last. */
    private fun windows(): List<Window> {
        if (stack.isEmpty()) return emptyList()
        /**
         * In the background only shown overlay windows (TYPE_APPLICATION_OVERLAY) count, and none
         * of them is modal.
         */
        if (inBackground) return WindowManagerGlobal.getInstance().windowViews.filter {
            it.isShown && (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }.map { Window(it, "over other apps: " + it.javaClass.simpleName, false) }
        val decor = current.window.decorView
        val all = WindowManagerGlobal.getInstance().windowViews
        /**
         * The decor views of every activity on the stack, so screens below the top are never taken
         * for windows on top.
         */
        val activities = stack.map { it.first.get().window.decorView }
        // a window on top belongs to this activity (a dialog it shows) or to a window of it (a pop-up)
        val tokens = mutableSetOf(current.window.attributes.token, decor.windowToken)
        // a dialog shown while the activity resumed was added before the activity's own window, yet lies above it
        val after = all.indexOf(decor)
        /**
         * A window after the activity's own is on top if it has no token or a known one; a window
         * before it needs a known token. Each window accepted adds its own token, so a pop-up of a
         * dialog is accepted in turn.
         */
        val above = all.withIndex().filter { (i, it) -> i != after && it.isShown && it !in activities }.filter { (i, it) ->
            val token = (it.layoutParams as? WindowManager.LayoutParams)?.token
            (if (i > after) token == null || token in tokens else token != null && token in tokens)
                .also { mine -> if (mine) tokens.add(it.windowToken) }
        }.map { it.value }
        return listOf(Window(decor, current.javaClass.name, false)) + above.map { root ->
            val dialog = ShadowDialog.getShownDialogs().lastOrNull { it.window?.decorView === root }
            val params = root.layoutParams as? WindowManager.LayoutParams
            // A window is modal, taking every touch, only when none of the not-touch-modal,
            // not-focusable or not-touchable flags is set.
            val passThrough = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            Window(root, dialog?.let { dialogName(it) } ?: "pop-up", (params?.flags ?: 0) and passThrough == 0)
        }
    }

    private fun dialogName(dialog: Dialog): String {
        // Named after the DialogFragment that owns the dialog, searched through all nested
        // fragments, else after the dialog's class.
        val owner = (current as? FragmentActivity)?.supportFragmentManager?.fragments?.flatMap { allFragments(it) }
            ?.firstOrNull { it is DialogFragment && it.dialog === dialog }
        return "dialog " + (owner?.javaClass?.name ?: dialog.javaClass.simpleName)
    }

    private fun allFragments(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { allFragments(it) }

    /** Every view below [v] in drawing order; behind an open drawer only the drawer counts. */
    private fun views(v: View): List<View> {
        // Depth first, each parent before its children and the children in index order.
        val g = v as? ViewGroup ?: return listOf(v)
        var children = (0 until g.childCount).map { g.getChildAt(it) }
        // While a drawer is open, a DrawerLayout's children narrow to its open drawers, so the
        // content under them is neither seen nor pressed.
        if (g is DrawerLayout) children.filter { isDrawer(it) && g.isDrawerOpen(it) }.takeIf { it.isNotEmpty() }?.let { children = it }
        return listOf(v) + children.flatMap { views(it) }
    }

    /**
     * Unlike views(), keeps every child, drawers open or closed; used to explain why a named view
     * can't be seen.
     */
    private fun allViews(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

    /**
     * A child of a DrawerLayout is a drawer when its layout gravity is set; the content view has
     * none.
     */
    private fun isDrawer(v: View) = ((v.layoutParams as? DrawerLayout.LayoutParams)?.gravity ?: Gravity.NO_GRAVITY) != Gravity.NO_GRAVITY

    /**
     * Whether a user sees [v]: shown, of some size, not transparent and not cut off by what holds it (a page of a
     * pager beside the screen). What a scrolling list or scroll view holds below its edge counts as seen: scrolling
     * brings it in.
     */
    private fun onScreen(v: View): Boolean {
        // Walks up from the view, moving its rectangle into each parent's coordinates (position,
        // translation, scroll) and cutting it to the parent's width. Heights are cut only below
        // the first parent that scrolls vertically. For example, a 100 px row at top 900 of a
        // scrolling 800 px list counts as seen, while in a plain 800 px frame it is cut to
        // nothing.
        if (!v.isShown || v.width == 0 || v.height == 0) return false
        var left = 0f; var top = 0f; var right = v.width.toFloat(); var bottom = v.height.toFloat()
        var clipVertically = true
        var child = v
        while (true) {
            // Any ancestor with zero alpha hides the view.
            if (child.alpha <= 0f) return false
            // Reaching the root, a parent that is not a View, means nothing cut the view off.
            val parent = child.parent as? View ?: return true
            val dx = child.left + child.translationX - parent.scrollX
            val dy = child.top + child.translationY - parent.scrollY
            left = maxOf(left + dx, 0f); right = minOf(right + dx, parent.width.toFloat())
            top += dy; bottom += dy
            if (parent.canScrollVertically(1) || parent.canScrollVertically(-1)) clipVertically = false
            if (clipVertically) { top = maxOf(top, 0f); bottom = minOf(bottom, parent.height.toFloat()) }
            if (left >= right || top >= bottom) return false
            child = parent
        }
    }

    /**
     * An id whose top byte is 0 belongs to no resource package, so it gets no name; a failed
     * look-up gives none either.
     */
    private fun idName(id: Int): String? =
        if (id == View.NO_ID || id ushr 24 == 0) null else runCatching { app.resources.getResourceEntryName(id) }.getOrNull()

    /** What a user reads on [v]: its text, its description (an icon's), the hint of an empty field. */
    private fun texts(v: View): List<String> = listOfNotNull(
        (v as? TextView)?.text?.toString(),
        v.contentDescription?.toString(),
        (v as? EditText)?.takeIf { it.text.isEmpty() }?.hint?.toString(),
    ).filter { it.isNotBlank() }

    private fun describe(v: View): String? {
        val name = idName(v.id)
        val text = (v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
        val description = v.contentDescription?.toString()?.takeIf { it.isNotBlank() && it != text }
        val hint = (v as? EditText)?.takeIf { it.text.isEmpty() }?.hint?.toString()
        // A view with no id name, text or description tells a user nothing, so `screen` leaves it
        // out.
        if (name == null && text == null && description == null) return null
        return v.javaClass.simpleName + (name?.let { " #$it" } ?: "") + (text?.let { " \"$it\"" } ?: "") +
            (description?.let { " [$it]" } ?: "") + (hint?.let { " (hint \"$it\")" } ?: "") +
            (if (!v.isEnabled) " (disabled)" else "") + (if ((v as? Checkable)?.isChecked == true) " (checked)" else "") +
            ((v as? TextView)?.error?.let { " (error \"$it\")" } ?: "") +
            spans(v).takeIf { it.isNotEmpty() }?.let { l -> " (links " + l.joinToString { "\"${it.second}\"" } + ")" }.orEmpty()
    }

    /** Something a user can press: a view, a marker on a map, a marker's info window. */
    private sealed class Target {
        class OfView(val view: View) : Target()
        class Marker(val map: MapController, val marker: MapMarker) : Target()
        class InfoWindow(val map: MapController, val marker: MapMarker, val texts: List<String>) : Target()
        class Link(val view: WebView, val text: String, val url: String) : Target()
        class Span(val view: TextView, val span: ClickableSpan, val text: String) : Target()
    }

    /** The maps on the screen: the map fragments that are shown. */
    private fun maps(): List<MapController> = (current as? FragmentActivity)?.supportFragmentManager?.fragments
        ?.flatMap { allFragments(it) }?.filterIsInstance<BottomSheetFragment>()
        ?.filter { it.isVisible && it.view?.let { v -> onScreen(v) } == true }?.mapNotNull { it.map } ?: emptyList()

    /** What a user can press in [window], in the order `screen` prints it. */
    private fun targets(window: Window): List<Target> {
        val list = ArrayList<Target>()
        // the links in a text (clickable spans) come before the text that holds them
        views(window.root).filter { onScreen(it) }.flatMapTo(list) { v -> spans(v).map { Target.Span(v as TextView, it.first, it.second) } + Target.OfView(v) }
        // Web links come from the last page parsed for each shown web view; onScreen is not
        // applied to them, since a web view may have no size here.
        views(window.root).filterIsInstance<WebView>().filter { it.isShown }.forEach { v -> links[v]?.mapTo(list) { Target.Link(v, it.first, it.second) } }
        // Markers and the info window count only in the activity's own window, not in dialogs on
        // top.
        if (window.root === current.window.decorView) for (map in maps()) {
            map.markers.mapTo(list) { Target.Marker(map, it) }
            map.infoWindowMarker?.let { marker ->
                val texts = map.infoWindowView?.let { views(it) }?.flatMap { texts(it) } ?: listOfNotNull(marker.title, marker.snippet)
                list.add(Target.InfoWindow(map, marker, texts))
            }
        }
        return list
    }

    private fun matches(t: Target, what: String, exact: Boolean): Boolean {
        // An exact match compares whole strings and a loose one looks for the text within them,
        // both ignoring case.
        fun same(s: String?) = s != null && if (exact) s.equals(what, true) else s.contains(what, true)
        // Only an exact match checks the id name, of the view or of a menu item view's item.
        return when (t) {
            is Target.OfView -> (exact && (idName(t.view.id) == what ||
                idName((t.view as? MenuView.ItemView)?.itemData?.itemId ?: View.NO_ID) == what)) || texts(t.view).any { same(it) }
            is Target.Marker -> same(t.marker.title)
            is Target.InfoWindow -> t.texts.any { same(it) }
            is Target.Link -> same(t.text)
            is Target.Span -> same(t.text)
        }
    }

    /**
     * What [spec] names, "<id or text>" or "<id or text> <n>" (the n-th match in printed order), in the topmost
     * window first; below a window that takes every touch (a dialog) nothing is reached. Says why when nothing is.
     */
    private fun locate(spec: String, doing: String): Target? {
        // The whole spec is tried as a name first; if it ends in a number, the part before it is
        // then tried as the n-th match. For example, `Stop 2` first looks for the text "Stop 2",
        // then for the second "Stop".
        val tries = mutableListOf(spec to 1)
        Regex("(.*\\S)\\s+(\\d+)").matchEntire(spec)?.let { tries.add(it.groupValues[1] to it.groupValues[2].toInt()) }
        // The topmost window is searched first.
        val windows = windows().asReversed()
        for ((i, window) in windows.withIndex()) {
            val targets = targets(window)
            // Exact matches, over both tries, are preferred to loose ones; the first try with a
            // hit decides, and an n past the hits prints how many there are.
            for (exact in listOf(true, false)) for ((what, n) in tries) {
                val hits = targets.filter { matches(it, what, exact) }
                if (hits.isEmpty()) continue
                return hits.getOrNull(n - 1) ?: run { println("!! there are only ${hits.size} of $what"); null }
            }
            // With no hit, all views, hidden ones included, are searched for an exact id or text
            // so the message can say why it can't be reached.
            val shown = targets.mapNotNull { (it as? Target.OfView)?.view }.toSet()
            for ((what, _) in tries) {
                val unseen = allViews(window.root).firstOrNull { v -> v !in shown && (idName(v.id) == what || texts(v).any { it.equals(what, true) }) }
                if (unseen != null) return run { println("!! $what is ${whyUnseen(unseen)}: no user can $doing it"); null }
            }
            hiddenMenuItem(spec)?.let { return run { println("!! $spec is $it: no user can $doing it"); null } }
            // A modal window ends the search; the message says whether the name exists below it.
            if (window.modal) {
                val below = windows.drop(i + 1).any { w -> targets(w).any { t -> tries.any { matches(t, it.first, true) || matches(t, it.first, false) } } }
                println(if (below) "!! $spec is under the ${window.name} on top (`back` closes it)" else "!! nothing to $doing: $spec")
                return null
            }
        }
        // Reached only when no window has it and none of them is modal.
        println("!! nothing to $doing: $spec")
        return null
    }

    private fun whyUnseen(v: View): String {
        var p: View? = v
        // Climbs the parents looking for a closed drawer around the view or an open drawer beside
        // one of its ancestors.
        while (p != null) {
            val parent = p.parent as? DrawerLayout
            if (parent != null && isDrawer(p) && !parent.isDrawerOpen(p)) return "in the closed drawer"
            if (parent != null && !isDrawer(p) && (0 until parent.childCount).map { parent.getChildAt(it) }.any { isDrawer(it) && parent.isDrawerOpen(it) }) {
                return "behind the open drawer (`back` closes it)"
            }
            p = p.parent as? View
        }
        // Otherwise hidden, of zero size or off the screen, checked in that order.
        return when {
            !v.isShown -> "hidden"
            v.width == 0 || v.height == 0 -> "of zero size"
            else -> "off the screen"
        }
    }

    /** "hidden by the app" for a drawer or menu item that the app hides, "in the closed drawer" for one shown there. */
    private fun hiddenMenuItem(name: String): String? {
        // The name must be an id resource; a navigation view's menu is searched first, then the
        // activity's options menu.
        val id = app.resources.getIdentifier(name, "id", app.packageName).takeIf { it != 0 } ?: return null
        val nav = views(current.window.decorView).filterIsInstance<NavigationView>().firstOrNull { it.menu.findItem(id) != null }
        val item = nav?.menu?.findItem(id) ?: shadowOf(current).optionsMenu?.findItem(id) ?: return null
        // A visible item in a navigation view that locate did not find is in the closed drawer; a
        // visible options item gives null.
        return if (!item.isVisible) "hidden by the app (`click hidden $name` presses it anyway)" else if (nav != null) "in the closed drawer" else null
    }

    // ---- actions ----

    private fun press(spec: String, long: Boolean) {
        when (val t = locate(spec, if (long) "long-click" else "click")) {
            is Target.OfView -> {
                // Starts as the matched view; below it may give way to its nearest clickable
                // ancestor.
                var v = t.view
                // a row of a list (the overflow menu, a pop-up's choices) is answered through its list
                if (!long) generateSequence(v) { it.parent as? View }.firstOrNull { it.parent is AdapterView<*> }?.let { row ->
                    val list = row.parent as AdapterView<*>
                    val position = list.getPositionForView(row)
                    // When the list handles the item click, that is the press; otherwise the
                    // view's own click follows.
                    if (list.performItemClick(row, position, list.getItemIdAtPosition(position))) return
                }
                // a tap on a row's text reaches the row that listens for it
                while (!(if (long) v.isLongClickable else v.isClickable) && v.parent is View) v = v.parent as View
                if (!(if (long) v.isLongClickable else v.isClickable)) v = t.view
                // The enabled check is on the view that would take the press.
                if (!v.isEnabled) return println("!! $spec is disabled: no user can press it")
                // Scrolls the view fully into its parents' visible area first and lets that scroll
                // run, as a user scrolls before tapping.
                t.view.requestRectangleOnScreen(Rect(0, 0, t.view.width, t.view.height), true)
                shadowOf(Looper.getMainLooper()).idle()
                val answered = if (long) v.performLongClick() else v.performClick()
                if (!answered) println("(nothing answers a ${if (long) "long " else ""}tap on $spec)")
            }
            is Target.Marker -> t.map.performMarkerClick(t.marker)
            is Target.InfoWindow -> t.map.performInfoWindowClick(t.marker)
            // a tapped link: the app's client may take the URL over, else the page loads
            is Target.Link -> shadowOf(t.view).webViewClient.let { c ->
                if (c?.shouldOverrideUrlLoading(t.view, request(t.url, false)) == true) println("(the app takes over ${t.url})") else fetch(t.view, c ?: WebViewClient(), t.url)
            }
            is Target.Span -> tapSpan(t)
            // locate() has already printed why nothing was found.
            null -> {}
        }
    }

    /** The links in [v]'s text: its clickable spans, with the text each covers. */
    private fun spans(v: View): List<Pair<ClickableSpan, String>> {
        val text = (v as? TextView)?.text as? Spanned ?: return emptyList()
        // Each clickable span with the part of the text it covers.
        return text.getSpans(0, text.length, ClickableSpan::class.java).map { it to text.substring(text.getSpanStart(it), text.getSpanEnd(it)) }
    }

    /** A touch on the middle of a link in a text: down and up there, which the text's movement method answers. */
    private fun tapSpan(t: Target.Span) {
        val v = t.view
        val text = v.text as Spanned
        val layout = v.layout ?: return println("!! ${t.text} is not laid out")
        // The tap aims at the middle character of the span.
        val middle = (text.getSpanStart(t.span) + text.getSpanEnd(t.span)) / 2
        val line = layout.getLineForOffset(middle)
        // Its horizontal position plus half its width, moved by padding and scroll into the view's
        // coordinates; the vertical middle of its line is moved the same way.
        val x = layout.getPrimaryHorizontal(middle) + v.paint.measureText(text, middle, middle + 1) / 2 + v.totalPaddingLeft - v.scrollX
        val y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + v.totalPaddingTop - v.scrollY
        val time = SystemClock.uptimeMillis()
        // Both events share one time; the tap counts as answered if either event was consumed.
        val answered = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).map { action ->
            MotionEvent.obtain(time, time, action, x, y, 0).let { e -> v.dispatchTouchEvent(e).also { e.recycle() } }
        }.any { it }
        if (!answered) println("(nothing answers a tap on ${t.text})")
    }

    /** Presses a drawer item, menu item or view that the app hides: only for screens the app switches off. */
    private fun clickHidden(name: String) {
        // Unlike locate(), this ignores what is shown; the message says when no user could have
        // pressed it.
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        val nav = views(current.window.decorView).filterIsInstance<NavigationView>().firstOrNull { it.menu.findItem(id) != null }
        val item = nav?.menu?.findItem(id) ?: shadowOf(current).optionsMenu?.findItem(id)
        val view = views(current.window.decorView).firstOrNull { it.id == id && id != 0 }
        when {
            item != null -> {
                println("(pressing \"${item.title}\"${if (item.isVisible) "" else ", which the app hides: no user could press it"})")
                // A drawer item runs through its NavigationView menu, an options item through the
                // activity's onOptionsItemSelected.
                if (nav != null) nav.menu.performIdentifierAction(id, 0) else current.onOptionsItemSelected(item)
            }
            view != null -> {
                println("(pressing #$name${if (onScreen(view)) "" else ", which the app hides: no user could press it"})")
                view.performClick()
            }
            else -> println("!! no item or view $name")
        }
    }

    private fun type(spec: String, text: String) {
        val t = locate(spec, "type into") as? Target.OfView ?: return
        // a form row with one field inside: the tap reaches its field
        val field = t.view as? EditText ?: views(t.view).filterIsInstance<EditText>().singleOrNull() ?: return println("!! $spec is not a text field")
        if (!field.isEnabled) return println("!! $spec is disabled: no user can type into it")
        // Focus first, as the tap that opens the keyboard gives it.
        field.requestFocus()
        // as the keyboard's input does (EditableInputConnection.commitText): the error goes unless the app sets it again meanwhile
        field.resetErrorChangedFlag()
        field.setText(text)
        field.hideErrorIfUnchanged()
    }

    /** The back key, to the topmost window (a dialog closes, an open drawer closes, else the activity goes back). */
    private fun back() {
        if (inBackground) return println("(the app is in the background: back goes nowhere in it)")
        // The back key goes to the topmost window; only if neither the down nor the up event is
        // consumed does the activity handle back.
        val root = windows().last().root
        val down = root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        val up = root.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        if (!down && !up) current.onBackPressed()
    }

    /** A long press on the map at a point, through the map's long-click callback. */
    private fun longPress(lat: Double, lon: Double) {
        val map = maps().firstOrNull() ?: return println("!! no map on the screen")
        // Any modal window over the activity's own window blocks the map.
        windows().drop(1).lastOrNull { it.modal }?.let { return println("!! the map is under the ${it.name} on top (`back` closes it)") }
        map.performMapLongClick(org.xms.g.maps.model.LatLng(lat, lon))
    }

    /** A drag of the map on the screen that ends with [lat], [lon] in its middle: the camera listeners hear a move start, then idle. */
    private fun drag(lat: Double, lon: Double) {
        val map = maps().firstOrNull() ?: return println("!! no map on the screen")
        windows().drop(1).lastOrNull { it.modal }?.let { return println("!! the map is under the ${it.name} on top (`back` closes it)") }
        // The zoom stays; only the camera's target moves.
        map.performCameraGesture(org.xms.g.maps.model.LatLng(lat, lon), map.cameraPosition.zoom)
    }

    /**
     * A user's drag of the bottom sheet on the screen (in the window on top), up to expanded or down to collapsed (hidden
     * from collapsed, when it hides): its behaviour hears the drag start, then settles there, as at a drag's release.
     */
    private fun dragSheet(up: Boolean) {
        // The topmost modal window, else the activity's window.
        val window = windows().let { all -> all.lastOrNull { it.modal } ?: all.firstOrNull() }
        // The last shown view, in drawing order, whose CoordinatorLayout behaviour is a
        // BottomSheetBehavior.
        val sheet = window?.let { views(it.root) }?.lastOrNull { onScreen(it) && (it.layoutParams as? CoordinatorLayout.LayoutParams)?.behavior is BottomSheetBehavior }
            ?: return println("!! no bottom sheet on the screen")
        val behavior = BottomSheetBehavior.from(sheet)
        // A sheet that can't be dragged, or one with NoDragBottomSheetBehavior, is refused as a
        // user's finger would be.
        if (!behavior.isDraggable || behavior is NoDragBottomSheetBehavior) return println("!! the sheet can't be dragged")
        // Up always expands. Down collapses from expanded, unless collapsing is skipped; otherwise
        // down hides a hideable sheet or collapses it. For example, a collapsed hideable sheet
        // dragged down goes hidden.
        val target = when {
            up -> BottomSheetBehavior.STATE_EXPANDED
            behavior.state == BottomSheetBehavior.STATE_EXPANDED && !behavior.skipCollapsed -> BottomSheetBehavior.STATE_COLLAPSED
            behavior.isHideable -> BottomSheetBehavior.STATE_HIDDEN
            else -> BottomSheetBehavior.STATE_COLLAPSED
        }
        if (behavior.state == target) return println("!! the sheet is already ${if (up) "up" else "down"}")
        // setStateInternal is not public; it is reached by reflection to report STATE_DRAGGING
        // first, as a real drag does, before the target is set.
        BottomSheetBehavior::class.java.getDeclaredMethod("setStateInternal", Int::class.java).apply { isAccessible = true }
            .invoke(behavior, BottomSheetBehavior.STATE_DRAGGING)
        behavior.state = target
        // Waits at most 40 × 50 ms for the sheet to stop settling.
        repeat(40) { if (behavior.state == BottomSheetBehavior.STATE_SETTLING) pass(50) }
    }

    /** Sets the date (yyyy-mm-dd) or time (hh:mm) picker in the window on top, as a user's taps on it do; its own OK confirms. */
    private fun pick(value: String) {
        // Only pickers shown in the topmost window are set.
        val shown = windows().lastOrNull()?.let { views(it.root) }?.filter { onScreen(it) } ?: emptyList()
        val date = runCatching { LocalDate.parse(value) }.getOrNull()
        // A time such as 9:30 is padded to 09:30 so that LocalTime can parse it.
        val time = runCatching { LocalTime.parse(value.padStart(5, '0')) }.getOrNull()
        when {
            date != null -> {
                val picker = shown.filterIsInstance<DatePicker>().firstOrNull() ?: return println("!! no date picker on top")
                // The picker's first and last days in the device's zone; a date outside them is
                // refused, as the picker offers no such day.
                val (first, last) = listOf(picker.minDate, picker.maxDate).map { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate() }
                if (date < first || date > last) return println("!! the picker offers no $date: its days run from $first to $last")
                // DatePicker counts months from 0, hence the -1.
                picker.updateDate(date.year, date.monthValue - 1, date.dayOfMonth)
            }
            time != null -> {
                val picker = shown.filterIsInstance<TimePicker>().firstOrNull() ?: return println("!! no time picker on top")
                picker.hour = time.hour
                picker.minute = time.minute
            }
            else -> println("!! pick takes a day (yyyy-mm-dd) or a time (hh:mm)")
        }
    }

    /** Swipes away the list row that shows [spec], as the list's ItemTouchHelper reports a finished swipe. */
    private fun swipe(spec: String) {
        val t = locate(spec, "swipe") as? Target.OfView ?: return
        var row = t.view
        // Climbs to the RecyclerView's direct child, which is the row.
        while (row.parent !is RecyclerView && row.parent is View) row = row.parent as View
        val list = row.parent as? RecyclerView ?: return println("!! $spec is not in a list")
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().firstOrNull()
        // ItemTouchHelper keeps its callback in a private field, read by reflection.
        val callback = helper?.let { h -> ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(h) as ItemTouchHelper.Callback }
        val holder = list.getChildViewHolder(row)
        // Swipe directions sit in bits 8 to 15 of the movement flags and are 0 when swiping is
        // off; flags that allow a left swipe give LEFT (4).
        val directions = callback?.takeIf { it.isItemViewSwipeEnabled }?.let { (it.getMovementFlags(list, holder) shr 8) and 0xff } ?: 0
        // The first allowed direction, in this order, is the one used.
        val direction = listOf(ItemTouchHelper.LEFT, ItemTouchHelper.RIGHT, ItemTouchHelper.START, ItemTouchHelper.END,
            ItemTouchHelper.UP, ItemTouchHelper.DOWN).firstOrNull { directions and it != 0 }
            ?: return println("!! this row can't be swiped")
        // onSwiped is called directly, as when a swipe has finished; no drag or animation is
        // played.
        callback!!.onSwiped(holder, direction)
    }

    /** The camera reads [code]: the scanner on the screen hands it to the app as a scanned code. */
    private fun scan(code: String) {
        // The first scanner view shown in any window.
        val scanner = windows().flatMap { views(it.root) }.filterIsInstance<MyZBarZXingScannerView>().firstOrNull { onScreen(it) }
            ?: return println("!! no camera view on the screen")
        // The camera must be started; the code then goes straight to the scanner's result handler.
        if (!scanner.isCameraStarted) return println("!! the camera is off")
        (scanner.resultHandler ?: return println("!! nothing takes the scan")).handleResult(code)
    }

    /** A data message from the push service, delivered to the app's messaging service. */
    /** A message from the push service: its data, and a notification part from the keys "notification.<title|body|color|channel>". */
    private fun push(all: Map<String, String>) {
        // Keys beginning with notification. build the notification part, so notification.title=X
        // becomes its title; without such keys the message has no notification part.
        val n = all.filterKeys { it.startsWith("notification.") }.mapKeys { it.key.removePrefix("notification.") }
        val notification = if (n.isEmpty()) null else
            RemoteMessage.Notification(n["title"], n["body"], n["color"], n["channel"], null, false, false, false, false, null, null)
        // All other keys form the message's data.
        val data = all.filterKeys { !it.startsWith("notification.") }
        messaging("push message $all") { it.onMessageReceived(RemoteMessage(data, notification)) }
    }

    /**
     * The push service's own notification of a message that came while the app was in the background, tapped: the
     * launcher activity starts with the message's data as extras.
     */
    private fun pushTap(data: Map<String, String>) {
        // The launcher activity opens in a new task, with each data entry as a string extra.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        println("(the push service's notification tapped: ${intent.component?.className} with $data)")
        open(intent, -1)
    }

    private fun messaging(what: String, call: (ExtensionMessagingService) -> Unit) {
        // The messaging service is the first service of the app's package that takes the
        // MESSAGING_EVENT intent.
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        val info = app.packageManager.queryIntentServices(intent, 0).firstOrNull()?.serviceInfo
            ?: return println("!! the app has no messaging service")
        println("($what to ${info.name})")
        // The call runs on that service's worker thread through Services.runIn, which creates the
        // service if needed.
        Services.runIn(android.content.ComponentName(info.packageName, info.name)) { call(it as ExtensionMessagingService) }
    }

    /** A link tapped outside the app: a VIEW intent for [uri]. */
    private fun view(uri: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
        // Opened in the app only if the app's own package takes the link; otherwise the browser
        // prints it.
        if (app.packageManager.resolveActivity(intent, 0)?.activityInfo?.packageName != app.packageName) {
            return browser(uri)
        }
        open(intent, -1)
    }

    /** The device's browser opens a web link that the app doesn't take (a link in a mail): the page's text is printed. */
    private fun browser(uri: String) {
        var url = uri
        // Only http and https links are fetched.
        if (!url.startsWith("http")) return println("(the app doesn't open $uri)")
        try {
            // Redirects are followed by hand, up to ten, each Location resolved against the
            // current URL.
            repeat(10) {
                val connection = (URL(network(url)).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
                val location = connection.getHeaderField("Location")
                if (connection.responseCode in 300..399 && location != null) { url = URL(URL(url), location).toString(); return@repeat }
                // Error pages are read from the error stream, so a 404 page is printed too.
                val body = (if (connection.responseCode < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.readText() ?: ""
                val text = Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY).toString().lines().map { it.trim() }.filter { it.isNotEmpty() }
                return println("(the browser opens $url: ${connection.responseCode})\n" + text.joinToString("\n") { "  $it" })
            }
        } catch (e: IOException) {
            // network() throws UnknownHostException, an IOException, for a host the servers don't
            // answer, so that lands here as well.
            println("(the browser can't reach $url: ${e.message})")
        }
    }

    /** The launcher's shortcut [name] (its id or label, res/xml of the manifest's "android.app.shortcuts"), started as the launcher does. */
    private fun shortcut(name: String) {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!
        // The shortcuts' XML resource is found through the launcher activity's meta-data.
        val xml = app.packageManager.getActivityInfo(launcher, PackageManager.GET_META_DATA).metaData?.getInt("android.app.shortcuts")
            ?.takeIf { it != 0 } ?: return println("!! the app gives the launcher no shortcuts")
        val android = "http://schemas.android.com/apk/res/android"
        val parser = app.resources.getXml(xml)
        var chosen = false
        // A shortcut tag decides whether the next intent tag belongs to the chosen shortcut; the
        // first intent of a match is opened.
        while (parser.next() != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
            if (parser.eventType != org.xmlpull.v1.XmlPullParser.START_TAG) continue
            if (parser.name == "shortcut") {
                val label = parser.getAttributeResourceValue(android, "shortcutShortLabel", 0).takeIf { it != 0 }?.let { app.getString(it) }
                // Matches the id exactly, or the short label ignoring case.
                chosen = parser.getAttributeValue(android, "shortcutId") == name || label.equals(name, true)
            } else if (parser.name == "intent" && chosen) {
                val intent = Intent(parser.getAttributeValue(android, "action"))
                    .setClassName(parser.getAttributeValue(android, "targetPackage"), parser.getAttributeValue(android, "targetClass"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                println("(the launcher's shortcut \"$name\")")
                return open(intent, -1)
            }
        }
        println("!! the launcher has no shortcut $name")
    }

    /** The last mail that the stand-in servers sent to [address], as the user reads it. */
    private fun mail(address: String) {
        // Every field of StandInServers is read by reflection; each StandIn that has a getOutbox
        // method gives its outbox, copied under the StandIn's own lock.
        val mails = StandInServers::class.java.declaredFields.mapNotNull { f ->
            f.isAccessible = true
            val standIn = f.get(servers) as? StandIn ?: return@mapNotNull null
            val outbox = runCatching { standIn.javaClass.getMethod("getOutbox") }.getOrNull() ?: return@mapNotNull null
            synchronized(standIn) { (outbox.invoke(standIn) as List<*>).toList() }
        }.flatten().filterIsInstance<Pair<*, *>>().filter { (it.first as String).equals(address, true) }
        // Outbox entries are pairs of address and text; the last one sent to the address, ignoring
        // case, is printed.
        println(mails.lastOrNull()?.let { "(mail to $address: ${it.second})" } ?: "(no mail to $address)")
    }

    private fun location(lat: Double, lon: Double) {
        val manager = app.getSystemService(LocationManager::class.java)
        // GPS and network providers are both enabled and given the same 10 m fix, so whichever one
        // the app listens to hears it.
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
        // Grants every permission the manifest asks for, or fine location when it lists none.
        shadowOf(app).grantPermissions(*(info.requestedPermissions ?: arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)))
        // Then the pending request gets an answer with every permission granted.
        permissionRequest?.let { (activity, code, names) ->
            activity.onRequestPermissionsResult(code, names, IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
        }
        permissionRequest = null
        // With drawing over other apps now allowed, the asking activity receives the settings
        // screen's result as RESULT_CANCELED.
        overlayRequest?.let { (activity, intent) ->
            org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true)
            shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
        }
        overlayRequest = null
    }

    /** The Home button: the screen in front stops; the app's services go on, and what it draws over other apps shows. */
    private fun home() {
        if (inBackground) return
        // Pause and stop only: the activity stays on the stack, and windows() then lists just the
        // overlays.
        stack.last().first.pause().stop()
        inBackground = true
        println("(the app is in the background: `shortcut`, `pushtap` or what it shows over other apps bring it back)")
    }

    // ---- web views: pages fetched as a browser fetches them ----

    private fun browse() {
        // A load is new when the web view's last URL, loadData, loadDataWithBaseURL or reload
        // count differs from what was seen before.
        for (view in windows().flatMap { views(it.root) }.filterIsInstance<WebView>()) {
            val s = shadowOf(view)
            val load = listOf(s.lastLoadedUrl, s.lastLoadDataWithBaseURL, s.lastLoadData, s.reloadInvocations)
            val before = loads.put(view, load) ?: listOf(null, null, null, 0)
            if (load == before) continue
            val client = s.webViewClient ?: WebViewClient()
            // The data loads are compared by identity, so the same call counts once;
            // loadDataWithBaseURL wins, then loadData, then the URL.
            val data = s.lastLoadDataWithBaseURL?.takeIf { it !== before[1] }
            when {
                data != null -> page(view, client, data.baseUrl ?: "about:blank", data.data ?: "")
                s.lastLoadData != null && s.lastLoadData !== before[2] -> page(view, client, "about:blank", s.lastLoadData.data ?: "")
                // A reload alone fetches the last URL again, when there is one.
                !s.lastLoadedUrl.isNullOrEmpty() -> fetch(view, client, s.lastLoadedUrl)
            }
        }
    }

    /** Shows [html] as the page at [url] (its text; nothing is rendered); the client hears that it finished. */
    private fun page(view: WebView, client: WebViewClient, url: String, html: String, started: Boolean = false) {
        if (!started) client.onPageStarted(view, url, null)
        // Script and style elements are cut first, so their code is not taken for text.
        val text = Html.fromHtml(html.replace(Regex("(?is)<(script|style)\\b.*?</\\1>"), ""), Html.FROM_HTML_MODE_LEGACY).toString()
        // Links are taken from a tags with double-quoted hrefs; their inner HTML becomes text, and
        // the href is made absolute against the page's URL or kept as it is when that fails.
        links[view] = Regex("(?is)<a\\s[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>").findAll(html).map {
            Html.fromHtml(it.groupValues[2], Html.FROM_HTML_MODE_LEGACY).toString().trim() to runCatching { URL(URL(url), it.groupValues[1]).toString() }.getOrDefault(it.groupValues[1])
        }.toList()
        // Kept as trimmed, non-blank lines.
        pages[view] = url to text.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
        client.onPageFinished(view, url)
        shadowOf(view).webChromeClient?.onProgressChanged(view, 100)
    }

    /** Loads [first] with its redirects; the client hears of each URL in turn and may take a redirect over. */
    private fun fetch(view: WebView, client: WebViewClient, first: String) {
        var url = first
        // The client hears onPageStarted for each URL it keeps, first and after each redirect.
        client.onPageStarted(view, url, null)
        repeat(10) {
            val code: Int
            val connection: HttpURLConnection
            try {
                connection = (URL(network(url)).openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = false; connectTimeout = 5000; readTimeout = 20000
                    setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 Chrome/120.0 Mobile Safari/537.36")
                }
                code = connection.responseCode
            } catch (e: IOException) {
                // A host network() refuses, or a failed connection, is reported as a
                // name-not-resolved error, and the page shows why.
                pages[view] = url to "(the page can't be reached: ${e.message})"
                client.onReceivedError(view, request(url, false), object : WebResourceError() {
                    override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
                    override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
                })
                client.onPageFinished(view, url)
                return
            }
            val location = connection.getHeaderField("Location")
            // Each redirect is offered to the client as a redirect request; if it takes it over,
            // loading stops there.
            if (code in 300..399 && location != null) {
                val next = URL(URL(url), location).toString()
                if (client.shouldOverrideUrlLoading(view, request(next, true))) return println("(the app takes over $next)")
                url = next
                client.onPageStarted(view, url, null)
                return@repeat
            }
            // The charset comes from Content-Type, UTF-8 when absent; text/html;
            // charset=ISO-8859-1 decodes as ISO-8859-1.
            val charset = Regex("charset=([\\w-]+)").find(connection.contentType ?: "")?.groupValues?.get(1) ?: "UTF-8"
            // Error responses are read from the error stream, and an empty body gives an empty
            // page.
            val body = ((if (code >= 400) connection.errorStream else connection.inputStream)?.readBytes() ?: ByteArray(0))
            // started = true, since onPageStarted was already sent for this URL.
            return page(view, client, url, String(body, charset(charset)), started = true)
        }
    }

    /** The device's network: the stand-in servers answer for the hosts they stand in for; nothing else is reached. */
    private fun network(url: String): String {
        val host = Uri.parse(url).host
        return when {
            host in servers.hosts -> servers.base + "/" + url.substringAfter("://")
            // Loopback URLs are reached as they are.
            host == "127.0.0.1" || host == "localhost" -> url
            else -> throw java.net.UnknownHostException("$host is not reached from here")
        }
    }

    /**
     * A main-frame GET with no gesture and no headers, as handed to the WebViewClient callbacks.
     */
    private fun request(url: String, redirect: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = redirect
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    // ---- what a user is shown ----

    /** What is shown before an action, to print what it brought: toasts, field errors, notifications. */
    private inner class Seen {
        /**
         * Only the count of toasts is kept, so report() prints those added after it.
         */
        val toasts = shadowOf(app).shownToasts.size
        val errors = fieldErrors()
        val notifications = notifications().toSet()

        fun report() {
            for (toast in shadowOf(app).shownToasts.drop(toasts)) println("(toast: \"${toastText(toast)}\")")
            // An error counts when it is new or its text changed since before the action; errors
            // that went away are not printed.
            for ((field, error) in fieldErrors()) if (errors[field] != error) println("(field error on ${describe(field)})")
            // Only notifications that were not there before are printed, with the title and text
            // from their extras.
            for (n in notifications() - notifications) {
                println("(notification: \"${n.extras.getCharSequence("android.title")}\": ${n.extras.getCharSequence("android.text") ?: ""})")
            }
        }
    }

    /**
     * Errors of the TextViews shown in every window, keyed by view.
     */
    private fun fieldErrors(): Map<View, String> =
        windows().flatMap { views(it.root) }.filter { onScreen(it) }.mapNotNull { v -> (v as? TextView)?.error?.let { v to it.toString() } }.toMap()

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun toastText(toast: Toast): String =
        ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }.get(Shadow.extract(toast)) as String?
            ?: toast.view?.let { views(it) }?.flatMap { texts(it) }?.joinToString(" ") ?: ""

    /**
     * Prints the activity, its fragments and its visible views, the windows on top of it, the maps' markers and lines,
     * the web pages, the services running and the background work; saves a PNG of the screen.
     */
    private fun screen() {
        val activity = current
        if (inBackground) println("(the app is in the background: the home screen shows)")
        else println("== ${activity.javaClass.name}")
        if (!inBackground) (activity as? FragmentActivity)?.supportFragmentManager?.fragments?.forEach { fragments(it, "  ") }
        val windows = windows()
        for (window in windows) {
            if (window.root !== activity.window.decorView) println("-- on top: ${window.name}")
            for (v in views(window.root)) {
                // Only views shown on screen are described.
                if (onScreen(v)) describe(v)?.let { println("  $it") }
                // a web view has the size of its page on a device; nothing is rendered here, so it may have none
                if (v is WebView && v.isShown) pages[v]?.let { (url, text) ->
                    println("  web page $url:\n" + text.lines().joinToString("\n") { "    $it" })
                }
            }
            if (window.root === activity.window.decorView) for (map in maps()) {
                println("  map: camera ${map.cameraPosition.target.latitude}, ${map.cameraPosition.target.longitude} zoom ${map.cameraPosition.zoom}")
                map.markers.forEach { println("    marker \"${it.title}\"" + (it.snippet?.let { s -> " ($s)" } ?: "") + " at ${it.position.latitude}, ${it.position.longitude}") }
                map.polylines.forEach { println("    polyline ${it.options.points.size} points") }
                map.infoWindowMarker?.let { m ->
                    val texts = map.infoWindowView?.let { views(it) }?.flatMap { texts(it) } ?: listOfNotNull(m.title, m.snippet)
                    println("    info window of \"${m.title}\": ${texts.joinToString(" | ")}")
                }
            }
        }
        // A service shows its foreground notification's title while it has not left the
        // foreground.
        if (Services.running.isNotEmpty()) println("  services running: " + Services.running.values.joinToString {
            val shadow = shadowOf(it.service)
            it.service.javaClass.simpleName + (shadow.lastForegroundNotification?.takeIf { !shadow.isForegroundStopped }
                ?.let { n -> " (foreground: \"${n.extras.getCharSequence("android.title")}\")" } ?: "")
        })
        runCatching {
            // Lists the work in every state, waiting at most 2 s; when the query fails, the list
            // is left out.
            WorkManager.getInstance(app).getWorkInfos(WorkQuery.Builder.fromStates(WorkInfo.State.values().asList()).build()).get(2, TimeUnit.SECONDS)
        }.getOrNull()?.forEach { println("  work ${it.tags.joinToString()}: ${it.state}") }
        val decor = activity.window.decorView
        // At least 1 × 1 px, so createBitmap never gets a zero size.
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        for (window in windows.drop(1)) {
            val params = window.root.layoutParams as WindowManager.LayoutParams
            // Dim behind draws black at the window's dimAmount: 0.6 gives alpha 153.
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            val at = Rect()
            // Each window on top is placed within the screen by its gravity and x and y offsets,
            // then drawn there.
            Gravity.apply(params.gravity, window.root.width, window.root.height, Rect(0, 0, bitmap.width, bitmap.height), params.x, params.y, at)
            canvas.save(); canvas.translate(at.left.toFloat(), at.top.toFloat()); window.root.draw(canvas); canvas.restore()
        }
        // Numbered in order, e.g. 01-MainActivity.png, then 02-….
        val file = File(out, "%02d-%s.png".format(++shots, activity.javaClass.simpleName))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  (saved ${file.path})")
    }

    private fun fragments(f: Fragment, indent: String) {
        // Only visible fragments are printed, each level of children two spaces further in.
        if (!f.isVisible) return
        println("${indent}fragment ${f.javaClass.name}" + (f.tag?.let { " [$it]" } ?: ""))
        f.childFragmentManager.fragments.forEach { fragments(it, "$indent  ") }
    }
}
