/*
 * Drives the login screen against the stub. It covers role selection, credential and network
 * errors, the hidden admin role, onboarding while permissions are missing, session restore, the
 * forgotten-password hint and the in-app update flow. That flow runs from the update dialog
 * through DownloadManager to the installer or the unknown-sources settings page. Each launch
 * builds a fresh LoginActivity. login fills the fields, clears the toast record and clicks. The
 * update tests restart the stub with a version file before logging in.
 */
package com.dortefen.kenya

import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import com.dortefen.kenya.databinding.ActivityLoginBinding
import com.dortefen.kenya.models.AppState
import com.dortefen.kenya.models.CurrentUser
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {

    /**
     * setup() takes the activity to resumed before the binding is read.
     */
    private fun launch(): Pair<LoginActivity, ActivityLoginBinding> {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        return a to binding(a)
    }

    /**
     * Resetting toasts makes toast() return null until this click shows one, so a wait cannot
     * match an older message.
     */
    private fun login(b: ActivityLoginBinding, user: String, password: String, extra: String = "") {
        b.etUsername.setText(user); b.etPassword.setText(password); b.etExtra.setText(extra)
        ShadowToast.reset()
        b.btnLogin.performClick()
    }

    /**
     * Driver is the default role, and a lower-case plate still logs in. Permissions and installs
     * are granted first, so the driver screen opens directly rather than onboarding.
     */
    @Test fun driverLogsInWithPlateInAnyCase() {
        grantLocation(); allowInstalls(true)
        val (_, b) = launch()
        assertTrue(b.btnRoleDriver.isSelected)
        login(b, "kbc123x", "driver123")
        assertEquals(DriverActivity::class.java.name, started().component?.className)
        assertEquals("DRV001", (AppState.currentUser as CurrentUser.DriverUser).driver.id)
    }

    @Test fun loginErrorsAreShown() {
        val (_, b) = launch()
        login(b, "KBC123X", "")
        // An empty password is refused at once, without a server call.
        assertEquals("Please enter your credentials.", toast())
        login(b, "KBC123X", "wrong")
        waitFor("wrong password toast") { toast() == "Wrong plate or password." }
        // Kills the stub mid-test, so the next attempt cannot connect. The button must be enabled
        // again afterwards.
        stopServer()
        login(b, "KBC123X", "driver123")
        waitFor("server down toast") { toast()?.startsWith("Cannot reach server.") == true }
        assertTrue(b.btnLogin.isEnabled)
    }

    /**
     * No permissions are granted here, so a correct parent login goes to onboarding. The extra
     * field carries the school id.
     */
    @Test fun parentLogsInThroughOnboardingWhilePermissionsAreMissing() {
        val (_, b) = launch()
        b.btnRoleParent.performClick()
        assertTrue(b.btnRoleParent.isSelected && !b.btnRoleDriver.isSelected)
        login(b, "ADM001", "parent123", "SCH001")
        assertEquals(PermissionOnboardingActivity::class.java.name, started().component?.className)
        val user = AppState.currentUser as CurrentUser.ParentUser
        assertEquals("Amani Otieno", user.student?.name)
        assertEquals("Nairobi Hill Academy", user.school?.name)
    }

    @Test fun fiveLogoTapsShowTheAdminRole() {
        val (_, b) = launch()
        // Four logo taps leave the admin role hidden; the fifth shows it.
        repeat(4) { b.tvLogo.performClick() }
        assertFalse(b.btnRoleAdmin.isShown)
        b.tvLogo.performClick()
        assertTrue(b.btnRoleAdmin.isShown)
        b.btnRoleAdmin.performClick()
        login(b, "admin", "<ADMIN_PASSWORD>")
        waitFor("refusal") { toast() == "Wrong credentials." }
        // After the refused admin login, no screen has been started.
        assertEquals(null, nextStarted())
        login(b, "admin", "admin123")
        assertEquals(AdminActivity::class.java.name, started().component?.className)
    }

    /**
     * A new launch with no current user restores the saved driver session. After clearSession, a
     * launch starts nothing even once pending main-looper work has run.
     */
    @Test fun sessionIsRestoredUntilLogout() {
        grantLocation(); allowInstalls(true)
        login(launch().second, "KBC123X", "driver123")
        started()
        AppState.currentUser = null
        launch()
        assertEquals(DriverActivity::class.java.name, started().component?.className)
        LoginActivity.clearSession(app)
        launch()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(null, nextStarted())
    }

    @Test fun newerVersionOffersUpdateAndInstallsDownload() {
        stopServer()
        // The stub reports a version that the app treats as newer, so an update is offered after
        // login.
        startServer("""{"versionCode": 14, "releaseNotes": "Fixes", "downloadUrl": "/api/download/app"}""")
        grantLocation(); allowInstalls(true)
        login(launch().second, "KBC123X", "driver123")
        waitFor("update dialog") { dialogText().contains("New Update Available") }
        // Declining lets the login continue to the driver screen.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(DriverActivity::class.java.name, nextStarted()?.component?.className)

        // A second launch must show a new dialog instance, not the declined one.
        val first = dialog()
        val a = launch().first
        waitFor("update dialog again") { dialog() !== first }
        press(DialogInterface.BUTTON_POSITIVE)
        // Accepting enqueues a download whose id is read from the activity. Its URI is API_BASE
        // followed by the stub's downloadUrl.
        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val id = binding<Long>(a, "downloadId")
        val request = shadowOf(dm.getRequest(id))
        assertEquals(AppConfig.API_BASE + "/api/download/app", request.uri.toString())
        // The test writes the APK file itself before broadcasting completion. Installs are
        // disallowed, so the activity asks for permission, opens the unknown-sources page and
        // finishes.
        File(a.getExternalFilesDir(null), "schoolbus-update.apk").writeText("apk")
        allowInstalls(false)
        a.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        waitFor("allow installation") { dialogText().contains("Allow Installation") }
        press(DialogInterface.BUTTON_POSITIVE)
        started { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        assertTrue(a.isFinishing)
    }

    @Test fun completedDownloadOpensInstallerThroughFileProvider() {
        stopServer()
        startServer("""{"versionCode": 20, "releaseNotes": "", "downloadUrl": "/api/download/app"}""")
        grantLocation(); allowInstalls(true)
        val (a, b) = launch()
        login(b, "KBC123X", "driver123")
        waitFor("update dialog") { dialogText().contains("New Update Available") }
        press(DialogInterface.BUTTON_POSITIVE)
        File(a.getExternalFilesDir(null), "schoolbus-update.apk").writeText("apk")
        a.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, binding<Long>(a, "downloadId")))
        val installer = started()
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://com.dortefen.kenya.fileprovider", installer.data.toString().substringBeforeLast("/").substringBeforeLast("/"))
    }

    @Test fun forgotPasswordShowsToast() {
        launch().second.tvForgotPassword.performClick()
        // Tapping the link only shows this toast.
        assertEquals("Password reset: visit the web portal or use OTP recovery.", toast())
    }
}
