/*
 * Robolectric tests that launch MainActivity and check its window flags, battery readout, torch
 * button, screen-flash activity, rate menu item and ads. Ad activity is never checked through ad
 * objects, only through the lines logged under the tag "Ads", read back from ShadowLog. Broadcasts
 * and posted work run on the main looper, so tests call idle() before asserting. Each test
 * launches its own activity, and the camera and package manager are set up through shadows before
 * launch.
 */
package com.dalneZa.flashlight

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.BatteryManager.EXTRA_LEVEL
import android.os.BatteryManager.EXTRA_SCALE
import android.os.Looper
import android.view.Window
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class FlashlightTest {
    /**
     * The application whose package manager and camera service the tests reconfigure through
     * Robolectric shadows.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shared tail of the market: and https store URIs compared in the rate test.
     */
    private val store = "details?id=com.dalneZa.flashlight"

    /** Starts the app as the launcher does: the package's launch intent, resolved from the manifest. */
    @Suppress("UNCHECKED_CAST")
    private fun launch(): ActivityController<MainActivity> {
        // Throws if the manifest declares no launcher activity, so launching also checks that
        // entry.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<MainActivity>, intent).setup()
    }

    private fun ads() = ShadowLog.getLogsForTag("Ads").map { it.msg }
    /**
     * Runs the tasks queued on the main looper, which is where broadcast receivers and posted
     * callbacks run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Infix and binds tighter than !=, so this reads (flags and FLAG_KEEP_SCREEN_ON) != 0.
     */
    private fun keepsScreenOn(window: Window) = window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0
    /**
     * Gives the resource id the ImageView's drawable was built from, so it can be compared with
     * R.drawable ids.
     */
    private fun MainActivity.icon() = shadowOf(batteryIcon.drawable).createdFromResId

    private fun batteryIntent(level: Int, scale: Int) =
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(EXTRA_LEVEL, level).putExtra(EXTRA_SCALE, scale)

    private fun MainActivity.battery(level: Int, scale: Int) {
        sendBroadcast(batteryIntent(level, scale))
        idle()
    }

    @Test
    fun startOpensMainActivityWithoutActionBarAndScreenKeptOn() {
        val activity = launch().get()
        assertFalse(activity.supportActionBar!!.isShowing)
        assertTrue(keepsScreenOn(activity.window))
    }

    @Test
    fun batteryLevelShowsPercentAndIcon() {
        // A sticky broadcast sent before launch is handed to the receiver as soon as it registers.
        // Here 45 of 50 is 90%, which falls in the b100 range.
        app.sendStickyBroadcast(batteryIntent(45, 50))
        val activity = launch().get()
        idle()
        assertEquals("90%", activity.batteryTv.text.toString())
        assertEquals(R.drawable.b100, activity.icon())
    }

    @Test
    fun batteryIconRangesAndBadExtras() {
        val activity = launch().get()
        // Each pair sits at an edge of a range: 76–100 gives b100, 51–75 b75, 26–50 b50, 11–25 b25
        // and 0–10 b10.
        mapOf(100 to R.drawable.b100, 76 to R.drawable.b100, 75 to R.drawable.b75, 51 to R.drawable.b75,
            50 to R.drawable.b50, 26 to R.drawable.b50, 25 to R.drawable.b25, 11 to R.drawable.b25,
            10 to R.drawable.b10, 0 to R.drawable.b10).forEach { (level, icon) ->
            activity.battery(level, 100)
            assertEquals("$level%", activity.batteryTv.text.toString())
            assertEquals("level $level", icon, activity.icon())
        }
        // With no extras at all, the expected text is -1%.
        activity.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED))
        idle()
        assertEquals("-1%", activity.batteryTv.text.toString())
        // A scale of 0 must also give -1%, and that negative value must still pick the lowest
        // icon.
        activity.battery(5, 0)
        assertEquals("-1%", activity.batteryTv.text.toString())
        assertEquals(R.drawable.b10, activity.icon())
    }

    @Test
    fun batteryReceiverIsGoneAfterDestroy() {
        val controller = launch()
        controller.get().battery(30, 100)
        // After destroy, the broadcast at 90 must not reach the activity, so the text stays at
        // 30%. This means the receiver is unregistered on destroy.
        controller.pause().stop().destroy()
        controller.get().battery(90, 100)
        assertEquals("30%", controller.get().batteryTv.text.toString())
    }

    private fun flash(cameraId: String = "0"): CameraManager {
        // Turning the torch on needs both the flash feature and a registered camera with the given
        // id.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val camera = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        shadowOf(camera).addCamera(cameraId, ShadowCameraCharacteristics.newCameraCharacteristics())
        return camera
    }

    @Test
    fun torchTurnsOnAndOffWithButtonSelected() {
        val camera = flash()
        val activity = launch().get()
        activity.btnTorch.performClick()
        assertTrue(shadowOf(camera).getTorchMode("0"))
        assertTrue(activity.btnTorch.isSelected)
        activity.btnTorch.performClick()
        assertFalse(shadowOf(camera).getTorchMode("0"))
        assertFalse(activity.btnTorch.isSelected)
    }

    @Test
    fun torchThatFailsToTurnOnLeavesButtonOffAndShowsNoAd() {
        val noFlash = launch().get()
        // Without a flash, neither click may turn the torch on, so the button stays unselected.
        repeat(2) { noFlash.btnTorch.performClick() }
        assertFalse(noFlash.btnTorch.isSelected)
        // Only camera "1" exists, so a request for camera "0" fails even though the flash feature
        // is declared.
        flash("1")
        val noCameraZero = launch().get()
        repeat(2) { noCameraZero.btnTorch.performClick() }
        assertFalse(noCameraZero.btnTorch.isSelected)
        assertTrue(ads().none { it.startsWith("interstitial shown") })
    }

    @Test
    fun interstitialShownWhenTorchGoesOffAndReloadedWhenItGoesOn() {
        flash()
        val activity = launch().get()
        repeat(3) { activity.btnTorch.performClick() }
        // The clicks go on, off, on. The log word after "interstitial" should read loaded, then
        // shown once the torch goes off, then loaded again.
        assertEquals(listOf("loaded", "shown", "loaded"), ads().filter { it.startsWith("interstitial") }.map { it.split(" ")[1] })
    }

    @Test
    fun screenFlashOpensBrightScreenAndBackShowsAd() {
        val main = launch().get()
        main.btnScreenFlash.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ActivityBrightScreen::class.java.name, intent.component!!.className)
        // The captured intent is not started by Robolectric, so the screen-flash activity is built
        // from it by hand.
        val bright = Robolectric.buildActivity(ActivityBrightScreen::class.java, intent).setup().get()
        assertEquals(1f, bright.window.attributes.screenBrightness)
        assertTrue(keepsScreenOn(bright.window))
        // Clears the log so the only remaining ad line comes from the back press.
        ShadowLog.clear()
        bright.onBackPressed()
        assertTrue(bright.isFinishing)
        assertEquals(listOf("interstitial shown ca-app-pub-0000000000000000/0000000000"), ads())
    }

    @Test
    fun rateAppOpensStoreAndWebPageWhenNoStoreApp() {
        launch().get().btnOptions.performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        menu.performIdentifierAction(R.id.item_rateApp, 0)
        assertEquals(Uri.parse("market://$store"), shadowOf(app).nextStartedActivity.data)
        // From here on, startActivity throws for intents nothing resolves. The market URI then
        // fails, and the app must fall back to the web page, which is given a ResolveInfo.
        shadowOf(app).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/$store"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo())
        menu.performIdentifierAction(R.id.item_rateApp, 0)
        assertEquals(web.data, shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun bannerAdLoadsAfterBackgroundSetup() {
        launch()
        // Banner loading finishes off the main thread, so this polls for up to five seconds,
        // sleeping for real and idling the looper between checks.
        val deadline = System.currentTimeMillis() + 5000
        while ("banner loaded" !in ads() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            idle()
        }
        // On failure, the message lists every ad line logged so far.
        assertTrue(ads().toString(), "banner loaded" in ads())
    }
}
