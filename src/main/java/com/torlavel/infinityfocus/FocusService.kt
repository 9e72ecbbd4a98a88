/*
 * Runs as an accessibility service that watches which package is on screen and reacts by sending
 * the user home or covering the screen with a full-screen overlay. Each event passes through
 * onAccessibilityEvent in a fixed order of checks: settings screens mentioning DNS, the penalty
 * block, the keyword shield in browsers, and then the schedule, timer and delay rules read from
 * the focus_prefs SharedPreferences. Overlay buttons feed back into state. The delay screen starts
 * a timed session through handleSessionClick, and when that session ends checkAndShowTakeMeOut
 * decides whether to show the take-me-out screen. All delayed work and overlay removal run on one
 * main-thread Handler.
 */
package com.torlavel.infinityfocus

import android.accessibilityservice.AccessibilityService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.Toast

import androidx.core.app.NotificationCompat

class FocusService : AccessibilityService() {

    companion object {
        /**
         * Id of the ongoing notification passed to startForeground; CHANNEL_ID must match the
         * channel created in startPersistentNotification.
         */
        const val NOTIFICATION_ID = 2002
        const val CHANNEL_ID = "foreground_service_channel"

        /**
         * Companion fields are shared by the whole process, not one service instance. endTime is
         * compared with System.currentTimeMillis, so it holds epoch milliseconds, and 0 means no
         * timer.
         */
        var isTimerRunning = false
        var endTime: Long = 0
    }

    /**
     * Every posted and delayed block runs on the main thread, so the state flags below are changed
     * there once work is posted.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var overlayView: View? = null
    private var windowManager: WindowManager? = null
    /**
     * Last package seen in any event; checkAndShowTakeMeOut reads it when a session ends to learn
     * which app is in front.
     */
    private var currentPackageNameOnScreen = ""

    /**
     * True while a granted session runs; it stops the delay screen from reappearing and keeps the
     * overlay from being cleared.
     */
    private var isUserInSession = false
    /**
     * Counts sessions granted since the last penalty; a request made when the count is already 3
     * starts the penalty instead.
     */
    private var sessionClickCount = 0
    private var isHardBlocked = false
    private var penaltyTimeMinutes = 10 // 10 Minute Penalty

    private var isPausedByAdmin = false
    private var volUpPressed = false
    private var volDownPressed = false

