/*
 * Profile tab. It shows cached profile fields from SessionManager right away and queries Firebase
 * only when the cache is missing or stale. A successful read saves the fields back into the
 * session and redraws, so later openings can use the cache. Logout clears the local session, signs
 * out of Firebase and restarts at LoginActivity with a cleared task.
 */
package com.example.epayslip.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.example.epayslip.LoginActivity
import com.example.epayslip.R
import com.example.epayslip.SessionManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class ProfileFragment : Fragment() {

    private lateinit var auth: FirebaseAuth
    private lateinit var db: FirebaseDatabase
    private lateinit var sessionManager: SessionManager

    private lateinit var userNameText: MaterialTextView
    private lateinit var userEmailText: MaterialTextView
    private lateinit var userIdNoText: MaterialTextView
    private lateinit var userDepartmentText: MaterialTextView
    private lateinit var logoutButton: MaterialButton

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        auth = FirebaseAuth.getInstance()
        db = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app")
        sessionManager = SessionManager(requireContext())

        userNameText = view.findViewById(R.id.userNameText)
        userEmailText = view.findViewById(R.id.userEmailText)
        userIdNoText = view.findViewById(R.id.userIdNoText)
        userDepartmentText = view.findViewById(R.id.userDepartmentText)
        logoutButton = view.findViewById(R.id.logoutButton)

        logoutButton.setOnClickListener { logout() }

        // Cached values show first, so the screen is not blank while a refresh is running.
        showProfile()
        if (!sessionManager.hasProfileData() || sessionManager.isProfileDataStale()) {
            refreshProfile()
        }
    }

    private fun showProfile() {
        userNameText.text = sessionManager.getFullName()
        // A null email, id or department shows as empty text after its label instead of the word
        // null.
        userEmailText.text = sessionManager.getUserEmail() ?: ""
        userIdNoText.text = "ID No: ${sessionManager.getIdNo() ?: ""}"
        userDepartmentText.text = "Department: ${sessionManager.getDepartment() ?: ""}"
    }

    /**
     * Reads employees/<uid> and stores it in the session before showing it again.
     */
    private fun refreshProfile() {
        // The Firebase user's uid is used first, then the stored session id. With neither, nothing
        // is fetched and the cached view stays as it is.
        val uid = auth.currentUser?.uid ?: sessionManager.getUserId() ?: return
        db.reference.child("employees").child(uid).get()
            .addOnSuccessListener { snapshot ->
                if (snapshot != null && snapshot.exists()) {
                    // Runs only when the record exists, so a missing record leaves the cache
                    // untouched. An absent field is saved as an empty string, and
                    // departmentDescription becomes the department shown.
                    sessionManager.saveProfileData(
                        snapshot.child("firstName").value?.toString() ?: "",
                        snapshot.child("middleName").value?.toString() ?: "",
                        snapshot.child("lastName").value?.toString() ?: "",
                        snapshot.child("idNo").value?.toString() ?: "",
                        snapshot.child("departmentDescription").value?.toString() ?: ""
                    )
                    showProfile()
                }
            }
            .addOnFailureListener { e ->
                Log.e("ProfileFragment", "Failed to load profile: ${e.message}")
            }
    }

    private fun logout() {
        // The session is cleared before sign-out and navigation. The cleared task keeps Back from
        // returning to this tab.
        sessionManager.logout()
        auth.signOut()
        val intent = Intent(requireContext(), LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        requireActivity().finish()
    }
}
