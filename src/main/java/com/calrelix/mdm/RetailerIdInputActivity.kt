/*
 * Collects a retailer's phone number during setup, looks it up on the portal's contact-lookup
 * endpoint, stores the returned profile and then hands off to DeviceRegistrationService. onCreate
 * either skips straight to that hand-off when a retailerId is already saved, or builds the screen
 * and an OkHttp client. Submitting goes through validateAndSubmitRetailerId and then
 * verifyPhoneNumberWithRetry, whose network callbacks switch back to the UI thread. A successful
 * lookup calls saveRetailerInfo and then saveRetailerIdAndProceed, which commits the retailerId
 * before starting the service and finishing. showLoading locks the form for the whole request,
 * including retry waits, and SetupUiLauncher is told whether the screen is in front.
 */
package com.calrelix.mdm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.calrelix.mdm.utils.DevicePrefsHelper
import com.calrelix.mdm.utils.NetworkUtils
import com.calrelix.mdm.utils.SetupUiLauncher
import io.sentry.Sentry
import io.sentry.android.core.SentryLogcatAdapter
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * The screen closes itself only when a retailerId is already stored or has just been committed,
 * and back navigation is swallowed, so the user cannot dismiss setup without a verified number.
 */
class RetailerIdInputActivity : AppCompatActivity() {

    /**
     * Built in onCreate only on the input path; the skip path finishes before it is set, and only
     * verifyPhoneNumberWithRetry reads it.
     */
    private lateinit var client: OkHttpClient
    val TAG = "RetailerIdInputActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Check if retailer ID already exists - skip if present.
        val existingRetailerId = DevicePrefsHelper.getPrefs(this)
            .getString("retailerId", null)

        // isNullOrEmpty treats a stored empty string like a missing key, so a saved empty value
        // still shows the input screen.
        if (!existingRetailerId.isNullOrEmpty()) {
            Log.d(TAG, "Retailer ID already exists: $existingRetailerId - skipping input")

            // Drop the "complete setup" notification, then hand off to the
            // background registration service and close.
            SetupUiLauncher.cancelSetupNotification(this)
            startDeviceRegistrationService()
            finish()
            // The return is needed: without it onCreate would go on to inflate the layout and wire
            // views on an activity that is already finishing.
            return
        }

        // The layout is inflated only on this path, and every later findViewById in setupViews,
        // validateAndSubmitRetailerId and showLoading depends on it.
        setContentView(R.layout.activity_retailer_id_input)

        // Edge-to-edge: opt in, then pad the scrollable root by the system-bar
        // and IME insets so the submit button stays reachable when the keyboard
        // opens. A failure here must not block retailer setup — the layout
        // stays usable without inset padding.
        try {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val scrollRoot = findViewById<ScrollView>(R.id.scrollRoot)
            ViewCompat.setOnApplyWindowInsetsListener(scrollRoot) { v, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
                // Only top and bottom are replaced, while left and right keep their layout
                // padding. Bottom takes the larger of nav bar and keyboard: a 48px nav bar with an
                // 820px keyboard gives 820px, and with the keyboard closed it gives 48px.
                v.setPadding(
                    v.paddingLeft,
                    systemBars.top,
                    v.paddingRight,
                    maxOf(systemBars.bottom, ime.bottom)
                )
                // The insets are returned unconsumed, so child views can still react to them.
                insets
            }
        } catch (t: Exception) {
            SentryLogcatAdapter.e(TAG, "Edge-to-edge inset setup failed (continuing): ${t.message}", t)
            Sentry.captureException(t)
        }

        // Initialize OkHttp Client with shorter timeouts and retry
        client = OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()

