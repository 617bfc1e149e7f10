package com.belvetec.jcbb

import android.app.Activity
import com.github.kr328.clash.jcbb_activty.LaunchActivty
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The start example (README): does the host's part (the backend stand-in on loopback, the startup
 * provider), launches LaunchActivty and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val server = Host.startServer()
        println("backend stand-in at ${server.baseUrl()}")
        Host.startProvider()
        var screen: Activity = Robolectric.buildActivity(LaunchActivty::class.java).setup().get()
        println("screen: ${screen.javaClass.simpleName}")
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        println("screen: ${screen.javaClass.simpleName}")
        server.stop()
    }
}
