/*
 * Walks the user through two permission steps (allowing the app to install packages, then fine
 * location) before routing to the driver or parent screen. onCreate picks the starting step from
 * what is already granted, or leaves at once if both are. showStep redraws the shared views and
 * rebinds the single action button for that step. Step 1 sends the user to system Settings, so
 * progress is detected in onResume; step 2 uses the runtime dialog, whose result arrives in
 * onRequestPermissionsResult. currentStep tells onResume which grant to check, and goToDestination
 * finishes this activity in every branch.
 */
package com.dortefen.kenya

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.dortefen.kenya.databinding.ActivityPermissionOnboardingBinding

class PermissionOnboardingActivity : AppCompatActivity() {

    private lateinit var b: ActivityPermissionOnboardingBinding
    /**
     * Set by onCreate before anything is shown, then read by onResume to decide which grant to
     * look for.
     */
    private var currentStep = 1

    companion object {
        /**
         * Matched in onRequestPermissionsResult so that only this screen's location request
         * advances the flow.
         */
        private const val REQ_LOCATION = 101
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityPermissionOnboardingBinding.inflate(layoutInflater)
        setContentView(b.root)

        if (!hasInstallPermission()) {
            currentStep = 1
        } else if (!hasLocationPermission()) {
            currentStep = 2
        } else {
            // Both permissions are already granted, so no step is shown; the return skips
            // showStep.
            goToDestination()
            return
        }
        showStep(currentStep)
    }

    override fun onResume() {
        super.onResume()
        // Settings gives no result callback, so the install grant is re-checked on every resume,
        // including the first one right after onCreate.
        if (currentStep == 1 && hasInstallPermission()) {
            // User granted install permission — advance to location step
            if (hasLocationPermission()) {
                goToDestination()
            } else {
                currentStep = 2
                showStep(2)
            }
        } else if (currentStep == 2 && hasLocationPermission()) {
            goToDestination()
        }
    }

    /**
     * super is not called, so back never leaves this screen; the only way out is goToDestination.
     */
    override fun onBackPressed() {
        // Do nothing — cannot go back from this screen
    }

    // ── Step display ──────────────────────────────────────────────────────────

    private fun showStep(step: Int) {
        // This only changes the step 2 wording. Any user who is not a DriverUser, including no
        // user, gets the parent text.
        val isDriver = com.dortefen.kenya.models.AppState.currentUser is
            com.dortefen.kenya.models.CurrentUser.DriverUser

        // Dot indicators
        b.dotStep1.setBackgroundColor(getColor(if (step == 1) R.color.navy else R.color.success))
        // On step 2, the step 1 dot shows the success colour. The step 2 dot stays grey until that
        // step is reached.
        b.dotStep2.setBackgroundColor(getColor(if (step == 2) R.color.navy else android.R.color.darker_gray))

        when (step) {
            1 -> {
                b.tvStepIndicator.text = "Step 1 of 2"
                b.tvStepIcon.text      = "📦"
                b.tvStepTitle.text     = "Allow App Updates"
                b.tvStepDesc.text      =
                    "SchoolBus Kenya updates itself automatically when a new version " +
                    "is available.\n\n" +
                    "Tap the button below to open Settings, then enable " +
                    "\"Install unknown apps\" for SchoolBus Kenya. " +
                    "Once done, come back here and we'll move on automatically."
                b.btnAction.text = "Open Settings"
                b.tvHint.text    = "After allowing, you will return here automatically."
                // The listener is replaced on each showStep call, so the one button always does
                // what the current step needs.
                b.btnAction.setOnClickListener {
                    // Opens the unknown-apps setting for this package only.
                    val intent = Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${packageName}")
                    )
                    startActivity(intent)
                }
            }
            2 -> {
                b.tvStepIndicator.text = "Step 2 of 2"
                b.tvStepIcon.text      = "📍"
                b.tvStepTitle.text     = "Allow Location Access"
                b.tvStepDesc.text      = if (isDriver)
                    "Location permission is needed so the app can track your bus route " +
                    "in real time and share it with parents.\n\n" +
                    "Tap Allow on the next popup."
                else
                    "Your location is needed to show where you are on the map " +
                    "in relation to the bus.\n\n" +
                    "Tap Allow on the next popup."
                b.btnAction.text = "Allow Location"
                b.tvHint.text    = "Select \"While using the app\" or \"Allow\" when prompted."
                b.btnAction.setOnClickListener {
                    // Fine and coarse are requested together, but only the first result, fine, is
                    // checked afterwards.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        REQ_LOCATION
                    )
                }
            }
        }
    }

    // ── Permission handlers ───────────────────────────────────────────────────

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults (a cancelled request) gives null here, and coarse alone fails the
        // check. In both cases the user stays on step 2.
        if (requestCode == REQ_LOCATION &&
            grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            goToDestination()
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun hasInstallPermission(): Boolean {
        return packageManager.canRequestPackageInstalls()
    }

    /**
     * Only fine location counts, which matches the check in onRequestPermissionsResult.
     */
    private fun hasLocationPermission(): Boolean =
        ActivityCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    private fun goToDestination() {
        // With no signed-in user, the activity closes without opening any screen.
        val user = com.dortefen.kenya.models.AppState.currentUser ?: run { finish(); return }
        val intent = when (user) {
            is com.dortefen.kenya.models.CurrentUser.DriverUser ->
                Intent(this, DriverActivity::class.java)
            is com.dortefen.kenya.models.CurrentUser.ParentUser ->
                Intent(this, ParentActivity::class.java)
            else -> { finish(); return }
        }
        startActivity(intent)
        // Finishing removes onboarding from the back stack, so back from the next screen does not
        // return here.
        finish()
    }
}
