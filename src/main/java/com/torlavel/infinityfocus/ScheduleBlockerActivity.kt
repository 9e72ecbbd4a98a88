/*
 * Runs a day-count blocking challenge whose whole state lives in the "focus_prefs" shared
 * preferences: the is_challenge_active flag, total_days and the challenge_start time in
 * milliseconds. Apps are chosen in AppPickerActivity, opened with selection_type "schedule", and
 * this screen only reads back the schedule_apps set and the schedule_apps_names text. Starting
 * writes the three keys after a confirmation dialog, and reset overwrites them with off and zero
 * values. After each change, and on every resume, setupOrRefreshUI reads the keys again and picks
 * the calendar adapter and which controls are shown.
 */
package com.torlavel.infinityfocus

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ScheduleBlockerActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var etCustomDays: EditText
    private lateinit var btnStart: Button
    private lateinit var btnReset: Button
    private lateinit var inputArea: LinearLayout
    private lateinit var adapter: CalendarAdapter
    private lateinit var tvScheduleApps: TextView
    private lateinit var btnAddApps: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule_blocker)

        recyclerView = findViewById(R.id.calendarRecyclerView)
        etCustomDays = findViewById(R.id.etCustomDays)
        btnStart = findViewById(R.id.btnStartChallenge)
        btnReset = findViewById(R.id.btnResetChallenge)
        inputArea = findViewById(R.id.inputLayout)
        tvScheduleApps = findViewById(R.id.tvScheduleAppsList)
        btnAddApps = findViewById(R.id.btn_add_apps_schedule)

        // Seven columns, so the calendar cells wrap seven to a row.
        recyclerView.layoutManager = GridLayoutManager(this, 7)

        setupOrRefreshUI()

        btnAddApps.setOnClickListener {
            val intent = Intent(this, AppPickerActivity::class.java)
            intent.putExtra("selection_type", "schedule")
            startActivity(intent)
        }

        btnStart.setOnClickListener {
            val daysText = etCustomDays.text.toString()
            if (daysText.isNotEmpty()) {
                val selectedDays = daysText.toInt()
                // Values outside the range, such as 0 or 45, only show a toast and nothing is
                // saved.
                if (selectedDays in 1..30) {
                    startChallenge(selectedDays)
                } else {
                    Toast.makeText(this, "Brother, it is allowed for only 1 to 30 days!", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(this, "pls select days!", Toast.LENGTH_SHORT).show()
            }
        }

        btnReset.setOnClickListener {
            showResetDialog()
        }
    }

    /**
     * Rebuilds the screen from the stored keys alone, so it gives the same result whether called
     * from onCreate, onResume or a dialog button.
     */
    private fun setupOrRefreshUI() {
        val prefs = getSharedPreferences("focus_prefs", Context.MODE_PRIVATE)
        val isChallengeActive = prefs.getBoolean("is_challenge_active", false)
        val totalDays = prefs.getInt("total_days", 0)
        val startTime = prefs.getLong("challenge_start", 0L)

        val appNames = prefs.getString("schedule_apps_names", "")
        // A missing or empty value falls back to the plain "No apps selected" text.
        tvScheduleApps.text = if(!appNames.isNullOrEmpty()) "Blocking: $appNames" else "No apps selected"

        // Reset writes total_days as 0, so after a reset this check fails even if the flag were
        // still true.
        if (isChallengeActive && totalDays > 0) {
            val diff = System.currentTimeMillis() - startTime
            // The start day counts as day 1
            val passedDays = (diff / DateUtils.DAY_IN_MILLIS).toInt() + 1

            // Past the end the position is clamped: with total_days 7 and ten full days gone,
            // passedDays is 11 and 7 is used.
            val currentDayToPlaceX = if (passedDays > totalDays) totalDays else passedDays

            adapter = CalendarAdapter(totalDays, currentDayToPlaceX)
            inputArea.visibility = View.GONE
            btnReset.visibility = View.VISIBLE
        } else {
            // Without a running challenge, an adapter built with zeros replaces any earlier one,
            // and the day input is shown again.
            adapter = CalendarAdapter(0, 0)
            inputArea.visibility = View.VISIBLE
            btnReset.visibility = View.GONE
        }

        recyclerView.adapter = adapter
    }

    private fun startChallenge(days: Int) {
        val prefsCheck = getSharedPreferences("focus_prefs", Context.MODE_PRIVATE)
        // Needs at least one app in the schedule_apps set from the same prefs; an empty or missing
        // set stops here before any dialog.
        val selectedApps = prefsCheck.getStringSet("schedule_apps", emptySet())

        if (selectedApps.isNullOrEmpty()) {
            Toast.makeText(this, "first select app!", Toast.LENGTH_SHORT).show()
            return
        }

        AlertDialog.Builder(this)
            .setTitle("Confirm Commitment")
            .setMessage("Brother, you won't be able to touch these apps for $days days. Are you ready?")
            .setPositiveButton("Yes Start Now!") { _, _ ->
                val prefs = getSharedPreferences("focus_prefs", Context.MODE_PRIVATE).edit()
                // Nothing is stored until the user confirms. apply() updates the in-memory prefs
                // at once, so the refresh right after already sees the new values.
                prefs.putLong("challenge_start", System.currentTimeMillis())
                prefs.putInt("total_days", days)
                prefs.putBoolean("is_challenge_active", true)
                prefs.apply()
                setupOrRefreshUI()
                Toast.makeText(this, "Mission Started! All the best.", Toast.LENGTH_LONG).show()
            }
            .setNegativeButton("Not Now", null)
            .show()
    }

    private fun showResetDialog() {
        AlertDialog.Builder(this)
            .setTitle("⚠️ Strike Wipe-out!")
            .setMessage("If reset it, everything is gone! For sure?")
            .setPositiveButton("Reset") { _, _ ->
                val prefs = getSharedPreferences("focus_prefs", Context.MODE_PRIVATE).edit()
                // The keys are overwritten rather than removed, and the app selection keys are
                // left as they are, so a new challenge can reuse the same apps.
                prefs.putBoolean("is_challenge_active", false)
                prefs.putInt("total_days", 0)
                prefs.putLong("challenge_start", 0)
                prefs.apply()
                setupOrRefreshUI()
                Toast.makeText(this, "Challenge Stopped!", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("No!", null)
            .show()
    }

    /**
     * Reads the prefs again on return, so app names chosen in the picker show up. On first launch
     * this runs right after the call in onCreate.
     */
    override fun onResume() {
        super.onResume()
        setupOrRefreshUI()
    }
}
