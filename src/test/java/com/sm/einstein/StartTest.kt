/*
 * Finds the launcher activity from the package manager's launch intent and runs it. It checks that
 * the activity starts MainActivity and finishes at exactly 2000 ms after start, and not 1 ms
 * earlier. It then checks that the started MainActivity shows three rows.
 */
package com.sm.einstein

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Starts the app as a launcher does, from the manifest's launch intent, until the topic list is on screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun splashOpensTheTopicListAfterTwoSeconds() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splashClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        // The clock is read before setup, so the delay is measured from before the splash was
        // created.
        val start = SystemClock.uptimeMillis()
        val splash = Robolectric.buildActivity(splashClass, launch).setup().get()
        assertNotNull(splash.findViewById<ProgressBar>(R.id.progressBar))

        // Idles to 1999 ms after start, subtracting whatever time setup already used on the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 1999 - SystemClock.uptimeMillis()))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        assertFalse(splash.isFinishing)

        // One more millisecond reaches 2000 ms, when the posted start of MainActivity must run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(3, main.findViewById<RecyclerView>(R.id.rcView).childCount)
    }
}
