/*
 * Two-button confirmation dialog: each button first dismisses it, then reports to the listener
 * handed to show, always with a null entity.
 */
package com.fenletia.widgets

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fenletia.R
import com.fenletia.callback.DialogButtonClickedListener

/**
 * Asks whether to delete the recording: cancel calls onLeftButtonClick, confirm onRightButtonClick.
 */
class CommandDialog : DialogFragment(), View.OnClickListener {
    var listener: DialogButtonClickedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.bran_online_supervise_dialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_command, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnCancel).setOnClickListener(this)
        view.findViewById<View>(R.id.btnConfirm).setOnClickListener(this)
    }

    fun show(fm: FragmentManager?, listener: DialogButtonClickedListener) {
        super.show(fm, "")
        // The listener lives in a plain field that is set only here; while it is null, a click
        // just dismisses.
        this.listener = listener
    }

    override fun onClick(v: View?) {
        dismiss()
        // The button's id picks the side that is called.
        when (v?.id) {
            R.id.btnCancel -> listener?.onLeftButtonClick(null)
            R.id.btnConfirm -> listener?.onRightButtonClick(null)
        }
    }
}
