/*
 * Robolectric tests for ContentActivity, each started through open with an "index" extra and cat
 * 0. They check the WebView page loaded for that index, the ads with and without the "einstein"
 * flag in the "MyPref" preferences, and the back-press transition. Ad outcomes are read from the
 * messages logged under the tag ContentActivity. The ad classes post their load answers to the
 * main looper, so the tests idle it before they read the log.
 */
package com.sm.einstein

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ContentActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun open(index: Int): ContentActivity {
        val intent = Intent(app, ContentActivity::class.java).putExtra("index", index).putExtra("cat", 0)
        // setup() runs the activity through its start-up callbacks, so views and ad requests exist
        // before the test reads them.
        return Robolectric.buildActivity(ContentActivity::class.java, intent).setup().get()
    }

    private fun adLog() = ShadowLog.getLogsForTag("ContentActivity").map { it.msg }

    @Test
    fun eachTitleOpensItsOwnPageWithPinchZoomAndNoZoomButtons() {
        val titles = app.resources.getStringArray(R.array.array)
        // For index 1 the expected page is "<app_lang>_1.html", and its text must contain the
        // second title of R.array.array.
        for (index in titles.indices) {
            val page = "${app.getString(R.string.app_lang)}_$index.html"
            val webView = open(index).findViewById<WebView>(R.id.Web_view)
            assertEquals("file:///android_asset/$page", shadowOf(webView).lastLoadedUrl)
            assertTrue(app.assets.open(page).reader().readText().contains(titles[index]))
            assertTrue(webView.settings.builtInZoomControls)
            assertFalse(webView.settings.displayZoomControls)
        }
    }

    @Test
    fun withoutTheFlagTheBannerLoadsAndBackShowsAnInterstitialThenRequestsTheNext() {
        val activity = open(0)
        val banner = activity.findViewById<AdView>(R.id.adView)
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("Ad", banner.text.toString())
        // Only one message so far, from the ad loaded at start; the banner's loadAd writes no log
        // line.
        assertEquals(listOf("Ad was loaded."), adLog())

        // The expected sequence after back: the interstitial is shown, it is dismissed, and then a
        // next one is loaded.
        activity.onBackPressed()
        // Idling runs the posted load of the next interstitial, which gives the fourth log entry.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf("Ad was loaded.", "Ad showed fullscreen content.", "Ad was dismissed.", "Ad was loaded."),
            adLog()
        )
    }

    @Test
    fun withTheFlagNoAdIsShownOrRequested() {
        // commit writes synchronously, so the flag is stored before open creates the activity.
        app.getSharedPreferences("MyPref", 0).edit().putBoolean("einstein", true).commit()
        val activity = open(0)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adView).visibility)

        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // An empty log means that neither the start nor the back press requested an interstitial.
        assertEquals(emptyList<String>(), adLog())
    }

    @Test
    fun backLeavesThePageWithItsTransition() {
        val activity = open(1)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(R.anim.up_in, shadowOf(activity).pendingTransitionEnterAnimationResourceId)
        assertEquals(R.anim.left_slide_out, shadowOf(activity).pendingTransitionExitAnimationResourceId)
    }
}
