/*
 * Fills each item_rv_file row from a FileBean: the duration goes through ms2str, the modification
 * date through getYmdhms, the name as is, and the flag count as text.
 */
package com.fenletia.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.fenletia.R
import com.fenletia.bean.FileBean
import com.fenletia.utils.getYmdhms
import com.fenletia.utils.ms2str

class FileAdapter : BaseQuickAdapter<FileBean, BaseViewHolder>(R.layout.item_rv_file) {


    override fun convert(helper: BaseViewHolder?, item: FileBean?) {
        // Both holder and item are force-unwrapped, so a null in either throws.
        helper!!
            .setText(R.id.tvFileDuration, ms2str(item!!.duration))
            .setText(R.id.tvFileName, item.name)
            .setText(R.id.tvFileDate, getYmdhms(item.modifiedDate))
            .setText(R.id.tvFlagNum, "" + item.flagNum)
    }

}
