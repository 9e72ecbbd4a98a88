package com.torlavel.infinityfocus

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class PornBlockerActivity : AppCompatActivity() {

    private lateinit var btnActivate: Button
    private lateinit var tvStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_porn_blocker)

        btnActivate = findViewById(R.id.btnFinalActivate)
        tvStatus = findViewById(R.id.tvStatusInfo)

        btnActivate.setOnClickListener {
            showDnsDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-read on every return, so coming back from the system settings screen refreshes the
        // status.
        checkDnsStatus()
    }

    private fun checkDnsStatus() {
        val prefs = getSharedPreferences("focus_prefs", Context.MODE_PRIVATE)
        // The flag shows as active only while the device's Private DNS is set to the filter host.
        val isShieldActive = prefs.getBoolean("porn_blocker_active", false) &&
            Settings.Global.getString(contentResolver, "private_dns_mode") == "hostname" &&
            Settings.Global.getString(contentResolver, "private_dns_specifier") == "family.adguard-dns.com"

        if (isShieldActive) {
            updateUIActive()
        } else {
            updateUIInactive()
        }
    }

    private fun showDnsDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Final mission 🛡️")
        builder.setMessage("Bhai, agli screen par 'Private DNS' chuno aur ye dalo:\n\nfamily.adguard-dns.com\n\nIse 'Save' karne ke baad wapas aao.")
        
        builder.setPositiveButton("Go to Settings") { _, _ ->
            try {
                // The flag is saved when the button is tapped, before settings opens; checkDnsStatus
                // also checks the device's actual Private DNS value.
                getSharedPreferences("focus_prefs", Context.MODE_PRIVATE).edit().putBoolean("porn_blocker_active", true).apply()
                // If no activity handles this action, startActivity throws and the catch opens the
                // general settings screen.
                startActivity(Intent("android.settings.PRIVATE_DNS_SETTINGS"))
            } catch (e: Exception) {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            }
        }
        builder.show()
    }

    private fun updateUIActive() {
        btnActivate.text = "🛡️ PROTECTION IS ON"
        // While active, the button stays disabled. Nothing in this class writes the flag back to
        // false.
        btnActivate.isEnabled = false
        tvStatus.text = "DNS FILTERING ACTIVE"
        tvStatus.setTextColor(Color.parseColor("#8BC34A")) // Green color
    }

    private fun updateUIInactive() {
        btnActivate.text = "ACTIVATE SMART SHIELD"
        btnActivate.isEnabled = true
        tvStatus.text = "STATUS: OFF"
        tvStatus.setTextColor(Color.RED)
    }
}
