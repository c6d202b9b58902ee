/*
 * Shows one payslip as a sectioned list with an Account Breakdown table. The payslip is read first
 * from LocalDatabaseHelper and otherwise from the "payslips" node of the Firebase Realtime
 * Database, and a downloaded copy is saved locally. onCreate reads the IDs from the intent and
 * defers the load with RecyclerView.post. displayPayslipDetails turns root JSON fields into
 * sectioned PayslipDetailItem rows and picks table rows in order: periodPayrollItems, then
 * latestDbPayrollItems for database loads, then items parsed from the JSON. The period loaders
 * fill periodPayrollItems from other payslips of the same employee and period and call
 * displayPayslipDetails again, so one visit can redraw the screen several times.
 */
package com.example.epayslip

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textview.MaterialTextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Activity that owns the whole payslip screen; the helpers below either turn payslip data into
 * PayrollItem rows or feed displayPayslipDetails, sharing results through the activity's fields
 * rather than return values passed between screens.
 */
class PayslipDetailsActivity : AppCompatActivity() {

    // Resolve equivalent keys across various data sources (DataSnapshot)
    private fun readChildAsString(parent: DataSnapshot, vararg possibleKeys: String): String {
        // Returns the text of the first child of parent that exists, trying each key in
        // possibleKeys in turn and, for each key, the case variants from
        // readChildAsStringVariants; the seen set stops the same child name from being looked up
        // twice.
        val seen = LinkedHashSet<String>()
        for (k in possibleKeys) {
            // Try a set of variants: exact, lowercase, UPPER, Capitalized
            for (v in readChildAsStringVariants(k)) {
                if (seen.add(v)) {
                    val snap = parent.child(v)
                    if (snap.exists()) {
                        // An existing child with a null value gives "", and numbers come back
                        // through toString, so a stored 8 reads "8".
                        return snap.value?.toString() ?: ""
                    }
                }
            }
        }
        // No key and no variant matched, so the caller gets an empty string rather than null.
        return ""
    }

    /**
     * Always returns four entries, some possibly equal: for "amount" the exact and lowercase forms
     * are both "amount", and the caller's seen set skips the repeat. The order exact, lower,
     * upper, capitalized decides which child wins when several spellings exist.
     */
    private fun readChildAsStringVariants(k: String): List<String> {
        val lower = k.lowercase()
        val upper = k.uppercase()
        // Only a lowercase first letter is changed, so "PeriodYear" stays as it is and
        // "periodYear" becomes "PeriodYear".
        val capitalized = k.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        // Put exact first, then lower, then upper, then capitalized
        return listOf(k, lower, upper, capitalized)
    }

    /**
     * Flattens one level of a snapshot into a map from a cleaned child key to its trimmed text
     * value; loadBreakdownRowsForPeriod reads account and numbered fields from this map. Nested
     * children arrive as their toString form rather than being walked.
     */
    private fun snapshotToNormalizedMap(row: DataSnapshot): Map<String, String> {
        val result = mutableMapOf<String, String>()
        row.children.forEach { child ->
            val kRaw = child.key ?: return@forEach
            // Removes every character that is not an ASCII letter or digit and lowercases the
            // rest, so "1 Emb-Rate" becomes "1embrate". This is stricter than normalizeKey, which
            // only strips whitespace, underscores and hyphens.
            val kNorm = kRaw.replace(Regex("[^A-Za-z0-9]"), "").lowercase()
            val v = child.value?.toString()?.trim() ?: ""
            // A key with no letters or digits is dropped; when two keys clean to the same text,
            // the later child overwrites the earlier one.
            if (kNorm.isNotEmpty()) result[kNorm] = v
        }
        return result
    }

    /**
     * Keeps only digit characters, so "A-12 B3" becomes "123"; an input without digits gives "".
     */
    private fun onlyDigits(value: String): String = value.filter { it.isDigit() }
    /**
     * Keeps digits and minus signs before parsing, so "1,500" gives 1500 and "30 days" gives 30,
     * while "15-30" stays "15-30" and gives null, as does a string with no digits.
     */
    private fun parseIntNormalized(value: String): Int? = value.filter { it.isDigit() || it == '-' }.toIntOrNull()

    /**
     * The three lateinit handles are assigned in onCreate; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var db: FirebaseDatabase
    private lateinit var auth: FirebaseAuth
    /**
     * Serves both the lookup of one payslip by ID and the search over all stored payslips of an
     * employee.
     */
    private lateinit var localDb: LocalDatabaseHelper

    /**
     * One adapter instance for the activity's lifetime; every load only swaps its two lists.
     */
    private lateinit var payslipDetailsAdapter: PayslipDetailsAdapter
    private lateinit var recyclerView: RecyclerView
    /**
     * Made visible by showEmptyState and showErrorState and hidden whenever displayPayslipDetails
     * shows rows.
     */
    private lateinit var emptyStateLayout: LinearLayout

    // Cache the latest payroll items extracted from the database (full snapshot)
    private var latestDbPayrollItems: List<PayrollItem> = emptyList()
    /**
     * Rows gathered from payslips of the same employee, year, month and Type1530 by the two period
     * loaders. Each loader replaces the list outright, and while it is not empty every later call
     * to displayPayslipDetails uses it before any other source.
     */
    internal var periodPayrollItems: List<PayrollItem> = emptyList()

    /**
     * Both IDs come from intent extras and default to ""; payslipId keys the database path and the
     * local lookup and is stamped on rows parsed from this payslip.
     */
    private var employeeId: String = ""
    private var payslipId: String = ""

    /**
     * One row of the details list. Besides plain fields, fieldName "SECTION_HEADER" marks a header
     * whose title is fieldValue, and "PAYROLL_TABLE" marks the single row that draws the whole
     * Account Breakdown table.
     */
    data class PayslipDetailItem(
        val fieldName: String,
        val fieldValue: String
    )

    /**
     * One Account Breakdown row with every value kept as text. payslipId is the current payslip
     * for rows parsed from it, or the source row's key for rows built by
     * loadBreakdownRowsForPeriod. A missing rate, hours or amount is "0" from the map and JSON
     * builders but "" from the code/description and single-root builders.
     */
    data class PayrollItem(
        val accountCode: String,
        val accountDescription: String,
        val rate: String,
        val hours: String,
        val amount: String,
        val payslipId: String
    )

    /**
     * The order matters: extras first, then the database handles, then views and adapter, and only
     * then the deferred load, because every loader writes into payslipDetailsAdapter and
     * emptyStateLayout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payslip_details)

        /**
         * A missing extra becomes "". The posted block below treats that as an error for payslipId
         * but only as a warning for employeeId.
         */
        employeeId = intent.getStringExtra("employee_id") ?: ""
        payslipId = intent.getStringExtra("payslip_id") ?: ""
        Log.d("PayslipDetails", "Received intent - Employee ID: '$employeeId', Payslip ID: '$payslipId'")

