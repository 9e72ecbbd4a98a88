/*
 * One end-to-end check of MainActivity. It covers the saved timer app names shown on launch, the
 * service intent it fires, which posts an ongoing "Shield Active" notification, and each button
 * opening its screen. It then checks the timer start writing FocusService's static fields, which a
 * later service event acts on.
 */
package com.torlavel.infinityfocus

import android.accessibilityservice.AccessibilityService
import android.app.Notification
import android.content.Context
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchShowsTimerAppsOpensScreensAndStartsTimer() {
        // Static timer state carries across tests in the same process, so it is reset first.
        FocusService.isTimerRunning = false
        RuntimeEnvironment.getApplication().getSharedPreferences("focus_prefs", Context.MODE_PRIVATE).edit()
            .putString("timer_apps_names", "Chat").putStringSet("timer_apps", setOf("com.chat")).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val shadow = shadowOf(activity)
        assertEquals("Chat", activity.findViewById<TextView>(R.id.tvTimerApps).text.toString())

        // The started service posts its ongoing notification.
        val service = Robolectric.buildService(FocusService::class.java, shadow.nextStartedService).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Shield Active", notification.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)

        activity.findViewById<Button>(R.id.btnSelectTimerApps).performClick()
        val picker = shadow.nextStartedActivity
        assertEquals(AppPickerActivity::class.java.name, picker.component?.className)
        assertEquals("timer", picker.getStringExtra("selection_type"))
        activity.findViewById<Button>(R.id.btnScheduleBlocker).performClick()
        assertEquals(ScheduleBlockerActivity::class.java.name, shadow.nextStartedActivity.component?.className)
        activity.findViewById<Button>(R.id.btnPornBlocker).performClick()
        assertEquals(PornBlockerActivity::class.java.name, shadow.nextStartedActivity.component?.className)

        activity.findViewById<Button>(R.id.btnStartTimer).performClick()
        assertEquals("pls enter minutes!", ShadowToast.getTextOfLatestToast())
        // Empty minutes leave the timer off.
        assertFalse(FocusService.isTimerRunning)

        activity.findViewById<EditText>(R.id.etTimerMinutes).setText("25")
        activity.findViewById<Button>(R.id.btnStartTimer).performClick()
        // 25 minutes should put endTime more than 24 minutes ahead, leaving room for the time the
        // click took.
        assertTrue(FocusService.endTime > System.currentTimeMillis() + 24 * 60 * 1000L)

        // While the timer runs, FocusService sends a timer app home.
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = "com.chat" })
        // Exactly one global action is expected, and it is home.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
        // Cleared at the end so later tests start with no timer running.
        FocusService.isTimerRunning = false
    }
}
