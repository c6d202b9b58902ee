/*
 * Employee home tab. onViewCreated builds the session and sync helpers and binds the views.
 * refreshFigures then fills the greeting, the latest payslip line and the sync figures, and
 * onResume calls it each time the tab becomes visible.
 */
package com.example.epayslip.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.example.epayslip.PayslipSyncService
import com.example.epayslip.R
import com.example.epayslip.SessionManager
import com.google.android.material.textview.MaterialTextView

class DashboardFragment : Fragment() {

    private lateinit var sessionManager: SessionManager
    private lateinit var syncService: PayslipSyncService

    private lateinit var welcomeText: MaterialTextView
    private lateinit var periodText: MaterialTextView
    private lateinit var syncStatusText: MaterialTextView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        sessionManager = SessionManager(requireContext())
        // Both helpers and the views are set here. refreshFigures uses all of them, so it must not
        // run before onViewCreated.
        syncService = PayslipSyncService(requireContext())

        welcomeText = view.findViewById(R.id.welcomeText)
        periodText = view.findViewById(R.id.periodText)
        syncStatusText = view.findViewById(R.id.syncStatusText)
    }

    override fun onResume() {
        super.onResume()
        // Read on every resume so payslips synced in the meantime show up
        refreshFigures()
    }

    /**
     * Reads the greeting, the latest payslip and the local count; MainActivity also calls it when
     * a download finishes while the Dashboard is showing
     */
    fun refreshFigures() {
        welcomeText.text = "Welcome, ${sessionManager.getFullName()}!"
        // A null result from getMostRecentPayslipInfo shows "None yet" instead.
        periodText.text = "Latest payslip: ${syncService.getMostRecentPayslipInfo() ?: "None yet"}"
        syncStatusText.text = syncService.getSyncStatistics()
    }
}
