/*
 * Shows a screen with a toolbar titled "System Logs" and an up arrow, and sends the up arrow
 * through the normal back handling.
 */
package com.example.epayslip

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar

class SystemLogsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_logs)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "System Logs"
    }

    override fun onSupportNavigateUp(): Boolean {
        // Returning true tells the action bar that the up press was handled here.
        onBackPressed()
        return true
    }
}
