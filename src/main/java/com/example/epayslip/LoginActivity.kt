/*
 * Signs a user in with Firebase email and password authentication, then reads that user's record
 * under employees/<uid> in the Realtime Database to decide their role and whether they may enter.
 * onCreate skips the form entirely when SessionManager already holds a session; otherwise it logs
 * connectivity, binds the views and wires the two click handlers. performLogin validates input,
 * disables the button, arms a 15-second main-thread timeout, and on success saves the session,
 * profile fields and a role/employee id in the "ePayslipPrefs" preferences before starting the
 * sync service and opening the next screen. Paths that keep the user on this screen re-enable the
 * button and restore its "Sign In" text.
 */
package com.example.epayslip

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Patterns
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class LoginActivity : AppCompatActivity() {
    /**
     * Holds the login session across launches; onCreate reads it to skip this screen, and
     * performLogin writes to it after a successful sign-in.
     */
    private lateinit var sessionManager: SessionManager

    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseDatabase

    private lateinit var emailLayout: TextInputLayout
    private lateinit var passwordLayout: TextInputLayout
    private lateinit var emailEditText: TextInputEditText
    private lateinit var passwordEditText: TextInputEditText
    private lateinit var loginButton: MaterialButton
    private lateinit var registerLink: MaterialTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        auth = FirebaseAuth.getInstance()
        // Every database read in this class, both the connectivity check and the employees lookup,
        // goes through this instance bound to the given URL.
        db = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app")

        sessionManager = SessionManager(this)

        // Check if user is already logged in
        if (sessionManager.isLoggedIn()) {
            // Only the exact role "admin" opens AdminActivity; any other stored value opens
            // MainActivity.
            val intent = if (sessionManager.getUserRole() == "admin") {
                Intent(this, AdminActivity::class.java)
            } else {
                Intent(this, MainActivity::class.java)
            }
            // Clearing the task means Back from the destination screen does not return to this
            // login screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            // Returning here leaves the lateinit view fields unassigned, so nothing below may
            // touch them on this path.
            finish()
            return
        }

        // The connectivity result is only logged and does not gate the sign-in attempt.
        testFirebaseConnection()

        initializeViews()
        setupClickListeners()
    }

    private fun testFirebaseConnection() {
        // ".info/connected" is the Firebase path reporting the client's connection state; a
        // single-value read reports it once at that moment and is never updated afterwards.
        val connectedRef = db.getReference(".info/connected")
        connectedRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing value is treated as disconnected.
                val connected = snapshot.getValue(Boolean::class.java) ?: false
                Log.d("LoginActivity", "Firebase connection check: connected=$connected")
            }

            override fun onCancelled(error: DatabaseError) {
                Log.e("LoginActivity", "Firebase connectivity listener cancelled: ${error.message}")
                Toast.makeText(this@LoginActivity, "Firebase connectivity issue: ${error.message}", Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun initializeViews() {
        emailLayout = findViewById(R.id.emailLayout)
        passwordLayout = findViewById(R.id.passwordLayout)
        emailEditText = findViewById(R.id.emailEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        loginButton = findViewById(R.id.loginButton)
        registerLink = findViewById(R.id.registerLink)
    }

    private fun setupClickListeners() {
        loginButton.setOnClickListener { performLogin() }
        registerLink.setOnClickListener { navigateToRegistration() }
    }

    /**
     * Checks run in order (empty email, empty password, email format) and stop at the first
     * failure, so only one field shows an error. The password is trimmed as well, so "  secret "
     * is sent as "secret".
     */
    private fun performLogin() {
        val email = emailEditText.text.toString().trim()
        val password = passwordEditText.text.toString().trim()

        // Clearing both errors first removes messages left over from a previous attempt.
        emailLayout.error = null
        passwordLayout.error = null

        if (email.isEmpty()) {
            emailLayout.error = "Email is required"
            return
        }
        if (password.isEmpty()) {
            passwordLayout.error = "Password is required"
            return
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailLayout.error = "Please enter a valid email"
            return
        }

        // The disabled state doubles as the "request in flight" flag that the timeout runnable
        // checks.
        loginButton.isEnabled = false
        loginButton.text = "Signing In..."

        // Add timeout mechanism
        val timeoutHandler = Handler(Looper.getMainLooper())
        // Acts only if the button is still disabled; if a listener has already re-enabled it, the
        // runnable does nothing.
        val timeoutRunnable = Runnable {
            if (!loginButton.isEnabled) {
                Log.e("LoginActivity", "Login timeout - resetting button")
                loginButton.isEnabled = true
                loginButton.text = "Sign In"
                Toast.makeText(this, "Login timeout. Please try again.", Toast.LENGTH_LONG).show()
            }
        }
        // 15000 ms is 15 seconds; both Firebase listeners remove this callback as soon as they
        // run.
        timeoutHandler.postDelayed(timeoutRunnable, 15000) // 15 seconds timeout

        auth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) { task ->
                // Cancel timeout
                timeoutHandler.removeCallbacks(timeoutRunnable)
                
                if (task.isSuccessful) {
                    val user = auth.currentUser
                    if (user != null) {
                        Log.d("LoginActivity", "Firebase Auth successful for user: ${user.uid}")
                        
                        // Each user's record is keyed by their auth uid under "employees".
                        val userRef = db.reference.child("employees").child(user.uid)
                        userRef.get().addOnSuccessListener { snapshot ->
                            Log.d("LoginActivity", "Database query successful")
                            val userId = user.uid
                            val userEmail = user.email ?: ""
                            
                            if (snapshot != null && snapshot.exists()) {
                                // A missing role defaults to "employee" and a missing status to
                                // "pending", so a record with no status field is blocked as
                                // pending.
                                val role = snapshot.child("role").getValue(String::class.java) ?: "employee"
                                val status = snapshot.child("status").getValue(String::class.java) ?: "pending"
                                
                                Log.d("LoginActivity", "User role: $role, status: $status")
                                
                                // Only "pending" and "rejected" are blocked; any other status
                                // string, for example "approved", proceeds to the session setup
                                // below.
                                if (status == "pending" || status == "rejected") {
                                    // Signing out ensures a blocked account does not keep a
                                    // Firebase Auth session.
                                    auth.signOut()
                                    Toast.makeText(this, if (status == "pending") "Your account is pending approval. Please wait for admin approval before logging in."
                                        else "Your registration was rejected. Please contact the administrator.", Toast.LENGTH_LONG).show()
                                    loginButton.isEnabled = true
                                    loginButton.text = "Sign In"
                                    return@addOnSuccessListener
                                }
                                
                                sessionManager.createLoginSession(userId, role, userEmail)
                                // Store employee ID and profile details
                                run {
                                    // Missing name or department fields become empty strings
                                    // before being handed to saveProfileData.
                                    val empId = extractEmployeeId(snapshot)
                                    val first = snapshot.child("firstName").value?.toString() ?: ""
                                    val middle = snapshot.child("middleName").value?.toString() ?: ""
                                    val last = snapshot.child("lastName").value?.toString() ?: ""
                                    val deptDesc = snapshot.child("departmentDescription").value?.toString() ?: ""
                                    sessionManager.saveProfileData(first, middle, last, empId, deptDesc)
                                }
                                // Removing the key when no id is found keeps an id left by an
                                // earlier user from persisting. Any exception is swallowed so that
                                // login continues.
                                try {
                                    val prefs = getSharedPreferences("ePayslipPrefs", MODE_PRIVATE)
                                    val editor = prefs.edit()
                                    val employeeId = extractEmployeeId(snapshot)
                                    if (employeeId.isNotEmpty()) {
                                        editor.putString("stored_employee_id", employeeId)
                                    } else {
                                        editor.remove("stored_employee_id")
                                    }
                                    editor.putString("stored_user_role", role)
                                    editor.apply()
                                } catch (_: Exception) {}
                                
                                // The sync service is started before navigation, on each
                                // successful path.
                                startBackgroundSyncService()
                                
                                val intent = if (role == "admin") {
                                    Intent(this, AdminActivity::class.java)
                                } else {
                                    Intent(this, MainActivity::class.java)
                                }
                                
                                // capitalize() uppercases the first letter, so "admin" is shown as
                                // "Admin".
                                Toast.makeText(this, "Login successful! Welcome ${role.capitalize()}", Toast.LENGTH_SHORT).show()
                                startActivity(intent)
                                finish()
                            } else {
                                // Without a record there is no status check at all; the user
                                // enters as "employee" and any stored employee id is cleared.
                                Log.d("LoginActivity", "User document doesn't exist, treating as regular user")
                                sessionManager.createLoginSession(userId, "employee", userEmail)
                                try {
                                    getSharedPreferences("ePayslipPrefs", MODE_PRIVATE)
                                        .edit()
                                        .remove("stored_employee_id")
                                        .putString("stored_user_role", "employee")
                                        .apply()
                                } catch (_: Exception) {}
                                startBackgroundSyncService()
                                
                                val intent = Intent(this, MainActivity::class.java)
                                
                                Toast.makeText(this, "Login successful!", Toast.LENGTH_SHORT).show()
                                startActivity(intent)
                                finish()
                            }
                        }.addOnFailureListener { exception ->
                            Log.e("LoginActivity", "Database query failed: ${exception.message}")
                            
                            // When the database read fails, the user is still logged in as
                            // "employee". This branch does not touch stored_employee_id, so any
                            // previously saved value stays.
                            val userId = user.uid
                            val userEmail = user.email ?: ""
                            
                            sessionManager.createLoginSession(userId, "employee", userEmail)
                            startBackgroundSyncService()
                            
                            try {
                                getSharedPreferences("ePayslipPrefs", MODE_PRIVATE)
                                    .edit()
                                    .putString("stored_user_role", "employee")
                                    .apply()
                            } catch (_: Exception) {}
                            
                            val intent = Intent(this, MainActivity::class.java)
                            
                            Toast.makeText(this, "Login successful! (Database error: ${exception.message})", Toast.LENGTH_SHORT).show()
                            startActivity(intent)
                            finish()
                        }
                    } else {
                        // The button is reset, but no message is shown to the user on this path.
                        Log.e("LoginActivity", "User is null after successful authentication")
                        loginButton.isEnabled = true
                        loginButton.text = "Sign In"
                    }
                } else {
                    // Matches substrings of the exception message, and the first match wins; for
                    // example, a message containing "network" yields the connection hint. Anything
                    // unmatched shows the raw message.
                    val errorMessage = when {
                        task.exception?.message?.contains("no user record") == true -> "User not found. Please register first or check your email."
                        task.exception?.message?.contains("password is invalid") == true -> "Wrong password. Please try again."
                        task.exception?.message?.contains("network") == true -> "Network error. Check your internet connection."
                        else -> "Login failed: ${task.exception?.message}"
                    }
                    Log.e("LoginActivity", "Authentication failed: ${task.exception?.message}")
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
                    loginButton.isEnabled = true
                    loginButton.text = "Sign In"
                }
            }
            .addOnFailureListener { exception ->
                // Cancel timeout
                timeoutHandler.removeCallbacks(timeoutRunnable)
                
                // On a failed task this listener runs in addition to the completion listener
                // above.
                Log.e("LoginActivity", "Firebase Auth onFailure: ${exception.message}")
                Toast.makeText(this, "Network error: ${exception.message}", Toast.LENGTH_LONG).show()
                loginButton.isEnabled = true
                loginButton.text = "Sign In"
            }
    }

    /**
     * This screen is not finished here, so Back from registration returns to the login form.
     */
    private fun navigateToRegistration() {
        val intent = Intent(this, RegistrationActivity::class.java)
        startActivity(intent)
    }

    private fun startBackgroundSyncService() {
        // Any exception from startService is logged and ignored, so login and navigation still go
        // ahead.
        try {
            val serviceIntent = Intent(this, PayslipBackgroundSyncService::class.java)
            startService(serviceIntent)
            Log.d("LoginActivity", "Background sync service started")
        } catch (e: Exception) {
            Log.e("LoginActivity", "Failed to start background sync service: ${e.message}")
        }
    }

    // Attempt to read employee ID from common key variations
    private fun extractEmployeeId(snapshot: DataSnapshot): String {
        // Check root-level known keys
        val candidatesRoot = listOf(
            "idNo",
            "employeeId", "employee_id", "empId", "emp_id", "IDNo", "id",
            "employeeNumber", "employee_number"
        )
        // Keys are tried in the listed order and the first non-blank value wins, trimmed. For
        // example, idNo = "  " and employeeId = " E12 " gives "E12". An empty string means none of
        // the keys held a value.
        for (key in candidatesRoot) {
            val value = snapshot.child(key).value?.toString()
            if (!value.isNullOrBlank()) return value.trim()
        }
        
        return ""
    }
}
