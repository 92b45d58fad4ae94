/*
 * Robolectric tests for MainActivity, each reading rows through the RecyclerView's view holders.
 * They cover the title and image shown in each row, updateAdapter replacing the rows, and a row
 * tap starting ContentActivity with "index" and "cat" extras. They also cover the back press,
 * which must come twice within two seconds, and the floating button, which opens PurchaseActivityT
 * and shows a snackbar.
 */
package com.sm.einstein

import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own activity and list.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val list: RecyclerView = activity.findViewById(R.id.rcView)

    /**
     * findViewHolderForAdapterPosition gives null for a row that isn't laid out, so the !! fails
     * the test rather than skipping the row.
     */
    private fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

    private fun title(position: Int) = row(position).findViewById<TextView>(R.id.tvTitle).text.toString()

    /**
     * createdFromResId gives the drawable resource the ImageView was set from, so images are
     * compared by resource id.
     */
    private fun image(position: Int) =
        shadowOf(row(position).findViewById<ImageView>(R.id.im).drawable).createdFromResId

    @Test
    fun listPairsEachTitleWithItsImageAndUpdateAdapterReplacesTheRows() {
        val titles = activity.resources.getStringArray(R.array.array)
        // Three ids: the loop below indexes this list by title position, so it needs at most three
        // titles.
        val images = listOf(R.drawable.topic_life, R.drawable.topic_relativity, R.drawable.topic_photoelectric)
        assertEquals(titles.size, list.childCount)
        for (position in titles.indices) {
            assertEquals(titles[position], title(position))
            assertEquals(images[position], image(position))
        }

        activity.adapter!!.updateAdapter(listOf(ListItem(R.drawable.logo, "New topic", 0)))
        // Idling lets the RecyclerView handle the change and lay out again before the single new
        // row is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, list.childCount)
        assertEquals("New topic", title(0))
        assertEquals(R.drawable.logo, image(0))
    }

    @Test
    fun tapOnARowOpensItsPage() {
        row(2).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ContentActivity::class.java.name, intent.component!!.className)
        assertEquals(2, intent.getIntExtra("index", -1))
        assertEquals(0, intent.getIntExtra("cat", -1))
    }

    @Test
    fun backLeavesOnlyWhenPressedTwiceWithinTwoSeconds() {
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.baack_pressed), ShadowToast.getTextOfLatestToast())
        assertNotNull(activity.findViewById<ImageView>(R.id.imageMain).animation)
        assertNotNull(list.animation)
        assertFalse(activity.isFinishing)

        // After exactly 2000 ms the next press counts as a first press again and does not finish,
        // so the window is shorter than 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)

        // This press comes right after the previous one, with no time passed, so it finishes the
        // activity.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun floatingButtonOpensThePurchaseScreenWithASnackbar() {
        activity.findViewById<FloatingActionButton>(R.id.floatingActionButton).performClick()
        // Idling runs any posted work before the started activity and the snackbar text are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PurchaseActivityT::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val snackbarText = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("Replace with your own action", snackbarText.text.toString())
    }
}
