/*
 * Shows a fixed number of calendar day cells numbered from 1. Cells before daysPassed are drawn
 * struck through and dimmed, and the rest are drawn plain. updateStrikes can change the struck
 * count later and redraws every cell.
 */
package com.torlavel.infinityfocus

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class CalendarAdapter(
    private val totalDays: Int,
    private var daysPassed: Int
) : RecyclerView.Adapter<CalendarAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtDay: TextView = view.findViewById(R.id.txtDayNumber)
        val imgStrike: ImageView = view.findViewById(R.id.imgStrike)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_calendar_day, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Positions are zero-based, so position 0 shows day 1. With daysPassed 3, days 1 to 3 are
        // struck.
        holder.txtDay.text = (position + 1).toString()

        // Days already passed show the strike image and a dimmed number
        if (position < daysPassed) {
            holder.imgStrike.visibility = View.VISIBLE
            holder.txtDay.alpha = 0.3f
        } else {
            // Remaining days are just numbers
            holder.imgStrike.visibility = View.GONE
            holder.txtDay.alpha = 1.0f
        }
    }

    override fun getItemCount() = totalDays

    // Updates how many days are struck out and redraws the list
    fun updateStrikes(newDaysPassed: Int) {
        daysPassed = newDaysPassed
        // A full refresh is used because any number of cells may switch state.
        notifyDataSetChanged()
    }
}
