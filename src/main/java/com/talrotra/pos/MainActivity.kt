/*
 * Registers the local database, printer and updates plugins before super.onCreate runs, so the
 * bridge built there already knows all three by name.
 */
package com.talrotra.pos

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import com.talrotra.pos.plugins.VokeLocalDbPlugin
import com.talrotra.pos.plugins.VokePrinterPlugin
import com.talrotra.pos.plugins.VokeUpdatesPlugin

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(VokeLocalDbPlugin::class.java)
        registerPlugin(VokePrinterPlugin::class.java)
        registerPlugin(VokeUpdatesPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
