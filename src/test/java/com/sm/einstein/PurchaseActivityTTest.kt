/*
 * Robolectric tests for PurchaseActivityT against a BillingClient that starts empty and answers on
 * the main looper. Each test fills BillingClient.products and BillingClient.purchases, opens the
 * activity, clicks a buy button and idles the looper so the answers arrive. Results are read from
 * the latest toast, the status text and its colour, and the buy button's label. They are also read
 * from the "einstein" boolean in "MyPref", which the activity sets or clears from what the store
 * reports.
 */
package com.sm.einstein

import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PurchaseActivityTTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("MyPref", 0)
    /**
     * The currency code and formatted price appear on the buy button as "(USD $1.99)".
     */
    private val product = ProductDetails("einstein", "USD", "$1.99")

    @Before
    fun emptyStore() {
        BillingClient.products.clear()
        BillingClient.purchases.clear()
    }

    private fun open() = Robolectric.buildActivity(PurchaseActivityT::class.java).setup().get()

    private fun purchase(state: Int) = Purchase(listOf("einstein"), state, "{\"productId\":\"einstein\"}", "c2lnbmF0dXJl", "token")

    private fun clickAndToast(button: View): String {
        // reset drops earlier toasts, so a click that shows none fails here instead of returning
        // an old text.
        ShadowToast.reset()
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun statusShowsNotBoughtInRedAndTheBuyButtonShowsThePrice() {
        BillingClient.products += product
        val activity = open()
        val status = activity.findViewById<TextView>(R.id.purchase_status)
        assertEquals(activity.getString(R.string.status_no_purch), status.text.toString())
        assertEquals(Color.RED, status.currentTextColor)
        assertEquals(
            activity.getString(R.string.purchase_btn) + " (USD $1.99)",
            activity.findViewById<Button>(R.id.purchase_button).text.toString()
        )
    }

    @Test
    fun earlierPurchasesAreReadIntoTheFlag() {
        prefs.edit().putBoolean("einstein", true).commit()
        open()
        // With no purchases in the store, the query at start clears a flag that was set by hand.
        assertFalse(prefs.getBoolean("einstein", true))

        BillingClient.purchases += purchase(Purchase.PurchaseState.PURCHASED)
        open()
        // A PURCHASED entry found by the query at start sets the flag without any click.
        assertTrue(prefs.getBoolean("einstein", false))
    }

    @Test
    fun buyButtonsStartTheBillingFlowAndEachOutcomeIsHandled() {
        BillingClient.products += product
        val activity = open()
        val buy = activity.findViewById<Button>(R.id.purchase_button)
        val purchase1 = activity.findViewById<Button>(R.id.purchase_button1)
        // No matching purchase, so the store answers USER_CANCELED.
        assertEquals("Purchase Canceled", clickAndToast(buy))

        BillingClient.purchases += purchase(Purchase.PurchaseState.PENDING)
        // A PENDING purchase comes back with OK, and the activity reports it as pending.
        assertEquals("Purchase Item einstein Purchase is Pending. Please complete Transaction", clickAndToast(purchase1))

        BillingClient.purchases[0] = purchase(Purchase.PurchaseState.PURCHASED)
        // A PURCHASED entry that is rejected as invalid leaves the flag false and is never
        // acknowledged.
        assertEquals("Error : Invalid Purchase", clickAndToast(buy))
        assertFalse(prefs.getBoolean("einstein", false))
        assertFalse(BillingClient.purchases[0].isAcknowledged)

        // Once acknowledged, the store answers ITEM_ALREADY_OWNED with no list, and the activity
        // still reports an invalid purchase.
        BillingClient.purchases[0].isAcknowledged = true
        assertEquals("Error : Invalid Purchase", clickAndToast(purchase1))

        BillingClient.purchases[0] = purchase(Purchase.PurchaseState.UNSPECIFIED_STATE)
        prefs.edit().putBoolean("einstein", true).commit()
        // An unspecified state is reported as unknown and clears a flag that was set.
        assertEquals("Purchase Item einstein Purchase Status Unknown", clickAndToast(buy))
        assertFalse(prefs.getBoolean("einstein", true))
    }

    @Test
    fun purchase2ClearsTheFlagAndQueriesThePriceAgain() {
        val activity = open()
        // The flag and the product are set only after open, so only the purchase_button2 click can
        // clear the flag and fetch the price.
        prefs.edit().putBoolean("einstein", true).commit()
        BillingClient.products += product

        activity.findViewById<Button>(R.id.purchase_button2).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.getBoolean("einstein", true))
        val status = activity.findViewById<TextView>(R.id.purchase_status)
        assertEquals(activity.getString(R.string.status_no_purch), status.text.toString())
        assertEquals(Color.RED, status.currentTextColor)
        assertTrue(activity.findViewById<Button>(R.id.purchase_button).text.endsWith("(USD $1.99)"))
    }
}
