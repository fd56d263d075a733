package com.norrevex.stubs

import android.os.Looper
import com.norrevex.fmskit.services.Environment
import com.norrevex.genesisapp.services.UnitySignInStandIn
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stub server on a free port and points the settings' service planning and CRM URLs at it, then signs in
 * through the stand-in unless [signIn] is false; after the test, stops the server and drops the replaced settings.
 */
class StubServerRule(private val signIn: Boolean = true) : ExternalResource() {
    lateinit var server: ServicePlanningStubServer

    override fun before() {
        server = ServicePlanningStubServer.start()
        Environment.setCurrent(Environment.current().copy(
            servicePlanningBaseUrl = server.url,
            crmBaseUrl = server.url.replace(ServicePlanningStubServer.BASE_PATH, ChurchCrmStub.BASE_PATH)
        ))
        if (signIn) UnitySignInStandIn.signIn()
    }

    override fun after() {
        server.stop()
        Environment.setCurrent(null)
    }
}

/** Idles the main looper, giving the stub's threads 5 ms a round, until [condition] holds; fails after 10 s. */
fun idleUntil(what: String, condition: () -> Boolean) {
    val until = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < until) { "Timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
