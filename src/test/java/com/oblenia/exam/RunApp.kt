package com.oblenia.exam

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// Starts the app: launches MainActivity under Robolectric and sends the calls given as
// -Dcalls=channel/method,... on their channels, printing each answer (see README).
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (name in System.getProperty("calls", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("$name -> ${activity.call(name.substringBefore('/'), name.substringAfter('/'))}")
        }
    }
}
