/*
 * compareTo compares the other bean's date with this one's, so a plain sort puts larger
 * modifiedDate values first.
 */
package com.fenletia.bean

/**
 * A saved recording in the list. The newest recording comes first.
 */
class FileBean(val name: String?, val duration: Long, var path: String?, val modifiedDate: Long, val flagNum: Int) : Comparable<FileBean> {

    override fun compareTo(other: FileBean): Int = other.modifiedDate.compareTo(modifiedDate)
}
