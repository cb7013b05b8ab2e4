// Stand-in for Capacitor's Android runtime (com.getcapacitor): the activity that creates the
// registered plug-ins and carries the web layer's calls to them by plug-in and method name.
package com.getcapacitor

import android.app.Activity
import android.os.Bundle
import com.getcapacitor.annotation.CapacitorPlugin
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

open class BridgeActivity : Activity() {
    private val pluginClasses = mutableListOf<Class<out Plugin>>()
    private val plugins = mutableMapOf<String, Plugin>()
    private val pendingPermissions = mutableMapOf<Int, Triple<Plugin, PluginCall, String>>()

    fun registerPlugin(pluginClass: Class<out Plugin>) {
        pluginClasses.add(pluginClass)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        for (pluginClass in pluginClasses) {
            val plugin = pluginClass.getDeclaredConstructor().newInstance()
            plugin.bridge = this
            plugins[pluginClass.getAnnotation(CapacitorPlugin::class.java)!!.name] = plugin
            plugin.load()
        }
    }

    /** A call from the web layer: onResult gets the resolved object, or null and the rejection message. */
    fun callPluginMethod(pluginName: String, methodName: String, data: JSObject, onResult: (JSObject?, String?) -> Unit) {
        val plugin = plugins[pluginName] ?: return onResult(null, "Plugin $pluginName is not registered")
        val method = plugin.javaClass.methods.firstOrNull {
            it.name == methodName && it.isAnnotationPresent(PluginMethod::class.java)
        } ?: return onResult(null, "Method $methodName not found in $pluginName")
        // This stub runs the plug-in method at once, on the caller's thread, so onResult may
        // already have run when this returns; Capacitor instead hands plug-in calls to a
        // background handler thread.
        invoke(plugin, method, PluginCall(data, onResult))
    }

    internal fun requestPermissions(plugin: Plugin, permissions: Array<String>, call: PluginCall, callbackName: String) {
        val requestCode = pendingPermissions.size + 1
        pendingPermissions[requestCode] = Triple(plugin, call, callbackName)
        // This stub requests permissions with numbered request codes; Capacitor 3 and later use
        // Activity Result launchers.
        requestPermissions(permissions, requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val (plugin, call, callbackName) = pendingPermissions.remove(requestCode) ?: return
        invoke(plugin, plugin.javaClass.getDeclaredMethod(callbackName, PluginCall::class.java), call)
    }

    private fun invoke(plugin: Plugin, method: Method, call: PluginCall) {
        method.isAccessible = true
        try {
            method.invoke(plugin, call)
        } catch (error: InvocationTargetException) {
            call.reject(error.targetException.toString())
        }
    }
}
