/*
 * Displays the bright-screen layout with the keep-screen-on flag set, and manages an interstitial
 * ad. A fresh ad is built and requested on every resume. Pressing back runs the default back
 * handling and then shows that ad if it has finished loading. Because onResume always runs before
 * a back press, the lateinit ad field is set before showIntAd reads it.
 */
package com.dalneZa.flashlight

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

class ActivityBrightScreen : AppCompatActivity() {

    /**
     * Replaced with a new instance on each resume, so any ad loaded earlier is dropped.
     */
    private  lateinit var mInterstitialAd: InterstitialAd
    private val interstitial_AdUnit_Id  = "ca-app-pub-0000000000000000/0000000000"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bright_screen_activity)
        maximizeBrightness()
    }

    fun maximizeBrightness() {
        val lp = window.attributes
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL

        // Prevent screen from going to sleep while this activity is running
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        showIntAd()
    }

    private fun showIntAd(){
        if (mInterstitialAd.isLoaded)
            mInterstitialAd.show()
        else
            Log.v("tag","Ad not Loaded")

    }


    override fun onResume() {
        super.onResume()
        loadAd(this,interstitial_AdUnit_Id)
    }

    private fun loadAd(context: Context,interstitialAdunitId: String) {
        mInterstitialAd = InterstitialAd(context)
        mInterstitialAd.adUnitId = interstitialAdunitId
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }
}
