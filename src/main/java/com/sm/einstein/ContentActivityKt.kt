/*
 * Holds the interstitial ad unit ID that ContentActivity passes to InterstitialAd.load.
 */
package com.sm.einstein

const val AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"
