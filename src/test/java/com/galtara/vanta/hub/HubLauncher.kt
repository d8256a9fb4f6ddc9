package com.galtara.vanta.hub

import androidx.test.core.app.ActivityScenario
import org.junit.rules.ExternalResource

/** Starts HubActivity as Android would, and closes it when the test ends. */
class HubLauncher : ExternalResource() {
    private var scenario: ActivityScenario<HubActivity>? = null

    fun launch(): ActivityScenario<HubActivity> = ActivityScenario.launch(HubActivity::class.java).also { scenario = it }

    override fun after() { scenario?.close() }
}
