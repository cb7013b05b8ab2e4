/*
 * A Capacitor plugin that tells the web layer the installed version and a fixed update policy.
 * getCurrentVersion reads the package's own PackageInfo, and getUpdatePolicy returns constants.
 */
package com.talrotra.pos.plugins

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "VokeUpdates")
class VokeUpdatesPlugin : Plugin() {
    @PluginMethod
    fun getCurrentVersion(call: PluginCall) {
        // Flag 0 asks for basic package info only, which covers the version name and code.
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        call.resolve(
            JSObject()
                .put("versionName", packageInfo.versionName)
                .put("versionCode", packageInfo.longVersionCode)
                .put("platform", "android")
                .put("distribution", "play-store")
        )
    }

    @PluginMethod
    fun getUpdatePolicy(call: PluginCall) {
        // The values are constant and are not checked at runtime. They state that updates come
        // through Google Play, with in-app updates and no external APK installs.
        call.resolve(
            JSObject()
                .put("managedBy", "google-play")
                .put("supportsInAppUpdates", true)
                .put("supportsExternalApkUpdate", false)
        )
    }
}
