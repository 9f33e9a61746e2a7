package com.calrelix.mdm.utils

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import com.calrelix.mdm.MyDeviceAdminReceiver
import io.sentry.android.core.SentryLogcatAdapter

/**
 * Resolves the device IMEI, caches it, and tells the caller whether a
 * missing IMEI is permanent (no telephony hardware) or only not readable yet.
 */
object ImeiResolver {

    private const val TAG = "ImeiResolver"
    private const val KEY_CANONICAL_IMEI = "canonical_imei"
    private const val KEY_IMEI_NOT_APPLICABLE = "imei_not_applicable"

    /** Placeholder returned when no IMEI could be resolved. Never persisted. */
    const val UNKNOWN = "unknown"

    private val TELEPHONY_FEATURES = arrayOf(
        "android.hardware.telephony",
        "android.hardware.telephony.subscription",
        "android.hardware.telephony.radio.access",
        "android.hardware.telephony.calling",
        "android.hardware.telephony.data",
        "android.hardware.telephony.gsm",
        "android.hardware.telephony.cdma"
    )

    sealed class ImeiResult {
        data class Resolved(val imei: String) : ImeiResult()

        /**
         * The device has no telephony hardware; there is nothing to retry.
         */
        object NotApplicable : ImeiResult()

        /**
         * The hardware exists but the IMEI could not be read yet. Retryable.
         */
        object NotYetAvailable : ImeiResult()
    }

    /** Rejects empty, placeholder, repeated-digit and wrongly sized values. */
    fun isValid(value: String?): Boolean {
        if (value == null) return false
        val imei = value.trim()
        if (imei.isEmpty()) return false
        if (imei.equals(UNKNOWN, ignoreCase = true)) return false
        if (imei.equals("null", ignoreCase = true)) return false
        // This check comes before the length check, so a 15-digit run of one repeated digit is
        // rejected even though its length is in range.
        if (imei.all { it == imei[0] }) return false          // 000000000000000-style fakes
        // The range 14..17 admits a 14-character MEID and 16/17-character values as well as a
        // 15-digit IMEI.
        if (imei.length !in 14..17) return false
        // Letters are allowed because a MEID can be hexadecimal.
        return imei.all { it.isLetterOrDigit() }
    }

    /**
     * Luhn check of a 15-digit IMEI: the last digit must match the check
     * digit computed from the first 14.
     */
    private fun passesLuhn(value: String): Boolean {
        if (value.length != 15 || !value.all { it.isDigit() }) return false
        var sum = 0
        // Doubles every second digit, starting from index 13. For 490154203237518 the sum is 52
        // and (10 - 2) % 10 = 8, which matches the last digit.
        for (i in 13 downTo 0) {
            var d = value[i] - '0'
            if ((13 - i) % 2 == 0) {
                d *= 2
                if (d > 9) d -= 9
            }
            sum += d
        }
        return (10 - (sum % 10)) % 10 == value[14] - '0'
    }

    /** The IMEI we last resolved, or null if we have never seen a good one. */
    fun cached(context: Context): String? {
        val stored = DevicePrefsHelper.getPrefs(context).getString(KEY_CANONICAL_IMEI, null)
        return stored?.takeIf { isValid(it) }
    }

    /**
     * Resolve the IMEI, reading the hardware only while nothing is cached.
     *
     * Side effects: if the device turns out to have no telephony hardware,
     * that verdict is cached too so the hardware is not read again.
     */
    fun resolve(context: Context): ImeiResult {
        // A stored value that fails isValid() is ignored here, so the hardware is read again.
        cached(context)?.let { return ImeiResult.Resolved(it) }

        val prefs = DevicePrefsHelper.getPrefs(context)
        // The not-applicable verdict stays in force until a later successful resolve removes it.
        if (prefs.getBoolean(KEY_IMEI_NOT_APPLICABLE, false)) {
            return ImeiResult.NotApplicable
        }

        // The grant comes before any read, so the probes below do not fail with SecurityException.
        ensurePhoneStatePermission(context)

        val candidates = collectCandidates(context)

        if (candidates.isNotEmpty()) {
            // Prefer a 15-digit number that passes Luhn, then any 15-digit
            // number, then whatever came back. Every source was already
            // validated by isValid(); this ordering only decides WHICH of
            // several good answers gets stored.
            val imei = candidates.firstOrNull { passesLuhn(it) }
                ?: candidates.firstOrNull { it.length == 15 && it.all(Char::isDigit) }
                ?: candidates.first()

            // Storing an IMEI also clears any earlier not-applicable verdict, so the two keys
            // never disagree.
            prefs.edit()
                .putString(KEY_CANONICAL_IMEI, imei)
                .remove(KEY_IMEI_NOT_APPLICABLE)
                .apply()
            Log.d(TAG, "📱 Resolved IMEI ${mask(imei)} from ${candidates.size} candidate(s)")
            return ImeiResult.Resolved(imei)
        }

        // Nothing readable. Decide between "retry later" and "genuinely absent".
        if (!hasAnyTelephonyHardware(context)) {
            Log.d(TAG, "📱 No telephony hardware present — IMEI is not applicable")
            // Only a confirmed absence of hardware is persisted; an unreadable IMEI on telephony
            // hardware is retried on every call.
            prefs.edit().putBoolean(KEY_IMEI_NOT_APPLICABLE, true).apply()
            return ImeiResult.NotApplicable
        }

        SentryLogcatAdapter.w(TAG, "⏳ IMEI not readable yet (device owner / modem / SIM state) — will retry")
        return ImeiResult.NotYetAvailable
    }

    /**
     * The resolved IMEI, or [UNKNOWN] when none is available.
     */
    fun resolveOrUnknown(context: Context): String =
        (resolve(context) as? ImeiResult.Resolved)?.imei ?: UNKNOWN

