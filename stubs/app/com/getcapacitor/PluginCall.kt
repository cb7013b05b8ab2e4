// Stand-in for Capacitor's Android runtime (com.getcapacitor): one call from the web layer, its
// JSON data, and the way back for what the plug-in resolves or rejects.
package com.getcapacitor

class PluginCall(val data: JSObject, private val onResult: (JSObject?, String?) -> Unit) {
    fun getString(name: String): String? = data.opt(name) as? String

    fun getInt(name: String): Int? = (data.opt(name) as? Number)?.toInt()

    fun getInt(name: String, defaultValue: Int): Int? = getInt(name) ?: defaultValue

    fun getBoolean(name: String, defaultValue: Boolean): Boolean? = data.opt(name) as? Boolean ?: defaultValue

    fun getObject(name: String): JSObject? = data.optJSONObject(name)?.let { JSObject(it.toString()) }

    fun resolve(value: JSObject) = onResult(value, null)

    fun reject(message: String) = onResult(null, message)
}
