/*
 * Home screen: starts FocusService when created, and opens the app picker in timer mode, the
 * schedule screen and the blocker screen from buttons. The timer start calls nothing on the
 * service; it writes FocusService's shared endTime and isTimerRunning, which the service reads
 * when it handles events. On each resume the saved timer app names are read again from
 * focus_prefs.
 */
package com.torlavel.infinityfocus

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var tvTimerApps: TextView
    private lateinit var etTimerMinutes: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tvTimerApps = findViewById(R.id.tvTimerApps)
        etTimerMinutes = findViewById(R.id.etTimerMinutes)

        // Each start makes FocusService post its persistent notification.
        startService(Intent(this, FocusService::class.java))

        findViewById<Button>(R.id.btnSelectTimerApps).setOnClickListener {
            val intent = Intent(this, AppPickerActivity::class.java)
            // selection_type decides which preference keys the picker reads and writes; "timer"
            // pairs with the timer_apps_names key shown in onResume.
            intent.putExtra("selection_type", "timer")
            startActivity(intent)
        }

        findViewById<Button>(R.id.btnScheduleBlocker).setOnClickListener {
            startActivity(Intent(this, ScheduleBlockerActivity::class.java))
        }

        findViewById<Button>(R.id.btnPornBlocker).setOnClickListener {
            startActivity(Intent(this, PornBlockerActivity::class.java))
        }

        findViewById<Button>(R.id.btnStartTimer).setOnClickListener {
            val minutesText = etTimerMinutes.text.toString()
            // Only empty input is turned away here, with a toast, and the timer flags are left as
            // they were.
            if (minutesText.isNotEmpty()) {
                // FocusService sends timer apps home until endTime.
                FocusService.endTime = System.currentTimeMillis() + minutesText.toLong() * DateUtils.MINUTE_IN_MILLIS
                FocusService.isTimerRunning = true
                Toast.makeText(this, "Focus timer started for $minutesText minutes!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "pls enter minutes!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on resume picks up apps chosen in the picker.
        val prefs = getSharedPreferences("focus_prefs", Context.MODE_PRIVATE)
        // The default text shows until the picker has saved names once.
        tvTimerApps.text = prefs.getString("timer_apps_names", "No apps selected")
    }
}
