/*
 * Helpers for recordings kept under external storage. They build paths, look up media duration,
 * split comma-separated text files into flag lists or wave data, trim file names and build a share
 * intent.
 */
package com.fenletia.utils

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.support.v4.content.FileProvider
import com.fenletia.bean.WaveBean
import java.io.File
import java.io.FileInputStream
import java.io.IOException

object FileUtils {

    private const val dirName = "com.pen.recorder.recordfiles"

    /**
     * Recomputed on each access from the external storage root.
     */
    val wavePath: String
        get() = Environment.getExternalStorageDirectory().toString() + "/" + dirName + "/wav"

    /**
     * Reading this creates the temp directory and its parents if they are missing, then returns
     * its absolute path.
     */
    val tempFile: String
        get() {
            val file = File("$wavePath/temp")
            if (!file.exists()) {
                file.mkdirs()
            }
            return file.absolutePath
        }

    /**
     * Returns the duration metadata, which the platform reports in milliseconds, and releases the
     * retriever after parsing it.
     */
    fun getMediaFileDuration(path: String?): Long {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(path)
        return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toLong().also { retriever.release() }
    }

    /**
     * A missing file gives an empty list, while an existing empty file gives a list with one empty
     * string, since splitting "" yields [""].
     */
    @Throws(IOException::class)
    fun getFlagList(path: String): List<String> {
        val list = ArrayList<String>()

        val file = File(path)
        if (!file.exists()) {
            return list
        }

        val readFile = FileInputStream(path)
        val fileLength = file.length()
        val filecontent = ByteArray(fileLength.toInt())

        readFile.read(filecontent)
        val showText = String(filecontent)
        val textArray = showText.split(",")
        readFile.close()
        return textArray
    }

    /**
     * Same reading and splitting as getFlagList, applied to whatever path is passed.
     */
    @Throws(IOException::class)
    fun getFlagPosList(path: String): List<String> {
        val list = ArrayList<String>()

        val file = File(path)
        if (!file.exists()) {
            return list
        }

        val readFile = FileInputStream(path)
        val fileLength = file.length()
        val filecontent = ByteArray(fileLength.toInt())

        readFile.read(filecontent)
        val showText = String(filecontent)
        val textArray = showText.split(",")
        readFile.close()
        return textArray
    }

    /**
     * Example: a file holding "0.5,0.8,16" gives list [0.5, 0.8] and sample "16"; a non-numeric
     * entry before the last one throws NumberFormatException.
     */
    @Throws(IOException::class)
    fun getWaveList(path: String): WaveBean? {
        val list = ArrayList<Double>()
        val file = File(path)
        if (!file.exists()) {
            return null
        }

        val readFile = FileInputStream(path)
        val fileLength = file.length()
        val filecontent = ByteArray(fileLength.toInt())

        readFile.read(filecontent)
        val showText = String(filecontent)
        val textArray = showText.split(",")

        // the last entry is the sample, all others are wave values
        textArray.forEachIndexed { index, s ->

            if (index != textArray.lastIndex) {
                list.add(s.toDouble())
            }
        }
        readFile.close()

        val bean=WaveBean()
        bean.list=list
        bean.sample=textArray[textArray.lastIndex]
        return bean
    }

    /**
     * Cuts at the last dot: "take.01.m4a" gives "take.01", and "notes" stays "notes".
     */
    fun getFileName(f: File): String {
        val fileName = f.name
        val index = fileName.lastIndexOf(".")

        return if (index == -1) {
            fileName
        } else fileName.substring(0, index)
    }

    /**
     * Builds an ACTION_SEND intent carrying a content URI from FileProvider under the
     * "com.pen.recorder.fileProvider" authority, with any MIME type; callers start it themselves.
     */
    fun buildSendFile(context: Context, file: File): Intent? {

        val uri = FileProvider.getUriForFile(context, "com.pen.recorder.fileProvider", File(file.path))
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = "*/*"
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
        return shareIntent
    }

}
