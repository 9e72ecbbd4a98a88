/*
 * Tests PornBlockerActivity's activation flow. goToSettings clicks activate, accepts the confirm
 * dialog, then pauses and resumes the activity as on returning from settings, and that makes the
 * status be checked again. The status follows the global private DNS settings the test writes, and
 * success is also recorded in focus_prefs.
 */
package com.torlavel.infinityfocus

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PornBlockerActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun goToSettings(controller: ActivityController<PornBlockerActivity>) {
        controller.get().findViewById<Button>(R.id.btnFinalActivate).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Pausing and resuming reproduces coming back from the settings screen, which triggers the
        // status refresh.
        controller.pause().resume()
    }

    @Test
    fun activateOpensPrivateDnsAndShowsOnOnceItIsSet() {
        val controller = Robolectric.buildActivity(PornBlockerActivity::class.java).setup()
        val activity = controller.get()
        val button = activity.findViewById<Button>(R.id.btnFinalActivate)
        val status = activity.findViewById<TextView>(R.id.tvStatusInfo)
        assertEquals("STATUS: OFF", status.text.toString())
        assertEquals("ACTIVATE SMART SHIELD", button.text.toString())

        goToSettings(controller)
        assertEquals("android.settings.PRIVATE_DNS_SETTINGS", shadowOf(app).nextStartedActivity.action)
        // No private DNS is set yet, so the status stays off and activate remains enabled.
        assertEquals("STATUS: OFF", status.text.toString())
        assertTrue(button.isEnabled)

        // Hostname mode with a specifier is the state the activity reports as filtering on.
        Settings.Global.putString(app.contentResolver, "private_dns_mode", "hostname")
        Settings.Global.putString(app.contentResolver, "private_dns_specifier", "family.adguard-dns.com")
        goToSettings(controller)
        assertEquals("DNS FILTERING ACTIVE", status.text.toString())
        assertEquals("🛡️ PROTECTION IS ON", button.text.toString())
        // Once protection is on, the button is disabled so it cannot be pressed again.
        assertFalse(button.isEnabled)
        assertTrue(app.getSharedPreferences("focus_prefs", Context.MODE_PRIVATE).getBoolean("porn_blocker_active", false))
    }

    @Test
    fun missingPrivateDnsScreenOpensGeneralSettings() {
        // With checkActivities on, an intent nobody handles fails to start. The private DNS action
        // has no handler here, so the activity falls back to the general settings screen, which is
        // registered below.
        shadowOf(app).checkActivities(true)
        val settings = ComponentName("com.android.settings", "com.android.settings.Settings")
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        shadowOf(app.packageManager).addIntentFilterForActivity(settings, IntentFilter(Settings.ACTION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        goToSettings(Robolectric.buildActivity(PornBlockerActivity::class.java).setup())
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
