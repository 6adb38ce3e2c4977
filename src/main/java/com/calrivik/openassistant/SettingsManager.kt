/*
 * Keeps the API key as a string under "api_key" in the private "app_settings" shared preferences;
 * MainActivity reads it at start and writes it on save.
 */
package com.calrivik.openassistant

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

class SettingsManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    fun getApiKey(): String? {
        return prefs.getString("api_key", null)
    }

    fun setApiKey(value: String?) {
        // edit applies the change asynchronously; passing null removes the key, so getApiKey then
        // returns null.
        prefs.edit { putString("api_key", value) }
    }
}