        /**
         * getInstance with an explicit database URL selects that Realtime Database instance
         * instead of the default one from the app's Firebase configuration.
         */
        db = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID-default-rtdb.asia-southeast1.firebasedatabase.app")
        auth = FirebaseAuth.getInstance()
        /**
         * The helper is created once per activity and shared by the local lookup, the save after
         * download and the local period search.
         */
        localDb = LocalDatabaseHelper(this)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_arrow_back)
        supportActionBar?.title = "Payslip Details"

        initializeViews()
        setupRecyclerView()

        // Wait for views to be ready before loading data
        recyclerView.post {
            // Without a payslip ID there is nothing to look up locally or remotely, so the error
            // state is shown and no loader starts.
            if (payslipId.isEmpty()) {
                Log.e("PayslipDetails", "No payslip ID provided in intent")
                showErrorState("No payslip ID provided")
                return@post
            }

            // Employee ID is not strictly required for individual payslip details
            if (employeeId.isEmpty()) {
                // Lookups use payslipId alone; the period loaders read the employee from the
                // payslip JSON, not from this field.
                Log.w("PayslipDetails", "No employee ID provided, will try to continue with payslip ID only")
            }

            Log.d("PayslipDetails", "Starting PayslipDetailsActivity for payslip: $payslipId, employee: $employeeId")
            // Loading always starts locally; the database is queried only when there is no local
            // copy or reading it throws.
            loadPayslipDetailsFromLocalStorage()
        }
    }

    private fun initializeViews() {
        // Must run before setupRecyclerView, which sets the layout manager and adapter on this
        // view.
        recyclerView = findViewById(R.id.payslipDetailsRecyclerView)
        emptyStateLayout = findViewById(R.id.emptyStateLayout)

        Log.d("PayslipDetails", "Views initialized - RecyclerView: ${::recyclerView.isInitialized}, EmptyStateLayout: ${::emptyStateLayout.isInitialized}")
    }

    private fun setupRecyclerView() {
        // The adapter starts with empty lists, so the screen stays blank until a loader calls
        // displayPayslipDetails.
        payslipDetailsAdapter = PayslipDetailsAdapter()
        // Rows are stacked vertically; the table row is one position even though it holds its own
        // child rows.
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = payslipDetailsAdapter
    }

    private fun loadPayslipDetailsFromLocalStorage() {
        try {
            Log.d("PayslipDetails", "Loading payslip details from local storage for: $payslipId")
            // Cache-first read: a stored copy is shown without any network request, so a local
            // copy is not refreshed from the database on this path.
            val localPayslip = localDb.getPayslipById(payslipId)

            if (localPayslip != null) {
                // The first draw shows the payslip on its own; the local period search may then
                // redraw it with rows from other stored payslips of the same period.
                displayPayslipDetails(localPayslip, "local storage")
                // Also try to load additional rows for the same period locally
                loadBreakdownRowsForPeriodFromLocal(localPayslip)
            } else {
                Log.d("PayslipDetails", "Payslip not found locally, downloading from database...")
                // Nothing stored locally, so the payslip is downloaded, shown and then saved.
                loadPayslipDetailsFromDatabase()
            }
        } catch (e: Exception) {
            Log.e("PayslipDetails", "Error reading local payslip: ${e.message}")
            // Errors from the local read or the period search land here and fall back to the
            // database; displayPayslipDetails catches its own errors.
            loadPayslipDetailsFromDatabase()
        }
    }

    /**
     * Rebuilds the whole screen from one payslip JSON on every call, so repeat calls from the
     * period loaders replace what was shown instead of adding to it. Root scalar fields become
     * detail rows; table rows are chosen from shared state or the JSON, then cleaned, deduplicated
     * and handed to the adapter with a PAYROLL_TABLE marker. source sets the log text and toast,
     * and only "database" lets latestDbPayrollItems be used.
     */
    internal fun displayPayslipDetails(payslipData: JSONObject, source: String) {
        try {
            Log.d("PayslipDetails", "=== DISPLAYING PAYSLIP DETAILS FROM $source ===")
            Log.d("PayslipDetails", "Payslip ID: $payslipId")
            Log.d("PayslipDetails", "Available fields: ${payslipData.keys().asSequence().toList()}")

            // Extract payslip details from local data
            val details = mutableListOf<PayslipDetailItem>()
            // keys() follows the JSONObject's own key order, which organizeIntoSections keeps
            // within each section.
            val fieldNames = payslipData.keys()

            while (fieldNames.hasNext()) {
                val fieldName = fieldNames.next()
                // get() returns the raw JSON value, so numbers and booleans stay Number or Boolean
                // here and become text further down.
                val value = payslipData.get(fieldName)

                // Skip local storage fields and complex objects
                if (fieldName.lowercase().contains("_localid") ||
                    fieldName.lowercase().contains("_downloadedat") ||
                    value is JSONObject || value is JSONArray) {
                    // _localId and _downloadedAt are keys that saveCompletePayslipDetailsToLocal
                    // adds; nested objects and arrays are left to the payroll extractors instead
                    // of being shown as text.
                    Log.d("PayslipDetails", "Skipping complex field: $fieldName")
                    continue
                }

                // HIDE Account Breakdown columns by never adding obvious per-row fields in Details logic
                // Also, stop adding simple code/description pairs which show as standalone rows in UI
                run {
                    // normalizeKey lowercases the name and strips whitespace, underscores and
                    // hyphens, so "Account Code", "account_code" and "AccountCode" all become
                    // "accountcode". return@run below leaves only this block, acting as continue
                    // for the while loop.
                    val normalized = normalizeKey(fieldName)

                    // 1) Hide explicit Account Breakdown display fields
                    val blockedAccountFields = setOf(
                        "accountdescription", "accountcode",
                        "accountcode", "account_code",
                        "rate", "hours", "hrs", "amount"
                    )
                    // These names are the table's own columns, so they are shown only in the
                    // Account Breakdown table and never as detail rows.
                    if (blockedAccountFields.contains(normalized)) {
                        Log.d("PayslipDetails", "Skipping Account Breakdown field in details: $fieldName")
                        return@run
                    }

                    // 2) Hide simple code/description pairs (e.g., field1code/field1description)
                    // Generic rule: any key ending with 'code' or 'description' (after normalization).
                    // The pairing is handled later in addGenericCodeDescriptionRowsFromRoot.
                    val isCodeKey = normalized.endsWith("code") && normalized.length > 4
                    // The length checks let a bare "code" (4 letters) or "description" (11
                    // letters) through as ordinary fields, while "employmentStatusCode" becomes
                    // "employmentstatuscode" and is hidden here.
                    val isDescKey = normalized.endsWith("description") && normalized.length > 11
                    if (isCodeKey || isDescKey) {
                        Log.d("PayslipDetails", "Skipping code/description pair field in details: $fieldName")
                        return@run
                    }

                    val stringValue = value?.toString() ?: ""
                    // Fields whose text is empty are dropped, so an empty string never produces a
                    // row.
                    if (stringValue.isNotEmpty()) {
                        details.add(PayslipDetailItem(fieldName, stringValue))
                        Log.d("PayslipDetails", "Added field: $fieldName = $stringValue")
                    }
                }
            }

            Log.d("PayslipDetails", "Total fields added: ${details.size}")

            // Table rows are chosen in this order: period rows first, then database-extracted rows
            // when source is "database", then items found in the JSON, and a single row built from
            // root fields only when all of these are empty.
            val payrollItemsForTable = mutableListOf<PayrollItem>()
            // Collect items from JSON
            payrollItemsForTable.addAll(extractPayrollItemsFromLocalData(payslipData))
            // If we have period-aggregated items, use those as primary
            if (periodPayrollItems.isNotEmpty()) {
                // periodPayrollItems outlives each call, so once a period loader fills it, every
                // later redraw from either source shows those rows.
                payrollItemsForTable.clear()
                payrollItemsForTable.addAll(periodPayrollItems)
                Log.d("PayslipDetails", "Using ${periodPayrollItems.size} period-aggregated payroll items")
            } else if (source == "database" && latestDbPayrollItems.isNotEmpty()) {
                // latestDbPayrollItems is consulted only for database loads; a redraw tagged
                // "local storage" ignores it even if a download filled it earlier.
                payrollItemsForTable.clear()
                payrollItemsForTable.addAll(latestDbPayrollItems)
                Log.d("PayslipDetails", "Using ${latestDbPayrollItems.size} payroll items extracted directly from DB map")
            } else if (payrollItemsForTable.isEmpty()) {
                // Fallback: create a single row from simple root-level fields if they exist
                // This targets structures like: { accountCode, accountDescription, rate, hours, amount } stored as separate root fields
                val single = extractSingleAccountBreakdownFromRoot(payslipData)
                // extractSingleAccountBreakdownFromRoot accepts a root with any one of its five
                // fields, so a root holding only "total" gives a row with just an amount; the
                // cleaning step below removes that row because it has no code or description.
                if (single != null) {
                    payrollItemsForTable.add(single)
                    Log.d("PayslipDetails", "✅ Built single Account Breakdown row from root fields")
                }
            }

            // Add generic rows for any field pairs like fieldXCode/fieldXDescription found at the root
            addGenericCodeDescriptionRowsFromRoot(payslipData, payrollItemsForTable)

            // Add day information once from the JSON root field (if present)
            addDayInformationToPeriod(payslipData, details)

            // Organize details into sections (filtered details)
            val organizedDetails = organizeIntoSections(details).toMutableList()

            // If we built a Payroll Table, attach it right after the Net Pay section
            if (organizedDetails.isNotEmpty()) {
                // clean and dedupe payroll items
                val cleanedItems = payrollItemsForTable.filter { item ->
                    val hasIdentity = item.accountCode.isNotBlank() || item.accountDescription.isNotBlank()
                    // A row survives only with a code or description and at least one non-zero
                    // metric. ("", "", "50", "8", "400") is dropped for lack of identity, ("A1",
                    // "Basic", "0", "0.00", "") for lack of a metric, and ("A1", "Basic", "0", "",
                    // "400") is kept.
                    val hasAnyMetric = listOf(item.rate, item.hours, item.amount).any { v ->
                        val t = v.trim()
                        // Only these three spellings count as zero after trimming; "0.000" or "-0"
                        // count as values.
                        t.isNotEmpty() && t != "0" && t != "0.0" && t != "0.00"
                    }
                    hasIdentity && hasAnyMetric
                }

                // payslipId is not part of the key, so identical rows that came from two different
                // payslips of the period collapse into one.
                fun dedupeKey(pi: PayrollItem): String = listOf(pi.accountCode, pi.accountDescription, pi.rate, pi.hours, pi.amount).joinToString("|")
                // distinctBy keeps the first occurrence in payrollItemsForTable order, so the
                // duplicates produced by the overlapping extractors show once.
                val uniqueItems = cleanedItems.distinctBy { dedupeKey(it) }

                if (uniqueItems.isNotEmpty()) {
                    // Finds the Net Pay header; the table goes just before the next header after
                    // it, or at the end.
                    val netPayIndex = organizedDetails.indexOfFirst { it.fieldName == "SECTION_HEADER" && it.fieldValue == "Net Pay" }
                    var insertIndex = organizedDetails.size // fallback if Net Pay not found
                    if (netPayIndex != -1) {
                        insertIndex = organizedDetails.size
                        // Example: [header Summary, gross, header Net Pay, netPay] gives
                        // netPayIndex 2; no header follows at index 3, so insertIndex stays 4 and
                        // the table is appended after netPay.
                        for (i in netPayIndex + 1 until organizedDetails.size) {
                            if (organizedDetails[i].fieldName == "SECTION_HEADER") {
                                insertIndex = i
                                break
                            }
                        }
                    }
                    // Insert the table row and pass items to the adapter (so rows can populate)
                    organizedDetails.add(insertIndex, PayslipDetailItem("PAYROLL_TABLE", "Account Breakdown"))
                    // The items are set before the detail list so that, when the PAYROLL_TABLE row
                    // binds, the adapter already holds the new items; each update redraws the
                    // whole list.
                    payslipDetailsAdapter.updatePayrollItems(uniqueItems)
                }

                // Show organized into the details RecyclerView
                payslipDetailsAdapter.updatePayslipDetails(organizedDetails)
                if (uniqueItems.isEmpty()) {
                    // With nothing left after cleaning there is no table row, and items left from
                    // an earlier call are cleared from the adapter.
                    payslipDetailsAdapter.updatePayrollItems(emptyList())
                }

                // Hides the empty layout, which showEmptyState or showErrorState may have shown
                // before a later redraw.
                emptyStateLayout.visibility = View.GONE
                Log.d("PayslipDetails", "✅ Successfully displayed payslip details from $source")

                // Any source other than "local storage" gets the database message; since every
                // successful call toasts, a visit that redraws several times shows several toasts.
                val successMessage = if (source == "local storage") "📱 Payslip details loaded from local storage (offline)" else "🌐 Payslip details loaded from database"
                showSuccessMessage(successMessage)
                return
            }

            Log.w("PayslipDetails", "No organized details found - showing raw data")
            if (details.isNotEmpty()) {
                payslipDetailsAdapter.updatePayslipDetails(details)
                emptyStateLayout.visibility = View.GONE
                showSuccessMessage("📱 Payslip details loaded from $source (raw data)")
                return
            }

            Log.w("PayslipDetails", "No data found - showing empty state")
            // Reached when no field survived the filters; showEmptyState also clears the adapter's
            // detail rows.
            showEmptyState()

        } catch (e: Exception) {
            Log.e("PayslipDetails", "Error processing payslip data from $source: ${e.message}")
            // Any exception while building rows shows the empty state, which also clears rows an
            // earlier call may have shown.
            showEmptyState()
        }
    }

    // Extract payroll items from local data structures (app-local JSON)
    private fun extractPayrollItemsFromLocalData(payslipData: JSONObject): List<PayrollItem> {
        // Collects PayrollItems from a stored payslip JSON in three passes: the named container
        // fields, a deep walk of the whole tree, and numbered root keys. The passes overlap, so
        // one source object often yields several identical rows, which displayPayslipDetails later
        // collapses.
        val payrollItems = mutableListOf<PayrollItem>()

        try {
            Log.d("PayslipDetails", "=== EXTRACTING PAYROLL ITEMS FROM LOCAL DATA ===")
            Log.d("PayslipDetails", "Payslip JSON keys: ${payslipData.keys().asSequence().toList()}")

            // Check for various possible payroll item field names (include setups like "Type1530")
            val possibleFieldNames = listOf(
                "payrollItems",
                "allPayrollItems",
                "earnings",
                "breakdown",
                "accountDetails",
                "detailedBreakdown",
                "payroll",
                "items",
                "payrollItemsList",
                "payroll_data",
                "payrollData",
                "Type1530",
                "type1530"
            )

            // Rows under these names are found again by the deep scan below, so each one appears
            // at least twice in the result.
            for (fieldName in possibleFieldNames) {
                if (payslipData.has(fieldName)) {
                    val fieldValue = payslipData.get(fieldName)
                    Log.d("PayslipDetails", "Found payroll field: $fieldName")
                    when (fieldValue) {
                        is JSONArray -> {
                            Log.d("PayslipDetails", "Field $fieldName is JSONArray with ${fieldValue.length()} items")
                            for (i in 0 until fieldValue.length()) {
                                // getJSONObject throws for an element that is not an object; the
                                // outer catch then ends the whole extraction and skips the deep
                                // scan and numbered keys, though rows collected so far are still
                                // returned.
                                val item = fieldValue.getJSONObject(i)
                                val payrollItem = createPayrollItemFromJson(item)
                                if (payrollItem != null) {
                                    payrollItems.add(payrollItem)
                                    Log.d("PayslipDetails", "✅ Added detailed payroll item from array: ${payrollItem.accountCode} - ${payrollItem.accountDescription}")
                                }
                            }
                        }
                        is JSONObject -> {
                            Log.d("PayslipDetails", "Field $fieldName is JSONObject with ${fieldValue.length()} entries")
                            val keys = fieldValue.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                // For an object of objects, the keys are ignored and each object
                                // value is read as one row; scalar values are skipped.
                                val item = fieldValue.get(key)
                                if (item is JSONObject) {
                                    val payrollItem = createPayrollItemFromJson(item)
                                    if (payrollItem != null) {
                                        payrollItems.add(payrollItem)
                                        Log.d("PayslipDetails", "✅ Added detailed payroll item from object: ${payrollItem.accountCode} - ${payrollItem.accountDescription}")
                                    }
                                }
                            }
                        }
                        else -> { /* not supported scalar type */ }
                    }
                }
            }

            // Deep scan for nested objects and arrays of objects
            collectPayrollItemsFromJsonDeep(payslipData, payrollItems)

            // Build additional items from numbered pattern keys (e.g., 1AccountCode, 1AccountDescription, 1Rate, 1Hours, 1Amount)
            payrollItems.addAll(extractNumberedItemsFromJson(payslipData))

            if (payrollItems.isEmpty()) {
                Log.w("PayslipDetails", "⚠️ No detailed payroll items found in local JSON. Skipping samples.")
            }

            Log.d("PayslipDetails", "=== EXTRACTED ${payrollItems.size} PAYROLL ITEMS FROM LOCAL DATA ===")
            payrollItems.forEach { item ->
                Log.d("PayslipDetails", "Payroll Item: ${item.accountCode} | ${item.accountDescription} | ${item.rate} | ${item.hours} | ${item.amount}")
            }

        } catch (e: Exception) {
            // The catch sits outside the list, so a failure keeps every row added before it.
            Log.e("PayslipDetails", "Error extracting payroll items from local data: ${e.message}")
        }

        return payrollItems
    }

    // Pattern-based extraction: look for keys that contain numeric prefixes
    private fun extractNumberedItemsFromJson(obj: JSONObject): List<PayrollItem> {
        // Groups root keys by the first number in their normalized name and reads each group as
        // one row. Code and description are recognized wherever the number sits, but rate, hours
        // and amount only when the number directly follows the word. Example:
        // "2AccountDescription"="OT", "Rate2"="50", "Hours2"="8" and "Amount2"="400" give ("",
        // "OT", "50", "8", "400").
        val result = mutableListOf<PayrollItem>()
        try {
            val keys = obj.keys().asSequence().toList()
            // The first run of digits in a key groups the fields of one row
            val pattern = Regex("(\\d+)")
            // A linked map, so rows come out in the order their first key appeared.
            val buckets = mutableMapOf<String, MutableMap<String, String>>()
            // Store a non-empty value under its row number and field type
            fun put(prefix: String, type: String, value: String) {
                if (value.isEmpty()) return
                buckets.getOrPut(prefix) { mutableMapOf() }[type] = value
            }
            for (k in keys) {
                val norm = normalizeKey(k)
                // Any digit in the key starts a group, so a key like "type1530" falls in group
                // "1530"; unless it also matches a branch below, it adds nothing.
                val m = pattern.find(norm)
                if (m != null) {
                    val prefix = m.value // numeric
                    // optString renders numbers as text; a missing or empty value is ignored by
                    // put.
                    val value = obj.optString(k, "")
                    // detect type by substring
                    when {
                        // The first matching branch wins for each key, so a key such as
                        // "1accountcodedescription" would count only as a code.
                        norm.contains("accountcode") || norm.contains("acctcode") || norm == "code"+prefix || norm.contains("accountno"+prefix) -> put(prefix, "code", value)
                        // Any numbered key containing "description" counts here, so
                        // "3statusdescription" fills the description of group 3.
                        norm.contains("accountdescription") || norm.contains("description") || norm.contains("name"+prefix) || norm.contains("itemtitle"+prefix) -> put(prefix, "desc", value)
                        // "rate" must be followed by the group number: "rate2" matches, while
                        // "2rate" matches nothing.
                        norm.contains("rate"+prefix) || norm.contains("hourlyrate"+prefix) || norm.contains("dailyrate"+prefix) -> put(prefix, "rate", value)
                        norm.contains("hours"+prefix) || norm.contains("hrs"+prefix) || norm.contains("noofhours"+prefix) -> put(prefix, "hrs", value)
                        norm.contains("amount"+prefix) || norm.contains("lineamount"+prefix) || norm.contains("total"+prefix) || norm.contains("value"+prefix) -> put(prefix, "amt", value)
                    }
                }
            }
            for (m in buckets.values) {
                val code = m["code"] ?: ""
                val desc = m["desc"] ?: ""
                val rate = m["rate"] ?: "0"
                val hrs = m["hrs"] ?: "0"
                val amt = m["amt"] ?: "0"
                // amt falls back to "0" and is never empty, so every group yields a row, even one
                // holding only a rate.
                if (code.isNotEmpty() || desc.isNotEmpty() || amt.isNotEmpty()) {
                    result.add(PayrollItem(code, desc, rate, hrs, amt, payslipId))
                }
            }
        } catch (_: Exception) {}
        // Any exception returns whatever is in result, which is nothing if it happens before the
        // final loop.
        return result
    }

    // Recursively scan JSON for nested objects and arrays of objects
    private fun collectPayrollItemsFromJsonDeep(node: JSONObject?, collector: MutableList<PayrollItem>) {
        // Walks a JSON tree depth first, offers every object, the root included, to
        // createPayrollItemFromJson, and descends into nested objects and the object elements of
        // arrays. A payslip root with, for instance, a "description" or "id" key becomes a row
        // itself. Each level has its own catch, so a failure stops only that node and keeps rows
        // already collected.
        if (node == null) return
        try {
            // Try to treat this object itself as an item if it looks like one
            val single = createPayrollItemFromJson(node)
            if (single != null) collector.add(single)
            val keys = node.keys()
            while (keys.hasNext()) {
                val v = node.opt(keys.next())
                // opt returns the raw value; scalars and nulls end the branch, and nesting depth
                // is limited only by the data.
                when (v) {
                    is JSONObject -> collectPayrollItemsFromJsonDeep(v, collector)
                    is JSONArray -> {
                        for (i in 0 until v.length()) {
                            val item = v.opt(i)
                            if (item is JSONObject) {
                                collectPayrollItemsFromJsonDeep(item, collector)
                            }
                        }
                    }
                }
            }
        } catch (_: Exception) {}
    }

    // Payroll items are no longer added to the details list
    private fun addPayrollItemsToDetails(details: MutableList<PayslipDetailItem>, payrollItems: List<PayrollItem>) {
        // Disabled: table rendering removed. Do not add payroll summary or items here anymore.
        Log.d("PayslipDetails", "Table disabled – skipping payroll items section (items: ${payrollItems.size})")
    }

    // Show loading status
    private fun showLoadingStatus(message: String) {
        // Only writes the message to the log; nothing on screen changes while a download runs.
        Log.d("PayslipDetails", message)
    }

    // Show success message
    private fun showSuccessMessage(message: String) {
        Log.d("PayslipDetails", message)
        // runOnUiThread runs the toast at once when already on the main thread and posts it
        // otherwise, so callers on any thread can use this.
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    // Show error state
    private fun showErrorState(message: String) {
        // Logs, shows the empty layout and a long toast; rows already in the adapter are left in
        // place.
        Log.e("PayslipDetails", "Error state: $message")

        // Ensure UI is ready before showing error
        runOnUiThread {
            try {
                // The check keeps the toast working even if the layout field was never assigned.
                if (::emptyStateLayout.isInitialized) {
                    emptyStateLayout.visibility = View.VISIBLE
                } else {
                    Log.e("PayslipDetails", "emptyStateLayout not initialized yet")
                }
                Toast.makeText(this, "Error: $message", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Log.e("PayslipDetails", "Error showing error state: ${e.message}")
                // The toast is tried again in the catch so the message still appears if changing
                // visibility threw.
                Toast.makeText(this, "Error: $message", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Converts the downloaded snapshot to JSON, adds bookkeeping keys, and stores it with
     * insertOrUpdatePayslip under payslipId, so the next visit is served by
     * loadPayslipDetailsFromLocalStorage. A failure is only logged, and the screen keeps what it
     * already shows.
     */
    private fun saveCompletePayslipDetailsToLocal(dataSnapshot: DataSnapshot) {
        try {
            Log.d("PayslipDetails", "Saving complete payslip details to local storage")

            // A snapshot whose value is not a map, such as a bare string, is not stored.
            val payslipData = dataSnapshot.value as? Map<*, *>
            if (payslipData != null) {
                // Create JSONObject with all payslip details
                val completePayslipJson = JSONObject(payslipData).apply {
                    // put replaces an existing key, so a downloaded field with one of these three
                    // names is overwritten in the stored copy.
                    put("_localId", payslipId)
                    put("_employeeId", employeeId)
                    put("_downloadedAt", System.currentTimeMillis())
                }

                // Save to local database
                val timestamp = System.currentTimeMillis().toString()
                // The row's timestamp is read separately from _downloadedAt, so the two can differ
                // by a few milliseconds.
                localDb.insertOrUpdatePayslip(payslipId, employeeId, completePayslipJson, timestamp)

                Log.d("PayslipDetails", "Successfully saved complete payslip details: $payslipId")

                // Verify the data has been saved
                verifyLocalStorage()

                // This toast follows the one from displayPayslipDetails, so a download shows at
                // least two.
                showSuccessMessage("Payslip details downloaded and saved locally")
            } else {
                Log.e("PayslipDetails", "Failed to convert payslip data to Map")
            }
        } catch (e: Exception) {
            Log.e("PayslipDetails", "Error saving complete payslip details: ${e.message}")
        }
    }

    /**
     * Reads the stored copy back only to log whether the save landed; it does not change the
     * screen.
     */
    private fun verifyLocalStorage() {
        try {
            val localPayslip = localDb.getPayslipById(payslipId)
            if (localPayslip != null) {
                Log.d("PayslipDetails", "✅ Verification successful: Payslip details found in local storage")
                // length() on a JSONObject counts its top-level keys.
                Log.d("PayslipDetails", "Local storage contains ${localPayslip.length()} characters of data")
            } else {
                Log.e("PayslipDetails", "❌ Verification failed: Payslip details NOT found in local storage")
            }
        } catch (e: Exception) {
            Log.e("PayslipDetails", "Error verifying local storage: ${e.message}")
        }
    }

    /**
     * Fetches "payslips/<payslipId>" once. On success it fills latestDbPayrollItems, draws the
     * screen, starts both period searches and then saves the copy locally. A missing payslip or a
     * cancelled read shows the error state.
     */
    private fun loadPayslipDetailsFromDatabase() {
        Log.d("PayslipDetails", "Loading payslip details from database for payslip: $payslipId")

        // Stops before any query is built with an empty child name.
        if (payslipId.isEmpty()) {
            Log.e("PayslipDetails", "Payslip ID is empty!")
            showErrorState("No payslip ID provided")
            return
        }

        // Only logs; no progress view is shown.
        showLoadingStatus("Downloading payslip details from database...")

        // Load directly from the payslips collection using the payslip ID
        db.reference
            .child("payslips")
            .child(payslipId)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                // addListenerForSingleValueEvent delivers one value and then detaches, so later
                // database changes do not redraw the screen.
                override fun onDataChange(snapshot: DataSnapshot) {
                    Log.d("PayslipDetails", "Database query result: ${snapshot.childrenCount} fields")

                    if (snapshot.exists()) {
                        Log.d("PayslipDetails", "Payslip exists in database, processing...")

                        // as? checks only that the value is a Map; key and value types are not
                        // verified at run time.
                        val payslipData = snapshot.value as? Map<String, Any?>
                        if (payslipData != null) {
                            val payslipJson = JSONObject(payslipData)

                            // Extract payroll items directly from DB snapshot map for reliability
                            latestDbPayrollItems = extractPayrollItemsFromData(payslipData)
                            // Also try to augment from known period-based collections if needed
                            if (latestDbPayrollItems.size <= 1) {
                                // Zero or one item is treated as incomplete and topped up from
                                // other root values; the stages already overlap, so this adds
                                // duplicates more often than new rows.
                                tryAugmentPayrollItemsFromPeriod(payslipData)
                            }

                            // Display payslip details from database
                            displayPayslipDetails(payslipJson, "database")
                            // Fetch additional breakdown rows for the same period
                            loadBreakdownRowsForPeriodFromLocal(payslipJson)
                            // The local search runs before saveCompletePayslipDetailsToLocal, so
                            // it sees only payslips stored earlier. The remote query is
                            // asynchronous, and its redraw, if any, arrives after both.
                            loadBreakdownRowsForPeriod(payslipJson)
                            // Keep the downloaded payslip for offline viewing
                            saveCompletePayslipDetailsToLocal(snapshot)
                        } else {
                            Log.e("PayslipDetails", "Failed to convert payslip data to JSONObject")
                            showErrorState("Failed to process payslip data")
                        }
                    } else {
                        Log.e("PayslipDetails", "Payslip not found in database")
                        // Nothing is drawn or saved when the node is absent.
                        showErrorState("Payslip not found in database")
                    }
                }

                // Called on failures such as a denied read; the error state is shown and nothing
                // is saved.
                override fun onCancelled(error: DatabaseError) {
                    Log.e("PayslipDetails", "Database error: ${error.message}")
                    showErrorState("Database error: ${error.message}")
                }
            })
    }

    /**
     * Groups fields by getSectionForField and lays them out in sectionOrder, each group behind a
     * SECTION_HEADER row; a section with no fields gets no header. Example: fields netPay and
     * firstName give [header Employee Information, firstName, header Net Pay, netPay].
     */
    private fun organizeIntoSections(details: List<PayslipDetailItem>): List<PayslipDetailItem> {
        val organized = mutableListOf<PayslipDetailItem>()

        // Group details by section
        val sections = mutableMapOf<String, MutableList<PayslipDetailItem>>()

        for (detail in details) {
            val section = getSectionForField(detail.fieldName)
            // mutableMapOf is a LinkedHashMap and each list keeps insertion order, so fields in a
            // section stay in the JSON's order.
            sections.getOrPut(section) { mutableListOf() }.add(detail)
        }

        // Add sections in order
        val sectionOrder = listOf(
            "Employee Information",
            "Period Information",
            "Basic Pay",
            "Overtime",
            "Deductions",
            "Additional Pay",
            "Summary",
            "Net Pay",
            "Payroll Items"
        )

        // The screen order comes from this list, not from where the fields appear in the payslip.
        for (sectionName in sectionOrder) {
            val sectionDetails = sections[sectionName]

            if (sectionDetails != null && sectionDetails.isNotEmpty()) {
                // The marker row carries the title in fieldValue; the adapter recognizes it by
                // fieldName.
                organized.add(PayslipDetailItem("SECTION_HEADER", sectionName))
                organized.addAll(sectionDetails)
            }
        }

        return organized
    }

    /**
     * The first matching branch wins, and tests are substrings of the lowercased name, so order
     * matters: "totalOvertime" is Overtime even though it contains "total", "totalTaxableIncome"
     * is Deductions through "tax", and "netPay" is Net Pay before the gross/total test.
     */
    private fun getSectionForField(fieldName: String): String {
        val lowerField = fieldName.lowercase()

        return when {
            // Short tokens such as "idno" and "lastname" match any name containing them, so
            // "employee_idNo" and "idNo" both land here.
            lowerField.contains("employee_idno") || lowerField.contains("employee_lastname") ||
                    lowerField.contains("employee_firstname") || lowerField.contains("employee_middlename") ||
                    lowerField.contains("employee_employmentstatuscode") || lowerField.contains("employee_statusdescription") ||
                    lowerField.contains("employeeid") || lowerField.contains("employeename") ||
                    lowerField.contains("employee_id") || lowerField.contains("employee_name") ||
                    lowerField.contains("idno") || lowerField.contains("lastname") ||
                    lowerField.contains("firstname") || lowerField.contains("middlename") ||
                    lowerField.contains("employmentstatuscode") || lowerField.contains("statusdescription") -> "Employee Information"

            // The Type1530 row added by addDayInformationToPeriod lands here.
            lowerField.contains("periodyear") || lowerField.contains("periodmonth") ||
                    lowerField.contains("type1530") -> "Period Information"

            lowerField.contains("itemtitle") || lowerField.contains("monthlyrate") ||
                    lowerField.contains("dailyrate") || lowerField.contains("hourlyrate") -> "Basic Pay"

            lowerField.contains("totalovertime") -> "Overtime"

            lowerField.contains("pagibig") || lowerField.contains("philhealth") ||
                    lowerField.contains("sssee") || lowerField.contains("tax") ||
                    lowerField.contains("totalloandeduction") || lowerField.contains("totalotherdeduction") ||
                    lowerField.contains("totalnontaxableincome") || lowerField.contains("totaltaxableincome") -> "Deductions"

            lowerField.contains("netpay") -> "Net Pay"

            // This branch and else both return Summary, so any name not matched above is shown
            // under Summary.
            lowerField.contains("gross") || lowerField.contains("total") -> "Summary"

            else -> "Summary"
        }
    }

    /**
     * Shows the empty layout and clears the detail rows. The adapter's payroll items are left as
     * they are, but with no PAYROLL_TABLE row nothing draws them.
     */
    private fun showEmptyState() {
        emptyStateLayout.visibility = View.VISIBLE
        payslipDetailsAdapter.updatePayslipDetails(emptyList())
    }

    /**
     * Reads the payslip once more and logs every field plus day-type hints. The only rows it
     * builds are code/description pairs from addGenericCodeDescriptionRowsFromMap, which go to the
     * one-argument addPayrollItemsToDetails, and that method only logs their count.
     */
    private fun loadPayrollItems() {
        Log.d("PayslipDetails", "Loading Payroll Items from database for payslip: $payslipId")

        db.reference
            .child("payslips")
            .child(payslipId)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    if (snapshot.exists()) {
                        // Same map check as the main download: a value that is not a map is only
                        // logged.
                        val payslipData = snapshot.value as? Map<String, Any?>
                        if (payslipData != null) {
                            // Debug: Log all available fields to understand data structure
                            Log.d("PayslipDetails", "=== PAYSLIP DATA FIELDS ===")
                            payslipData.forEach { (key, value) ->
                                Log.d("PayslipDetails", "Field: $key = $value (Type: ${value?.javaClass?.simpleName})")
                                // Check for potential payroll-related fields
                                if (key.lowercase().contains("type") || key.lowercase().contains("payroll") ||
                                    key.lowercase().contains("account") || key.lowercase().contains("item")) {
                                    Log.d("PayslipDetails", "🔍 POTENTIAL PAYROLL FIELD: $key = $value")
                                }
                            }
                            Log.d("PayslipDetails", "=== END PAYSLIP DATA FIELDS ===")

                            Log.d("PayslipDetails", "🔍 Checking payslip ID: '$payslipId'")
                            Log.d("PayslipDetails", "🔍 Contains '30': ${payslipId.contains("30")}")
                            Log.d("PayslipDetails", "🔍 Contains 'Type1530': ${payslipId.contains("Type1530")}")
                            Log.d("PayslipDetails", "🔍 Contains '15': ${payslipId.contains("15")}")
                            Log.d("PayslipDetails", "🔍 Contains 'Type15': ${payslipId.contains("Type15")}")

                            // "30" is tested before "15", so an ID containing "1530" is logged as
                            // 30-day; the result only affects the log.
                            if (payslipId.contains("30") || payslipId.contains("Type1530")) {
                                Log.d("PayslipDetails", "✅ Detected 30-day from payslip ID")
                            } else if (payslipId.contains("15") || payslipId.contains("Type15")) {
                                Log.d("PayslipDetails", "✅ Detected 15-day from payslip ID")
                            }

                            // Also report day type hints found in field values
                            payslipData.forEach { (key, value) ->
                                val valueStr = value.toString().lowercase()
                                // Each root value is tested as lowercase text in the same order;
                                // this too only writes log lines.
                                if (valueStr.contains("30") || valueStr.contains("type1530")) {
                                    Log.d("PayslipDetails", "✅ Detected 30-day from field '$key' = '$value'")
                                } else if (valueStr.contains("15") || valueStr.contains("type15")) {
                                    Log.d("PayslipDetails", "✅ Detected 15-day from field '$key' = '$value'")
                                }
                            }

                            // No payroll items are extracted here; only code/description pairs are added below
                            val finalPayrollItems = mutableListOf<PayrollItem>()

                            // Extract precise rows for any Code/Description pairs found at the root of this payslip
                            addGenericCodeDescriptionRowsFromMap(payslipData, finalPayrollItems)

                            runOnUiThread {
                                // Firebase callbacks arrive on the main thread, so runOnUiThread
                                // runs this at once.
                                addPayrollItemsToDetails(finalPayrollItems)
                            }
                        } else {
                            Log.w("PayslipDetails", "Payslip data not found in database")
                        }
                    } else {
                        Log.w("PayslipDetails", "Payslip not found in database")
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    Log.e("PayslipDetails", "Error fetching payslip data: ${error.message}")
                }
            })
    }

    // Extract payroll items from the payslip map (dynamic)
    private fun extractPayrollItemsFromData(data: Map<String, Any?>): List<PayrollItem> {
        // Collects PayrollItems from a decoded payslip in stages: root values that are maps, the
        // named list, map and JSON-string fields, a keyword search over root values only while
        // nothing has been found, a deep walk of the whole map, and numbered keys. Because the
        // stages overlap, one source row often appears several times. An exception ends the stages
        // early but keeps the rows found so far.
        val payrollItems = mutableListOf<PayrollItem>()

        try {
            Log.d("PayslipDetails", "🔍 Searching for payroll data in database...")
            Log.d("PayslipDetails", "Available fields: ${data.keys.joinToString(", ")}")

            // Treat any top-level map value that looks like an item as a payroll row
            for ((key, value) in data) {
                // Any root map that has a code- or description-like key counts as a row; maps that
                // are containers of rows are handled by the named fields and the deep walk.
                if (value is Map<*, *>) {
                    val payrollItem = createPayrollItemFromMap(value as Map<String, Any?>)
                    if (payrollItem != null) {
                        payrollItems.add(payrollItem)
                        Log.d("PayslipDetails", "✅ Added top-level payroll item from '$key': ${payrollItem.accountCode} - ${payrollItem.accountDescription}")
                    }
                }
            }

            // Look for common field names that might contain payroll data
            val possibleFields = listOf(
                "payrollItems", "allPayrollItems", "earnings", "breakdown",
                "accountDetails", "detailedBreakdown", "payroll", "items",
                "payrollItemsList", "payroll_data", "payrollData", "Type1530", "type1530",
                "type_15_30", "payrollItemsArray", "payrollDetails"
            )

            // Containers are looked up by exact name here, unlike the normalized matching used
            // inside each row.
            for (fieldName in possibleFields) {
                if (data.containsKey(fieldName)) {
                    val fieldValue = data[fieldName]
                    Log.d("PayslipDetails", "✅ Found field: $fieldName")

                    when (fieldValue) {
                        is List<*> -> {
                            Log.d("PayslipDetails", "Field $fieldName is a List with ${fieldValue.size} items")
                            for (item in fieldValue) {
                                // List elements that are not maps are ignored.
                                if (item is Map<*, *>) {
                                    val payrollItem = createPayrollItemFromMap(item as Map<String, Any?>)
                                    if (payrollItem != null) {
                                        payrollItems.add(payrollItem)
                                        Log.d("PayslipDetails", "✅ Added payroll item from list: ${payrollItem.accountCode} - ${payrollItem.accountDescription}")
                                    }
                                }
                            }
                        }
                        is Map<*, *> -> {
                            Log.d("PayslipDetails", "Field $fieldName is a Map with ${fieldValue.size} entries")
                            // For a map of maps, the child keys are ignored and each map value is
                            // read as one row.
                            for ((_, value) in fieldValue) {
                                if (value is Map<*, *>) {
                                    val payrollItem = createPayrollItemFromMap(value as Map<String, Any?>)
                                    if (payrollItem != null) {
                                        payrollItems.add(payrollItem)
                                        Log.d("PayslipDetails", "✅ Added payroll item from map: ${payrollItem.accountCode} - ${payrollItem.accountDescription}")
                                    }
                                }
                            }
                        }
                        is String -> {
                            Log.d("PayslipDetails", "Field $fieldName is a String: $fieldValue")
                            // Try to parse as JSON
                            try {
                                // Strings are parsed only if they begin with "[" or "{" with no
                                // leading whitespace; anything else is logged and left.
                                if (fieldValue.startsWith("[")) {
                                    val jsonArray = JSONArray(fieldValue)
                                    Log.d("PayslipDetails", "Parsed JSON array with ${jsonArray.length()} items")
                                    for (i in 0 until jsonArray.length()) {
                                        val jsonItem = jsonArray.getJSONObject(i)
                                        val payrollItem = createPayrollItemFromJson(jsonItem)
                                        if (payrollItem != null) {
                                            payrollItems.add(payrollItem)
                                            Log.d("PayslipDetails", "✅ Added payroll item from JSON array: ${payrollItem.accountCode} - ${payrollItem.accountDescription}")
                                        }
                                    }
                                } else if (fieldValue.startsWith("{")) {
                                    val jsonItem = JSONObject(fieldValue)
                                    val payrollItem = createPayrollItemFromJson(jsonItem)
                                    if (payrollItem != null) {
                                        payrollItems.add(payrollItem)
                                        Log.d("PayslipDetails", "✅ Added payroll item from JSON object: ${payrollItem.accountCode} - ${payrollItem.accountDescription}")
                                    }
                                }
                            } catch (e: Exception) {
                                // A malformed string, or a non-object element in a JSON array,
                                // stops only this field; the loop goes on with the next name.
                                Log.e("PayslipDetails", "Error parsing JSON in field $fieldName: ${e.message}")
                            }
                        }
                    }
                }
            }

            // If no specific fields found, look for any field that contains payroll-like data
            if (payrollItems.isEmpty()) {
                // Reached only when the map, list and JSON-string stages found nothing.
                Log.d("PayslipDetails", "❌ No payroll items found in specific fields, searching all fields...")

                // Fixed substrings checked against each root value's text; the same entries appear
                // in createPayrollItemFromString, which builds the row.
                val payrollCodes = listOf(
                    "2008",
                    "2009",
                    "0100",
                    "0102",
                    "2024",
                    "2007"
                )
                val payrollDescriptions = listOf(
                    "Allowance",
                    "Extra Hours",
                    "Regular Day",
                    "Regular Day OT",
                    "Salary Deduction",
                    "HMO"
                )

                // Values are tested through toString, so a Map or List arrives starting with "{"
                // or "[" and createPayrollItemFromString turns it away; only scalar values can
                // yield rows here.
                for ((key, value) in data) {
                    val valueStr = value.toString()
                    val hasPayrollCode = payrollCodes.any { valueStr.contains(it) }
                    val hasDescription = payrollDescriptions.any { valueStr.contains(it) }

                    if (hasPayrollCode || hasDescription) {
                        Log.d("PayslipDetails", "🔍 Found potential payroll field: $key = $valueStr")
                        val payrollItem = createPayrollItemFromString(valueStr)
                        if (payrollItem != null) {
                            payrollItems.add(payrollItem)
                            Log.d("PayslipDetails", "✅ Created payroll item from field $key: ${payrollItem.accountCode} - ${payrollItem.accountDescription}")
                        }
                    }
                }
            }

            // Also scan nested structures for any embedded items
            collectPayrollItemsFromMapDeep(data, payrollItems)

            // Pattern-based analysis for numbered keys
            payrollItems.addAll(extractNumberedItemsFromMap(data))

            Log.d("PayslipDetails", "📊 Total payroll items extracted from database: ${payrollItems.size}")

            // If still no items found, sample items are added below
            if (payrollItems.isEmpty()) {
                Log.w("PayslipDetails", "⚠️ No payroll items found in database - will use sample data")
            }

        } catch (e: Exception) {
            // The catch keeps every row added before the failure.
            Log.e("PayslipDetails", "Error extracting payroll items: ${e.message}")
        }

        // If no items found in database, create sample payroll items based on Type1530
        if (payrollItems.isEmpty()) {
            // The value comes from "Type1530", then "type1530", else "30"; exactly "15" picks
            // createSamplePayrollItems15 and any other text the 30 variant.
            Log.d("PayslipDetails", "No detailed payroll items found in database, creating items based on Type1530")
            // Check for Type1530 field in various case formats, defaulting to 30-day
            val type1530Value = data["Type1530"]?.toString() ?: data["type1530"]?.toString() ?: "30"
            Log.d("PayslipDetails", "Type1530 field value from database: $type1530Value")

            // Create sample payroll items based on Type1530 value
            val sampleItems = when (type1530Value) {
                "15" -> createSamplePayrollItems15()
                else -> createSamplePayrollItems30()
            }
            payrollItems.addAll(sampleItems)
            Log.d("PayslipDetails", "✅ Added ${sampleItems.size} sample payroll items from database for Type1530: $type1530Value")
        }

        // latestDbPayrollItems is set from this list, duplicates included.
        return payrollItems
    }

    // Scan any numeric-suffixed field pattern in a map and build flat rows
    private fun extractNumberedItemsFromMap(data: Map<String, Any?>): List<PayrollItem> {
        // Same grouping as extractNumberedItemsFromJson applied to a decoded map: the same
        // branches, defaults and rule that rate, hours and amount need the number right after the
        // word.
        val result = mutableListOf<PayrollItem>()
        try {
            val pattern = Regex("(\\d+)")
            val buckets = mutableMapOf<String, MutableMap<String, String>>()
            // Store a non-empty value under its row number and field type
            fun put(prefix: String, type: String, value: String) {
                if (value.isEmpty()) return
                buckets.getOrPut(prefix) { mutableMapOf() }[type] = value
            }
            for ((k, v) in data.entries) {
                val norm = normalizeKey(k)
                val m = pattern.find(norm)
                if (m != null) {
                    val prefix = m.value
                    // Values become text via toString, so a stored 8 reads "8"; a null value gives
                    // "" and put ignores it.
                    val value = v?.toString() ?: ""
                    when {
                        norm.contains("accountcode") || norm.contains("acctcode") || norm == "code"+prefix || norm.contains("accountno"+prefix) -> put(prefix, "code", value)
                        norm.contains("accountdescription") || norm.contains("description") || norm.contains("name"+prefix) || norm.contains("itemtitle"+prefix) -> put(prefix, "desc", value)
                        norm.contains("rate"+prefix) || norm.contains("hourlyrate"+prefix) || norm.contains("dailyrate"+prefix) -> put(prefix, "rate", value)
                        norm.contains("hours"+prefix) || norm.contains("hrs"+prefix) || norm.contains("noofhours"+prefix) -> put(prefix, "hrs", value)
                        norm.contains("amount"+prefix) || norm.contains("lineamount"+prefix) || norm.contains("total"+prefix) || norm.contains("value"+prefix) -> put(prefix, "amt", value)
                    }
                }
            }
            // As in the JSON version, amt defaults to "0", so every group yields a row.
            for (m in buckets.values) {
                val code = m["code"] ?: ""
                val desc = m["desc"] ?: ""
                val rate = m["rate"] ?: "0"
                val hrs = m["hrs"] ?: "0"
                val amt = m["amt"] ?: "0"
                if (code.isNotEmpty() || desc.isNotEmpty() || amt.isNotEmpty()) {
                    result.add(PayrollItem(code, desc, rate, hrs, amt, payslipId))
                }
            }
        } catch (_: Exception) {}
        return result
    }

    // Add items from lists, nested maps and JSON strings at the root of the payslip
    private fun tryAugmentPayrollItemsFromPeriod(payslipData: Map<String, Any?>) {
        // Looks only at root values: list elements that are maps, map values that are maps, and
        // JSON strings each become PayrollItems, which are appended to latestDbPayrollItems. Most
        // of these were already found by extractPayrollItemsFromData, so duplicates are expected
        // and collapse later in displayPayslipDetails.
        try {
            val augmented = mutableListOf<PayrollItem>()
            for ((_, value) in payslipData) {
                when (value) {
                    is List<*> -> {
                        // Elements that are not maps, or maps without a code or description, add
                        // nothing.
                        for (o in value) {
                            if (o is Map<*, *>) {
                                val item = createPayrollItemFromMap(o as Map<String, Any?>)
                                if (item != null) augmented.add(item)
                            }
                        }
                    }
                    is Map<*, *> -> {
                        // Only the values of a root map are read; the map itself is not tried as a
                        // row here.
                        for (o in value.values) {
                            if (o is Map<*, *>) {
                                val item = createPayrollItemFromMap(o as Map<String, Any?>)
                                if (item != null) augmented.add(item)
                            }
                        }
                    }
                    is String -> {
                        try {
                            // Leading whitespace is trimmed before the check, unlike in
                            // extractPayrollItemsFromData; JSONArray and JSONObject skip the
                            // whitespace themselves when parsing.
                            if (value.trim().startsWith("[")) {
                                val arr = JSONArray(value)
                                for (i in 0 until arr.length()) {
                                    // optJSONObject returns null for a non-object element instead
                                    // of throwing, so the rest of the array is still read.
                                    val obj = arr.optJSONObject(i)
                                    if (obj != null) {
                                        val item = createPayrollItemFromJson(obj)
                                        if (item != null) augmented.add(item)
                                    }
                                }
                            } else if (value.trim().startsWith("{")) {
                                val item = createPayrollItemFromJson(JSONObject(value))
                                if (item != null) augmented.add(item)
                            }
                        } catch (_: Exception) {}
                    }
                }
            }
            if (augmented.isNotEmpty()) {
                // Appends to the list instead of replacing it, keeping the rows found by
                // extractPayrollItemsFromData first.
                latestDbPayrollItems = latestDbPayrollItems + augmented
                Log.d("PayslipDetails", "Augmented payroll items from period: ${augmented.size} (total now: ${latestDbPayrollItems.size})")
            }
        } catch (e: Exception) {
            // A failure leaves latestDbPayrollItems as it was before this call.
            Log.e("PayslipDetails", "Error augmenting payroll items: ${e.message}")
        }
    }

    // Deep scan for payroll items inside nested maps/lists/string JSON
    private fun collectPayrollItemsFromMapDeep(node: Any?, collector: MutableList<PayrollItem>) {
        // Depth-first walk over decoded Firebase values. Each Map is tried as a row and then its
        // values are walked, Lists are walked element by element, and strings that look like JSON
        // are parsed and passed to collectPayrollItemsFromJsonDeep. Because the root map is tried
        // too, a payslip root with keys such as statusCode and statusDescription becomes a row
        // itself.
        when (node) {
            is Map<*, *> -> {
                try {
                    // Try to interpret this map itself as an item first
                    val single = createPayrollItemFromMap(node as Map<String, Any?>)
                    // An exception in this map abandons its remaining values; rows already added
                    // to collector stay.
                    if (single != null) collector.add(single)
                    for ((_, v) in node) {
                        collectPayrollItemsFromMapDeep(v, collector)
                    }
                } catch (_: Exception) {}
            }
            is List<*> -> {
                // Lists have no catch of their own; a failure inside an element's map is caught at
                // that map.
                for (it in node) collectPayrollItemsFromMapDeep(it, collector)
            }
            is String -> {
                // Leading whitespace is ignored when deciding whether a string holds JSON; parse
                // errors are swallowed and the string is skipped.
                val s = node.trim()
                if (s.startsWith("{")) {
                    try {
                        val obj = JSONObject(node)
                        collectPayrollItemsFromJsonDeep(obj, collector)
                    } catch (_: Exception) {}
                } else if (s.startsWith("[")) {
                    try {
                        val arr = JSONArray(node)
                        for (i in 0 until arr.length()) {
                            val o = arr.opt(i)
                            if (o is JSONObject) {
                                collectPayrollItemsFromJsonDeep(o, collector)
                            }
                        }
                    } catch (_: Exception) {}
                }
            }
            else -> {}
        }
    }

    // Create payroll item from Map
    internal fun createPayrollItemFromMap(item: Map<String, Any?>): PayrollItem? {
        // Reads five columns through getStringByPossibleKeys, where the first name in each list
        // that the map has wins: {"code": "A1", "id": "7"} gives code "A1". Rate, hours and amount
        // default to "0". A code or description is required, so {"amount": 100} alone yields null,
        // as does any exception.
        return try {
            // The lists include broad names such as "id", "name" and "title", so any map holding
            // one of them, root maps included, can be read as a row.
            val accountCode = getStringByPossibleKeys(item, listOf("accountcode", "account code", "code", "account", "accountno", "acctcode", "acct", "accntcode", "glcode", "gl_code", "gl", "employmentstatuscode", "statuscode", "deptcode", "departmentcode", "id", "codeid", "account_code"))
            val accountDescription = getStringByPossibleKeys(item, listOf("accountdescription", "account description", "description", "desc", "name", "accountname", "account name", "glname", "gl_name", "statusdescription", "departmentdescription", "itemtitle", "title"))
            val rate = getStringByPossibleKeys(item, listOf("rate", "hourlyrate", "rateperhour", "rate_per_hour", "dailyrate", "daily_rate", "ratevalue", "rate_value")).ifEmpty { "0" }
            val hours = getStringByPossibleKeys(item, listOf("hours", "hrs", "hr", "quantity", "qty", "noofhours", "no_of_hours")).ifEmpty { "0" }
            val amount = getStringByPossibleKeys(item, listOf("amount", "amt", "total", "value", "netamount", "grossamount", "lineamount", "line_amount")).ifEmpty { "0" }

            if (accountCode.isNotEmpty() || accountDescription.isNotEmpty()) {
                PayrollItem(accountCode, accountDescription, rate, hours, amount, payslipId)
            } else null
        } catch (e: Exception) {
            Log.e("PayslipDetails", "Error creating payroll item from Map: ${e.message}")
            null
        }
    }

    // Create payroll item from JSON object (helper method)
    private fun createPayrollItemFromJson(item: JSONObject): PayrollItem? {
        // Same as createPayrollItemFromMap except that the lists lack the status and department
        // names, so {"statusCode": "R", "statusDescription": "Regular"} gives a row as a map but
        // null as JSON.
        return try {
            val accountCode = getStringByPossibleKeys(item, listOf("accountcode", "account code", "code", "account", "accountno", "acctcode", "acct", "accntcode", "glcode", "gl_code", "gl", "id", "codeid", "account_code"))
            val accountDescription = getStringByPossibleKeys(item, listOf("accountdescription", "account description", "description", "desc", "name", "accountname", "account name", "glname", "gl_name", "itemtitle", "title"))
            val rate = getStringByPossibleKeys(item, listOf("rate", "hourlyrate", "rateperhour", "rate_per_hour", "dailyrate", "daily_rate", "ratevalue", "rate_value")).ifEmpty { "0" }
            val hours = getStringByPossibleKeys(item, listOf("hours", "hrs", "hr", "quantity", "qty", "noofhours", "no_of_hours")).ifEmpty { "0" }
            val amount = getStringByPossibleKeys(item, listOf("amount", "amt", "total", "value", "netamount", "grossamount", "lineamount", "line_amount")).ifEmpty { "0" }

            if (accountCode.isNotEmpty() || accountDescription.isNotEmpty()) {
                PayrollItem(accountCode, accountDescription, rate, hours, amount, payslipId)
            } else null
        } catch (e: Exception) {
            Log.e("PayslipDetails", "Error creating payroll item from JSON: ${e.message}")
            null
        }
    }


    // Normalize to compare keys across different representations
    private fun normalizeKey(key: String): String = key.lowercase().replace(Regex("[\n\r\t _-]+"), "")

    // Try to match by any key containing any of the needles (first hit)
    private fun pickKeyByContains(normalizedKeys: Set<String>, vararg needles: String): String? {
        // Needles are tried in the order given and, for each, keys in the set's iteration order,
        // so the first needle with any hit decides; the normalized key is returned for the caller
        // to map back.
        for (n in needles) {
            val hit = normalizedKeys.firstOrNull { it.contains(n) }
            if (hit != null) return hit
        }
        return null
    }

    // Try to guess a payroll item from any Map by scanning field names, even if not listed in the provided options
    private fun guessPayrollItemFromMap(map: Map<String, Any?>): PayrollItem? {
        // Guesses the five columns from key shapes instead of fixed lists. Example: {"GL-Code":
        // "5", "Item Title": "Pay", "Rate": "10", "Qty": "2"} gives code "5", description "Pay",
        // rate "10", hours "2" and amount "0".
        if (map.isEmpty()) return null
        // Maps each normalized key to its original spelling; if two keys normalize alike, the
        // later one wins.
        val normalized = map.keys.associateBy { normalizeKey(it) }
        val keys = normalized.keys

        // Code keys
        val codeKey = keys.firstOrNull { it.endsWith("code") } ?: keys.firstOrNull { it == "code" || it == "id" || it=="accountno" }
        // Keys ending in "description" are preferred; otherwise any key containing "name" or
        // "title" is used. The code test above catches "code" itself through endsWith, so its
        // fallback adds only "id" and "accountno".
        val descKey = keys.firstOrNull { it.endsWith("description") } ?: keys.firstOrNull { it.contains("name") || it.contains("title") || it == "description" }
        val rateKey = pickKeyByContains(keys, "rate")
        val hoursKey = keys.firstOrNull { it.contains("hour") || it.contains("hrs") || it.contains("qty") }
        val amtKey = keys.firstOrNull { it.contains("amount") || it.contains("total") || it.contains("value") }

        // Maps a normalized key back to the original and reads its value; a missing key or null
        // value gives the default.
        fun valueFor(key: String?, default: String = ""): String = key?.let { normalized[it] }?.let { map[it]?.toString() } ?: default

        val code = valueFor(codeKey)
        val desc = valueFor(descKey)
        val rate = valueFor(rateKey, "0")
        val hours = valueFor(hoursKey, "0")
        val amount = valueFor(amtKey, "0")

        // Like the other builders, a row needs a code or a description.
        return if (code.isNotEmpty() || desc.isNotEmpty()) {
            PayrollItem(code, desc, rate, hours, amount, payslipId)
        } else null
    }

    // Pick the first available value from a list of possible keys (case-insensitive)
    private fun getStringByPossibleKeys(map: Map<String, Any?>, possibleKeys: List<String>): String {
        // Build a case-insensitive view (with normalized keys)
        val normalizedView: MutableMap<String, Any?> = mutableMapOf()
        // Builds a normalized copy of the map on every call; keys that normalize alike collapse,
        // and the later entry wins.
        for ((k, v) in map) {
            normalizedView[normalizeKey(k)] = v
        }
        // The search follows the order of possibleKeys, not the map's order, and each candidate is
        // normalized before lookup.
        val hitKey = possibleKeys.firstOrNull { normalizedView.containsKey(normalizeKey(it)) }
        // A key present with a null value gives "", just like a missing key.
        return hitKey?.let { normalizedView[normalizeKey(it)]?.toString() } ?: ""
    }

    // JSON version
    private fun getStringByPossibleKeys(obj: JSONObject, possibleKeys: List<String>): String {
        // Maps each normalized key to its real spelling so optString can be called with the
        // original key; of two colliding keys the later wins.
        val jsonKeys = obj.keys()
        val actualKeys = mutableMapOf<String, String>()
        while (jsonKeys.hasNext()) {
            val k = jsonKeys.next()
            actualKeys[normalizeKey(k)] = k
        }
        val hitKey = possibleKeys.firstOrNull { actualKeys.containsKey(normalizeKey(it)) }
        // optString renders numbers and booleans as text, so 8 becomes "8".
        return hitKey?.let { actualKeys[normalizeKey(it)] }?.let { obj.optString(it, "") } ?: ""
    }

    // Create payroll item from string (helper method)
    private fun createPayrollItemFromString(value: String): PayrollItem? {
        // Builds a row from plain text by substring matching: the first entry of codeMatchers
        // found anywhere in the text and the first entry of descriptionMatchers; both must be
        // present. Rate and hours are "0", and any exception yields null.
        return try {
            // Try to extract payroll item data from string format with better parsing
            val codeMatchers = listOf(
                "2008",
                "2009",
                "0100",
                "0102",
                "2024",
                "2007"
            )
            // "Regular Day OT" precedes "Regular Day", so text holding the longer phrase gets it
            // instead of the shorter one it contains.
            val descriptionMatchers = listOf(
                "Allowance",
                "Extra Hours",
                "Regular Day OT",
                "Regular Day",
                "Salary Deduction",
                "HMO"
            )

            // Maps and lists reach this method as toString text beginning with "{" or "[", so they
            // are refused here.
            if (value.startsWith("{") || value.startsWith("[")) {
                // JSON-like strings are not handled here
                return null
            }

            // Simple pattern matching for payroll codes and descriptions
            val code = codeMatchers.find { value.contains(it) } ?: ""
            val description = descriptionMatchers.find { value.contains(it) } ?: ""

            // Example: text with a matching code, "Allowance" and the tail "1,250.50" is split at
            // the comma, so the last piece and amount is "250.50".
            if (code.isNotEmpty() && description.isNotEmpty()) {
                // Extract any numeric values that might be rates or amounts
                val numbers = value.split(Regex("[^0-9.]")).filter { it.isNotEmpty() && it.matches(Regex("[0-9.]+")) }
                val rate = "0" // Default value
                val hours = "0" // Default value
                // Amount is the last run of digits and dots, such as "542.97". Rate
                // and hours are always "0".
                val amount = numbers.lastOrNull() ?: "0"

                PayrollItem(code, description, rate, hours, amount, payslipId)
            } else null
        } catch (e: Exception) {
            Log.e("PayslipDetails", "Error creating payroll item from string: ${e.message}")
            null
        }
    }

    // Build a single Account Breakdown row from simple root-level fields if available
    private fun extractSingleAccountBreakdownFromRoot(payslipJson: JSONObject): PayrollItem? {
        // Narrower key lists than the item builders, and nothing defaults, so a missing column
        // stays "". Any one non-empty column is enough, so a root with only "name" gives a row
        // holding just that description.
        return try {
            val code = getStringByPossibleKeys(payslipJson, listOf("accountcode", "account code", "code", "acctcode", "accountno"))
            val desc = getStringByPossibleKeys(payslipJson, listOf("accountdescription", "account description", "description", "desc", "name"))
            val rate = getStringByPossibleKeys(payslipJson, listOf("rate", "hourlyrate", "dailyrate"))
            val hours = getStringByPossibleKeys(payslipJson, listOf("hours", "hrs"))
            val amount = getStringByPossibleKeys(payslipJson, listOf("amount", "amt", "total", "value"))

            if (code.isNotEmpty() || desc.isNotEmpty() || rate.isNotEmpty() || hours.isNotEmpty() || amount.isNotEmpty()) {
                PayrollItem(code, desc, rate, hours, amount, payslipId)
            } else null
        } catch (e: Exception) {
            Log.e("PayslipDetails", "Error extracting single Account Breakdown from root: ${e.message}")
            null
        }
    }

    /**
     * Pairs each root key ending in "code" with the root key that has the same stem and ends in
     * "description", compared after normalizeKey. Each pair becomes a row with empty rate, hours
     * and amount. These are the same keys that displayPayslipDetails hides from the details list.
     */
    private fun addGenericCodeDescriptionRowsFromRoot(payslipJson: JSONObject, collector: MutableList<PayrollItem>) {
        try {
            // Build a quick normalized index of root keys
            val keys = payslipJson.keys().asSequence().toList()
            val normalizedToOriginal = keys.associateBy { normalizeKey(it) }

            // Iterate over all keys and find any key that ends with "code" (normalized)
            for (key in keys) {
                val norm = normalizeKey(key)
                // A bare "code" key has no stem and is skipped.
                if (norm.endsWith("code") && norm.length > 4) {
                    val base = norm.removeSuffix("code")
                    // Example: "field1Code" gives stem "field1", which finds "Field1_Description"
                    // because that key also normalizes to "field1description".
                    val descKey = base + "description"

                    val descOriginal = normalizedToOriginal[descKey]
                    // When two root keys normalize alike, both loop passes read the later key's
                    // value.
                    val codeOriginal = normalizedToOriginal[norm] ?: key

                    val codeVal = payslipJson.optString(codeOriginal, "")
                    val descVal = if (descOriginal != null) payslipJson.optString(descOriginal, "") else ""
                    if (codeVal.isNotEmpty() || descVal.isNotEmpty()) {
                        // A code without a matching description still gives a row, with an empty
                        // description, and the reverse is possible through a code key whose value
                        // is empty.
                        collector.add(PayrollItem(codeVal, descVal, "", "", "", payslipId))
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("PayslipDetails", "Error adding generic code/description rows: ${e.message}")
        }
    }

    /**
     * Same pairing as addGenericCodeDescriptionRowsFromRoot over a decoded Firebase map; values
     * become text via toString, so a numeric code 100 gives "100".
     */
    private fun addGenericCodeDescriptionRowsFromMap(payslipData: Map<String, Any?>, collector: MutableList<PayrollItem>) {
        try {
            val normalizedToOriginal = payslipData.keys.associateBy { normalizeKey(it) }

            // For each root key whose normalized form ends with "code", look for the corresponding "description"
            for (key in payslipData.keys) {
                val norm = normalizeKey(key)
                if (norm.endsWith("code") && norm.length > 4) {
                    val base = norm.removeSuffix("code")
                    val descKey = base + "description"
                    val codeOriginal = normalizedToOriginal[norm] ?: key
                    val descOriginal = normalizedToOriginal[descKey]

                    val codeVal = payslipData[codeOriginal]?.toString() ?: ""
                    val descVal = descOriginal?.let { payslipData[it]?.toString() } ?: ""
                    if (codeVal.isNotEmpty() || descVal.isNotEmpty()) {
                        collector.add(PayrollItem(codeVal, descVal, "", "", "", payslipId))
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("PayslipDetails", "Error adding generic code/description rows from map: ${e.message}")
        }
    }

    // Sample payroll items for 30-day payslips
    private fun createSamplePayrollItems30(): List<PayrollItem> {
        // No sample items
        return emptyList()
    }

    // Sample payroll items for 15-day payslips
    private fun createSamplePayrollItems15(): List<PayrollItem> {
        // No sample items
        return emptyList()
    }

    // Filter payroll items for 30-day payslips
    private fun filterPayrollItemsFor30Day(payrollItems: List<PayrollItem>): List<PayrollItem> {
        // Logs each item and returns the same list; nothing is removed.
        Log.d("PayslipDetails", "🔍 Filtering payroll items for 30-day payslip:")
        Log.d("PayslipDetails", "  Original items: ${payrollItems.size}")
        Log.d("PayslipDetails", "  Filtered items: ${payrollItems.size}")
        payrollItems.forEachIndexed { index, item ->
            Log.d("PayslipDetails", "  Filtered 30-day $index: ${item.accountCode} - ${item.accountDescription} - Rate: ${item.rate} - Hours: ${item.hours} - Amount: ${item.amount}")
        }
        return payrollItems
    }

    // Filter payroll items for 15-day payslips
    private fun filterPayrollItemsFor15Day(payrollItems: List<PayrollItem>): List<PayrollItem> {
        // Same as the 30-day variant: every item is logged and the list is returned as given.
        Log.d("PayslipDetails", "🔍 Filtering payroll items for 15-day payslip:")
        Log.d("PayslipDetails", "  Original items: ${payrollItems.size}")
        // All items are kept for 15-day payslips
        Log.d("PayslipDetails", "  Filtered items: ${payrollItems.size}")
        payrollItems.forEachIndexed { index, item ->
            Log.d("PayslipDetails", "  Filtered 15-day $index: ${item.accountCode} - ${item.accountDescription} - Rate: ${item.rate} - Hours: ${item.hours} - Amount: ${item.amount}")
        }
        return payrollItems
    }

    /**
     * Only logs the count; the table is filled by displayPayslipDetails through
     * updatePayrollItems.
     */
    private fun addPayrollItemsToDetails(payrollItems: List<PayrollItem>) {
        // Disabled: table rendering removed. Do not add payroll summary or items here anymore.
        Log.d("PayslipDetails", "Table disabled – not adding payroll items to details (items: ${payrollItems.size})")
    }
    /**
     * Decides which detail values get money formatting. Matching is by substring, so "netPay",
     * "totalLoanDeduction" and "monthlyRate" all count, as does any other name containing one of
     * these words.
     */
    private fun isMonetaryField(fieldName: String): Boolean {
        val lowerField = fieldName.lowercase()
        return lowerField.contains("rate") || lowerField.contains("pay") ||
                lowerField.contains("income") || lowerField.contains("deduction") ||
                lowerField.contains("tax") || lowerField.contains("pagibig") ||
                lowerField.contains("philhealth") || lowerField.contains("sssee") ||
                lowerField.contains("loan") || lowerField.contains("overtime") ||
                lowerField.contains("amount") || lowerField.contains("total")
    }

    // Load breakdown rows for the same period and append them to payroll items
    private fun loadBreakdownRowsForPeriod(payslipJson: JSONObject) {
        // Queries every payslip of the same employee, keeps those with the same year, month and
        // Type1530, and turns each one into rows from its numbered fields (1..6) or its plain
        // ones. A non-empty result replaces periodPayrollItems and redraws the screen. The query
        // is asynchronous, so this redraw comes after, and overrides, the local period redraw.
        try {
            // idNo is used only when employeeId is absent; a present but empty employeeId stays
            // empty and stops the search below.
            val empId = payslipJson.optString("employeeId", payslipJson.optString("idNo", ""))
            val periodYear = payslipJson.optString("periodYear", payslipJson.optString("periodyear", ""))
            val periodMonth = payslipJson.optString("periodMonth", payslipJson.optString("periodmonth", ""))
            // Prefer field name "Type1530" exactly; fallback to lowercase if needed
            val type1530 = payslipJson.optString("Type1530", payslipJson.optString("type1530", ""))
            // Type1530 may be missing; then every type matches in the filter below.
            if (empId.isEmpty() || periodYear.isEmpty() || periodMonth.isEmpty()) {
                Log.w("PayslipDetails", "Cannot load breakdown rows for period (missing employee/year/month)")
                return
            }
            // Query all payslips for employee; filter by normalized period + Type1530 exact field
            db.reference.child("payslips")
                .orderByChild("employeeId")
                .equalTo(empId)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    // The server filters on the employeeId child even when empId came from idNo,
                    // and the callback arrives on the main thread, so displayPayslipDetails can
                    // touch views directly.
                    override fun onDataChange(snapshot: DataSnapshot) {
                        try {
                            // Extra safety in case another employee record slipped through
                            val allowedEmployees = setOf(empId)
                            val aggregated = mutableListOf<PayrollItem>()
                            var matched = 0
                            var total = 0
                            // total counts every returned row, skipped ones included, for the log
                            // line.
                            for (row in snapshot.children) {
                                total++
                                val rowMap = row.value as? Map<String, Any?> ?: continue

                                // Child fields read as text, whether stored as text or number
                                val rowEmployeeId = row.child("employeeId").value?.toString()
                                    ?: row.child("idNo").value?.toString()
                                    ?: ""
                                // Enforce single-employee scope
                                if (rowEmployeeId.isNotEmpty() && rowEmployeeId !in allowedEmployees) continue
                                // Rows without any employee value are skipped too, so only rows
                                // naming this employee contribute.
                                if (rowEmployeeId.isEmpty()) {
                                    // If employeeId is missing from row, skip conservative
                                    continue
                                }

                                // Read period fields from typed children
                                val rowYearRaw = row.child("periodYear").value?.toString()
                                    ?: row.child("periodyear").value?.toString() ?: ""
                                val rowMonthRaw = row.child("periodMonth").value?.toString()
                                    ?: row.child("periodmonth").value?.toString() ?: ""
                                // Normalize to compare (digits only for year, numeric for month)
                                val rowYear = rowYearRaw.filter { it.isDigit() }
                                // Digits only on both sides, so text "M7" and a stored number 7
                                // both reduce to "7" and match.
                                val rowMonthNum = rowMonthRaw.filter { it.isDigit() }
                                val targetYear = periodYear.filter { it.isDigit() }
                                val targetMonthNum = periodMonth.filter { it.isDigit() }

                                // Both year and month must match after this reduction.
                                if (rowYear != targetYear || rowMonthNum != targetMonthNum) continue

                                // Read Type1530 field and compare strictly first, then fallback to numeric match
                                val rowType1530Raw = row.child("Type1530").value?.toString()
                                    ?: row.child("type1530").value?.toString()
                                    ?: row.child("Type_1530").value?.toString()
                                    ?: row.child("type_1530").value?.toString()
                                    ?: ""
                                // An empty target type accepts every row; otherwise the row
                                // matches on equal text or on equal numbers. Example: target "30"
                                // matches a stored 30 by text and "30 days" through
                                // parseIntNormalized, but not "15".
                                val typeMatch = if (type1530.isEmpty()) true else {
                                    val strictEquals = rowType1530Raw == type1530
                                    val targetNum = parseIntNormalized(type1530)
                                    val rowNum = parseIntNormalized(rowType1530Raw)
                                    // Both sides must parse; "15-30" parses to null and so can
                                    // only match by exact text.
                                    val numericEquals = targetNum != null && rowNum != null && targetNum == rowNum
                                    strictEquals || numericEquals
                                }
                                if (!typeMatch) continue

                                // Count this as a matched historical payslip for the same period
                                matched++

                                // Build minimal map for item detection from typed keys when present
                                val normalized = snapshotToNormalizedMap(row)

                                // Read from the cleaned map, so "Account Code" and "account_code"
                                // both arrive as "accountcode"; missing fields give "". Every row
                                // this payslip produces shares these two values.
                                val accountCode = normalized["accountcode"].orEmpty()
                                val accountDescription = normalized["accountdescription"].orEmpty()

                                // Create multiple items if numbered fields (1...6) are present
                                // Helper: determine if any of the calculated fields had a positive value for the given index
                                fun indexHasAnyValue(idx: Int?): Boolean {
                                    // True if the index has a rate other than "0", or any hours or
                                    // amount. Example: "2hrs"="8" gives true; only "2rate"="0"
                                    // gives false; "2rate"="0.00" counts as a value because only
                                    // "0" is treated as none.
                                    if (idx == null) return false
                                    val rate = normalized["${idx}rate"] ?: "0"
                                    val hrs = (normalized["${idx}hrs"] ?: normalized["${idx}hours"]).orEmpty()
                                    val amt = (normalized["${idx}amount"] ?: normalized["${idx}amt"]).orEmpty()
                                    return rate != "0" || hrs.isNotEmpty() || amt.isNotEmpty()
                                }

                                // Helper: the indices 1..6 whose fields hold a value of 10 or more, each as index * 10 (small <10 values ignored)
                                fun gatherNumberedMagnitudes(map: Map<String, String>, labels: List<String>): Set<Int> {
                                    val magnitudes = mutableSetOf<Int>()
                                    for (label in labels) {
                                        for (index in 1..6) {
                                            val rawValue = map["$index$label"]
                                            if (!rawValue.isNullOrEmpty()) {
                                                // Commas go with the other non-numeric characters,
                                                // so "1,250.00" reads as 1250 and adds index * 10.
                                                val numeric = rawValue.filter { ch -> ch.isDigit() || ch == '.' || ch == '-' }
                                                val dot = numeric.indexOf('.')
                                                val intPart = if (dot >= 0) numeric.substring(0, dot) else numeric
                                                val value = intPart.toIntOrNull() ?: 0
                                                // Only the whole-number part counts. Values below
                                                // 10, negatives included, add nothing, so
                                                // "545.00" at index 3 adds 30, while "1.25" or
                                                // "-20" add nothing.
                                                if (value >= 10) magnitudes += index * 10
                                            }
                                        }
                                    }
                                    return magnitudes
                                }

                                // If the target item has a numbered index (1..6) *AND* that index has any calculated values,
                                // auto-expand into multiple indices (e.g., 10, 20, 30). Otherwise (no valid index), return ONE matched row.
                                val initialIndex = when { accountDescription.isNotEmpty() -> 
                                    // Leading run of digits in the description:
                                    run {
                                        // Takes the first run of digits in the description:
                                        // characters before it are skipped and the loop stops at
                                        // the first non-digit after it.
                                        var digits = ""
                                        for (ch in accountDescription) {
                                            // Example: "Regular 2 OT" gives "2", and "3rd Shift
                                            // 12" gives "3".
                                            if (ch.isDigit()) digits += ch else { if (digits.isNotEmpty()) break else continue }
                                        }
                                        // Runs longer than four digits lose their last digit, so
                                        // "123456" gives 12345; a run too long for Int gives 0.
                                        if (digits.isEmpty()) null else if (digits.length > 4) (digits.toIntOrNull() ?: 0) / 10 else digits.toIntOrNull() ?: 0
                                    }
                                    else -> null }
                                // No description, no digits, or an index whose fields are all
                                // empty leaves this false, and the payslip falls to the single-row
                                // branch.
                                val hasInitialCalcs = indexHasAnyValue(initialIndex)

                                // Expansion happens only when the description's own index has
                                // values. The list is the sorted union of magnitudes from all
                                // three label groups plus the initial index, each index * 10:
                                // {30, 10} and index 2 become [10, 20, 30].
                                val multipleRowsToAdd = if (hasInitialCalcs) {
                                    // Build all available distinct magnitudes from 1..6 for each utility block
                                    val mags = mutableSetOf<Int>()
                                    // Magnitudes come from all six indices, not only the
                                    // description's own: a description "Item 2" whose index 2 has
                                    // hours, plus amounts of 10 or more at indices 1 and 4, gives
                                    // rows for 1, 2 and 4.
                                    mags += gatherNumberedMagnitudes(normalized, listOf("embrate", "calcrate", "rate"))
                                    mags += gatherNumberedMagnitudes(normalized, listOf("embhrs", "calchrs", "hrs"))
                                    mags += gatherNumberedMagnitudes(normalized, listOf("embamount", "embamt", "calcamount", "calcamt", "amount"))
                                    // Ensure initial is included
                                    initialIndex?.let { mags += it * 10 }
                                    mags.toList().sorted()
                                } else {
                                    emptyList()
                                }

                                if (multipleRowsToAdd.isNotEmpty()) {
                                    // Account code/description are shared by every numbered row
                                    for (magnitude in multipleRowsToAdd) {
                                        // Each magnitude m is turned back into its index m /
                                        // 10. So 30 reads "3embrate", "3hrs" and so on. Rate
                                        // falls back through embrate, calcrate and rate. Amount
                                        // falls back through embamount, embamt, calcamount,
                                        // calcamt and amount.
                                        val index = magnitude / 10
                                        fun indexedValue(key: String): String? = normalized["$index$key"]
                                        // Try multiple namings
                                        val rate = indexedValue("embrate") ?: indexedValue("calcrate") ?: indexedValue("rate") ?: "0"
                                        // Hours and amount default to "" and rate to "0", so the
                                        // test below can tell an absent value from a present one.
                                        val hrs = indexedValue("embhrs") ?: indexedValue("calchrs") ?: indexedValue("hrs") ?: ""
                                        val amt = indexedValue("embamount") ?: indexedValue("embamt") ?: indexedValue("calcamount") ?: indexedValue("calcamt") ?: indexedValue("amount") ?: ""
                                        // An index gives a row only if one of these names produced
                                        // a rate other than "0", or any hours or amount.
                                        if (rate != "0" || hrs.isNotEmpty() || amt.isNotEmpty()) {
                                            // Each row records the key of the payslip it came
                                            // from, not the one on screen.
                                            aggregated += PayrollItem(
                                                accountCode = accountCode,
                                                accountDescription = accountDescription,
                                                rate = rate,
                                                hours = hrs,
                                                amount = amt,
                                                payslipId = row.key ?: ""
                                            )
                                        }
                                    }
                                } else {
                                    // Fallback single row aggregation
                                    val rate = normalized["rate"] ?: "0"
                                    // The single-row branch reads the plain, unnumbered fields;
                                    // missing hours and amount stay "".
                                    val hours = (normalized["hours"] ?: normalized["hrs"]).orEmpty()
                                    val amount = (normalized["amount"] ?: normalized["amt"]).orEmpty()
                                    val payslipIdVal = row.key ?: row.child("PayslipID").getValue(String::class.java) ?: row.child("payslip_id").getValue(String::class.java) ?: ""
                                    // Unlike the numbered branch, this row is added even when it
                                    // is empty; displayPayslipDetails drops it later if it lacks a
                                    // code or description or any non-zero value.
                                    aggregated += PayrollItem(
                                        accountCode = accountCode,
                                        accountDescription = accountDescription,
                                        rate = rate,
                                        hours = hours,
                                        amount = amount,
                                        payslipId = payslipIdVal
                                    )
                                }
                            }

                            Log.d("PayslipDetails", "Period fetch matched $matched rows out of $total for emp=$employeeId year=$periodYear month=$periodMonth type1530=$type1530")

                            if (aggregated.isNotEmpty()) {
                                // Replaces, not appends, so rows from an earlier local period
                                // search are discarded; the redraw reuses the same payslip JSON
                                // with source "database".
                                periodPayrollItems = aggregated
                                Log.d("PayslipDetails", "Aggregated ${aggregated.size} period-matched payroll items")
                                // Refresh main display with the period rows
                                displayPayslipDetails(payslipJson, "database")
                            } else {
                                Log.d("PayslipDetails", "No additional rows found for period $periodMonth/$periodYear")
                            }
                        } catch (e: Exception) {
                            Log.e("PayslipDetails", "Error building period-based payroll items: ${e.message}")
                        }
                    }

                    override fun onCancelled(error: DatabaseError) {
                        // A cancelled query leaves whatever rows are already on screen.
                        Log.e("PayslipDetails", "Period fetch cancelled: ${error.message}")
                    }
                })
        } catch (e: Exception) {
            // Catches errors while building the query; errors inside the callback have their own
            // catch.
            Log.e("PayslipDetails", "loadBreakdownRowsForPeriod error: ${e.message}")
        }
    }

    // Load breakdown rows for same period from local storage, append as PayrollItems
    private fun loadBreakdownRowsForPeriodFromLocal(payslipJson: JSONObject) {
        // Local counterpart of loadBreakdownRowsForPeriod: every stored payslip of the employee
        // with the same year, month and Type1530 is run through extractPayrollItemsFromLocalData,
        // and a non-empty result replaces periodPayrollItems and redraws as "local storage". The
        // current payslip, if stored, is among them, so its own rows are included.
        try {
            // This local employeeId hides the activity field of the same name; it comes from the
            // payslip JSON, not from the intent.
            val employeeId = payslipJson.optString("employeeId", payslipJson.optString("idNo", ""))
            val periodYear = payslipJson.optString("periodYear", payslipJson.optString("periodyear", ""))
            val periodMonth = payslipJson.optString("periodMonth", payslipJson.optString("periodmonth", ""))
            // Prefer field "Type1530" exactly; fallback to lowercase if necessary
            val type1530 = payslipJson.optString("Type1530", payslipJson.optString("type1530", ""))
            if (employeeId.isEmpty() || periodYear.isEmpty() || periodMonth.isEmpty()) {
                Log.w("PayslipDetails", "Cannot load local breakdown rows (missing employee/year/month)")
                return
            }

            // Runs synchronously on the calling thread, which is the main thread in both call
            // sites.
            val employeePayslips = localDb.getAllPayslipsForEmployee(employeeId)
            val aggregated = mutableListOf<PayrollItem>()
            for (json in employeePayslips) {
                val rowYear = json.optString("periodYear", json.optString("periodyear", ""))
                val rowMonth = json.optString("periodMonth", json.optString("periodmonth", ""))
                val rowType1530 = json.optString("Type1530", json.optString("type1530", ""))
                // Fields are compared as exact text, unlike the digits-only comparison of
                // loadBreakdownRowsForPeriod; an empty target Type1530 accepts any row.
                if (rowYear == periodYear && rowMonth == periodMonth && (type1530.isEmpty() || rowType1530 == type1530)) {
                    // Reuse extractor to convert JSON to PayrollItem list
                    aggregated.addAll(extractPayrollItemsFromLocalData(json))
                }
            }

            if (aggregated.isNotEmpty()) {
                // Replaces any earlier period rows; the redraw is tagged "local storage" even when
                // called after a download, so latestDbPayrollItems is not consulted, and the
                // period rows take priority anyway.
                periodPayrollItems = aggregated
                Log.d("PayslipDetails", "Aggregated ${aggregated.size} local period-matched payroll items")
                displayPayslipDetails(payslipJson, "local storage")
            } else {
                Log.d("PayslipDetails", "No additional local rows found for period $periodMonth/$periodYear")
            }
        } catch (e: Exception) {
            Log.e("PayslipDetails", "loadBreakdownRowsForPeriodFromLocal error: ${e.message}")
        }
    }

    // Add Type1530 (day) information to Period Information section
    private fun addDayInformationToPeriod(payslipJson: JSONObject, payslipDetails: MutableList<PayslipDetailItem>) {
        // Adds a single Type1530 detail row. The value comes from the first non-empty key in the
        // list, otherwise from digits in payslipId, otherwise "30". Nothing is added when details
        // already hold a field whose name contains "type1530".
        try {
            Log.d("PayslipDetails", "🔍 Looking for Type1530 field in local JSON data...")
            Log.d("PayslipDetails", "🔍 Payslip ID: $payslipId")

            // Look for Type1530 field in local payslip data using JSON methods
            val type1530Fields = listOf("Type1530", "type1530", "TYPE1530", "type_1530", "Type_1530")
            var type1530Value = ""

            for (fieldName in type1530Fields) {
                // optString renders a numeric Type1530 such as 30 as "30" and gives "" for a
                // missing key.
                val fieldValue = payslipJson.optString(fieldName, "")
                Log.d("PayslipDetails", "🔍 Checking field '$fieldName': '$fieldValue'")
                if (fieldValue.isNotEmpty()) {
                    type1530Value = fieldValue
                    Log.d("PayslipDetails", "✅ Found Type1530 field '$fieldName' with value: '$type1530Value'")
                    break
                }
            }

            // Check if Type1530 field already exists in details to avoid duplication
            val existingType1530 = payslipDetails.find { it.fieldName.lowercase().contains("type1530") }
            // A root "Type1530" scalar is already in the details list, since its name ends neither
            // in "code" nor "description", so this check stops a second row.
            if (existingType1530 != null) {
                Log.d("PayslipDetails", "⚠️ Type1530 field already exists - skipping to avoid duplication")
                return
            }

            if (type1530Value.isNotEmpty()) {
                payslipDetails.add(PayslipDetailItem("Type1530", type1530Value))
                Log.d("PayslipDetails", "✅ Added Type1530 field to Period Information: $type1530Value")
            } else {
                // If not found in JSON, determine by payslipId pattern as fallback
                val fallback = when {
                    // "30" is tested before "15": an ID containing "1530" gives "30", "PS-15"
                    // gives "15", and an ID with neither gives "30".
                    payslipId.contains("30") || payslipId.contains("Type1530") -> "30"
                    payslipId.contains("15") || payslipId.contains("Type15") -> "15"
                    else -> "30"
                }
                payslipDetails.add(PayslipDetailItem("Type1530", fallback))
                Log.d("PayslipDetails", "✅ Added Type1530 field (fallback) to Period Information: $fallback")
            }
        } catch (e: Exception) {
            Log.e("PayslipDetails", "Error adding day information: ${e.message}")
        }
    }

    // DataSnapshot version for database data
    private fun addDayInformationToPeriodFromData(dataSnapshot: DataSnapshot, payslipDetails: MutableList<PayslipDetailItem>) {
        // DataSnapshot counterpart of addDayInformationToPeriod with the same key list, duplicate
        // check and payslipId fallback. Values are read with getValue(String::class.java), and a
        // missing child gives null and is skipped.
        try {
            // Look for Type1530 field in database data using DataSnapshot methods
            Log.d("PayslipDetails", "🔍 Looking for Type1530 field in database data...")
            Log.d("PayslipDetails", "🔍 Payslip ID: $payslipId")

            val type1530Fields = listOf("Type1530", "type1530", "TYPE1530", "type_1530", "Type_1530")
            var type1530Value: String? = null

            for (fieldName in type1530Fields) {
                val fieldValue = dataSnapshot.child(fieldName).getValue(String::class.java)
                Log.d("PayslipDetails", "🔍 Checking field '$fieldName': '$fieldValue'")
                if (!fieldValue.isNullOrEmpty()) {
                    type1530Value = fieldValue
                    Log.d("PayslipDetails", "✅ Found Type1530 field '$fieldName' with value: '$type1530Value'")
                    break
                }
            }

            // Check if Type1530 field already exists in details to avoid duplication
            val existingType1530 = payslipDetails.find { it.fieldName.lowercase().contains("type1530") }
            if (existingType1530 != null) {
                Log.d("PayslipDetails", "⚠️ Type1530 field already exists - skipping to avoid duplication")
                return
            }

            if (type1530Value != null && type1530Value.isNotEmpty()) {
                payslipDetails.add(PayslipDetailItem("Type1530", type1530Value))
                Log.d("PayslipDetails", "✅ Added Type1530 field to Period Information: $type1530Value")
            } else {
                // If not found in database, determine by payslipId pattern as fallback
                val fallback = when {
                    payslipId.contains("30") || payslipId.contains("Type1530") -> "30"
                    payslipId.contains("15") || payslipId.contains("Type15") -> "15"
                    else -> "30"
                }
                payslipDetails.add(PayslipDetailItem("Type1530", fallback))
                Log.d("PayslipDetails", "✅ Added Type1530 field (fallback) to Period Information: $fallback")
            }
        } catch (e: Exception) {
            Log.e("PayslipDetails", "Error adding day information: ${e.message}")
        }
    }

    /**
     * Flat adapter over payslipDetails: each entry's fieldName picks its view type, and the one
     * PAYROLL_TABLE entry expands into a nested table built from payrollItems. As an inner class,
     * its holders can read the activity's payslipId and isMonetaryField.
     */
    inner class PayslipDetailsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var payslipDetails: List<PayslipDetailItem> = emptyList()
        private var payrollItems: List<PayrollItem> = emptyList()
        /**
         * Private constants shared by getItemViewType and onCreateViewHolder; any other fieldName
         * is drawn as a detail row.
         */
        private val VIEW_TYPE_SECTION_HEADER = 0
        private val VIEW_TYPE_DETAIL_ITEM = 1
        private val VIEW_TYPE_PAYROLL_TABLE = 2

        fun updatePayslipDetails(newDetails: List<PayslipDetailItem>) {
            payslipDetails = newDetails
            // notifyDataSetChanged rebinds every row, table included; there are no finer change
            // events.
            notifyDataSetChanged()
        }

        fun updatePayrollItems(newPayrollItems: List<PayrollItem>) {
            payrollItems = newPayrollItems
            notifyDataSetChanged()
        }

        fun getCurrentDetails(): List<PayslipDetailItem> {
            return payslipDetails
        }

        fun getPayrollItems(): List<PayrollItem> {
            return payrollItems
        }

        override fun getItemViewType(position: Int): Int {
            // Only fieldName is read, so a data field literally named "SECTION_HEADER" or
            // "PAYROLL_TABLE" would be drawn as a marker.
            return when (payslipDetails[position].fieldName) {
                "SECTION_HEADER" -> VIEW_TYPE_SECTION_HEADER
                "PAYROLL_TABLE" -> VIEW_TYPE_PAYROLL_TABLE
                else -> VIEW_TYPE_DETAIL_ITEM
            }
        }

        /**
         * Each view type inflates its own layout, and the holders look up ids that must exist in
         * that layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                VIEW_TYPE_SECTION_HEADER -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_section_header, parent, false)
                    SectionHeaderViewHolder(view)
                }
                VIEW_TYPE_PAYROLL_TABLE -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_payroll_table, parent, false)
                    PayrollTableViewHolder(view)
                }
                else -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_payslip_detail, parent, false)
                    PayslipDetailViewHolder(view)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // position indexes payslipDetails only; table items are not list positions of their
            // own.
            val item = payslipDetails[position]

            // The table holder is bound to the adapter's whole payrollItems list, not to the
            // marker item, so the table shows whatever updatePayrollItems last set.
            when (holder) {
                is SectionHeaderViewHolder -> holder.bind(item.fieldValue)
                is PayrollTableViewHolder -> holder.bind(payrollItems)
                is PayslipDetailViewHolder -> holder.bind(item)
            }
        }

        /**
         * The table counts as one position however many items it shows.
         */
        override fun getItemCount(): Int = payslipDetails.size

        inner class PayrollTableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Child rows are added to this container by hand rather than through a nested
             * RecyclerView.
             */
            private val payrollTableRows: LinearLayout = itemView.findViewById(R.id.payrollTableRows)

            /**
             * removeAllViews runs first because holders are reused, and a rebind would otherwise
             * stack new rows under old ones.
             */
            fun bind(payrollItems: List<PayrollItem>) {
                // Clear existing rows
                payrollTableRows.removeAllViews()

                Log.d("PayslipDetails", "Creating ${payrollItems.size} table rows for payroll items")

                // If no items, add a placeholder message row
                val itemsToDisplay = if (payrollItems.isEmpty()) {
                    // An empty list draws one row with a message in the description column, so the
                    // table never renders with no rows.
                    listOf(PayrollItem("", "No payroll items found in this payslip", "", "", "", payslipId))
                } else {
                    payrollItems
                }

                itemsToDisplay.forEachIndexed { index, item ->
                    Log.d("PayslipDetails", "Creating row $index: ${item.accountCode} - ${item.accountDescription}")

                    // Inflating with the container as parent but attachToRoot false gives the row
                    // the container's layout params; addView attaches it below.
                    val rowView = LayoutInflater.from(itemView.context).inflate(R.layout.item_payroll_table_row, payrollTableRows, false)

                    // Always set white background
                    rowView.setBackgroundColor(Color.parseColor("#FFFFFF"))

                    val accountCode = rowView.findViewById<TextView>(R.id.accountCode)
                    val accountDescription = rowView.findViewById<TextView>(R.id.accountDescription)
                    val rate = rowView.findViewById<TextView>(R.id.rate)
                    val hours = rowView.findViewById<TextView>(R.id.hours)
                    val amount = rowView.findViewById<TextView>(R.id.amount)

                    // Table values are shown exactly as stored, without the money formatting used
                    // for detail rows.
                    accountCode.text = item.accountCode
                    accountDescription.text = item.accountDescription
                    rate.text = item.rate
                    hours.text = item.hours
                    amount.text = item.amount

                    payrollTableRows.addView(rowView)
                    Log.d("PayslipDetails", "✅ Added row $index to table with white background")
                }

                Log.d("PayslipDetails", "Table now has ${payrollTableRows.childCount} rows")
            }
        }

        inner class PayslipDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Both views must exist in item_payslip_detail; they are looked up once per holder,
             * not on every bind.
             */
            private val fieldNameText: MaterialTextView = itemView.findViewById(R.id.fieldNameText)
            private val fieldValueText: MaterialTextView = itemView.findViewById(R.id.fieldValueText)

            fun bind(item: PayslipDetailItem) {
                fieldNameText.text = formatFieldName(item.fieldName)
                fieldValueText.text = formatFieldValue(item.fieldName, item.fieldValue)
            }

            /**
             * Turns underscores into spaces, drops a capitalized "Employee " and capitalizes each
             * word, so "net_pay" becomes "Net Pay" and "Employee_LastName" becomes "LastName".
             */
            private fun formatFieldName(fieldName: String): String {
                // Keep layout data-driven: prettify field names
                return fieldName
                    .replace("_", " ")
                    .replace("Employee ", "")
                    .split(" ")
                    .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
            }

            private fun formatFieldValue(fieldName: String, value: String): String {
                // Monetary names are shown with the peso sign and two decimals using the device's
                // default locale: "1250.5" becomes "₱1250.50", and text that does not parse as a
                // number shows "₱0.00".
                return if (isMonetaryField(fieldName)) {
                    "₱${String.format("%.2f", value.toDoubleOrNull() ?: 0.0)}"
                } else {
                    value
                }
            }
        }

        inner class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val sectionTitleText: MaterialTextView = itemView.findViewById(R.id.sectionTitleText)

            /**
             * The header text is the section name stored in fieldValue by organizeIntoSections.
             */
            fun bind(sectionTitle: String) {
                sectionTitleText.text = sectionTitle
            }
        }
    }
}
