/*
 * Sells a single one-time in-app product through Google Play Billing and mirrors its ownership as
 * a boolean in private SharedPreferences, which drives the status label and the buy button.
 * onCreate connects the BillingClient, fetches the product's price and reconciles stored ownership
 * with the purchases Play reports. A tap on the button reconnects if needed, looks up the product
 * details and launches the billing flow. Play reports the result through onPurchasesUpdated, and
 * handleOneTimePurchases checks the signature, acknowledges the purchase and saves the flag. Every
 * refresh of the views reads back that stored flag and the cached price string.
 */
package com.sm.einstein

import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.io.IOException
import kotlin.system.exitProcess

class PurchaseActivityT : AppCompatActivity(), PurchasesUpdatedListener {
    companion object {
        const val PREF_FILE = "MyPref"
        const val PURCHASE_KEY = "einstein"
        val base64Key ="YOUR_BASE64_ENCODED_PUBLIC_KEY"

        //Non-consumable item IDs
        var nonConsumableItem1ID: String = "einstein"
        /**
         * Built once when the companion is initialised, so the list holds whatever
         * nonConsumableItem1ID was at that moment; reassigning the var later does not change the
         * list that the purchase loops scan.
         */
        var nonConsumableItemIDs: ArrayList<String> = object : ArrayList<String>() {
            init {
                add(nonConsumableItem1ID)
            }
        }
    }
    //Billing Client
    private var billingClient: BillingClient? = null

    /**
     * Opens the preference file in mode 0 (private) on every access; the getters below read from
     * it with their own defaults.
     */
    private val preferenceObject: SharedPreferences
        get() = applicationContext.getSharedPreferences(PREF_FILE, 0)

    /**
     * Each access creates a new Editor, so a put only persists when commit is chained onto the
     * same expression, as the two save helpers do.
     */
    private val preferenceEditObject: SharedPreferences.Editor
        get() {
        val pref = applicationContext.getSharedPreferences(PREF_FILE, 0)
        return pref.edit()
    }

    /**
     * Returns 0 when the key has never been written.
     */
    fun getConsumableItemCountValueFromPref(ItemName: String): Int {
        return preferenceObject.getInt(ItemName, 0)
    }

    private fun saveConsumableItemCountValueToPref(ItemName: String, value: Int) {
        preferenceEditObject.putInt(ItemName, value).commit()
    }

    /**
     * Returns false when the key is absent, so a fresh install shows the item as not purchased
     * until a purchase query says otherwise.
     */
    fun getNonConsumableItemValueFromPref(ItemName: String): Boolean {
        return preferenceObject.getBoolean(ItemName, false)
    }

    private fun saveNonConsumableItemValueToPref(ItemName: String, value: Boolean) {
        preferenceEditObject.putBoolean(ItemName, value).commit()
    }
    var nonConsumableItem1Text: TextView? = null
    var nonConsumableItem1TextPrice: TextView? = null
    /**
     * Holds the formatted price once querySkuDetails has found the product; stays empty until
     * then, which keeps the buy text from showing a price.
     */
    private var priceNonConsumable1 : String = ""


    //======================================================================================================
// UPDATE TEXTVIEWS (GUI):
//======================================================================================================
    private fun updateTextViews(){

        // Ownership comes only from the stored preference, not from the billing client, so this
        // can run before any query has finished.
        val purchasetext:TextView = findViewById(R.id.purchase_status)
        if (getNonConsumableItemValueFromPref(nonConsumableItem1ID)) {
            purchasetext.text = getString(R.string.status_pur)
            purchasetext.setTextColor(Color.GREEN)
            nonConsumableItem1Text!!.text =  getString(R.string.status_pur)

        } else{
            purchasetext.text = getString(R.string.status_no_purch)
            purchasetext.setTextColor(Color.RED)
            // With no price loaded yet, the button keeps its layout text. Once loaded, for example
            // "(EUR €1,99)", the trimmed raw string is just that price, giving the purchase_btn
            // text, a space and "(EUR €1,99)".
            if (priceNonConsumable1 != "") {
                nonConsumableItem1Text!!.visibility = View.VISIBLE
                    nonConsumableItem1Text!!.text = getString(R.string.purchase_btn) + " " + """
                 $priceNonConsumable1
                """.trimIndent()
            }
        }
    }
    //======================================================================================================
// ON CREATE:
//======================================================================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.billing_activity)
        // The field named for the price and the purchase_button view are separate views; only the
        // purchase_button view is updated and clicked in the code here.
        nonConsumableItem1TextPrice = findViewById(R.id.purchase_button1)

