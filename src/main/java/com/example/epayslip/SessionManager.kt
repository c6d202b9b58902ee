package com.example.epayslip

import android.content.Context
import android.content.SharedPreferences

/**
 * All session and profile values live in one private preferences file.
 */
class SessionManager(private val context: Context) {
    
    private val sharedPreferences: SharedPreferences = 
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    /**
     * One Editor is reused for every write. Each method ends with apply(), which updates the
     * in-memory values at once and writes to disk in the background.
     */
    private val editor: SharedPreferences.Editor = sharedPreferences.edit()
    
    companion object {
        private const val PREF_NAME = "EPayslipSession"
        private const val KEY_IS_LOGGED_IN = "isLoggedIn"
        private const val KEY_USER_ID = "userId"
        private const val KEY_USER_ROLE = "userRole"
        private const val KEY_USER_EMAIL = "userEmail"
        
        // Profile data keys
        private const val KEY_FIRST_NAME = "firstName"
        private const val KEY_MIDDLE_NAME = "middleName"
        private const val KEY_LAST_NAME = "lastName"
        private const val KEY_ID_NO = "idNo"
        private const val KEY_DEPARTMENT = "department"
        private const val KEY_PROFILE_LAST_SYNC = "profileLastSync"
    }
    
    /**
     * Create a new login session
     */
    fun createLoginSession(userId: String, userRole: String, userEmail: String) {
        editor.putBoolean(KEY_IS_LOGGED_IN, true)
        editor.putString(KEY_USER_ID, userId)
        editor.putString(KEY_USER_ROLE, userRole)
        editor.putString(KEY_USER_EMAIL, userEmail)
        editor.apply()
    }
    
    /**
     * Check if user is logged in
     */
    fun isLoggedIn(): Boolean {
        return sharedPreferences.getBoolean(KEY_IS_LOGGED_IN, false)
    }
    
    /**
     * Get user ID
     */
    fun getUserId(): String? {
        return sharedPreferences.getString(KEY_USER_ID, null)
    }
    
    /**
     * Get user role
     */
    fun getUserRole(): String? {
        return sharedPreferences.getString(KEY_USER_ROLE, null)
    }
    
    /**
     * Get user email
     */
    fun getUserEmail(): String? {
        return sharedPreferences.getString(KEY_USER_EMAIL, null)
    }
    
    /**
     * Clear session (logout)
     */
    fun clearSession() {
        // Removes every key in the file, profile included. Afterwards hasProfileData is false and
        // isProfileDataStale is true.
        editor.clear()
        editor.apply()
    }
    
    /**
     * Logout user and clear session
     */
    fun logout() {
        clearSession()
        // The employee id PayslipSyncService prefers must not carry over to the next user
        context.getSharedPreferences("epayslip_prefs", Context.MODE_PRIVATE).edit().remove("employee_id").apply()
    }
    
    /**
     * Save profile data to local storage
     */
    fun saveProfileData(firstName: String, middleName: String, lastName: String, idNo: String, department: String) {
        editor.putString(KEY_FIRST_NAME, firstName)
        editor.putString(KEY_MIDDLE_NAME, middleName)
        editor.putString(KEY_LAST_NAME, lastName)
        editor.putString(KEY_ID_NO, idNo)
        editor.putString(KEY_DEPARTMENT, department)
        editor.putLong(KEY_PROFILE_LAST_SYNC, System.currentTimeMillis())
        editor.apply()
    }
    
    /**
     * Get first name from local storage
     */
    fun getFirstName(): String? {
        return sharedPreferences.getString(KEY_FIRST_NAME, null)
    }
    
    /**
     * Get middle name from local storage
     */
    fun getMiddleName(): String? {
        return sharedPreferences.getString(KEY_MIDDLE_NAME, null)
    }
    
    /**
     * Get last name from local storage
     */
    fun getLastName(): String? {
        return sharedPreferences.getString(KEY_LAST_NAME, null)
    }
    
    /**
     * Get ID number from local storage
     */
    fun getIdNo(): String? {
        return sharedPreferences.getString(KEY_ID_NO, null)
    }
    
    /**
     * Get department from local storage
     */
    fun getDepartment(): String? {
        return sharedPreferences.getString(KEY_DEPARTMENT, null)
    }
    
    /**
     * Get full name from local storage
     */
    fun getFullName(): String {
        val firstName = getFirstName() ?: ""
        val middleName = getMiddleName() ?: ""
        val lastName = getLastName() ?: ""
        // Empty parts are dropped, e.g. ("First", "", "Last") gives "First Last". If every part is
        // empty, the result is "User".
        return listOf(firstName, middleName, lastName).filter { it.isNotEmpty() }.joinToString(" ").ifEmpty { "User" }
    }
    
    /**
     * Check if profile data is available locally
     */
    fun hasProfileData(): Boolean {
        // Only first and last name are required. Stored empty strings still count as present.
        return getFirstName() != null && getLastName() != null
    }
    
    /**
     * Get last sync time for profile data
     */
    fun getProfileLastSync(): Long {
        // 0 means never synced, so any elapsed time counts as stale.
        return sharedPreferences.getLong(KEY_PROFILE_LAST_SYNC, 0)
    }
    
    /**
     * Check if profile data is stale (older than maxAgeHours, 24 by default)
     */
    fun isProfileDataStale(maxAgeHours: Int = 24): Boolean {
        val lastSync = getProfileLastSync()
        val currentTime = System.currentTimeMillis()
        // The hours-to-seconds step runs in Int before the Long multiply. 24 h gives 86,400,000
        // ms, and values above 596,523 hours overflow.
        val maxAgeMs = maxAgeHours * 60 * 60 * 1000L
        // If the clock is set back before lastSync, the difference is negative and the data counts
        // as fresh.
        return (currentTime - lastSync) > maxAgeMs
    }
}
