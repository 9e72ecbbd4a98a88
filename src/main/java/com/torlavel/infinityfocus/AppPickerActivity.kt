/*
 * Shows the launchable installed apps as a searchable list and stores the chosen package names
 * under a timer or schedule key in the focus_prefs preferences. onCreate reads the selection type
 * and binds the adapter to displayApps. It then starts a coroutine that fills allApps through
 * loadInstalledApps and copies the entries matching the current search text into displayApps. The
 * text watcher rebuilds displayApps from allApps on every edit, and Done writes the flagged
 * entries of allApps through saveSelection before closing. Both lists are changed only on the main
 * thread.
 */
package com.torlavel.infinityfocus

import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppPickerActivity : AppCompatActivity() {

    private lateinit var adapter: AppAdapter
    private lateinit var progressBar: ProgressBar
    /**
     * allApps holds every loaded app and is what gets saved. displayApps is the filtered list the
     * adapter holds, so it is changed in place and never replaced.
     */
    private val allApps = mutableListOf<AppInfo>()
    private val displayApps = mutableListOf<AppInfo>()
    /**
     * Any extra other than "timer" selects the schedule keys, both when loading and when saving.
     */
    private var selectionType: String = "timer"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_picker)

        selectionType = intent.getStringExtra("selection_type") ?: "timer"
        
        val rvApps = findViewById<RecyclerView>(R.id.rvApps)
        val btnDone = findViewById<Button>(R.id.btnDone)
        val searchBox = findViewById<EditText>(R.id.searchApps)
        progressBar = findViewById(R.id.progressBar)

        rvApps.layoutManager = LinearLayoutManager(this)
        adapter = AppAdapter(displayApps)
        rvApps.adapter = adapter

        // Load the app list in the background, then show it
        lifecycleScope.launch {
            progressBar.visibility = View.VISIBLE
            loadInstalledApps()
            displayApps.clear()
            // Matching is a case-insensitive substring test. An empty query matches every name, so
            // with no text typed all loaded apps are shown.
            val query = searchBox.text.toString().lowercase(Locale.getDefault())
            displayApps.addAll(allApps.filter { it.name.lowercase(Locale.getDefault()).contains(query) })
            adapter.notifyDataSetChanged()
            progressBar.visibility = View.GONE
        }

        searchBox.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val query = s.toString().lowercase(Locale.getDefault())
                displayApps.clear()
                // An empty query restores the full list. A search typed before loading finishes is
                // applied again once the list has loaded.
                if (query.isEmpty()) displayApps.addAll(allApps)
                else displayApps.addAll(allApps.filter { it.name.lowercase(Locale.getDefault()).contains(query) })
                adapter.notifyDataSetChanged()
            }
        })

        // Pressing Done before loading finishes keeps the saved selection, because allApps is still
        // empty.
        btnDone.setOnClickListener {
            if (progressBar.visibility == View.GONE) saveSelection()
            finish()
        }
    }

    // Runs on the IO dispatcher; the result is whether allApps changed
    suspend fun loadInstalledApps(): Boolean {
        return withContext(Dispatchers.IO) {
            val pm = packageManager
            // The loop keeps only apps that have a launcher intent and skips this app itself.
            val packages = pm.getInstalledApplications(PackageManager.GET_META_DATA)
            val prefs = getSharedPreferences("focus_prefs", MODE_PRIVATE)
            val key = if (selectionType == "timer") "timer_apps" else "schedule_apps"
            // An entry starts selected when its package name is in the saved set for the current
            // selection type.
            val savedSelection = prefs.getStringSet(key, emptySet()) ?: emptySet()
            
            val tempApps = ArrayList<AppInfo>()

            for (app in packages) {
                if (app.packageName == packageName) continue
                try {
                    if (pm.getLaunchIntentForPackage(app.packageName) != null) {
                        val name = app.loadLabel(pm).toString()
                        val icon = app.loadIcon(pm)
                        val isSelected = savedSelection.contains(app.packageName)
                        tempApps.add(AppInfo(name, app.packageName, icon, isSelected))
                    }
                } catch (e: Exception) { }
            }
            
            // Sorting compares labels as they are, so it is case-sensitive: "Zoom" sorts before
            // "calendar".
            tempApps.sortBy { it.name }
            
            // allApps is replaced on the main thread because the search watcher and saveSelection
            // read it there.
            withContext(Dispatchers.Main) {
                allApps.clear()
                allApps.addAll(tempApps)
            }
        }
    }

    private fun saveSelection() {
        // Packages are saved as a set and names as one comma-separated string. For example,
        // selecting Camera and Maps gives "Camera, Maps", and selecting nothing gives "No apps
        // selected".
        val selected = allApps.filter { it.isSelected }
        val packages = selected.map { it.packageName }.toSet()
        val names = if (selected.isEmpty()) "No apps selected" else selected.joinToString(", ") { it.name }

        val prefs = getSharedPreferences("focus_prefs", MODE_PRIVATE).edit()
        if (selectionType == "timer") {
            prefs.putStringSet("timer_apps", packages)
            prefs.putString("timer_apps_names", names)
        } else {
            prefs.putStringSet("schedule_apps", packages)
            prefs.putString("schedule_apps_names", names)
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // finish() can follow right after.
        prefs.apply()
    }
}
