/*
 * Runs a started Android service that watches the whole "payslips" node in Firebase Realtime
 * Database and asks PayslipSyncService to sync all payslips for the user on each change. onCreate
 * sets up the database, auth, local database helper and sync service before any start request
 * arrives. Each onStartCommand registers a single listener, kept in realtimeListener, and
 * onDestroy removes it. Binding is refused, so the service runs only through start requests.
 */
package com.example.epayslip

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

class PayslipBackgroundSyncService : Service() {

    private lateinit var db: FirebaseDatabase
    private lateinit var auth: FirebaseAuth
    private lateinit var localDb: LocalDatabaseHelper
    private lateinit var syncService: PayslipSyncService
    private var realtimeListener: ValueEventListener? = null

    override fun onCreate() {
        super.onCreate()
        Log.d("BackgroundSync", "Service created")
        db = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app")
        auth = FirebaseAuth.getInstance()
        localDb = LocalDatabaseHelper(this)
        syncService = PayslipSyncService(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("BackgroundSync", "Service started")
        startRealtimeSync()
        // After a kill, the system recreates the service and calls onStartCommand again with a
        // null intent, which registers the listener again. A start while running replaces the
        // listener.
        return START_STICKY // This ensures the service restarts if killed
    }

    private fun startRealtimeSync() {
        val uid = auth.currentUser?.uid
        if (uid == null) {
            Log.e("BackgroundSync", "No authenticated user")
            // With no signed-in user nothing new is registered. stopSelf leads to onDestroy, which
            // removes any listener left from an earlier start.
            stopSelf()
            return
        }

        Log.d("BackgroundSync", "Starting realtime sync for user: $uid")

        // Listen for real-time changes in payslips, dropping the listener of an earlier start
        realtimeListener?.let { db.reference.child("payslips").removeEventListener(it) }
        // addValueEventListener returns the listener it was given, so keeping it here lets a later
        // start or onDestroy detach that exact instance.
        realtimeListener = db.reference.child("payslips")
            .addValueEventListener(object : ValueEventListener {
                // This fires once with the current data right after registration and again on any
                // change anywhere under "payslips". Each call starts a full sync, whatever
                // changed.
                override fun onDataChange(snapshot: DataSnapshot) {
                    Log.d("BackgroundSync", "Realtime update detected: ${snapshot.childrenCount} payslips")
                    
                    // Sync all payslips for the user
                    syncService.syncAllPayslipsForUser(object : PayslipSyncService.SyncCallback {
                        override fun onSyncStarted() {
                            Log.d("BackgroundSync", "Background sync started")
                        }

                        override fun onSyncCompleted(syncedCount: Int) {
                            Log.d("BackgroundSync", "Background sync completed. Synced $syncedCount payslips")
                        }

                        override fun onSyncError(error: String) {
                            Log.e("BackgroundSync", "Background sync error: $error")
                        }
                    })
                }

                override fun onCancelled(error: DatabaseError) {
                    Log.e("BackgroundSync", "Realtime listener cancelled: ${error.message}")
                }
            })
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Removing the listener stops database callbacks from reaching a service that no longer
     * exists.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d("BackgroundSync", "Service destroyed")
        realtimeListener?.let { listener ->
            db.reference.child("payslips").removeEventListener(listener)
        }
    }
}
