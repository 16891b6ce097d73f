/*
 * Shows a non-cancelable input dialog with a title, a prefilled text field and two buttons, set up
 * through fragment arguments from the companion factories. The caller creates it with newInstance,
 * then calls show with a listener. The listener is kept only in a field. The left button closes
 * the dialog and reports an empty string. The right button reports the text only after checkInput
 * accepts it.
 */
package com.fenletia.widgets

import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.fenletia.R
import com.fenletia.callback.DialogButtonClickedListener
import com.fenletia.utils.showToast
import java.util.regex.Pattern

class InputDialog : DialogFragment(), View.OnClickListener {
    /**
     * Kept only in memory and not in the arguments Bundle, so it is null after the fragment is
     * recreated from saved state.
     */
    var listener: DialogButtonClickedListener? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.bran_online_supervise_dialog)
        isCancelable = false
        // Restored after its screen was recreated, the dialog has lost its listener: it closes.
        if (listener == null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_input, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.btnSave).setOnClickListener(this)
        view.findViewById<TextView>(R.id.btnRecord).setOnClickListener(this)
        val content: String? = arguments?.getString("content")
        view.findViewById<EditText>(R.id.etFileName).setText(content)
        //修改选择范围
        view.findViewById<EditText>(R.id.etFileName).setSelection(content?.length ?: 0)

        // These keys are absent when the one-argument newInstance was used, so the fallbacks
        // supply the title and button labels.
        view.findViewById<TextView>(R.id.tvTitle).text =
            arguments?.getString("title") ?: "保存录音"
        view.findViewById<TextView>(R.id.btnRecord).text =
            arguments?.getString("leftBtn") ?: "继续录音"
        view.findViewById<TextView>(R.id.btnSave).text =
            arguments?.getString("rightBtn") ?: "保存"
    }

    override fun onStart() {
        super.onStart()
        if (dialog != null) {
            //宽度为屏幕宽度的 90%
            val width = DisplayMetrics().apply {
                // Reads the metrics of the activity's display; for example, a 1080-pixel-wide
                // screen gives a dialog 972 pixels wide.
                activity!!.windowManager.defaultDisplay.getMetrics(this)
            }.widthPixels
            dialog!!.window!!.setLayout((width * 0.9).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    fun show(fm: FragmentManager?, listener: DialogButtonClickedListener) {
        val ft: FragmentTransaction? = fm?.beginTransaction()
        ft?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        // Assigned before super.show, so the listener is already set when onCreate checks it.
        this.listener = listener
        super.show(ft, "")
    }

    override fun onClick(v: View?) {
        // The keyboard is hidden before either button is handled, using the text field's window
        // token.
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val viewToken = view!!.findViewById<EditText>(R.id.etFileName).windowToken
        imm.hideSoftInputFromWindow(viewToken, 0) //隐藏键盘
        when (v?.id) {
            R.id.btnRecord -> {
                // Dismisses first, then notifies with an empty string; the typed text is not
                // passed on.
                dismiss()
                listener?.onLeftButtonClick("")
            }
            R.id.btnSave -> {
                val input = view!!.findViewById<EditText>(R.id.etFileName).text.toString()
                // On failure, checkInput has already shown a toast and the dialog stays open; on
                // success, this code does not dismiss it either.
                if (checkInput(input)) {
                    listener?.onRightButtonClick(input)
                }
            }
        }

    }

    /**
     * 输入验证
     */
    private fun checkInput(input: String): Boolean {
        // Checks run in order and the first failure wins: "" is reported as empty, ".rec" as
        // starting with a dot, and "a/b" as containing special characters.
        if (TextUtils.isEmpty(input)) {
            activity?.showToast("请输入录音文件名称")
            return false
        } else if (input.startsWith(".")) {
            activity?.showToast("文件不能以.开头")
            return false
        } else if (isSpecialChar(input)) {
            activity?.showToast("文件名不能包含~!@#$%^&*()+=|{}':;',/\\等特殊字符")
            return false
        }
        return true
    }

    /**
     * 判断是否包含特殊字符.
     *
     * @param str the str
     * @return boolean
     */
    private fun isSpecialChar(str: String): Boolean {
        // One character class covers ASCII and full-width punctuation, with newline, carriage
        // return and tab as separate alternatives; find() succeeds on any single match anywhere in
        // the string.
        val regex = "[`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]|\n|\r|\t"
        val p = Pattern.compile(regex)
        val m = p.matcher(str)
        return m.find()
    }

    companion object {
        /**
         * Sets only the content, so the title and button labels use the defaults in onViewCreated.
         */
        fun newInstance(content: String?): InputDialog {
            return InputDialog().apply {
                arguments = Bundle().apply {
                    putString("content", content)
                }
            }
        }
        /**
         * Supplies every label; the listener must still be given to show.
         */
        fun newInstance(content: String?, title: String, leftBtn: String, rightBtn: String): InputDialog {
            return InputDialog().apply {
                arguments = Bundle().apply {
                    putString("content", content)
                    putString("title", title)
                    putString("leftBtn", leftBtn)
                    putString("rightBtn", rightBtn)
                }
            }
        }
    }
}
