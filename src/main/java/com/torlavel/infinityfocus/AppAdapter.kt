/*
 * Shows a fixed list of AppInfo rows, each with icon, label and check box, and writes every check
 * box change straight back into that row's AppInfo.isSelected. Callers then read the selection
 * from the same list they passed in.
 */
package com.torlavel.infinityfocus

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * apps is read by position on each bind, so a change to an item's isSelected shows the next time
 * its row is bound.
 */
class AppAdapter(
    private val apps: List<AppInfo>
) : RecyclerView.Adapter<AppAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imgIcon: ImageView = view.findViewById(R.id.imgAppIcon)
        val txtName: TextView = view.findViewById(R.id.txtAppName)
        val chkApp: CheckBox = view.findViewById(R.id.chkApp)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val app = apps[position]
        holder.imgIcon.setImageDrawable(app.icon)
        holder.txtName.text = app.name

        // The listener is cleared first, so showing a recycled row does not change another app.
        holder.chkApp.setOnCheckedChangeListener(null)
        holder.chkApp.isChecked = app.isSelected
        // The new listener captures only this row's app, so the next bind of this holder replaces
        // it with one for the newly shown app.
        holder.chkApp.setOnCheckedChangeListener { _, isChecked -> app.isSelected = isChecked }
    }

    override fun getItemCount() = apps.size
}
