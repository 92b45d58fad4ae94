package com.sm.einstein

import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class ContentActivity : AppCompatActivity() {







    private var mInterstitialAd: InterstitialAd? =
        null

    private var mAdIsLoading: Boolean = false
    private var TAG = "ContentActivity"

    /**
     * Mode 0 is Context.MODE_PRIVATE; the purchase flag below is read from this "MyPref" file.
     */
    private fun getPreferenceObject(): SharedPreferences {
        return applicationContext.getSharedPreferences("MyPref", 0)
    }





    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The enter transition here pairs with the exit animations that onBackPressed sets.
        overridePendingTransition( R.anim.right_slide_in,R.anim.down_slide_out )
        setContentView(R.layout.content2_layout)

        val webView = findViewById<WebView>(R.id.Web_view)


        // Pinch zoom stays enabled while the on-screen +/- buttons are hidden.
        webView.settings.builtInZoomControls = true
        //Disable the on-screen zoom controls
        webView.settings.displayZoomControls = false

        val lang=getString(R.string.app_lang)



        val adRequest = AdRequest.Builder().build()

        //intent로 index,.cat 값 추출

        val index = intent.getIntExtra("index", 0)
        val cat = intent.getIntExtra("cat", 0)

        webView.loadUrl("file:///android_asset/$lang"+"_"+"$index.html")

        val mAdView: AdView = findViewById(R.id.adView)

        // When the stored "einstein" flag is true, the banner is hidden and no interstitial is
        // requested, so mInterstitialAd stays null.
        if (getPurchaseValueFromPref()) {
            mAdView.visibility = View.GONE;
        } else {
            mAdView.loadAd(adRequest);
            loadAd()

        }



    }



    private fun getPurchaseValueFromPref(): Boolean {
        return getPreferenceObject().getBoolean("einstein",false );
    }


    /**
     * Requests one interstitial. On failure the reference is null and showInterstitial shows
     * nothing.
     */
    private fun loadAd() {
        val adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, AD_UNIT_ID, adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.d(TAG, adError.message)
                mInterstitialAd = null
                mAdIsLoading = false
            }

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.
                Log.d(TAG, "Ad was loaded.")
                mInterstitialAd = interstitialAd
                mAdIsLoading = false
            }
        })
    }


    /**
     * Shows only an ad that onAdLoaded has already stored. The reference is cleared on dismissal
     * or on a failed show, so one ad is never shown twice.
     */
    private fun showInterstitial() {
        // Show the ad if it's ready.
        if (mInterstitialAd != null) {
            mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    Log.d(TAG, "Ad was dismissed.")
                    // Don't forget to set the ad reference to null so you
                    // don't show the ad a second time.
                    mInterstitialAd = null
                    // Only dismissal requests a replacement. After a failed show the reference
                    // stays null and no new load starts.
                    loadAd()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Called when fullscreen content failed to show.
                    Log.d(TAG, "Ad failed to show.")
                    // Don't forget to set the ad reference to null so you
                    // don't show the ad a second time.
                    mInterstitialAd = null
                }

                override fun onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.

                    Log.d(TAG, "Ad showed fullscreen content.")

                }
            }
            mInterstitialAd?.show(this)
        }
    }

    override fun onBackPressed() {

        // The same flag gates the interstitial; with it set, back only runs the default handling
        // and transition.
        if (!getPurchaseValueFromPref()) {
            showInterstitial()
        }


        super.onBackPressed()
        overridePendingTransition( R.anim.up_in,R.anim.left_slide_out )

    }

}