    /**
     * Called after registration; warns when the registered [imei] is not usable.
     */
    fun markReportedToServer(context: Context, imei: String) {
        // This only logs; it writes nothing and changes no state.
        if (!isValid(imei)) {
            SentryLogcatAdapter.w(TAG, "⚠️ Registered with an unknown IMEI — repair loop will keep retrying")
        }
    }

    /**
     * True when we still need to repair the IMEI on the server: we are
     * registered (agent id exists), the IMEI is not marked as not applicable,
     * and we have no good IMEI on record.
     */
    fun needsRepair(context: Context): Boolean {
        val prefs = DevicePrefsHelper.getPrefs(context)
        if (prefs.getBoolean(KEY_IMEI_NOT_APPLICABLE, false)) return false
        if (cached(context) != null) return false
        // A non-empty agentId is what counts as registered; an unregistered device never needs
        // repair.
        return !prefs.getString("agentId", null).isNullOrEmpty()
    }

    fun mask(value: String?): String {
        if (value.isNullOrEmpty()) return "<none>"
        if (value.length <= 6) return "***"
        // For 490154203237518 this gives 4901***18; values of 6 or fewer characters show nothing.
        return "${value.take(4)}***${value.takeLast(2)}"
    }

    /**
     * Gather every IMEI the platform will hand us, across SIM slots, without
     * letting any one source's failure hide the others.
     *
     * getImei() needs API 26; older releases use getDeviceId().
     */
    private fun collectCandidates(context: Context): List<String> {
        val tm = try {
            context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "TelephonyManager unavailable: ${e.message}")
            null
        } ?: return emptyList()

        // The LinkedHashSet drops the same IMEI reported by several sources and keeps first-seen
        // order.
        val found = LinkedHashSet<String>()

        val slots = slotCount(tm)

        // 1. Per-slot reads.
        for (slot in 0 until slots) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                probe("getImei($slot)") { tm.getImei(slot) }?.let { found.add(it) }
            } else {
                @Suppress("DEPRECATION")
                probe("getDeviceId($slot)") { tm.getDeviceId(slot) }?.let { found.add(it) }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            probe("getImei()") { tm.imei }?.let { found.add(it) }
        }

        // 2. The legacy getter: IMEI on GSM, MEID on CDMA.
        @Suppress("DEPRECATION")
        probe("getDeviceId()") { tm.deviceId }?.let { found.add(it) }

        // 3. MEID fallback when no IMEI was found at all.
        if (found.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (slot in 0 until slots) {
                probe("getMeid($slot)") { tm.getMeid(slot) }?.let { found.add(it) }
            }
            probe("getMeid()") { tm.meid }?.let { found.add(it) }
        }

        return found.toList()
    }

    // One try/catch per call — a failure in any single source must not
    // hide the others; the log names the source that failed.
    private inline fun probe(label: String, read: () -> String?): String? {
        return try {
            val value = read()
            // isValid() rejects null, so value is non-null here; the trimmed form is what gets
            // stored.
            if (isValid(value)) value!!.trim()
            else {
                Log.d(TAG, "· $label → unusable (${value?.length ?: 0} chars)")
                null
            }
        } catch (e: SecurityException) {
            // Expected without READ_PHONE_STATE.
            Log.d(TAG, "· $label → SecurityException (${e.message})")
            null
        } catch (e: Exception) {
            Log.d(TAG, "· $label → ${e.javaClass.simpleName} (${e.message})")
            null
        }
    }

    /** Number of modem slots to probe, clamped to 1..4. */
    private fun slotCount(tm: TelephonyManager): Int {
        val reported = try {
            when {
                // On S and later, the larger of the active and supported counts is used, so an
                // inactive second modem is still probed.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                    maxOf(tm.activeModemCount, tm.supportedModemCount)
                else -> tm.phoneCount
            }
        } catch (e: Exception) {
            Log.d(TAG, "Could not read modem/phone count: ${e.message}")
            0
        }
        // A reported count of 0 still probes one slot.
        return reported.coerceIn(1, 4)
    }

    /**
     * Does this device have telephony at all?
     *
     * Checks the telephony system features first and falls back to the
     * TelephonyManager phone type.
     */
    private fun hasAnyTelephonyHardware(context: Context): Boolean {
        val pm = context.packageManager
        for (feature in TELEPHONY_FEATURES) {
            try {
                if (pm.hasSystemFeature(feature)) return true
            } catch (_: Exception) {
                // Keep checking the remaining features.
            }
        }
        return try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // A missing TelephonyManager counts as no telephony; only a thrown exception assumes
            // telephony is present.
            tm != null && tm.phoneType != TelephonyManager.PHONE_TYPE_NONE
        } catch (_: Exception) {
            true // cannot be sure - assume telephony so we retry instead of writing UNKNOWN
        }
    }

    /**
     * Grant ourselves READ_PHONE_STATE as device owner so IMEI reads can
     * succeed. Best-effort: failures are only logged.
     */
    private fun ensurePhoneStatePermission(context: Context) {
        try {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
                ?: return

            // Without device owner there is no way to self-grant READ_PHONE_STATE, so the reads
            // below may all fail.
            if (!dpm.isDeviceOwnerApp(context.packageName)) {
                SentryLogcatAdapter.w(TAG, "⚠️ Not Device Owner — IMEI is unreadable on Android 10+ without it")
                return
            }

            val admin = ComponentName(context, MyDeviceAdminReceiver::class.java)
            dpm.setPermissionGrantState(
                admin,
                context.packageName,
                Manifest.permission.READ_PHONE_STATE,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            )
        } catch (e: Exception) {
            Log.d(TAG, "Could not set READ_PHONE_STATE grant: ${e.message}")
        }
    }
}
