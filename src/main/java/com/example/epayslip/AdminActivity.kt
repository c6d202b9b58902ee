/*
 * Admin dashboard screen that first checks the stored session. Without a logged-in user it sends
 * the user to LoginActivity and stops before any view is bound. Otherwise it binds the toolbar and
 * drawer and fills the drawer header from SessionManager. Drawer items open the employee, payslip
 * and log screens or log out. Logout clears the session, then signs out of Firebase, then
 * redirects the same way as the missing-session case.
 */
package com.example.epayslip

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView
import com.google.firebase.auth.FirebaseAuth

class AdminActivity : AppCompatActivity() {
    private lateinit var sessionManager: SessionManager
    private lateinit var auth: FirebaseAuth

    private lateinit var toolbar: MaterialToolbar
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin)

        auth = FirebaseAuth.getInstance()
        sessionManager = SessionManager(this)

        // On this path initializeViews and setupDrawer never run, so the lateinit view fields stay
        // unset and nothing after the redirect may read them.
        if (!sessionManager.isLoggedIn()) {
            redirectToLogin()
            return
        }

        initializeViews()
        setupDrawer()
    }

    private fun initializeViews() {
        toolbar = findViewById(R.id.toolbar)
        drawerLayout = findViewById(R.id.drawerLayout)
        navigationView = findViewById(R.id.navigationView)
    }

    private fun setupDrawer() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = "Admin Dashboard"

        val toggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawerLayout.addDrawerListener(toggle)
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState()

        val header = navigationView.getHeaderView(0)
        header.findViewById<TextView>(R.id.adminNameText).text = sessionManager.getFullName()
        // A null email shows as empty text rather than the word null.
        header.findViewById<TextView>(R.id.adminEmailText).text = sessionManager.getUserEmail() ?: ""

        navigationView.setNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_view_employees -> startActivity(Intent(this, ViewEmployeesActivity::class.java))
                R.id.nav_view_payslips -> startActivity(Intent(this, ViewPayslipsActivity::class.java))
                R.id.nav_system_logs -> startActivity(Intent(this, SystemLogsActivity::class.java))
                R.id.nav_logout -> logout()
            }
            // The drawer closes after every item, logout included, and returning true marks the
            // selection as handled.
            drawerLayout.closeDrawer(GravityCompat.START)
            true
        }
    }

    private fun logout() {
        sessionManager.logout()
        auth.signOut()
        redirectToLogin()
    }

    private fun redirectToLogin() {
        val intent = Intent(this, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back on the login screen cannot
        // reach the admin screens again.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