    // Holding both volume keys pauses blocking for 10 seconds.
    override fun onKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        val action = event.action

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Each flag follows its key's latest action, true on ACTION_DOWN and false on
            // ACTION_UP, so both are true only while both keys are held.
            volUpPressed = (action == KeyEvent.ACTION_DOWN)
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volDownPressed = (action == KeyEvent.ACTION_DOWN)
        }

        if (volUpPressed && volDownPressed) {
            // The guard stops repeated key events from posting more toasts and more 10000 ms
            // resets while a pause is running.
            if (!isPausedByAdmin) {
                isPausedByAdmin = true
                removeOverlay()
                handler.post { Toast.makeText(applicationContext, "⚠️ ADMIN MODE: 10s PAUSE", Toast.LENGTH_SHORT).show() }
                handler.postDelayed({ isPausedByAdmin = false }, 10000)
            }
            // Returning true consumes the key event, so the volume does not change while both keys
            // are held.
            return true
        }
        return super.onKeyEvent(event)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        // The pause only gates this method; penalty and session timers already posted keep
        // running.
        if (isPausedByAdmin) return
        val packageName = event.packageName?.toString() ?: return
        currentPackageNameOnScreen = packageName
        val prefs = getSharedPreferences("focus_prefs", Context.MODE_PRIVATE)

        // DNS lock on settings screens
        if (packageName.contains("settings")) {
            // getAllText lowercases the screen text, so "DNS" in any letter case matches.
            val screenText = getAllText(rootInActiveWindow)
            if (screenText.contains("dns")) {
                performGlobalAction(GLOBAL_ACTION_HOME)
                handler.post { Toast.makeText(this, "DNS Settings are Locked! 🔒", Toast.LENGTH_SHORT).show() }
                return
            }
        }

        // Hard block during a penalty
        val timerApps = prefs.getStringSet("timer_apps", emptySet()) ?: emptySet()
        // This check and the two before it run for every event type, not only window changes.
        if (isHardBlocked && timerApps.contains(packageName)) {
            performGlobalAction(GLOBAL_ACTION_HOME)
            return
        }

        // Smart Shield keyword block in browsers
        val isSmartShieldActive = prefs.getBoolean("porn_blocker_active", false)

        if (isSmartShieldActive && (packageName.contains("chrome") || packageName.contains("browser"))) {
            val allScreenText = getAllText(rootInActiveWindow)

            // Keywords to block
            val keywords = listOf("porn", "xvid", "sex", "xxx")

            // Logic to find forbidden words
            if (keywords.any { allScreenText.contains(it) }) {
                // The null check keeps a new content event from inflating the same overlay again
                // while one is showing.
                if (overlayView == null) showOverlay(R.layout.activity_privacy_error)
                return // Stop processing this event immediately
            }
        }

        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || event.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            val scheduleApps = prefs.getStringSet("schedule_apps", emptySet()) ?: emptySet()
            val isChallengeActive = prefs.getBoolean("is_challenge_active", false)

            // Schedule apps are checked before the timer, so an app in both sets gets the schedule
            // overlay.
            if (isChallengeActive && scheduleApps.contains(packageName)) {
                if (overlayView == null) showOverlay(R.layout.activity_block_schedule)
                return
            }

            // Example: with isTimerRunning true and endTime 1000 ms after now, timer apps are sent
            // home; once now reaches endTime they fall through to the delay screen below.
            val isTimerActive = isTimerRunning && endTime > 0 && System.currentTimeMillis() < endTime
            if (isTimerActive && timerApps.contains(packageName)) {
                performGlobalAction(GLOBAL_ACTION_HOME)
                return
            }

            if (!isTimerActive && timerApps.contains(packageName)) {
                // During a session the app opens without the delay screen.
                if (!isUserInSession && overlayView == null) showOverlay(R.layout.delay_screen)
                return
            }

            if (!timerApps.contains(packageName) && !scheduleApps.contains(packageName) && !isUserInSession) {
                // Events from this app's own package leave the overlay in place.
                if (packageName != "com.torlavel.infinityfocus") {
                    removeOverlay()
                }
            }
        }
    }

    /**
     * Example: handleSessionClick(5) with a count of 1 raises it to 2 and ends the session after 5
     * × 60000 = 300000 ms. With a count of 3 it sets the hard block for 10 × 60000 = 600000 ms
     * instead.
     */
    private fun handleSessionClick(minutes: Int) {
        removeOverlay()
        // Posted, so the decision runs after removeOverlay's queued removal.
        handler.post {
            // BLOCK if they already used their 3 free chances
            if (sessionClickCount >= 3) {
                isHardBlocked = true
                performGlobalAction(GLOBAL_ACTION_HOME)
                Toast.makeText(this, "Penalty Active! 🚫", Toast.LENGTH_LONG).show()

                // UNLOCK after penalty time
                handler.postDelayed({
                    isHardBlocked = false
                    sessionClickCount = 0 // Reset count so they get 3 more later
                }, penaltyTimeMinutes * DateUtils.MINUTE_IN_MILLIS)

            } else {
                // ALLOW if they have chances left
                sessionClickCount++
                isUserInSession = true

                // Timer to end of session (e.g., 5 or 15 mins)
                handler.postDelayed({
                    isUserInSession = false
                    checkAndShowTakeMeOut()
                }, minutes * DateUtils.MINUTE_IN_MILLIS)
            }
        }
    }

    private fun checkAndShowTakeMeOut() {
        val prefs = getSharedPreferences("focus_prefs", Context.MODE_PRIVATE)
        val timerApps = prefs.getStringSet("timer_apps", emptySet()) ?: emptySet()
        // If the user left the timer app during the session, nothing is shown.
        if (timerApps.contains(currentPackageNameOnScreen)) {
            showOverlay(R.layout.take_me_out)
        } else {
            isUserInSession = false
        }
    }

    private fun showOverlay(layoutId: Int) {
        // The removal is queued while the new view is assigned below at once, so the queued block
        // removes only the old view and leaves overlayView pointing at the new one.
        if (overlayView != null) removeOverlay()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        try {
            // The null parent is needed because the view goes straight into the WindowManager, not
            // into a view hierarchy.
            overlayView = inflater.inflate(layoutId, null)
            // TYPE_ACCESSIBILITY_OVERLAY lets the accessibility service draw over other apps.
            // FLAG_NOT_FOCUSABLE keeps key input going to the window beneath while touches land on
            // the overlay.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
            )

            overlayView?.apply {
                // Each layout holds only some of these buttons; findViewById returns null for the
                // rest, so listeners are attached only to buttons that are present.
                findViewById<Button>(R.id.btn_close)?.setOnClickListener { removeOverlay(); performGlobalAction(GLOBAL_ACTION_HOME) }
                findViewById<Button>(R.id.btnGoBack)?.setOnClickListener { removeOverlay(); performGlobalAction(GLOBAL_ACTION_HOME) }
                findViewById<Button>(R.id.btn_take_me_out)?.setOnClickListener {
                    removeOverlay()
                    isUserInSession = false
                    performGlobalAction(GLOBAL_ACTION_HOME)
                }
                findViewById<Button>(R.id.btn_extra_time)?.setOnClickListener {
                    removeOverlay()
                    // Grants one more minute, 60000 ms, after which the same end-of-session check
                    // runs again.
                    isUserInSession = true
                    handler.postDelayed({
                        isUserInSession = false
                        checkAndShowTakeMeOut()
                    }, DateUtils.MINUTE_IN_MILLIS)
                }

                // Every press goes through handleSessionClick, which counts it toward the penalty.
                findViewById<Button>(R.id.btn_5min)?.setOnClickListener { handleSessionClick(5) }
                findViewById<Button>(R.id.btn_15min)?.setOnClickListener { handleSessionClick(15) }

                findViewById<Button>(R.id.btn_stop_protection)?.setOnClickListener {
                    removeOverlay()
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/Aq5WXmQQooo"))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
            }
            // Any failure in inflating or adding the view is printed and swallowed, so event
            // handling carries on with no overlay shown.
            windowManager?.addView(overlayView, params)
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun removeOverlay() {
        // Removal runs on the main thread, and the view is taken when it is queued, so an overlay
        // shown after the call stays.
        val view = overlayView
        handler.post {
            if (view != null) {
                try { windowManager?.removeView(view) } catch (e: Exception) {}
                if (overlayView === view) overlayView = null
            }
        }
    }

    /**
     * Walks the node tree depth-first with an explicit stack rather than recursion. It joins every
     * node's text with spaces, so words from separate nodes do not run together.
     */
    private fun getAllText(nodeInfo: AccessibilityNodeInfo?): String {
        if (nodeInfo == null) return ""
        val sb = StringBuilder()
        val stack = java.util.ArrayDeque<AccessibilityNodeInfo>()
        stack.push(nodeInfo)
        while (!stack.isEmpty()) {
            val node = stack.pop()
            if (node.text != null) { sb.append(node.text).append(" ") }
            for (i in 0 until node.childCount) {
                node.getChild(i)?.let { stack.push(it) }
            }
        }
        // Lowercasing with Locale.ROOT lets the lowercase keyword and "dns" checks match any
        // letter case, whatever the device locale.
        return sb.toString().lowercase(java.util.Locale.ROOT)
    }

    override fun onInterrupt() {}
    /**
     * START_STICKY asks the system to recreate the service after it is killed, and each start
     * posts the foreground notification again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int { startPersistentNotification(); return START_STICKY }

    private fun startPersistentNotification() {
        // Notification channels exist only from API 26; IMPORTANCE_LOW shows the notification
        // without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Focus Active", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle("Infinity Focus").setContentText("Shield Active").setSmallIcon(android.R.drawable.ic_lock_idle_lock).setOngoing(true).build()
        startForeground(NOTIFICATION_ID, notification)
    }
}