        nonConsumableItem1Text = findViewById(R.id.purchase_button)


        //
        // Initialize BillingClient:
        //
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        // Setup finishes asynchronously, so the price lookup and the purchase check below start
        // only once the connection reports OK; any other setup code leaves the screen on its
        // stored state.
        billingClient!!.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails()
                    //
                    // Check if there are any previous purchases to handle:
                    //
                    billingClient!!.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
                    ) { billingResult1, items ->
                        if (billingResult1.responseCode == BillingClient.BillingResponseCode.OK) {
                            // Passes the purchases to signature checking and acknowledgement
                            // first; the loop below then overwrites the stored flags directly from
                            // each purchase's state.
                            if (items.size > 0) { handleOneTimePurchases(items)
                            }

                            // Check if any of the non-consumable one-time purchases are already purchased and
                            // handled in previous sessions:
                            //
                            val processedItemList = ArrayList<Int>()
                            // For each purchase, the last listed product ID it contains is taken,
                            // and its flag is set from the purchase state. For example, a PENDING
                            // purchase of "einstein" records index 0 and stores false, while a
                            // PURCHASED one stores true.
                            if (items.size > 0) {
                                for (i in items.indices) {
                                    var IDfound = ""
                                    for (index in nonConsumableItemIDs.indices) {
                                        if (items[i].products.contains(nonConsumableItemIDs[index])) {
                                            IDfound = nonConsumableItemIDs[index]
                                        }
                                    }
                                    // indexOf on an empty IDfound gives -1, so purchases of
                                    // products outside the list are ignored here.
                                    val index = nonConsumableItemIDs.indexOf(IDfound)
                                    if (index > -1) {
                                        processedItemList.add(index)
                                        if (items[i].purchaseState == Purchase.PurchaseState.PURCHASED) {
                                            saveNonConsumableItemValueToPref(nonConsumableItemIDs[index], true)
                                        } else {
                                            saveNonConsumableItemValueToPref(nonConsumableItemIDs[index], false)
                                        }
                                    }
                                }
                                // Set preference for non-consumable items that are not in any unhandled purchases to false:
                                for (i in nonConsumableItemIDs.indices) {
                                    // IDs that no returned purchase mentioned are cleared, so an
                                    // item Play no longer reports as owned loses its stored flag.
                                    if (processedItemList.indexOf(i) == -1) {
                                        saveNonConsumableItemValueToPref(nonConsumableItemIDs[i], false)
                                    }
                                }
                            } else {
                                // Set preference to false for all non-consumable items as no unhandled purchases found:
                                for (i in nonConsumableItemIDs.indices) {
                                    // No purchases at all clears every flag. None of these writes
                                    // refreshes the views themselves; the labels catch up on the
                                    // next updateTextViews call.
                                    saveNonConsumableItemValueToPref(nonConsumableItemIDs[i], false)
                                }
                            }

                        } else {
                            // The query callback may run off the main thread, so the toast is
                            // posted to the UI thread.
                            runOnUiThread {
                                showToast(
                                    " Error ${billingResult.debugMessage}"
                                )
                            }
                        }
                    }
                }
            }
            // Only shows a toast; nothing reconnects here, and a later tap on the button rebuilds
            // the client in onNonConsumeClick.
            override fun onBillingServiceDisconnected() {
                runOnUiThread {
                    showToast(
                        "Service Disconnected "
                    )
                }
            }
        })

        //This is just to update the TextView:
        updateTextViews()

        // Every tap requests the same single product ID.
        nonConsumableItem1Text!!.setOnClickListener {
            onNonConsumeClick(nonConsumableItem1ID)

        }

    }
    private fun onNonConsumeClick(nonConsumableItemId: String) {
        // A client that is not ready is replaced by a freshly built one held in the same field,
        // and the purchase starts only if that new connection sets up with OK.
        if (billingClient!!.isReady) {
            initiatePurchase(nonConsumableItemId, BillingClient.ProductType.INAPP)
        } else {
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        initiatePurchase(nonConsumableItemId, BillingClient.ProductType.INAPP)
                    } else {
                        runOnUiThread { showToast( " Error ${billingResult.debugMessage}") }
                    }
                }
                override fun onBillingServiceDisconnected() {
                    runOnUiThread { showToast(
                        "Service Disconnected "
                    ) }
                }
            })
        }
    }

    //======================================================================================================
