/*
 * Shows the sound-quality and "more" screen: three rows pick a stored audio sample rate, and a
 * left swipe or the title-bar back button closes the screen. initSth wires the rows, highlights
 * the rate read from SpUtils and builds the gesture detector before touches are routed to it. Each
 * selection goes through setSelectView, which saves the rate and moves the highlight. The selected
 * rate and the three highlighted views are fields that carry state from one selection to the next.
 */
package com.fenletia.act

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.fenletia.R
import com.fenletia.base.BaseActivity
import com.fenletia.utils.AudioSampleRate
import com.fenletia.utils.SpUtils

/**
 * 声音质量设置
 */
class MoreActivity : BaseActivity(), View.OnClickListener, View.OnTouchListener {
    /**
     * 选中音质类型
     */
    private var selType: Int = 0
    /**
     * The check image and two labels currently highlighted, kept so the next selection can clear
     * them.
     */
    private var selCheck: ImageView? = null
    private var selQuality: TextView? = null
    private var selQualitySample: TextView? = null

    private lateinit var mGestureDetector: GestureDetector

    // 手势监听
    private var myGestureListener: GestureDetector.SimpleOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        // Finishes on a leftward swipe, for example down at x=300 and up at x=200 gives 100, which
        // exceeds 50. Because the minimum velocity is 0, any nonzero horizontal speed passes. It
        // always returns false.
        override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            // 向左滑动
            if (e1.x - e2.x > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
                this@MoreActivity.finish()
                // Passing 0 gives no enter animation and plays act_out as this screen leaves.
                overridePendingTransition(0, R.anim.act_out)
            }
            return false
        }
    }


    override fun setupTitle() {
        val title = findViewById<TextView>(R.id.tvTitle)
        title.text = "更多"
        val version = findViewById<TextView>(R.id.tvVersion)
        version.text = "版本号1.0.0"
        findViewById<FrameLayout>(R.id.btnTilteLeft).setOnClickListener(this)
    }

    override fun initSth() {

        findViewById<LinearLayout>(R.id.btnHD).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.btnStand).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.btnSP).setOnClickListener(this)

        // This also saves the value just read. If the stored rate equals the initial selType of 0,
        // the early return leaves nothing highlighted.
        setSelectView(SpUtils.getSampleRate())

        mGestureDetector = GestureDetector(this, myGestureListener)
        val moreView = findViewById<LinearLayout>(R.id.moreView)
        // Being long-clickable lets the view consume the down event, so later move and up events
        // still reach onTouch and the detector.
        moreView.isLongClickable = true
        findViewById<LinearLayout>(R.id.moreView).setOnTouchListener(this)
    }

    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.btnTilteLeft -> {
                finish()
                overridePendingTransition(0, R.anim.act_out)
            }

            R.id.btnHD -> {
                // The three rows map to 48000, 22050 and 8000 Hz.
                setSelectView(AudioSampleRate.HZ_48000.sampleRate)
            }
            R.id.btnStand -> {
                setSelectView(AudioSampleRate.HZ_22050.sampleRate)
            }
            R.id.btnSP -> {
                setSelectView(AudioSampleRate.HZ_8000.sampleRate)
            }
        }
    }

    private fun setSelectView(type: Int) {
        // Choosing the rate already selected does nothing, so the preference is not rewritten.
        if (selType == type) {
            return
        }
        selType = type
        SpUtils.saveSampleRate(type)
        // The old highlight is cleared before the fields point at the new row's views.
        selCheck?.visibility = View.GONE
        selQuality?.isSelected = false
        selQualitySample?.isSelected = false
        when (type) {
            AudioSampleRate.HZ_48000.sampleRate -> {
                selCheck = findViewById(R.id.imgHDCheck)
                selQuality = findViewById(R.id.tvHD)
                selQualitySample = findViewById(R.id.tvHDS)
            }
            AudioSampleRate.HZ_22050.sampleRate -> {
                selCheck = findViewById(R.id.imgStandCheck)
                selQuality = findViewById(R.id.tvStand)
                selQualitySample = findViewById(R.id.tvStandS)
            }
            AudioSampleRate.HZ_8000.sampleRate -> {
                selCheck = findViewById(R.id.imgSPCheck)
                selQuality = findViewById(R.id.tvSP)
                selQualitySample = findViewById(R.id.tvSPS)
            }
        }
        selCheck?.visibility = View.VISIBLE
        selQuality?.isSelected = true
        selQualitySample?.isSelected = true
    }

    private val FLING_MIN_DISTANCE = 50
    private var FLING_MIN_VELOCITY = 0

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // This relies on mGestureDetector, which initSth creates before attaching this listener.
        return mGestureDetector.onTouchEvent(event)
    }

    override fun getLayoutRes(): Int = R.layout.activity_more

}
