/*
 * Template for a screen: onCreate first gives SpUtils the application context, then sets the
 * subclass's layout, then calls setupTitle and initSth, so both can find their views.
 */
package com.fenletia.base

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.fenletia.utils.SpUtils

abstract class BaseActivity : AppCompatActivity() {

    abstract fun getLayoutRes(): Int

    abstract fun setupTitle()

    abstract fun initSth()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SpUtils.context = applicationContext
        setContentView(getLayoutRes())
        setupTitle()
        initSth()
    }
}
