/*
 * Shows employees in a RecyclerView, one item_employee row each, and turns approve and reject taps
 * into calls to the callback given at construction, passing the employee and the string "approve"
 * or "reject". updateEmployees replaces the whole list and redraws every row, and onBindViewHolder
 * reads that list by position. Each row works out an approval state from three status fields, then
 * picks its status label and visible buttons from that state.
 */
package com.example.epayslip

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton

class EmployeesAdapter(
    private val onActionClick: (Employee, String) -> Unit
) : RecyclerView.Adapter<EmployeesAdapter.EmployeeViewHolder>() {

    /**
     * Starts empty, so getItemCount is 0 until updateEmployees is called; the adapter keeps the
     * list reference it is given.
     */
    private var employees: List<Employee> = emptyList()

    fun updateEmployees(newEmployees: List<Employee>) {
        employees = newEmployees
        // This is a full redraw with no item diffing, so every visible row is rebound even if only
        // one entry changed.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmployeeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_employee, parent, false)
        return EmployeeViewHolder(view)
    }

    override fun onBindViewHolder(holder: EmployeeViewHolder, position: Int) {
        val employee = employees[position]
        holder.bind(employee)
    }

    override fun getItemCount(): Int = employees.size

    /**
     * Looks up its child views once when created and reuses them on each bind.
     */
    inner class EmployeeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val employeeNameText: TextView = itemView.findViewById(R.id.employeeNameText)
        private val idNoText: TextView = itemView.findViewById(R.id.idNoText)
        private val emailText: TextView = itemView.findViewById(R.id.emailText)
        private val statusText: TextView = itemView.findViewById(R.id.statusText)
        private val roleText: TextView = itemView.findViewById(R.id.roleText)
        private val approveButton: MaterialButton = itemView.findViewById(R.id.approveButton)
        private val rejectButton: MaterialButton = itemView.findViewById(R.id.rejectButton)

        fun bind(employee: Employee) {
            employeeNameText.text = employee.getFullName()
            idNoText.text = "ID: ${employee.idNo}"
            emailText.text = employee.email
            // Capitalizes only the first letter, e.g. "admin" shows as "Admin"; a blank role
            // leaves nothing after "Role: ".
            val roleDisplay = if (employee.role.isNotBlank()) employee.role.replaceFirstChar { it.uppercase() } else ""
            // Normalize and check multiple possible field names for status
            val statusRaw = employee.status.trim().lowercase()
            val mdStatusRaw = employee.mdStatus.trim().lowercase()
            val statusDescRaw = employee.statusDescription.trim().lowercase()

            // Debug logging to help trace status values
            Log.d("ViewEmployees", "Employee ${employee.uid} status fields -> status='${employee.status}', mdStatus='${employee.mdStatus}', statusDescription='${employee.statusDescription}'")

            // Determine if employee is already approved or rejected using multiple fields
            val approvedValues = setOf("approved", "active", "a", "1", "true")
            val rejectedValues = setOf("rejected", "r", "0", "false")

            // A field matches only after trim and lowercase, e.g. a status of " Active " counts as
            // approved. Approval is tested first, so if one field reads "approved" and another
            // reads "rejected", the row is treated as approved.
            val isApproved = listOf(statusRaw, mdStatusRaw, statusDescRaw).any { it in approvedValues }
            val isRejected = listOf(statusRaw, mdStatusRaw, statusDescRaw).any { it in rejectedValues }
            val isPending = statusRaw == "pending" || mdStatusRaw == "p" || statusDescRaw == "pending"

            // Display human-friendly status label
            val statusLabel = if (isApproved) "Approved" else if (isRejected) "Rejected" else "Pending"
            // Any value that is in neither set, including an empty one, falls through to Pending.
            statusText.text = "Status: $statusLabel"
            roleText.text = "Role: $roleDisplay"

            // Set button visibility and text
            if (isApproved) {
                // Views are recycled, so each branch sets both buttons' visibility to undo the
                // state a previous row left.
                approveButton.visibility = View.GONE
                rejectButton.visibility = View.GONE
            } else if (isRejected) {
                // show approve button so admin can approve again if needed
                approveButton.visibility = View.VISIBLE
                rejectButton.visibility = View.GONE
                // This sends the same "approve" action as a pending row does; only the label
                // differs.
                approveButton.text = "Re-approve"
                approveButton.isEnabled = true
            } else {
                // Pending default
                approveButton.visibility = View.VISIBLE
                rejectButton.visibility = View.VISIBLE
                approveButton.text = "Approve"
                approveButton.isEnabled = true
                rejectButton.isEnabled = true
            }

            // Set click listeners
            approveButton.setOnClickListener {
                // Listeners are replaced on each bind so they capture the employee now shown in
                // this row.
                onActionClick(employee, "approve")
            }

            rejectButton.setOnClickListener {
                onActionClick(employee, "reject")
            }
        }
    }
}
