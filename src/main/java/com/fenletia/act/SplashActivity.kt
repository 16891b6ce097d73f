/*
 * Runs the launch screen: on Android 6.0 and later it first checks five runtime permissions, and
 * once all of them are held it loads a splash ad into the container view, then opens MainActivity
 * and finishes. The ad SDK drives navigation through this class as its listener. A dismissal goes
 * through next(), while a load failure posts a delayed jump on the handler. The canJump flag is
 * shared by next(), onPause and onResume, so a dismissal that arrives while the screen is paused
 * waits until it resumes.
 */
package com.fenletia.act

import android.Manifest
import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.Toast
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.util.AdError
import com.fenletia.R
import com.fenletia.base.BaseActivity

/**
 * 这个SplashActivity用于展示启动的开屏
 */

class SplashActivity : BaseActivity(), SplashADListener {


    /**
     * 记录拉取广告的时间。
     */

    private var fetchSplashADTime: Long = 0

    /**
     * Created while the activity is constructed on the main thread, so the runnable posted from
     * onNoAD runs there; onDestroy removes it if it is still pending.
     */
    private var handler: Handler = Handler()

    /**
     * 控制当前开屏页面是否可以跳转到主页面。
     */

    private var canJump: Boolean = false


    override fun getLayoutRes(): Int = R.layout.activity_splash

    override fun setupTitle() {

    }

    /**
     * 没有广告时开屏页至少停留的时长（毫秒）。
     */

    private val minSplashTimeWhenNoAD: Int = 1000

    override fun initSth() {
        // 如果是Android6.0以下的机器，建议在manifest中配置相关权限，这里可以直接调用SDK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermission()
        } else {
            fetchSplashAd()
        }
    }

    /**
     * The click, exposure, tick and present callbacks do nothing; only onADDismissed and onNoAD
     * lead anywhere.
     */
    override fun onADClicked() {

    }

    override fun onADExposure() {

    }

    /**
     * 开屏广告素材加载成功后，倒计时到**毫秒时候的回调(单位：毫秒)
     */

    override fun onADTick(millisUntilFinished: Long) {

    }

    override fun onADPresent() {

    }

    override fun onADDismissed() {
        next()
    }

    override fun onNoAD(error: AdError?) {
        Log.e("AD_DEMO", String.format("LoadSplashADFail, eCode=%d, errorMsg=%s", error?.errorCode, error?.errorMsg))
        /** 如果加载广告失败，则直接跳转 */
        val alreadyDelayMills = System.currentTimeMillis() - fetchSplashADTime//从拉广告开始到onNoAD已经消耗了多少时间

        // Tops the wait up to minSplashTimeWhenNoAD: a failure 300 ms after fetching waits 700 ms,
        // and one after 1500 ms waits 0.
        val shouldDelayMills = if (alreadyDelayMills > minSplashTimeWhenNoAD) 0L else minSplashTimeWhenNoAD - alreadyDelayMills//这里至少保证有1秒钟逗留

        // This path opens MainActivity without consulting canJump.
        handler.postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, shouldDelayMills)
    }

    /** 拉取开屏广告，超时时长为3000毫秒。 */

    private fun fetchSplashAd() {
        // The SplashAD constructor itself starts the load into the container and reports to this
        // activity's callbacks; the start time recorded next is what onNoAD measures from.
        SplashAD(this, findViewById<FrameLayout>(R.id.container), resources.getString(R.string.ad_appid), resources.getString(R.string.ad_posid), this, 3000)
        fetchSplashADTime = System.currentTimeMillis()
    }


    @TargetApi(Build.VERSION_CODES.M)
    private fun requestPermission() {
        val lackedPermission = ArrayList<String>()
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            lackedPermission.add(Manifest.permission.READ_PHONE_STATE)
        }

        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            lackedPermission.add(Manifest.permission.RECORD_AUDIO)
        }

        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            lackedPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            lackedPermission.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // With nothing missing the ad loads at once; otherwise the system dialog is shown and the
        // flow continues in onRequestPermissionsResult under request code 1024.
        if (lackedPermission.size == 0) {
            fetchSplashAd()
        } else {
            requestPermissions(lackedPermission.toTypedArray(), 1024)
        }
    }

    /**
     * An empty results array counts as all granted and returns true.
     */
    private fun hasAllPermissionsGranted(grantResults: IntArray): Boolean {
        for (grantResult in grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any other request code, or a single denial, sends the user to this app's system settings
        // page and closes the splash.
        if (requestCode == 1024 && hasAllPermissionsGranted(grantResults)) {
            fetchSplashAd()
        } else {
            Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show()
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.parse("package:" + packageName)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Navigation needs the flag to be armed first: an unarmed call only arms it, and an armed call
     * opens MainActivity. onResume arms it, so a dismissal in the foreground jumps at once.
     */
    private fun next() {
        if (canJump) {
            startActivity(Intent(this, MainActivity::class.java))
            this.finish()
        } else {
            canJump = true
        }
    }


    /**
     * Returning true consumes Back and Home key events so they don't leave the splash; other keys
     * get the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK
            || keyCode == KeyEvent.KEYCODE_HOME)
            return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // Disarms the flag so that a dismissal while paused only arms it instead of navigating
        // from the background.
        canJump = false
    }

    override fun onResume() {
        super.onResume()
        // If next() armed the flag while paused, the deferred jump happens now; otherwise the flag
        // is armed for the coming dismissal.
        if (canJump) {
            next()
        }
        canJump = true
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
