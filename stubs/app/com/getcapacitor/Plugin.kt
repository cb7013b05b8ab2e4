// Stand-in for Capacitor's Android runtime (com.getcapacitor): the base of a plug-in, given its
// context and activity by the bridge, with the permission calls that the plug-ins make.
package com.getcapacitor

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.getcapacitor.annotation.CapacitorPlugin

enum class PermissionState { GRANTED, PROMPT }

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod

open class Plugin {
    internal lateinit var bridge: BridgeActivity

    val context: Context get() = bridge

    val activity: Activity get() = bridge

    open fun load() {}

    /** The Android permissions that @CapacitorPlugin lists under the alias. */
    internal fun permissionsFor(alias: String): Array<String> =
        javaClass.getAnnotation(CapacitorPlugin::class.java)!!.permissions
            .filter { it.alias == alias }
            .flatMap { it.strings.asList() }
            .toTypedArray()

    fun getPermissionState(alias: String): PermissionState =
        if (permissionsFor(alias).all { bridge.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            PermissionState.GRANTED
        } else {
            PermissionState.PROMPT
        }

    /** Asks the activity; the @PermissionCallback method named callbackName gets the call when the prompt closes. */
    fun requestPermissionForAlias(alias: String, call: PluginCall, callbackName: String) {
        bridge.requestPermissions(this, permissionsFor(alias), call, callbackName)
    }
}
