/*
 * Tests AppPickerActivity against fake installed packages: four are installed before each test,
 * three with a launcher entry. launch() waits until the background load fills the list, and
 * row()/names() bind rows off screen to read labels and check boxes. The tests check which apps
 * are listed and in what order, case-insensitive search, and what Done writes to focus_prefs for
 * timer and schedule selections.
 */
package com.torlavel.infinityfocus

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The row at position, bound as the list would bind it.
fun RecyclerView.row(position: Int): View {
    // A new holder is created and bound on each call, so the returned view is not attached to the
    // list. Its check box still writes to the bound AppInfo, because the adapter's listener does
    // that.
    val adapter = adapter!!
    val holder = adapter.createViewHolder(this, 0)
    adapter.bindViewHolder(holder, position)
    return holder.itemView
}

@RunWith(RobolectricTestRunner::class)
class AppPickerActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("focus_prefs", Context.MODE_PRIVATE)

    @Before
    fun installApps() {
        install("com.zoom", "Zoom")
        install("com.maps", "Maps")
        install("com.chat", "chat")
        // Installed without a launcher filter, so the picker has to leave it out.
        install("com.service", "Service", launcher = false)
    }

    /**
     * Each package gets its label through nonLocalizedLabel. Launcher packages also get a Main
     * activity answering MAIN with the LAUNCHER category, and that filter is what lets them appear
     * in the list.
     */
    private fun install(pkg: String, label: String, launcher: Boolean = true) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        if (launcher) {
            val component = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    private fun launch(selectionType: String): AppPickerActivity {
        val intent = Intent(app, AppPickerActivity::class.java).putExtra("selection_type", selectionType)
        val activity = Robolectric.buildActivity(AppPickerActivity::class.java, intent).setup().get()
        // The apps load on a background thread and are handed back to the main looper.
        repeat(100) {
            if (list(activity).adapter!!.itemCount > 0) return activity
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return activity
    }

    private fun list(activity: AppPickerActivity) = activity.findViewById<RecyclerView>(R.id.rvApps)

    private fun row(activity: AppPickerActivity, position: Int) = list(activity).row(position)

    private fun names(activity: AppPickerActivity) =
        (0 until list(activity).adapter!!.itemCount).map { row(activity, it).findViewById<TextView>(R.id.txtAppName).text.toString() }

    @Test
    fun listsLaunchableAppsSortedWithSavedOnesChecked() {
        // commit writes synchronously, so the saved set is in place before the activity reads it.
        prefs.edit().putStringSet("timer_apps", setOf("com.maps")).commit()
        val activity = launch("timer")
        // Own package and the app without a launcher entry are left out; the sort is case-sensitive.
        assertEquals(listOf("Maps", "Zoom", "chat"), names(activity))
        // Only Maps, saved before launch, starts checked.
        assertEquals(listOf(true, false, false), (0..2).map { row(activity, it).findViewById<CheckBox>(R.id.chkApp).isChecked })
        // Once the apps have loaded, the progress bar is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun searchFiltersIgnoringCaseAndEmptyQueryShowsAll() {
        val activity = launch("timer")
        val search = activity.findViewById<EditText>(R.id.searchApps)
        // An uppercase query still matches Maps.
        search.setText("MAP")
        assertEquals(listOf("Maps"), names(activity))
        search.setText("")
        assertEquals(3, names(activity).size)
    }

    @Test
    fun doneSavesCheckedAppsIncludingHiddenOnes() {
        val activity = launch("timer")
        // In sorted order, rows 0 and 1 are Maps and Zoom; clicking checks both.
        row(activity, 0).findViewById<CheckBox>(R.id.chkApp).performClick()
        row(activity, 1).findViewById<CheckBox>(R.id.chkApp).performClick()
        // Filtering to chat hides both checked rows, yet Done must still save them, so saving
        // works from the whole list, not the rows shown.
        activity.findViewById<EditText>(R.id.searchApps).setText("chat")
        activity.findViewById<Button>(R.id.btnDone).performClick()
        assertEquals(setOf("com.maps", "com.zoom"), prefs.getStringSet("timer_apps", null))
        // Names are joined with ", " in list order.
        assertEquals("Maps, Zoom", prefs.getString("timer_apps_names", null))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun doneBeforeLoadingKeepsSavedSelection() {
        prefs.edit().putStringSet("timer_apps", setOf("com.maps")).commit()
        val intent = Intent(app, AppPickerActivity::class.java).putExtra("selection_type", "timer")
        // create() alone, so the apps have not loaded yet; Done must keep the saved set rather
        // than overwrite it with an empty one.
        val activity = Robolectric.buildActivity(AppPickerActivity::class.java, intent).create().get()
        activity.findViewById<Button>(R.id.btnDone).performClick()
        assertEquals(setOf("com.maps"), prefs.getStringSet("timer_apps", null))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun doneWithNoneCheckedSavesScheduleKeys() {
        prefs.edit().putStringSet("schedule_apps", setOf("com.chat")).commit()
        val activity = launch("schedule")
        // Row 2 is chat, checked from the saved set; clicking unchecks it and leaves nothing
        // selected.
        row(activity, 2).findViewById<CheckBox>(R.id.chkApp).performClick()
        activity.findViewById<Button>(R.id.btnDone).performClick()
        assertEquals(emptySet<String>(), prefs.getStringSet("schedule_apps", null))
        // An empty selection stores the same text that MainActivity shows by default.
        assertEquals("No apps selected", prefs.getString("schedule_apps_names", null))
        assertTrue(activity.isFinishing)
    }
}
