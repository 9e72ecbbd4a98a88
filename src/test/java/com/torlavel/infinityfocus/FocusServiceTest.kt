/*
 * Drives FocusService under Robolectric. Each test feeds window-state events for a package name,
 * runs the main looper so that posted work happens, then checks the overlay view added to the
 * window manager, the number of home actions and the latest toast. screen() sets the active
 * window's text so the content checks have something to read. Shared state lives in focus_prefs
 * and in the static isTimerRunning, which is reset before each service is created.
 */
package com.torlavel.infinityfocus

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FocusServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("focus_prefs", Context.MODE_PRIVATE)
    private lateinit var service: FocusService

    @Before
    fun startService() {
        // isTimerRunning is static and outlives a test, so it is cleared before the service
        // starts.
        FocusService.isTimerRunning = false
        prefs.edit().putStringSet("timer_apps", setOf("com.chat")).commit()
        service = Robolectric.setupService(FocusService::class.java)
    }

    private fun event(packageName: String) {
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).also { it.packageName = packageName })
        // Idling for zero time runs only work that is already due, without moving the clock.
        idle(Duration.ZERO)
    }

    private fun idle(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)

    /**
     * Null both when nothing is attached and when more than one view is, so a left-over overlay
     * also fails assertNotNull.
     */
    private fun overlay(): View? =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views.singleOrNull()

    private fun click(id: Int) {
        overlay()!!.findViewById<Button>(id).performClick()
        idle(Duration.ZERO)
    }

    // onKeyEvent is protected: the host calls it, so the test reaches it as the host does, by reflection.
    private fun key(keyCode: Int) = FocusService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
        .apply { isAccessible = true }.invoke(service, KeyEvent(KeyEvent.ACTION_DOWN, keyCode)) as Boolean

    /**
     * Counts only home actions among all global actions performed.
     */
    private fun homes() = shadowOf(service).globalActionsPerformed.count { it == GLOBAL_ACTION_HOME }

    /**
     * Builds a root with one text child and sets it as the active window's content.
     */
    private fun screen(text: String) {
        val root = AccessibilityNodeInfo.obtain()
        shadowOf(root).addChild(AccessibilityNodeInfo.obtain().also { it.text = text })
        shadowOf(service).setRootInActiveWindow(root)
    }

    @Test
    fun settingsShowingDnsIsSentHome() {
        screen("Wi-Fi")
        // The settings package showing Wi-Fi text is left alone; only the DNS screen sends the
        // user home.
        event("com.android.settings")
        assertEquals(0, homes())
        screen("Private DNS")
        event("com.android.settings")
        assertEquals(1, homes())
        assertEquals("DNS Settings are Locked! 🔒", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shieldCoversBrowserShowingBlockedWord() {
        screen("Free XXX videos")
        event("com.android.chrome")
        // With porn_blocker_active unset, a blocked word alone puts up no shield.
        assertNull(overlay())
        prefs.edit().putBoolean("porn_blocker_active", true).commit()
        event("com.android.chrome")
        // Go Back removes the shield and sends the user home once.
        click(R.id.btnGoBack)
        assertNull(overlay())
        assertEquals(1, homes())
    }

    @Test
    fun challengeBlocksScheduleApp() {
        // While a challenge is active, an app in schedule_apps is covered, and closing the overlay
        // sends the user home.
        prefs.edit().putBoolean("is_challenge_active", true).putStringSet("schedule_apps", setOf("com.game")).commit()
        event("com.game")
        click(R.id.btn_close)
        assertNull(overlay())
        assertEquals(1, homes())
    }

    @Test
    fun delayScreenSessionsThenPenaltyAndItsEnd() {
        // The timer app from setUp, opened with no timer running, gets the delay screen; stop
        // protection closes it and starts an activity for a fixed address.
        event("com.chat")
        click(R.id.btn_stop_protection)
        assertNull(overlay())
        assertEquals("https://youtu.be/Aq5WXmQQooo", shadowOf(app).nextStartedActivity.dataString)

        // Three sessions, each left before it ends, so no take-me-out screen follows.
        for ((button, minutes) in listOf(R.id.btn_5min to 5L, R.id.btn_15min to 15L, R.id.btn_5min to 5L)) {
            event("com.chat")
            click(button)
            assertNull(overlay())
            // Reopening the app during a session shows nothing.
            event("com.chat")
            assertNull(overlay())
            event("com.other")
            idle(Duration.ofMinutes(minutes))
            assertNull(overlay())
        }

        // After three sessions the next request gives the penalty instead.
        event("com.chat")
        click(R.id.btn_5min)
        assertEquals("Penalty Active! 🚫", ShadowToast.getTextOfLatestToast())
        event("com.chat")
        assertEquals(2, homes())
        // After 10 minutes the penalty is over and the delay screen comes back.
        idle(Duration.ofMinutes(10))
        event("com.chat")
        assertNotNull(overlay()!!.findViewById(R.id.btn_5min))
    }

    @Test
    fun sessionEndInAppShowsTakeMeOut() {
        // Staying in the app until the 5-minute session ends brings up the end screen. Extra time
        // hides it for one minute, then take-me-out sends the user home.
        event("com.chat")
        click(R.id.btn_5min)
        event("com.chat")
        idle(Duration.ofMinutes(5))
        click(R.id.btn_extra_time)
        assertNull(overlay())
        idle(Duration.ofMinutes(1))
        click(R.id.btn_take_me_out)
        assertNull(overlay())
        assertEquals(1, homes())
    }

    @Test
    fun takeMeOutReplacesAnOverlayStillUp() {
        prefs.edit().putBoolean("is_challenge_active", true).putStringSet("schedule_apps", setOf("com.game")).commit()
        // Opening the schedule app in between puts up a challenge overlay. When the session ends,
        // the take-me-out screen replaces it instead of adding a second view.
        event("com.chat")
        click(R.id.btn_5min)
        event("com.game")
        event("com.chat")
        idle(Duration.ofMinutes(5))
        assertNotNull(overlay()!!.findViewById(R.id.btn_take_me_out))
    }

    @Test
    fun leavingForAnotherAppRemovesOverlay() {
        event("com.chat")
        // The service's own package keeps the overlay up; only another app removes it.
        event("com.torlavel.infinityfocus")
        assertNotNull(overlay())
        event("com.other")
        assertNull(overlay())
    }

    @Test
    fun bothVolumeKeysPauseBlockingForTenSeconds() {
        event("com.chat")
        // Volume up alone is not consumed. Volume down after it is consumed, and starts a 10 s
        // pause that removes the overlay and lets events through.
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP))
        assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN))
        idle(Duration.ZERO)
        assertEquals("⚠️ ADMIN MODE: 10s PAUSE", ShadowToast.getTextOfLatestToast())
        assertNull(overlay())
        event("com.chat")
        assertNull(overlay())
        // Once 10 s have passed, blocking resumes.
        idle(Duration.ofSeconds(10))
        event("com.chat")
        assertNotNull(overlay())
    }
}
