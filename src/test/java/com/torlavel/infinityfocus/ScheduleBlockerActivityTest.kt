/*
 * Tests the schedule challenge screen: the saved schedule app names and the picker link, and
 * starting a challenge from a typed day count after a confirm dialog. It also checks the calendar
 * of days shown afterwards, input checks that only toast, and reset. Challenge state lives in
 * focus_prefs under is_challenge_active, total_days and challenge_start, which the screen reads at
 * launch.
 */
package com.torlavel.infinityfocus

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScheduleBlockerActivityTest {

    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("focus_prefs", Context.MODE_PRIVATE)

    private fun launch() = Robolectric.buildActivity(ScheduleBlockerActivity::class.java).setup().get()

    /**
     * Only types and clicks; a valid start then waits on the dialog that confirm() accepts.
     */
    private fun start(activity: ScheduleBlockerActivity, days: String) {
        activity.findViewById<EditText>(R.id.etCustomDays).setText(days)
        activity.findViewById<Button>(R.id.btnStartChallenge).performClick()
    }

    /**
     * Idling lets work posted by the dialog button run before the assertions.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun calendar(activity: ScheduleBlockerActivity) = activity.findViewById<RecyclerView>(R.id.calendarRecyclerView)

    /**
     * Binds a fresh holder per call, as in the picker tests.
     */
    private fun day(activity: ScheduleBlockerActivity, position: Int) = calendar(activity).row(position)

    @Test
    fun showsScheduleAppsAndAddOpensPicker() {
        prefs.edit().putString("schedule_apps_names", "Chat, Maps").commit()
        val activity = launch()
        assertEquals("Blocking: Chat, Maps", activity.findViewById<TextView>(R.id.tvScheduleAppsList).text.toString())
        activity.findViewById<View>(R.id.btn_add_apps_schedule).performClick()
        val picker = shadowOf(activity).nextStartedActivity
        assertEquals(AppPickerActivity::class.java.name, picker.component?.className)
        assertEquals("schedule", picker.getStringExtra("selection_type"))
    }

    @Test
    fun startConfirmedShowsCalendarWithPassedDaysStruck() {
        // A schedule app must be saved, or start only shows a toast.
        prefs.edit().putStringSet("schedule_apps", setOf("com.chat")).commit()
        val activity = launch()
        start(activity, "10")
        confirm()
        assertTrue(prefs.getBoolean("is_challenge_active", false))
        assertEquals(10, prefs.getInt("total_days", 0))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.inputLayout).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btnResetChallenge).visibility)
        // One cell per day, laid out seven to a row.
        assertEquals(10, calendar(activity).adapter!!.itemCount)
        assertEquals(7, (calendar(activity).layoutManager as GridLayoutManager).spanCount)
        // The start day counts as passed: day 1 is struck and dimmed, day 2 is plain.
        val first = day(activity, 0)
        assertEquals("1", first.findViewById<TextView>(R.id.txtDayNumber).text.toString())
        assertEquals(View.VISIBLE, first.findViewById<ImageView>(R.id.imgStrike).visibility)
        // Days already passed are dimmed to 0.3 alpha.
        assertEquals(0.3f, first.findViewById<TextView>(R.id.txtDayNumber).alpha)
        assertEquals(View.GONE, day(activity, 1).findViewById<ImageView>(R.id.imgStrike).visibility)
        assertEquals(1.0f, day(activity, 1).findViewById<TextView>(R.id.txtDayNumber).alpha)
    }

    @Test
    fun invalidDaysOrNoAppsOnlyToast() {
        val activity = launch()
        start(activity, "")
        assertEquals("pls select days!", ShadowToast.getTextOfLatestToast())
        // 31 is one above the allowed 1 to 30 range.
        start(activity, "31")
        assertEquals("Brother, it is allowed for only 1 to 30 days!", ShadowToast.getTextOfLatestToast())
        // 5 is in range, but no schedule apps are saved.
        start(activity, "5")
        assertEquals("first select app!", ShadowToast.getTextOfLatestToast())
        // None of the three attempts reached a confirm dialog or set the challenge flag.
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(prefs.getBoolean("is_challenge_active", false))
    }

    @Test
    fun resetConfirmedClearsChallenge() {
        // A challenge already running at launch, so the calendar is built from saved state without
        // pressing start.
        prefs.edit().putBoolean("is_challenge_active", true).putInt("total_days", 5)
            .putLong("challenge_start", System.currentTimeMillis()).commit()
        val activity = launch()
        assertEquals(5, calendar(activity).adapter!!.itemCount)
        activity.findViewById<Button>(R.id.btnResetChallenge).performClick()
        confirm()
        assertFalse(prefs.getBoolean("is_challenge_active", true))
        // Reset empties the calendar and brings the input back.
        assertEquals(0, calendar(activity).adapter!!.itemCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.inputLayout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnResetChallenge).visibility)
    }
}
