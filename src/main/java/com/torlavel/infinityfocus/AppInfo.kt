package com.torlavel.infinityfocus

import android.graphics.drawable.Drawable

// One launchable app in the picker; isSelected follows its check box.
data class AppInfo(
    val name: String,
    val packageName: String,
    val icon: Drawable,
    var isSelected: Boolean
)
