// Stand-in for Capacitor's Android runtime (com.getcapacitor), which no Maven registry serves:
// only what the plug-ins and the app's start call. A JSON object whose put returns itself.
package com.getcapacitor

import org.json.JSONArray
import org.json.JSONObject

open class JSObject : JSONObject {
    constructor() : super()
    constructor(json: String) : super(json)

    override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Int): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Long): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Double): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }
}

class JSArray : JSONArray()
