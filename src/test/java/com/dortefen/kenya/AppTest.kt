/*
 * Base class for the Robolectric screen tests. Before each test it sets the default time zone to
 * Nairobi, starts the Python sync stub, points the app at the stub's address through a system
 * property and clears the shared AppState. After each test it kills the stub and restores the
 * zone. The helpers read and rewrite the stub's database over HTTP and open activities as a chosen
 * user. They also pump the main looper until a condition holds, and read toasts, dialogs and
 * RecyclerView rows as plain text. Use open() before touching controller.
 */
package com.dortefen.kenya

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dortefen.kenya.api.ApiService
import com.dortefen.kenya.models.AppDatabase
import com.dortefen.kenya.models.AppState
import com.dortefen.kenya.models.CurrentUser
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Runs each test against its own instance of the sync server replacement in stubs/. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Reassigned on every startServer call, so a test may stop the stub and start another with a
     * version file.
     */
    lateinit var server: Process
    val app get() = RuntimeEnvironment.getApplication()

    private val deviceZone = java.util.TimeZone.getDefault()
    lateinit var controller: org.robolectric.android.controller.ActivityController<*>

    /** The phone runs on Kenyan time (UTC+3), as the app's users do. */
    @Before fun startServer() { java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Africa/Nairobi")); startServer(null) }

    /**
     * Asks the stub for port 0 and reads only its first line of merged output, taking everything
     * after "listening on " as kenya.api.base. With a version, the JSON goes into a temp file
     * passed as --version. AppState is reset so no user, database, tracking flag, path or boarding
     * list carries over from an earlier test.
     */
    fun startServer(version: String?) {
        val args = mutableListOf("python3", "stubs/sync_server.py", "--port", "0")
        if (version != null) args += listOf("--version", File.createTempFile("version", ".json").apply { writeText(version) }.path)
        server = ProcessBuilder(args).redirectErrorStream(true).start()
        System.setProperty("kenya.api.base", server.inputStream.bufferedReader().readLine().substringAfter("listening on "))
        AppState.currentUser = null; AppState.db = null; AppState.isTracking = false
        AppState.path.clear(); AppState.boardedStudents.clear()
    }

    /**
     * waitFor blocks until the stub process has exited before the zone is restored and the next
     * test starts its own.
     */
    @After fun stopServer() { server.destroy(); server.waitFor(); java.util.TimeZone.setDefault(deviceZone) }

    /** What the server holds now. */
    fun serverDb(): AppDatabase = Gson().fromJson(
        JsonParser.parseString(URL(AppConfig.SYNC_URL).readText()).asJsonObject["db"], AppDatabase::class.java)

    /**
     * Each round advances the main looper's clock by 10 ms so posted and delayed work runs, checks
     * the condition, then sleeps 20 ms of real time so server calls on other threads can finish.
     * After ten seconds the test fails with the given label.
     */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /**
     * Grants fine and background location and turns the location provider on, so screens that
     * check either find them available.
     */
    fun grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
    }

    /**
     * Sets what canRequestPackageInstalls reports; the onboarding and update tests switch it to
     * choose which path the screen takes.
     */
    fun allowInstalls(allowed: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)

    /**
     * Each call consumes one recorded activity start; null when none are left.
     */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Starts that don't match are consumed and dropped while waiting. intent is non-null on return
     * because waitFor only returns after match accepted it.
     */
    fun started(match: (Intent) -> Boolean = { true }): Intent {
        var intent: Intent? = null
        waitFor("an activity start") { intent = nextStarted(); intent?.let(match) == true }
        return intent!!
    }

    /**
     * Text of the latest toast shown in this test, or null; LoginTest resets it before each login
     * attempt.
     */
    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Latest dialog of any screen; the cast throws if that dialog is not an AlertDialog.
     */
    fun dialog(): AlertDialog? = ShadowDialog.getLatestDialog() as AlertDialog?

    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * All TextView texts in the dialog's window, depth first and joined by newlines; an empty
     * string when no dialog was shown.
     */
    fun dialogText(): String = dialog()?.let { texts(it.window!!.decorView).joinToString("\n") } ?: ""

    /**
     * Clicks a button such as BUTTON_POSITIVE on the latest dialog, then runs pending main-looper
     * work so its effect is visible at once.
     */
    fun press(button: Int) { dialog()!!.getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /** The rows that a RecyclerView shows, laid out on a phone-sized area. */
    fun rows(rv: RecyclerView): List<View> {
        // A RecyclerView creates row views only during layout, so it is measured and laid out at
        // 1080×5000 px first; rows below that height are not returned.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 5000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /**
     * Matches on a substring of any text in the row; the error lists every row's texts to show
     * what was there.
     */
    fun row(rv: RecyclerView, text: String): View =
        rows(rv).firstOrNull { r -> texts(r).any { text in it } } ?: error("no row with $text in ${rows(rv).map(::texts)}")

    /**
     * The user is set before the activity is built so its onCreate sees it. setup() runs create,
     * start and resume, and the controller is kept for recreate, pause and destroy.
     */
    fun <T : Activity> open(cls: Class<T>, user: CurrentUser?): T {
        AppState.currentUser = user
        return Robolectric.buildActivity(cls).setup().also { controller = it }.get()
    }

    /** Writes the server's database, as another device would. */
    fun editServer(change: (AppDatabase) -> Unit) = check(runBlocking { ApiService.pushDatabase(serverDb().also(change)) })

    /** The driver as LoginActivity leaves it: the user and the fetched database in AppState. */
    fun driverUser(plate: String = "KBC123X") = serverDb().let { db ->
        AppState.db = db
        // Finds the bus by plate, then the driver whose busId matches; either lookup throws if the
        // stub's data lacks it.
        val bus = db.buses.first { it.plateNumber == plate }
        CurrentUser.DriverUser(db.drivers.first { it.busId == bus.id }, bus)
    }

    /** Activates a school the way the admin does: Schools tab, tap the school, Activate. */
    fun activateSchool(name: String) {
        val admin = open(AdminActivity::class.java, CurrentUser.AdminUser("admin", "System Admin"))
        val b = adminBinding(admin)
        // The admin screen fills AppState.db once loaded. Tab 1 lists schools, and item 0 of the
        // school's option dialog is the one chosen.
        waitFor("schools") { AppState.db != null }
        b.tabLayout.getTabAt(1)!!.select()
        row(b.rvContent, name).performClick()
        dialog()!!.listView.performItemClick(null, 0, 0)
        // Done only when the stub itself reports the school active, so later steps see the change.
        waitFor("$name active") { serverDb().schools.first { it.name == name }.isActive }
    }

    /**
     * The admin screen keeps its binding in a field named "binding" rather than the default "b".
     */
    fun adminBinding(a: AdminActivity) = binding<com.dortefen.kenya.databinding.ActivityAdminBinding>(a, "binding")

    /**
     * Reads any private field by name through reflection, not only bindings; the update tests use
     * it to fetch downloadId as a Long.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> binding(a: Activity, field: String = "b"): T =
        a.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(a) as T

    /**
     * Five-metre GPS fix whose time and elapsedRealtimeNanos are both taken from the emulated
     * elapsed-realtime clock.
     */
    fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 5f
        time = android.os.SystemClock.elapsedRealtime(); elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }
}
