/*
 * Self-registration for employees. performRegistration trims the form, clears old errors and
 * checks the fields in a fixed order, returning at the first failure. When every check passes, it
 * disables the button and creates a Firebase Auth account. It then writes employees/<uid> with
 * role employee and status pending, signs the new user out and closes. Either failure step logs
 * the error, shows a toast and restores the button for another try.
 */
package com.example.epayslip

import android.os.Bundle
import android.util.Log
import android.util.Patterns
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class RegistrationActivity : AppCompatActivity() {
    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseDatabase

    private lateinit var firstNameLayout: TextInputLayout
    private lateinit var middleNameLayout: TextInputLayout
    private lateinit var lastNameLayout: TextInputLayout
    private lateinit var idNoLayout: TextInputLayout
    private lateinit var emailLayout: TextInputLayout
    private lateinit var passwordLayout: TextInputLayout
    private lateinit var confirmPasswordLayout: TextInputLayout
    private lateinit var firstNameEditText: TextInputEditText
    private lateinit var middleNameEditText: TextInputEditText
    private lateinit var lastNameEditText: TextInputEditText
    private lateinit var idNoEditText: TextInputEditText
    private lateinit var emailEditText: TextInputEditText
    private lateinit var passwordEditText: TextInputEditText
    private lateinit var confirmPasswordEditText: TextInputEditText
    private lateinit var registerButton: MaterialButton
    private lateinit var loginLink: MaterialTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        auth = FirebaseAuth.getInstance()
        db = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app")

        initializeViews()
        setupClickListeners()
    }

    private fun initializeViews() {
        firstNameLayout = findViewById(R.id.firstNameLayout)
        middleNameLayout = findViewById(R.id.middleNameLayout)
        lastNameLayout = findViewById(R.id.lastNameLayout)
        idNoLayout = findViewById(R.id.idNoLayout)
        emailLayout = findViewById(R.id.emailLayout)
        passwordLayout = findViewById(R.id.passwordLayout)
        confirmPasswordLayout = findViewById(R.id.confirmPasswordLayout)
        firstNameEditText = findViewById(R.id.firstNameEditText)
        middleNameEditText = findViewById(R.id.middleNameEditText)
        lastNameEditText = findViewById(R.id.lastNameEditText)
        idNoEditText = findViewById(R.id.idNoEditText)
        emailEditText = findViewById(R.id.emailEditText)
        passwordEditText = findViewById(R.id.passwordEditText)
        confirmPasswordEditText = findViewById(R.id.confirmPasswordEditText)
        registerButton = findViewById(R.id.registerButton)
        loginLink = findViewById(R.id.loginLink)
    }

    private fun setupClickListeners() {
        registerButton.setOnClickListener { performRegistration() }
        // LoginActivity stays below this screen, so finishing returns to sign-in.
        loginLink.setOnClickListener { finish() }
    }

    private fun performRegistration() {
        val firstName = firstNameEditText.text.toString().trim()
        // The middle name is optional: it is never checked, and an empty value is still saved in
        // the record.
        val middleName = middleNameEditText.text.toString().trim()
        val lastName = lastNameEditText.text.toString().trim()
        val idNo = idNoEditText.text.toString().trim()
        val email = emailEditText.text.toString().trim()
        val password = passwordEditText.text.toString().trim()
        val confirmPassword = confirmPasswordEditText.text.toString().trim()

        // All errors are cleared first, so a corrected field loses its old message even when a
        // later field fails.
        firstNameLayout.error = null
        middleNameLayout.error = null
        lastNameLayout.error = null
        idNoLayout.error = null
        emailLayout.error = null
        passwordLayout.error = null
        confirmPasswordLayout.error = null

        // Checks run top to bottom and stop at the first failure. Example: with the last name
        // empty and the email malformed, only the last name error shows.
        if (firstName.isEmpty()) {
            firstNameLayout.error = "First name is required"
            return
        }
        if (lastName.isEmpty()) {
            lastNameLayout.error = "Last name is required"
            return
        }
        if (idNo.isEmpty()) {
            idNoLayout.error = "ID number is required"
            return
        }
        if (email.isEmpty()) {
            emailLayout.error = "Email is required"
            return
        }
        // EMAIL_ADDRESS checks the format only; Firebase Auth can still reject the address, for
        // example if it is already in use.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailLayout.error = "Please enter a valid email"
            return
        }
        if (password.isEmpty()) {
            passwordLayout.error = "Password is required"
            return
        }
        // Six characters is the minimum Firebase Auth accepts for email-password accounts, so
        // shorter passwords stop here instead of failing at the server.
        if (password.length < 6) {
            passwordLayout.error = "Password must be at least 6 characters"
            return
        }
        if (confirmPassword.isEmpty()) {
            confirmPasswordLayout.error = "Please confirm your password"
            return
        }
        // Both values were trimmed, so entries that differ only in leading or trailing spaces
        // count as equal.
        if (password != confirmPassword) {
            confirmPasswordLayout.error = "Passwords do not match"
            return
        }

        // Disabling the button blocks further taps from starting a second account creation while
        // the first is running.
        registerButton.isEnabled = false
        registerButton.text = "Creating Account..."

        // Passing the activity scopes the listener to it, so the callback is removed if the
        // activity stops first.
        auth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(this) { task ->
                val user = auth.currentUser
                // After a successful creation Firebase Auth has signed the new user in, so
                // currentUser is the account just made.
                if (task.isSuccessful && user != null) {
                    // The fields ViewEmployeesActivity, LoginActivity and the profile read.
                    val employee = hashMapOf<String, Any>(
                        "uid" to user.uid,
                        "firstName" to firstName,
                        "middleName" to middleName,
                        "lastName" to lastName,
                        "idNo" to idNo,
                        "email" to email,
                        "role" to "employee",
                        "status" to "pending",
                        "createdAt" to System.currentTimeMillis()
                    )
                    // The record is keyed by the Auth uid, which is what links the account to its
                    // employee data.
                    db.reference.child("employees").child(user.uid).setValue(employee)
                        .addOnSuccessListener {
                            Log.d("RegistrationActivity", "Employee ${user.uid} registered, pending approval")
                            // Signing out leaves no active session for an account still pending
                            // approval.
                            auth.signOut()
                            Toast.makeText(this, "Registration successful! Your account is pending admin approval.", Toast.LENGTH_LONG).show()
                            finish()
                        }
                        .addOnFailureListener { e ->
                            Log.e("RegistrationActivity", "Failed to save employee: ${e.message}")
                            Toast.makeText(this, "Registration failed: ${e.message}", Toast.LENGTH_LONG).show()
                            // At this point the Auth account already exists and stays signed in
                            // without an employees record.
                            registerButton.isEnabled = true
                            registerButton.text = "Register"
                        }
                } else {
                    // Account creation failures from Firebase Auth land here, and the toast shows
                    // Firebase's own message.
                    Log.e("RegistrationActivity", "Account creation failed: ${task.exception?.message}")
                    Toast.makeText(this, "Registration failed: ${task.exception?.message}", Toast.LENGTH_LONG).show()
                    registerButton.isEnabled = true
                    registerButton.text = "Register"
                }
            }
    }
}
