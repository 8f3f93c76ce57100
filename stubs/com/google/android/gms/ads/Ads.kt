// Stand-in for Google's mobile ads SDK, which no registry here serves: only the members the app
// calls. It reaches no network; each call logs one line under the tag "Ads", so a run shows what
// the app asked of the ads service.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

object MobileAds {
    fun initialize(context: Context, appId: String) {
        Log.i("Ads", "initialize $appId")
    }

    fun initialize(context: Context, listener: () -> Unit) {
        Log.i("Ads", "initialize")
        listener()
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest) {
        // Set to true at once in this stub; the real SDK loads over the network and marks it
        // loaded only when an ad arrives.
        isLoaded = true
        Log.i("Ads", "interstitial loaded $adUnitId")
    }

    fun show() {
        if (isLoaded) Log.i("Ads", "interstitial shown $adUnitId")
        isLoaded = false
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {
        Log.i("Ads", "banner loaded")
    }
}
