/*
 * Shows the employee records stored under the "employees" node of a Firebase Realtime Database and
 * lets an admin approve or reject each one. onCreate binds the views and the adapter, then
 * loadEmployees attaches a single value listener that rebuilds the whole list on every change. A
 * row action goes through a confirmation dialog to performApproval or performRejection, which
 * write status fields back to that record. The listener is kept in a field so that reloads and
 * onDestroy can detach it from the same reference.
 */
package com.example.epayslip

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class ViewEmployeesActivity : AppCompatActivity() {

    private lateinit var db: FirebaseDatabase
    private lateinit var toolbar: MaterialToolbar
    private lateinit var employeesRecyclerView: RecyclerView
    private lateinit var emptyStateText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var employeesAdapter: EmployeesAdapter

    /**
     * Holds the one listener currently attached to "employees"; null before the first load and
     * after destruction.
     */
    private var employeesListener: ValueEventListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_employees)

        // Initialize Firebase
        val firebaseUrl = "https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app"
        // Every read and write in this activity goes through this instance.
        db = FirebaseDatabase.getInstance(firebaseUrl)

        // Views must be bound before the toolbar, adapter and loading indicator touch them, so
        // these calls must stay in this order.
        initializeViews()
        setupToolbar()
        setupRecyclerView()
        loadEmployees()
    }

    private fun initializeViews() {
        toolbar = findViewById(R.id.toolbar)
        employeesRecyclerView = findViewById(R.id.employeesRecyclerView)
        emptyStateText = findViewById(R.id.emptyStateText)
        progressBar = findViewById(R.id.progressBar)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back)
    }

    private fun setupRecyclerView() {
        // The adapter reports a row action as a string; only "approve" and "reject" lead anywhere,
        // and any other value is ignored.
        employeesAdapter = EmployeesAdapter { employee, action ->
            if (action == "approve") {
                approveEmployee(employee)
            }
            if (action == "reject") {
                rejectEmployee(employee)
            }
        }

        employeesRecyclerView.layoutManager = LinearLayoutManager(this)
        employeesRecyclerView.adapter = employeesAdapter
    }

    /**
     * Can be called again after a write; the old listener is detached first so the same callback
     * is never registered twice on the node.
     */
    fun loadEmployees() {
        showLoading(true)

        val employeesRef = db.reference.child("employees")

        employeesListener?.let { employeesRef.removeEventListener(it) }
        // A value listener runs once with the current data and then again on every change under
        // "employees", so the list updates without another call.
        employeesListener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                showLoading(false)

                val employeesList = mutableListOf<Employee>()

                // Each child key is an employee uid, and the record's fields are its children.
                for (employeeSnapshot in snapshot.children) {
                    try {
                        // Missing text fields become empty strings, and numeric fields must be
                        // stored as numbers: a rate saved as the text "500" becomes 0, and 500.75
                        // is cut to 500.
                        val employee = Employee(
                            uid = employeeSnapshot.key ?: "",
                            firstName = employeeSnapshot.child("firstName").value?.toString() ?: "",
                            lastName = employeeSnapshot.child("lastName").value?.toString() ?: "",
                            middleName = employeeSnapshot.child("middleName").value?.toString() ?: "",
                            idNo = employeeSnapshot.child("idNo").value?.toString() ?: "",
                            email = employeeSnapshot.child("email").value?.toString() ?: "",
                            role = employeeSnapshot.child("role").value?.toString() ?: "",
                            status = employeeSnapshot.child("status").value?.toString() ?: "",
                            departmentCode = employeeSnapshot.child("departmentCode").value?.toString() ?: "",
                            departmentDescription = employeeSnapshot.child("departmentDescription").value?.toString() ?: "",
                            employmentStatusCode = employeeSnapshot.child("employmentStatusCode").value?.toString() ?: "",
                            itemTitle = employeeSnapshot.child("itemTitle").value?.toString() ?: "",
                            mdStatus = employeeSnapshot.child("mdStatus").value?.toString() ?: "",
                            statusDescription = employeeSnapshot.child("statusDescription").value?.toString() ?: "",
                            dailyRate = (employeeSnapshot.child("dailyRate").value as? Number)?.toLong() ?: 0L,
                            hourlyRate = (employeeSnapshot.child("hourlyRate").value as? Number)?.toLong() ?: 0L,
                            monthlyRate = (employeeSnapshot.child("monthlyRate").value as? Number)?.toLong() ?: 0L,
                            accountNo = employeeSnapshot.child("accountNo").value?.toString() ?: "",
                            uploadedAt = employeeSnapshot.child("uploadedAt").value?.toString() ?: "",
                            createdAt = (employeeSnapshot.child("createdAt").value as? Number)?.toLong() ?: 0L
                        )
                        employeesList.add(employee)
                    } catch (e: Exception) {
                        Log.e("ViewEmployees", "Error parsing employee ${employeeSnapshot.key}: ${e.message}")
                    }
                }

                // When no record parsed, only the empty text is shown; the adapter is given a new
                // list only when at least one employee was read.
                if (employeesList.isEmpty()) {
                    showEmptyState(true)
                } else {
                    // This runs after showLoading(false), so it decides the final visibility of
                    // the list.
                    showEmptyState(false)
                    employeesAdapter.updateEmployees(employeesList)
                }

                Log.d("ViewEmployees", "Loaded ${employeesList.size} employees")
            }

            override fun onCancelled(error: DatabaseError) {
                showLoading(false)
                Log.e("ViewEmployees", "Failed to load employees: ${error.message}")
                // Read failures, such as a denied permission, end here; the spinner is hidden and
                // the list stays as it was.
                Toast.makeText(this@ViewEmployeesActivity, "Failed to load employees: ${error.message}", Toast.LENGTH_LONG).show()
            }
        }
        employeesRef.addValueEventListener(employeesListener!!)
    }

    private fun approveEmployee(employee: Employee) {
        MaterialAlertDialogBuilder(this)
            .setTitle("✅ Confirm Approval")
            .setMessage("Are you sure you want to approve ${employee.firstName} ${employee.lastName}?\n\nThis will grant them access to the system.")
            .setPositiveButton("Approve") { _, _ ->
                performApproval(employee)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun rejectEmployee(employee: Employee) {
        MaterialAlertDialogBuilder(this)
            .setTitle("❌ Confirm Rejection")
            .setMessage("Are you sure you want to reject ${employee.firstName} ${employee.lastName}?\n\nThis will prevent them from accessing the system.")
            .setPositiveButton("Reject") { _, _ ->
                performRejection(employee)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun performApproval(employee: Employee) {
        // updateChildren writes only these three keys, so every other field of the record is left
        // as it is.
        val updates = hashMapOf<String, Any>(
            "status" to "approved",
            "mdStatus" to "A",
            "statusDescription" to "Active"
        )

        db.reference.child("employees")
            .child(employee.uid)
            .updateChildren(updates)
            .addOnSuccessListener {
                Log.d("ViewEmployees", "Employee ${employee.uid} approved successfully")
                // The success and failure callbacks are delivered on the main thread, so showing a
                // Toast here is allowed.
                Toast.makeText(this, "Employee ${employee.firstName} ${employee.lastName} approved successfully", Toast.LENGTH_SHORT).show()
                // Re-attaches the listener and shows the spinner again until the next snapshot
                // arrives.
                loadEmployees()
            }
            .addOnFailureListener { e ->
                Log.e("ViewEmployees", "Failed to approve employee: ${e.message}")
                Toast.makeText(this, "Failed to approve employee: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    private fun performRejection(employee: Employee) {
        // Mirrors the approval update with the rejected values; the record is marked, not removed.
        val updates = hashMapOf<String, Any>(
            "status" to "rejected",
            "mdStatus" to "R",
            "statusDescription" to "Rejected"
        )

        db.reference.child("employees")
            .child(employee.uid)
            .updateChildren(updates)
            .addOnSuccessListener {
                Log.d("ViewEmployees", "Employee ${employee.uid} rejected successfully")
                Toast.makeText(this, "Employee ${employee.firstName} ${employee.lastName} rejected", Toast.LENGTH_SHORT).show()
                loadEmployees()
            }
            .addOnFailureListener { e ->
                Log.e("ViewEmployees", "Failed to reject employee: ${e.message}")
                Toast.makeText(this, "Failed to reject employee: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    private fun showLoading(show: Boolean) {
        // The spinner and the list are never shown at the same time.
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        employeesRecyclerView.visibility = if (show) View.GONE else View.VISIBLE
    }

    private fun showEmptyState(show: Boolean) {
        emptyStateText.visibility = if (show) View.VISIBLE else View.GONE
        // Shares the list's visibility with showLoading; whichever of the two is called last wins.
        employeesRecyclerView.visibility = if (show) View.GONE else View.VISIBLE
    }

    override fun onSupportNavigateUp(): Boolean {
        // Makes the toolbar's up arrow behave like the back button.
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching the listener stops later snapshots from updating views of a destroyed
        // activity.
        employeesListener?.let {
            db.reference.child("employees").removeEventListener(it)
        }
        employeesListener = null
    }
}
