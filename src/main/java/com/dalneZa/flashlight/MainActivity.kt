/*
 * Runs the main flashlight screen: a torch button switches the camera torch on API 23 and up,
 * another button opens the bright-screen activity, an options popup links to the store, and a
 * battery receiver keeps a percentage label and icon current. onCreate wires all of this after
 * setting the layout. The torch button's selected state is the only record of whether the torch is
 * on, and toggling it shows or reloads an interstitial ad.
 */
package com.dalneZa.flashlight

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    var hasCameraFlash = false
    // Stays null when the device reports no flash, and the torch calls then fail inside their try
    // blocks.
    var cameraManager : CameraManager? = null
    var interstitial_AdUnit_Id  = "ca-app-pub-0000000000000000/0000000000"
    private lateinit var mInterstitialAd: InterstitialAd
    // Set by batteryLevel during onCreate; onDestroy needs it initialized so it can unregister the
    // receiver.
    private lateinit var reciever : BroadcastReceiver


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try{
            // With no action bar the forced unwrap throws, and the catch leaves the screen as it
            // is.
            this.supportActionBar!!.hide()
        }catch (e:NullPointerException){ }
        setContentView(R.layout.activity_main)
        preventScreenFromSleeping()
        // These calls reach views from the layout, so they must come after setContentView.
        batteryLevel()
        showPopUpMenu()
        initCameraFlash()
        showBannerAd()
        // Sets mInterstitialAd before any torch click can read isLoaded.
        loadInterstitialAd(this,interstitial_AdUnit_Id)

        //toggle flash
        btnTorch.setOnClickListener { view ->
            toggleFLash(view)
        }

        btnScreenFlash.setOnClickListener {
            startActivity(Intent(applicationContext,ActivityBrightScreen::class.java))
        }
    }

    private fun preventScreenFromSleeping() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun showBannerAd(){
        // The string lookup and SDK setup run on a worker thread, and the AdView load is posted
        // back to the UI thread.
        Thread(Runnable {
            val ad_id = getString(R.string.Ad_unit)
            val addRequest = getAdRequest(ad_id)
            runOnUiThread { viewAd(addRequest) }
        }).start()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(reciever)
    }

    private fun toggleFLash(view: View) {

        // initCameraFlash returns true in every case, so only the API level decides whether a
        // click does anything; below M the click is ignored.
        if(initCameraFlash()){
            if (isMarshmallowPlus()){
                initFlashToggle(view)
            }
        }
    }

    private fun initFlashToggle(view: View) {
        // Selected means the torch is on. Turning it off shows the interstitial first, and turning
        // it on first re-requests an ad if none is loaded.
        if (view.isSelected)
        {
            showIntAd()
            offFlashLight()
        }
        else{
            if (!mInterstitialAd.isLoaded)
                loadInterstitialAd(this,interstitial_AdUnit_Id)
            onFlashLight()
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun onFlashLight() {
        try{
            // A null cameraManager or a failed call is caught and logged, and the button stays off.
            cameraManager!!.setTorchMode("0",true)
            btnTorch.isSelected = true
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun offFlashLight() {
        try {
            cameraManager!!.setTorchMode("0",false)
        }catch (e: Exception){
            e.printStackTrace()
        }
        // Cleared even if the torch call threw, unlike onFlashLight, which selects the button only
        // on success.
        btnTorch.isSelected = false
    }

    fun showPopUpMenu(){
        btnOptions.setOnClickListener { v ->
            val popupMenu = PopupMenu(this, v)
            popupMenu.inflate(R.menu.options)
            popupMenu.setOnMenuItemClickListener { item ->
                when(item.itemId){
                    R.id.item_rateApp -> goToPlayStore()
                    else -> true}
            }
            popupMenu.show()
        }
    }

    internal fun goToPlayStore(): Boolean {
        // If no app handles the market scheme, startActivity throws and the web store page is
        // opened instead.
        try {
            val uri = Uri.parse("market://details?id=" + packageName)
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            val uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        return true
    }


    @TargetApi(Build.VERSION_CODES.M)
    private fun initCameraFlash(): Boolean {
        hasCameraFlash = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
        if (hasCameraFlash){
            cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        }
        return true
    }


    internal fun getAdRequest(ad_id: String): AdRequest {
        MobileAds.initialize(this, ad_id)

        return AdRequest.Builder().build()
    }


    internal fun viewAd(addRequest: AdRequest) {
        AdView.loadAd(addRequest)
    }

   fun isMarshmallowPlus(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //      Currently running Marshmallow or above
            true
        } else {
            //      Currently running below Marshmallow
            false
        }
    }

    private fun showIntAd(){
        if (mInterstitialAd.isLoaded)
            mInterstitialAd.show()
        else
            Log.v("tag","Ad not Loaded")
    }


    // Each call builds a new ad object and request, replacing any ad held before.
    fun loadInterstitialAd(context: Context, adUnitId: String) {
        MobileAds.initialize(context) { }
        mInterstitialAd = InterstitialAd(context)
        mInterstitialAd.adUnitId = adUnitId
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }


    private fun batteryLevel() {
        reciever = object: BroadcastReceiver(){
            override fun onReceive(context: Context, intent: Intent) {
                // Missing extras default to -1, and the check below then leaves the percentage at
                // -1.
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                var percentage: Int = -1

                // Scales the level to 0..100 with integer division; for example, level 150 of
                // scale 200 gives 15000 / 200 = 75.
                if (level >= 0 && scale > 0) {
                    percentage = (level * 100) / scale
                }

                batteryTv.text = "$percentage%"
                showBatteryIcon(percentage)

            }

        }
        // Battery-changed is a sticky broadcast, so registering delivers the current level at
        // once.
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        registerReceiver(reciever,filter)
    }

    private fun showBatteryIcon(percentage: Int){
        // Values outside 0..100, such as -1, match no branch and leave the icon as it was; 75
        // gives b75 and 76 gives b100.
        when(percentage){
            in 76 .. 100-> batteryIcon.setImageResource(R.drawable.b100)
            in 51 .. 75->  batteryIcon.setImageResource(R.drawable.b75)
            in 26 .. 50 ->batteryIcon.setImageResource(R.drawable.b50)
            in 11 .. 25 ->batteryIcon.setImageResource(R.drawable.b25)
            in 0 .. 10 -> batteryIcon.setImageResource(R.drawable.b10)
        }

    }
}
