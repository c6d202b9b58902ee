/*
 * Shows a list of SimplePayslip records in a RecyclerView, with one inflated item_simple_payslip
 * row per payslip. updatePayslips swaps in a whole new list and redraws every row.
 * onBindViewHolder hands the payslip at a position to its holder, which fills in the period
 * description, the Day 15/Day 30 label and the ID number. The holder is an inner class, so its
 * button's click handler can read the adapter's current list and pass the tapped payslip to the
 * callback given to the constructor.
 */
package com.example.epayslip

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

class PayslipAdapter(
    private val onPayslipClick: (SimplePayslip) -> Unit
) : RecyclerView.Adapter<PayslipAdapter.PayslipViewHolder>() {

    /**
     * Only updatePayslips replaces this list, and the adapter never changes its items in place.
     */
    private var payslips = listOf<SimplePayslip>()

    /**
     * notifyDataSetChanged rebinds every visible row, because the adapter does not work out which
     * items differ between the old and new lists.
     */
    fun updatePayslips(newPayslips: List<SimplePayslip>) {
        payslips = newPayslips
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PayslipViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_simple_payslip, parent, false)
        return PayslipViewHolder(view)
    }

    override fun onBindViewHolder(holder: PayslipViewHolder, position: Int) {
        val payslip = payslips[position]
        holder.bind(payslip)
    }

    override fun getItemCount(): Int = payslips.size

    /**
     * Each holder looks up its views once, when it is created. Every later bind reuses those
     * references.
     */
    inner class PayslipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val periodText: MaterialTextView = itemView.findViewById(R.id.periodText)
        private val type1530Text: MaterialTextView = itemView.findViewById(R.id.type1530Text)
        private val idNoText: MaterialTextView = itemView.findViewById(R.id.idNoText)
        private val typeLabelText: MaterialTextView = itemView.findViewById(R.id.typeLabelText)
        private val viewDetailsButton: MaterialButton = itemView.findViewById(R.id.viewDetailsButton)

        init {
            // Debug: Check if views are found
            Log.d("PayslipViewHolder", "Views found - periodText: ${periodText != null}, type1530Text: ${type1530Text != null}, idNoText: ${idNoText != null}, typeLabelText: ${typeLabelText != null}, viewDetailsButton: ${viewDetailsButton != null}")

            viewDetailsButton.setOnClickListener {
                // The position is read when the button is clicked rather than when the row is
                // bound, so it points at the row's current item. NO_POSITION means the holder is
                // no longer tied to an item, for example during a removal or a pending data
                // change, and the click is ignored.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onPayslipClick(payslips[position])
                }
            }
        }

        fun bind(payslip: SimplePayslip) {
            Log.d("PayslipAdapter", "Binding payslip: periodMonth=${payslip.periodMonth}, periodYear=${payslip.periodYear}, type1530=${payslip.type1530}")
            
            // Set period text with full description
            val fullDescription = payslip.getFullPeriodDescription()
            Log.d("PayslipAdapter", "Full description: $fullDescription")
            periodText.text = fullDescription
            
            // Debug: Show actual type1530 value
            Log.d("PayslipAdapter", "Type1530 value: ${payslip.type1530}")
            Log.d("PayslipAdapter", "Type1530 raw text: ${payslip.type1530}")
            
            // Strip quotes and spaces from both ends, then compare case-insensitively
            val cleanValue = payslip.type1530.trim('"', ' ', '\'')
            Log.d("PayslipAdapter", "Clean value after trim: '$cleanValue'")
            // Lowercasing does not change digits, so only exact "15" or "30" reach the first two
            // branches. A value like "15.0" goes to the else branch and is shown as "Day 15.0".
            val normalizedType1530 = cleanValue.lowercase()
            Log.d("PayslipAdapter", "About to compare cleanValue: '$cleanValue' with lowercase: '$normalizedType1530'")
            
            // Set Day 15 or Day 30 label based on Type1530 field
            when (normalizedType1530) {
                "15" -> {
                    Log.d("PayslipAdapter", "Processing 15 - setting label without highlighting")
                    typeLabelText.text = "Day 15"
                    // Keep the amount styling neutral (no highlight)
                    type1530Text.setTextColor(itemView.context.getColor(android.R.color.black))
                    type1530Text.setBackgroundColor(itemView.context.getColor(android.R.color.transparent))
                    type1530Text.setPadding(0, 0, 0, 0)
                    type1530Text.text = "15"
                    Log.d("PayslipAdapter", "Set type1530Text to: 15")
                }
                "30" -> {
                    Log.d("PayslipAdapter", "Processing 30 - setting label without highlighting")
                    typeLabelText.text = "Day 30"
                    // Keep the amount styling neutral (no highlight)
                    type1530Text.setTextColor(itemView.context.getColor(android.R.color.black))
                    type1530Text.setBackgroundColor(itemView.context.getColor(android.R.color.transparent))
                    type1530Text.setPadding(0, 0, 0, 0)
                    type1530Text.text = "30"
                    Log.d("PayslipAdapter", "Set type1530Text to: 30")
                }
                else -> {
                    Log.d("PayslipAdapter", "Processing other value: $cleanValue - falling to else case")
                    // Handle other values or empty
                    if (cleanValue.isNotEmpty()) {
                        typeLabelText.text = "Day $cleanValue"
                    } else {
                        typeLabelText.text = "Day N/A"
                    }
                    // Default styling with gray text (not highlighted)
                    type1530Text.setTextColor(itemView.context.getColor(android.R.color.darker_gray))
                    type1530Text.setBackgroundColor(itemView.context.getColor(android.R.color.transparent))
                    type1530Text.setPadding(0, 0, 0, 0)
                    // The amount view shows the same fallback, so an empty value reads "N/A" in
                    // grey.
                    type1530Text.text = cleanValue.ifEmpty { "N/A" }
                    Log.d("PayslipAdapter", "Set type1530Text to: ${cleanValue.ifEmpty { "N/A" }}")
                }
            }
            
            // Set ID number
            idNoText.text = payslip.idNo
        }
    }
}
