/*
 * Signs a user in as driver, parent or admin by fetching the whole database through ApiService and
 * matching the entered credentials against it locally. On creation it first tries to rebuild the
 * user from the role and ids kept in shared preferences. Both paths store the user in AppState,
 * then read a version endpoint before opening the role's screen. When the server reports a higher
 * version code, the user can download an APK through DownloadManager, and a receiver opens the
 * installer once that download finishes. pendingUser carries the signed-in user through this
 * detour, so the failure and skip branches shown here still end in navigateTo.
 */
package com.dortefen.kenya

import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import com.dortefen.kenya.api.ApiService
import com.dortefen.kenya.databinding.ActivityLoginBinding
import com.dortefen.kenya.models.Admin
import com.dortefen.kenya.models.AppDatabase
import com.dortefen.kenya.models.AppState
import com.dortefen.kenya.models.CurrentUser

import java.io.File
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    private lateinit var b: ActivityLoginBinding
    /**
     * Role whose matching rules attemptLogin applies; it changes only through selectRole.
     */
    private var selectedRole = "driver"
    /**
     * Counts logo taps; it resets on every fifth tap, which is when the admin button's visibility
     * flips.
     */
    private var logoTapCount = 0
    private var adminUnlocked = false

    /**
     * Id returned by DownloadManager.enqueue. It stays -1 until a download starts, so the receiver
     * ignores completions of unrelated downloads.
     */
    private var downloadId = -1L
    private var updateProgress: ProgressDialog? = null
    /**
     * Set when the user accepts the update, so the download and installer failure branches can
     * still navigate.
     */
    private var pendingUser: CurrentUser? = null
    /**
     * Lets the receiver and onDestroy both call safeUnregisterReceiver while only the first call
     * unregisters.
     */
    private var receiverRegistered = false

    /**
     * Gets every ACTION_DOWNLOAD_COMPLETE broadcast while registered and unregisters after the
     * first one whose id matches. The dialog and installer work is posted with runOnUiThread
     * because both touch the UI.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            if (id != downloadId) return
            safeUnregisterReceiver()
            runOnUiThread {
                updateProgress?.dismiss()
                updateProgress = null
                launchInstaller()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)
        setupRoleButtons()
        selectRole("driver")
        b.btnLogin.setOnClickListener { attemptLogin() }
        b.tvForgotPassword.setOnClickListener {
            Toast.makeText(this, "Password reset: visit the web portal or use OTP recovery.", Toast.LENGTH_LONG).show()
        }
        // Taps one to four do nothing. Tap five shows the admin role button, and the next five
        // taps hide it again.
        b.tvLogo.setOnClickListener {
            logoTapCount++
            if (logoTapCount >= 5) {
                logoTapCount = 0
                adminUnlocked = !adminUnlocked
                b.btnRoleAdmin.isVisible = adminUnlocked
                if (adminUnlocked) Toast.makeText(this, "Admin access enabled", Toast.LENGTH_SHORT).show()
            }
        }
        // Runs after the role buttons are set up. The form stays usable if nothing is stored.
        tryRestoreSession()
    }

    private fun tryRestoreSession() {
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Both role and user id must be stored. If either is missing, the method returns without
        // touching the UI.
        val role = prefs.getString(KEY_ROLE, null) ?: return
        val userId = prefs.getString(KEY_USER_ID, null) ?: return
        b.btnLogin.isEnabled = false
        b.progressBar.isVisible = true
        lifecycleScope.launch {
            val db = ApiService.fetchDatabase()
            // A null database just re-enables the form, with no message, unlike attemptLogin.
            if (db != null) {
                AppState.db = db
                val user = buildUserFromSession(db, role, userId, prefs.getString(KEY_DRIVER_ID, null))
                withContext(Dispatchers.Main) {
                    b.btnLogin.isEnabled = true; b.progressBar.isVisible = false
                    // A null user, for example a driver whose busId no longer matches the stored
                    // plate's bus, leaves the form for manual login.
                    if (user != null) { AppState.currentUser = user; checkForUpdateThenNavigate(user) }
                }
            } else {
                withContext(Dispatchers.Main) { b.btnLogin.isEnabled = true; b.progressBar.isVisible = false }
            }
        }
    }

    /**
     * Rebuilds the user without a password. A driver needs the bus with the stored plate and the
     * driver with the stored id on that bus. A parent needs only a matching id, and the student
     * and school may be null. "school" and unknown roles give null.
     */
    private fun buildUserFromSession(db: AppDatabase, role: String, userId: String, driverId: String?): CurrentUser? = when (role) {
        "driver" -> { val bus = db.buses.firstOrNull { it.plateNumber == userId }; val d = db.drivers.firstOrNull { it.id == driverId && it.busId == bus?.id }; if (bus != null && d != null) CurrentUser.DriverUser(d, bus) else null }
        "parent" -> { val p = db.parents.firstOrNull { it.id == userId }; if (p != null) { val s = db.students.firstOrNull { it.admissionNumber == p.studentAdmission && it.schoolId == p.schoolId }; val sc = db.schools.firstOrNull { it.id == p.schoolId }; CurrentUser.ParentUser(p, s, sc) } else null }
        "school" -> null
        "admin" -> { val a = db.admins.firstOrNull { it.id == userId }; if (a != null) CurrentUser.AdminUser(a.id, a.name) else null }
        else -> null
    }

    /**
     * Runs on IO because URL.readText blocks. Any failure, such as no network or bad JSON, leaves
     * serverVersion at 0, so the user is simply navigated on. The server's downloadUrl is a path
     * appended to API_BASE: "/x.apk" becomes API_BASE + "/x.apk".
     */
    private fun checkForUpdateThenNavigate(user: CurrentUser) {
        lifecycleScope.launch(Dispatchers.IO) {
            var serverVersion = 0; var notes = ""; var downloadUrl = "${AppConfig.API_BASE}/api/download/app"
            try {
                val json = JSONObject(URL(AppConfig.VERSION_URL).readText())
                serverVersion = json.optInt("versionCode", 0)
                notes = json.optString("releaseNotes", "")
                downloadUrl = "${AppConfig.API_BASE}${json.optString("downloadUrl", "/api/download/app")}"
            } catch (_: Exception) {}
            withContext(Dispatchers.Main) {
                // Only a strictly greater version shows the dialog. An equal version, or a missing
                // versionCode that optInt turns into 0, navigates directly.
                if (serverVersion > AppConfig.VERSION_CODE)
                    showUpdateDialog(serverVersion, notes, downloadUrl, user)
                else
                    navigateTo(user)
            }
        }
    }

    /**
     * The dialog cannot be dismissed, so one of the two buttons must decide whether to download or
     * navigate.
     */
    private fun showUpdateDialog(newVersion: Int, notes: String, downloadUrl: String, user: CurrentUser) {
        AlertDialog.Builder(this)
            .setTitle("New Update Available")
            .setMessage("A new update is available. Tap Update Now to download and install it automatically.")
            .setPositiveButton("Update Now") { _, _ ->
                pendingUser = user
                downloadUpdate(downloadUrl)
            }
            .setNegativeButton("Later") { _, _ -> navigateTo(user) }
            .setCancelable(false).show()
    }

    private fun downloadUpdate(downloadUrl: String) {
        try {
            val apkFile = File(getExternalFilesDir(null), "schoolbus-update.apk")
            // Clears an earlier file with the same fixed name, so the existence check in
            // launchInstaller reflects this download.
            if (apkFile.exists()) apkFile.delete()
            val request = DownloadManager.Request(Uri.parse(downloadUrl))
                .setTitle("School Bus Tracker")
                .setDescription("Downloading update — installer will open automatically")
                .setDestinationUri(Uri.fromFile(apkFile))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setMimeType("application/vnd.android.package-archive")
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // downloadId is assigned before the receiver is registered, because the receiver
            // compares incoming ids against it.
            downloadId = dm.enqueue(request)
            val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            // On API 33 and above the receiver is registered as not exported; older releases use
            // the two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            else
                registerReceiver(downloadReceiver, filter)
            receiverRegistered = true
            updateProgress = ProgressDialog(this).apply {
                setTitle("Downloading Update")
                setMessage("Please wait… the installer will open automatically when done.")
                isIndeterminate = true; setCancelable(false); show()
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Download failed: ${e.message}", Toast.LENGTH_LONG).show()
            pendingUser?.let { navigateTo(it) }
        }
    }

    /**
     * Reached only from the receiver after the matching download completes, on the UI thread.
     */
    private fun launchInstaller() {
        try {
            val apkFile = File(getExternalFilesDir(null), "schoolbus-update.apk")
            if (!apkFile.exists()) {
                Toast.makeText(this, "Update file not found — please try again.", Toast.LENGTH_LONG).show()
                pendingUser?.let { navigateTo(it) }; return
            }
            // Without install permission, the user is sent to the system setting and navigated on
            // at the same time, so the downloaded APK stays on disk for a later attempt.
            if (packageManager.canRequestPackageInstalls().not()) {
                AlertDialog.Builder(this)
                    .setTitle("Allow Installation")
                    .setMessage("To install the update automatically, please enable 'Install unknown apps' for School Bus Tracker in the next screen, then come back and tap Update Now again.")
                    .setPositiveButton("Open Settings") { _, _ ->
                        startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
                        pendingUser?.let { navigateTo(it) }
                    }
                    .setNegativeButton("Skip") { _, _ -> pendingUser?.let { navigateTo(it) } }
                    .show()
                return
            }
            // The authority must match a FileProvider declared as "<packageName>.fileprovider". A
            // mismatch makes getUriForFile throw, which ends in the catch branch.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apkFile)
            startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read-URI grant lets the installer open the file through the content URI. On
                // this success path the activity neither navigates nor finishes.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            })
        } catch (e: Exception) {
            Toast.makeText(this, "Could not open installer: ${e.message}", Toast.LENGTH_LONG).show()
            pendingUser?.let { navigateTo(it) }
        }
    }

    private fun safeUnregisterReceiver() {
        if (receiverRegistered) {
            // Exceptions from unregistering are ignored, and the flag is cleared either way.
            try { unregisterReceiver(downloadReceiver) } catch (_: Exception) {}
            receiverRegistered = false
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        safeUnregisterReceiver()
        // Dismissing here keeps the dialog from outliving the activity's window.
        updateProgress?.dismiss()
        updateProgress = null
    }

    private fun setupRoleButtons() {
        b.btnRoleDriver.setOnClickListener { selectRole("driver") }
        b.btnRoleParent.setOnClickListener { selectRole("parent") }
        b.btnRoleAdmin.setOnClickListener { selectRole("admin") }
        // The school role is always hidden. Admin visibility is controlled only by the logo taps.
        b.btnRoleSchool.isGone = true
    }

    private fun selectRole(role: String) {
        selectedRole = role
        listOf(b.btnRoleDriver, b.btnRoleParent, b.btnRoleAdmin).forEach { it.isSelected = false }
        // Every button is cleared first, so exactly one shows as selected for the three known
        // roles.
        when (role) { "driver"->b.btnRoleDriver.isSelected=true; "parent"->b.btnRoleParent.isSelected=true; "admin"->b.btnRoleAdmin.isSelected=true }
        when (role) {
            "driver" -> { b.tilUsername.hint = "Bus Plate Number (e.g. KBC123X)"; b.tilExtra.isGone = true }
            "parent" -> { b.tilUsername.hint = "Admission Number (e.g. ADM001)"; b.tilExtra.hint = "School ID (e.g. SCH001)"; b.tilExtra.isVisible = true }
            "admin"  -> { b.tilUsername.hint = "Username (admin)"; b.tilExtra.isGone = true }
        }
    }

    private fun attemptLogin() {
        // All inputs are trimmed, and passwords are compared trimmed as well. extra is only read
        // for parents.
        val username = b.etUsername.text?.toString()?.trim() ?: ""
        val password = b.etPassword.text?.toString()?.trim() ?: ""
        val extra    = b.etExtra.text?.toString()?.trim() ?: ""
        if (username.isEmpty() || password.isEmpty()) { Toast.makeText(this, "Please enter your credentials.", Toast.LENGTH_SHORT).show(); return }
        b.btnLogin.isEnabled = false; b.progressBar.isVisible = true
        lifecycleScope.launch {
            val db = ApiService.fetchDatabase()
            if (db == null) {
                withContext(Dispatchers.Main) { b.btnLogin.isEnabled=true; b.progressBar.isVisible=false; Toast.makeText(this@LoginActivity, "Cannot reach server. Check your internet connection.", Toast.LENGTH_LONG).show() }
                return@launch
            }
            AppState.db = db
            val user: CurrentUser? = when (selectedRole) {
                "driver" -> {
                    // The entered plate is uppercased, so "kbc123x" matches a stored "KBC123X",
                    // but a stored plate containing lowercase never matches.
                    val bus = db.buses.firstOrNull { it.plateNumber == username.uppercase() }
                    val d   = bus?.let { db.drivers.firstOrNull { dr -> dr.busId == it.id && dr.password == password } }
                    if (d != null && bus != null) CurrentUser.DriverUser(d, bus) else null
                }
                "parent" -> {
                    val p = db.parents.firstOrNull { it.schoolId == extra && it.studentAdmission == username && it.password == password }
                    p?.let { CurrentUser.ParentUser(it, db.students.firstOrNull { s->s.admissionNumber==username && s.schoolId==extra }, db.schools.firstOrNull { s->s.id==extra }) }
                }
                "admin" -> {
                    val a = db.admins.firstOrNull { it.id == username && it.password == password }
                        ?: if (username=="admin" && password==AppConfig.ADMIN_PASSWORD) Admin() else null
                    a?.let { CurrentUser.AdminUser(it.id, it.name) }
                }
                else -> null
            }
            withContext(Dispatchers.Main) {
                b.btnLogin.isEnabled = true; b.progressBar.isVisible = false
                if (user == null) {
                    Toast.makeText(this@LoginActivity, when (selectedRole) { "driver"->"Wrong plate or password."; "parent"->"Wrong admission number, school ID, or password."; else->"Wrong credentials." }, Toast.LENGTH_LONG).show()
                } else {
                    AppState.currentUser = user
                    // The session is saved before the version check, so a restart during the
                    // update restores the user.
                    saveSession(user, extra)
                    checkForUpdateThenNavigate(user)
                }
            }
        }
    }

    private fun saveSession(user: CurrentUser, extra: String) {
        // A SchoolUser returns before anything is written.
        val role = when (user) { is CurrentUser.DriverUser -> "driver"; is CurrentUser.ParentUser -> "parent"; is CurrentUser.AdminUser -> "admin"; is CurrentUser.SchoolUser -> return }
        val userId = when (user) { is CurrentUser.DriverUser -> user.bus.plateNumber; is CurrentUser.ParentUser -> user.parent.id; is CurrentUser.AdminUser -> user.id; is CurrentUser.SchoolUser -> return }
        // Non-drivers store an empty driverId, which buildUserFromSession reads only for the
        // driver role.
        val driverId = if (user is CurrentUser.DriverUser) user.driver.id else ""
        // The login time is written here but not read by this class.
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(KEY_LOGIN_TIME, System.currentTimeMillis()).putString(KEY_ROLE, role).putString(KEY_USER_ID, userId).putString(KEY_EXTRA, extra).putString(KEY_DRIVER_ID, driverId).apply()
    }

    /**
     * Drivers and parents go to onboarding first when permissions are missing; admins never do. A
     * SchoolUser gets a toast and stays here. finish() removes login from the back stack.
     */
    private fun navigateTo(user: CurrentUser) {
        val intent = when (user) {
            is CurrentUser.DriverUser -> {
                if (needsPermissionOnboarding()) Intent(this, PermissionOnboardingActivity::class.java)
                else Intent(this, DriverActivity::class.java)
            }
            is CurrentUser.ParentUser -> {
                if (needsPermissionOnboarding()) Intent(this, PermissionOnboardingActivity::class.java)
                else Intent(this, ParentActivity::class.java)
            }
            is CurrentUser.AdminUser  -> Intent(this, AdminActivity::class.java)
            is CurrentUser.SchoolUser -> { Toast.makeText(this, "School management is only available on the web portal.", Toast.LENGTH_LONG).show(); return }
        }
        startActivity(intent); finish()
    }

    /**
     * Returns true if the app still needs install-unknown-apps or location permissions.
     * In that case we route through PermissionOnboardingActivity first.
     */
    private fun needsPermissionOnboarding(): Boolean {
        val installOk  = packageManager.canRequestPackageInstalls()
        val locationOk = ActivityCompat.checkSelfPermission(
            this, android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        // Either a missing install permission or missing fine location permission is enough to
        // return true.
        return !installOk || !locationOk
    }

    companion object {
        private const val PREFS_NAME    = "schoolbus_session"
        private const val KEY_LOGIN_TIME = "loginTime"
        private const val KEY_ROLE      = "role"
        private const val KEY_USER_ID   = "userId"
        private const val KEY_EXTRA     = "extra"
        private const val KEY_DRIVER_ID = "driverId"
        /**
         * Removes every key in the session file, so the next onCreate finds no role and skips
         * restoring.
         */
        fun clearSession(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