// INITIATE PURCHASE (Application calls this to initiate a purchase):
//======================================================================================================
    private fun initiatePurchase(itemId: String, ItemType: String) {
        //
        // Create a QueryProductDetailsParams instance with the product ID and product type for which you would like to retrieve the ProductDetails object for:
        //
        val productListQP = ArrayList<QueryProductDetailsParams.Product>()
            // Exactly one product goes into the query, so the callback below only needs to look at
            // element 0 of the result.
            var product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(itemId)
                .setProductType(ItemType)
                .build()
        productListQP.add(product)

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(productListQP).build()
        //
        // Retrieve a value for "productDetail" by calling queryProductDetailsAsync():
        //
        billingClient!!.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // An empty list means Play returned no details for this ID, which ends in the
                // not-found toast instead of a billing flow.
                if (productDetailsList.size > 0) {
                    val productDetailsParamsList = ArrayList<BillingFlowParams.ProductDetailsParams>()
                    // Subscriptions need an offer token, and the first offer of the first product
                    // is used. One-time products carry no token, so the else branch sends the
                    // details alone.
                    if (ItemType == BillingClient.ProductType.SUBS) {
                        showToast("productDetailsParamsList $")
                        val offerToken = productDetailsList[0].subscriptionOfferDetails!![0].offerToken
                            productDetailsParamsList.add(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetailsList[0])
                                    .setOfferToken(offerToken)
                                    .build()
                            )
                    }
                    else {
                        productDetailsParamsList.add(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetailsList[0])
                                .build()
                        )
                    }

                    //
                    // Set the parameters for the purchase by calling setProductDetailsParamsList():
                    //
                    val billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build()
                    //
                    // Initate the billing flow with a call to launchBillingFlow():
                    //
                    billingClient!!.launchBillingFlow(this, billingFlowParams)

                } else { runOnUiThread { showToast(
                    "Purchase Item $itemId not Found"
                ) } }
            } else { runOnUiThread { showToast(" Error ${billingResult.debugMessage}") } }
        }
    }
    //======================================================================================================
// PURCHASE TASK HANDLING:
//
// Called by Google Play when a purchase is updated:
//======================================================================================================
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // A null purchase list with OK falls through to the final else and shows the generic error
        // toast.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            handleOneTimePurchases(purchases)

        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            //
            // Item already owned? Call queryPurchases to verify and process all such items:
            //
            billingClient!!.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            ) { billingResult1, alreadyPurchases ->
                if (billingResult1.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (alreadyPurchases.size > 0)
                        handleOneTimePurchases(alreadyPurchases)
                } else {
                    runOnUiThread {
                        showToast(
                            " Error ${billingResult.debugMessage}"
                        )
                    }
                }
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            runOnUiThread { showToast(
                "Purchase Canceled"
            ) }
        } else {
            // Handle any other error
            runOnUiThread { showToast(" Error ${billingResult.debugMessage}") }
        }
    }

    //======================================================================================================
// PROCESS PURCHASE FUNCTIONS:
//======================================================================================================
// NON-CONSUMABLE PURCHASES (ONE-TIME PURCHASES):
// Here we check that the purchase may have previously been handled and we verify the signature and acknowledge the purchase:
    fun handleOneTimePurchases(purchases: List<Purchase>) {
        // Every purchase is checked against every known ID, so a purchase listing several known
        // products is handled once per matching ID.
        for (i in purchases.indices) {
            for (index in nonConsumableItemIDs.indices) {
                if (purchases[i].products.contains(nonConsumableItemIDs[index])) {
                    if (purchases[i].purchaseState == Purchase.PurchaseState.PURCHASED) {
                        //
                        // Verify the purchase signature:
                        //
                        val originalJson = purchases[i].originalJson
                        val signature = purchases[i].signature
                        // When verification fails, the purchase is neither acknowledged nor saved,
                        // so the stored flag keeps its previous value.
                        if (!verifyValidSignature(originalJson,signature)) {
                            runOnUiThread {
                                showToast("Error : Invalid Purchase")
                            }
                        } else {
                            // The flag turns true only after the acknowledgement comes back OK. A
                            // failed acknowledgement leaves the item locked, and it is tried again
                            // the next time this purchase is returned by a query and passed here.
                            if (!purchases[i].isAcknowledged) {
                                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchases[i].purchaseToken).build()
                                billingClient!!.acknowledgePurchase(acknowledgePurchaseParams
                                ) { billingResult ->
                                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) runOnUiThread {
                                        saveNonConsumableItemValueToPref(nonConsumableItemIDs[index], true)

                                        showToast("Purchase Item ${nonConsumableItemIDs[index]} is Purchased")
                                        updateTextViews()
                                    }
                                }

                            } else {
                                // An already acknowledged purchase updates storage and toasts only
                                // when the flag is still false, so a purchase query on each launch
                                // does not repeat the message.
                                if (!getNonConsumableItemValueFromPref(nonConsumableItemIDs[index])) {
                                    runOnUiThread {

                                        saveNonConsumableItemValueToPref(
                                            nonConsumableItemIDs[index],
                                            true
                                        )
                                        showToast("Purchase Item ${nonConsumableItemIDs[index]} is Purchased")
                                        updateTextViews()
                                    }
                                }
                            }
                        }
                    } else if (purchases[i].purchaseState == Purchase.PurchaseState.PENDING) {
                        // A pending purchase only produces a toast. Its flag is left unchanged
                        // here, so it is acknowledged and unlocked only after a later call sees it
                        // as PURCHASED.
                        runOnUiThread { showToast("Purchase Item ${nonConsumableItemIDs[index]} Purchase is Pending. Please complete Transaction") }
                    } else if (purchases[i].purchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
                        // An unknown state clears the flag and redraws the views, so the item
                        // shows as not purchased.
                        runOnUiThread {
                            saveNonConsumableItemValueToPref(
                                nonConsumableItemIDs[index],
                                false
                            )
                            showToast("Purchase Item ${nonConsumableItemIDs[index]} Purchase Status Unknown")
                            updateTextViews()
                        }
                    }
                }
            }
        }
    }
    //======================================================================================================
