/*
 * Calls the VokeUpdates plug-in's getCurrentVersion and getUpdatePolicy methods through Host under
 * Robolectric, each with empty JSON data, and checks the fields of the object each one resolves:
 * the version name, version code and platform, then who manages updates and whether an external
 * APK update is supported.
 */
package com.talrotra.pos.plugins

import com.talrotra.pos.example.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VokeUpdatesPluginTest {
    @Test
    fun getCurrentVersionReportsTheManifestVersion() {
        val (result, _) = Host.call(Host.start(), "VokeUpdates", "getCurrentVersion", "{}")
        // The !! makes the test fail with a NullPointerException when the call resolves no object.
        assertEquals("1.0.0", result!!.getString("versionName"))
        assertEquals(1L, result.getLong("versionCode"))
        assertEquals("android", result.getString("platform"))
    }

    @Test
    fun getUpdatePolicyIsManagedByThePlayStore() {
        val (result, _) = Host.call(Host.start(), "VokeUpdates", "getUpdatePolicy", "{}")
        assertEquals("google-play", result!!.getString("managedBy"))
        assertEquals(false, result.getBoolean("supportsExternalApkUpdate"))
    }
}
