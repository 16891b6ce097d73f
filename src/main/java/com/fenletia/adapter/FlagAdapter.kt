/*
 * Lists flag times, each item a string of milliseconds shown through ms2str, and either wires the
 * delete button's click or hides the button according to showDelete.
 */
package com.fenletia.adapter

import android.view.View
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.fenletia.R
import com.fenletia.utils.ms2str

class FlagAdapter(var showDelete: Boolean) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_rv_flag) {
    override fun convert(helper: BaseViewHolder?, item: String?) {
        helper?.setText(R.id.tvFlagTime, ms2str(item!!.toLong()))
        if (showDelete) {
            helper?.addOnClickListener(R.id.btnDelete)
        } else {
            (helper!!.getView<ImageView>(R.id.btnDelete)).visibility = View.GONE
        }
        // Rows are numbered from 1, so adapter position 0 shows "1".
        helper?.setText(R.id.tvFlagNo, "" + (helper!!.adapterPosition + 1))
    }

}