// CHECK FOR VALID SIGNATURE:
//======================================================================================================
    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        // Returns whatever the check in Security reports; an IOException thrown during the check
        // is turned into false, so the purchase counts as invalid.
        return try {
            Security.verifyPurchase(base64Key, signedData, signature)
        } catch (e: IOException) {
            false
        }
    }

    //======================================================================================================
// DESTROY BILLING CONNECTION:
//======================================================================================================
    override fun onDestroy() {
        super.onDestroy()
        // Only the client currently held in the field is ended, including one that
        // onNonConsumeClick may have rebuilt.
        if (billingClient != null)
            billingClient!!.endConnection()
    }

    /**
     * Goes through the same path as a tap on the purchase button, using PURCHASE_KEY as the
     * product ID.
     */
    fun purchase1(view: View) {
        onNonConsumeClick(PURCHASE_KEY)
    }

    /**
     * Clears only the local flag and redraws, then asks for the price again; the purchase Play
     * holds is untouched, so the next purchase query in onCreate stores true again.
     */
    fun purchase2(view: View) {
        saveNonConsumableItemValueToPref(PURCHASE_KEY, false)
        updateTextViews()
        querySkuDetails()
        Log.d("PurchaseAktivity",(PURCHASE_KEY.toBoolean()).toString())
    }
    override fun onBackPressed() {
        // Ends the whole process with status 0 rather than just finishing this activity.
        exitProcess(0)
    }
    /**
     * Must run only after the client has connected, because it dereferences billingClient and
     * queries through it; onCreate and purchase2 are the callers.
     */
    private fun querySkuDetails() {

        val productListQP = ArrayList<QueryProductDetailsParams.Product>()
        // One INAPP product entry is added per known ID, so all of them are priced in a single
        // request.
        for (i in nonConsumableItemIDs) {
            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(i)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            productListQP.add(product)
        }

        val productQueryParams = QueryProductDetailsParams.newBuilder().setProductList(productListQP).build()

        billingClient!!.queryProductDetailsAsync(productQueryParams) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK){
                if (productDetailsList.size > 0) {
                    for (productDetails in productDetailsList) {
                        // Only the product matching nonConsumableItem1ID sets the cached price,
                        // formatted as currency code and formatted price in parentheses. The
                        // oneTimePurchaseOfferDetails dereference assumes an in-app product, which
                        // the INAPP type set above provides.
                        if (productDetails.productId == nonConsumableItem1ID) priceNonConsumable1 = "(" + productDetails.oneTimePurchaseOfferDetails!!.priceCurrencyCode + " " + productDetails.oneTimePurchaseOfferDetails!!.formattedPrice + ")"
                    }
                    // Once the cached price is set, updateTextViews puts it on the buy button, but
                    // only while the item is not stored as purchased.
                    runOnUiThread {
                        updateTextViews()
                    }
                } else { runOnUiThread { Toast.makeText(applicationContext, "Purchase Items not Found", Toast.LENGTH_SHORT).show() } }
            } else {
                runOnUiThread { Toast.makeText(applicationContext, " Error " + billingResult.debugMessage, Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * Uses the activity as context, so callers off the main thread wrap it in runOnUiThread.
     */
    fun showToast(text: String){
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }
}