        // Views are wired only after the client exists, so a tap can never reach
        // verifyPhoneNumberWithRetry with an uninitialised client.
        setupViews()
    }

    // The screen was brought to front again; leave the user's current input untouched.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d(TAG, "onNewIntent — setup screen re-surfaced, keeping current input")
    }

    // Mark the setup screen as visible while it is in front.
    override fun onResume() {
        super.onResume()
        SetupUiLauncher.setSetupScreenVisible(true)
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume, the flag is true only between resume and pause, so it is already
        // false whenever something else covers the screen.
        SetupUiLauncher.setSetupScreenVisible(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clear the flag on finish/recreate as well.
        SetupUiLauncher.setSetupScreenVisible(false)
    }

    /**
     * The button and the keyboard's Done action both lead to validateAndSubmitRetailerId, so the
     * validation rules live in one place.
     */
    private fun setupViews() {
        val editText = findViewById<EditText>(R.id.retailerIdEditText)
        val button = findViewById<Button>(R.id.submitButton)

        button.setOnClickListener {
            validateAndSubmitRetailerId()
        }

        // Clear error on focus
        editText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Removes a stale validation error when the field is entered again; errors are set
                // again only on the next submit.
                editText.error = null
            }
        }

        // Handle Enter key
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
                validateAndSubmitRetailerId()
                // Returning true consumes Done so the IME does not also run its default action;
                // other actions return false and keep their default handling.
                true
            } else {
                false
            }
        }
    }

    /**
     * Runs three gates in order (empty, digits only, connectivity) and stops at the first failure,
     * so a request starts only when all three pass.
     */
    private fun validateAndSubmitRetailerId() {
        val editText = findViewById<EditText>(R.id.retailerIdEditText)
        // Trimming first means " 9876 " is sent as "9876", while an inner space such as "98 76"
        // still fails the digit check below.
        val input = editText.text.toString().trim()

        // Validation
        if (input.isEmpty()) {
            editText.error = getString(R.string.error_retailer_id_required)
            return
        }

        // The whole string must be digits, so the value can go into the URL path without escaping.
        if (!input.matches("\\d+".toRegex())) {
            editText.error = "Phone number should contain only digits"
            return
        }

        // Check network before API call
        if (!NetworkUtils.isInternetAvailable(this)) {
            Toast.makeText(this, "No internet connection. Please check your network and try again.", Toast.LENGTH_LONG).show()
            editText.error = "No internet connection"
            return
        }

        // Clear error and proceed
        editText.error = null
        // The form stays locked until a callback path calls showLoading(false), and the disabled
        // button keeps a double tap from starting a second request.
        showLoading(true)
        verifyPhoneNumberWithRetry(input)
    }

    /**
     * retryCount is the number of attempts left, including this one. With the default 3, attempt 1
     * fails and waits 2 s, attempt 2 fails and waits 4 s, and attempt 3 fails with an error toast,
     * for three requests in total. The attempt labels and delays are computed from the literal 3,
     * so they assume the default start.
     */
    fun verifyPhoneNumberWithRetry(phoneNumber: String, retryCount: Int = 3) {
        // The digits become the last path segment, e.g.
        // <portal>/api/user/find-by-contact-no/9876543210.
        val apiUrl = "${DevicePrefsHelper.portalUrl(this)}/api/user/find-by-contact-no/$phoneNumber"
        Log.d(TAG, "Calling API: $apiUrl")

        val request = Request.Builder()
            .url(apiUrl)
            .get()
            .addHeader("Content-Type", "application/json")
            .build()

        // enqueue runs the call on OkHttp's worker threads, so both callbacks switch to the UI
        // thread with runOnUiThread before touching views or showing toasts.
        client.newCall(request).enqueue(object : Callback {
            // Reached only for transport failures such as timeouts; any HTTP status, 500 included,
            // goes to onResponse and is never retried here.
            override fun onFailure(call: Call, e: IOException) {
                SentryLogcatAdapter.e(TAG, "API call failed (attempt ${3 - retryCount + 1}/3): ${e.message}")

                runOnUiThread {
                    if (retryCount > 1) {
                        // The delay grows with the attempt number: retryCount 3 gives (3-3+1)*2000
                        // = 2000 ms, and retryCount 2 gives 4000 ms.
                        val delayMs = ((3 - retryCount + 1) * 2000).toLong()
                        Toast.makeText(
                            this@RetailerIdInputActivity,
                            "Connection failed. Retrying in ${delayMs / 1000}s... (${retryCount - 1} attempts left)",
                            Toast.LENGTH_SHORT
                        ).show()
                        SentryLogcatAdapter.w(TAG, "Retrying in ${delayMs / 1000}s...")
                        // The wait runs in a new main-dispatcher scope, so the recursive call and
                        // the toasts below stay on the UI thread.
                        CoroutineScope(Dispatchers.Main).launch {
                            delay(delayMs)
                            // Connectivity is checked again after the wait; if it dropped, the
                            // retry chain ends here and the form is unlocked instead of spending
                            // another attempt.
                            if (!NetworkUtils.isInternetAvailable(this@RetailerIdInputActivity)) {
                                showLoading(false)
                                Toast.makeText(
                                    this@RetailerIdInputActivity,
                                    "No internet connection. Please try again when connected.",
                                    Toast.LENGTH_LONG
                                ).show()
                                return@launch
                            }
                            verifyPhoneNumberWithRetry(phoneNumber, retryCount - 1)
                        }
                    } else {
                        // Only the final failure is sent to Sentry as an exception; earlier
                        // attempts go only through SentryLogcatAdapter.
                        SentryLogcatAdapter.e(TAG, "All retry attempts exhausted")
                        Sentry.captureException(e)
                        showLoading(false)
                        Toast.makeText(
                            this@RetailerIdInputActivity,
                            "Network error. Please check your connection and try again.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // string() reads the body to the end, so it is read once here on the worker thread
                // and the text is captured for the UI-thread block.
                val responseBody = response.body?.string()
                Log.d(TAG, "API Response Code: ${response.code}")
                Log.d(TAG, "API Response Body: $responseBody")

                runOnUiThread {
                    // The form is unlocked for every HTTP outcome: on success the activity
                    // finishes right after, and on any other outcome the user can edit and
                    // resubmit.
                    showLoading(false)

                    // isSuccessful covers only 2xx codes, and a 2xx reply still needs status true
                    // in its JSON to count as a match.
                    if (response.isSuccessful) {
                        try {
                            // A body that is not a JSON object throws here and ends in the catch
                            // below as an invalid response.
                            val jsonObject = JSONObject(responseBody)
                            // A missing status counts as false; a status that cannot be read as a
                            // boolean throws and ends in the catch below.
                            val status = jsonObject.has("status") && jsonObject.getBoolean("status")

                            if (status) {
                                // ✅ SUCCESS - Store retailer info
                                if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                                    // saveRetailerInfo writes in the background and swallows its
                                    // own errors, so a failure there never stops
                                    // saveRetailerIdAndProceed from running next.
                                    val data = jsonObject.getJSONObject("data")

                                    // Save retailer info to SharedPreferences
                                    saveRetailerInfo(data)

                                    // Store phone number as retailerId and proceed
                                    saveRetailerIdAndProceed(phoneNumber, data)

                                } else {
                                    // Status true but no data
                                    Toast.makeText(this@RetailerIdInputActivity, "Phone number not registered", Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                // Status false or missing
                                val message = if (jsonObject.has("message"))
                                    jsonObject.getString("message")
                                else "Verification failed"
                                // A status-false reply shows the server's own message when there
                                // is one, else a generic one, and the screen stays open for
                                // another try.
                                Toast.makeText(this@RetailerIdInputActivity, message, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            // A parse error is treated like an unknown reply: nothing is saved and
                            // the user stays on this screen.
                            SentryLogcatAdapter.e(TAG, "Error parsing response: ${e.message}")
                            Sentry.captureException(e)
                            Toast.makeText(
                                this@RetailerIdInputActivity,
                                "Invalid response from server",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        // HTTP ERROR
                        when (response.code) {
                            // 400, 404 and 500 get fixed messages and their bodies are ignored;
                            // any other non-2xx code is parsed below for a server message.
                            400 -> {
                                Toast.makeText(this@RetailerIdInputActivity, "Invalid phone number format", Toast.LENGTH_SHORT).show()
                            }
                            404 -> {
                                Toast.makeText(this@RetailerIdInputActivity, "Phone number not registered", Toast.LENGTH_SHORT).show()
                            }
                            500 -> {
                                Toast.makeText(this@RetailerIdInputActivity, "Server error. Please try later.", Toast.LENGTH_SHORT).show()
                            }
                            else -> {
                                try {
                                    // If the error body is not JSON, the catch falls back to the
                                    // bare code, e.g. "Verification failed. Code: 403".
                                    val jsonObject = JSONObject(responseBody)
                                    val message = if (jsonObject.has("message"))
                                        jsonObject.getString("message")
                                    else "Verification failed. Code: ${response.code}"
                                    Toast.makeText(this@RetailerIdInputActivity, message, Toast.LENGTH_SHORT).show()
                                } catch (e: Exception) {
                                    Sentry.captureException(e)
                                    Toast.makeText(
                                        this@RetailerIdInputActivity,
                                        "Verification failed. Code: ${response.code}",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Copies whichever known profile keys are present into the private RetailerInfo file, renaming
     * camelCase JSON keys to snake_case. Absent keys keep their earlier values and are not
     * cleared. apply() writes in the background, and any exception is logged and swallowed so the
     * caller carries on.
     */
    fun saveRetailerInfo(data: JSONObject) {
        try {
            val sharedPref = getSharedPreferences("RetailerInfo", Context.MODE_PRIVATE)

            with(sharedPref.edit()) {
                data.let { jsonData ->
                    if (jsonData.has("id")) putString("retailer_id", jsonData.getString("id"))
                    if (jsonData.has("fullName")) putString("full_name", jsonData.getString("fullName"))
                    if (jsonData.has("email")) putString("email", jsonData.getString("email"))
                    if (jsonData.has("contactNo")) putString("contact_no", jsonData.getString("contactNo"))
                    if (jsonData.has("businessName")) putString("business_name", jsonData.getString("businessName"))
                    if (jsonData.has("address")) putString("address", jsonData.getString("address"))
                    if (jsonData.has("city")) putString("city", jsonData.getString("city"))
                    if (jsonData.has("state")) putString("state", jsonData.getString("state"))
                    if (jsonData.has("pinCode")) putString("pin_code", jsonData.getString("pinCode"))
                    if (jsonData.has("userType")) putString("user_type", jsonData.getString("userType"))
                }
                apply()
            }

            Log.d(TAG, "Retailer info saved to SharedPreferences")

        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Error saving retailer info: ${e.message}")
            Sentry.captureException(e)
        }
    }

    /**
     * Commits retailerId and a few profile fields to the device prefs, then cancels the
     * notification, starts DeviceRegistrationService and finishes. With null data, only retailerId
     * is written.
     */
    fun saveRetailerIdAndProceed(phoneNumber: String, data: JSONObject? = null) {
        try {
            val prefs = DevicePrefsHelper.getPrefs(this)

            // commit() (synchronous), NOT apply(): this value must be on disk before
            // we finish() and DeviceRegistrationService is started. If the write
            // fails, abort so the retailer stays on this screen and can retry.
            val editor = prefs.edit()
                .putString("retailerId", phoneNumber) // ✅ Using phone number as retailerId
                .apply {
                    // Store additional data if available
                    data?.let { jsonData ->
                        if (jsonData.has("fullName")) {
                            // The .apply block above is Kotlin's scope function on the editor, not
                            // Editor.apply(), so these puts are only staged and nothing is written
                            // until commit() below.
                            putString("retailerName", jsonData.getString("fullName"))
                        }
                        if (jsonData.has("businessName")) {
                            putString("businessName", jsonData.getString("businessName"))
                        }
                        if (jsonData.has("id")) {
                            putString("retailerCode", jsonData.getString("id")) // Backend ID
                        }
                    }
                }

            // commit() blocks until the write ends and returns false on failure. onCreate checks
            // this same retailerId key, so once it succeeds this screen is skipped on the next
            // launch.
            if (!editor.commit()) {
                // Abort BEFORE finish() so the user stays on this screen with
                // their input intact and can retry.
                SentryLogcatAdapter.e(TAG, "Failed to persist retailer ID — aborting so the retailer can retry")
                Sentry.captureMessage("Retailer ID SharedPreferences commit() returned false")
                Toast.makeText(this, "Could not save phone number. Please try again.", Toast.LENGTH_LONG).show()
                showLoading(false)
                return
            }

            Log.d(TAG, "Retailer ID (phone) saved: $phoneNumber")

            // Drop the "complete setup" notification now that the phone number is saved.
            SetupUiLauncher.cancelSetupNotification(this)

            // Show success message
            Toast.makeText(this, "Phone number verified successfully", Toast.LENGTH_SHORT).show()

            // Start device registration service
            startDeviceRegistrationService()

            // Close the input screen
            finish()

        } catch (e: Exception) {
            // An exception from anywhere above lands here, including one from starting the
            // service; the form is unlocked and the screen stays open.
            SentryLogcatAdapter.e(TAG, "Error saving retailer ID: ${e.message}")
            Sentry.captureException(e)
            Toast.makeText(this, "Error saving phone number", Toast.LENGTH_SHORT).show()
            showLoading(false)
        }
    }

    /**
     * Writes name, email and business name into the ServiceData file under retailer-prefixed keys,
     * and writes nothing when data is null. The outer .apply is the Kotlin scope function, while
     * the inner apply() resolves to Editor.apply(), a background write.
     */
    private fun sendRetailerInfoToServices(data: JSONObject?) {
        try {
            // Store retailer info in SharedPreferences for other components to read
            data?.let { jsonData ->
                getSharedPreferences("ServiceData", MODE_PRIVATE).edit().apply {
                    if (jsonData.has("fullName")) {
                        putString("retailerName", jsonData.getString("fullName"))
                    }
                    if (jsonData.has("email")) {
                        putString("retailerEmail", jsonData.getString("email"))
                    }
                    if (jsonData.has("businessName")) {
                        putString("retailerBusiness", jsonData.getString("businessName"))
                    }
                    apply()
                }
            }

        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Error sending retailer info to services: ${e.message}")
            Sentry.captureException(e)
        }
    }

    /**
     * Toggles the progress bar together with the field and button, so the form is either fully
     * locked or fully editable. Views are looked up on each call, so it must run on the UI thread
     * after setContentView.
     */
    fun showLoading(show: Boolean) {
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val button = findViewById<Button>(R.id.submitButton)
        val editText = findViewById<EditText>(R.id.retailerIdEditText)

        if (show) {
            progressBar.visibility = View.VISIBLE
            button.isEnabled = false
            editText.isEnabled = false
        } else {
            progressBar.visibility = View.GONE
            button.isEnabled = true
            editText.isEnabled = true
        }
    }

    // Optional: Start DeviceInfoService to collect device information
    private fun startDeviceInfoService() {
        val intent = Intent(this, DeviceInfoService::class.java)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    private fun startDeviceRegistrationService() {
        val serviceIntent = Intent(this, DeviceRegistrationService::class.java)

        // From API 26 (O) on, the service is started as a foreground service and must call
        // startForeground soon after it starts; older versions use a plain startService.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
    }

    /**
     * Reads retailerId, retailerName and businessName back from the device prefs written by
     * saveRetailerIdAndProceed and passes them as extras, so they hold real values only after that
     * commit.
     */
    private fun startFRPService() {
        val intent = Intent(this, FRPEmailService::class.java).apply {
            // Pass retailer information to FRP service
            val sharedPref = DevicePrefsHelper.getPrefs(this@RetailerIdInputActivity)
            putExtra("retailerId", sharedPref.getString("retailerId", ""))
            putExtra("retailerName", sharedPref.getString("retailerName", ""))
            putExtra("businessName", sharedPref.getString("businessName", ""))
        }

        // Uses the same version split as startDeviceRegistrationService.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    /**
     * super is not called, so the back gesture never closes this screen and only shows a reminder
     * toast.
     */
    override fun onBackPressed() {
        Toast.makeText(this, "Please enter phone number to continue", Toast.LENGTH_SHORT).show()
    }
}
