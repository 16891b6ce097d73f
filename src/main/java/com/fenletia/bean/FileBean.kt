package com.fenletia.bean

/**
 * A saved recording in the list. The newest recording comes first.
 */
class FileBean(var name: String?, var duration: Long, var path: String?, var modifiedDate: Long, var flagNum: Int) : Comparable<FileBean> {

    override fun compareTo(other: FileBean): Int = other.modifiedDate.compareTo(modifiedDate)
}
