/*
 * Lists the .wav recordings found under FileUtils.wavePath and shows them in a RecyclerView with a
 * swipe-to-delete menu and a name search. fileList holds every recording, and searchFileList holds
 * the matches for the current query. shownList picks between the two by whether the search box is
 * empty, so clicks and deletions index the same list the adapter shows. Tapping a row stores its
 * position in selPos, opens PlayActivity and posts the bean as a sticky event. A later
 * DeleteFileEvent deletes that row, and RefreshListEvent clears the search and reloads from disk.
 */
package com.fenletia.act

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import com.fenletia.R
import com.fenletia.adapter.FileAdapter
import com.fenletia.base.BaseActivity
import com.fenletia.bean.FileBean
import com.fenletia.event.DeleteFileEvent
import com.fenletia.event.FileBeanEvent
import com.fenletia.event.RefreshListEvent
import com.fenletia.utils.FileUtils
import com.fenletia.utils.startAct
import com.yanzhenjie.recyclerview.swipe.SwipeItemClickListener
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItemClickListener

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_file_list.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FileListActivity : BaseActivity(), View.OnClickListener, TextWatcher, SwipeItemClickListener {


    /**
     * Created in setupRv and used with !! afterwards, so setupRv has to run before anything that
     * touches the adapter.
     */
    private var madapter: FileAdapter? = null

    private val fileList: MutableList<FileBean> = ArrayList()

    private val searchFileList: MutableList<FileBean> = ArrayList()

    /** The rows on screen: the search results while a query is typed, else every recording. */
    private val shownList: MutableList<FileBean>
        get() = if (etSearch.text.isEmpty()) fileList else searchFileList

    /**
     * Index into shownList of the last tapped row, kept for onDeleteFileEvent; it stays -1 until a
     * row is tapped.
     */
    private var selPos = -1
    /**
     * RecyclerView的Item的Menu创建器，就是设置Item的侧滑菜单的样式
     */
    private val swipeMenuCreator = SwipeMenuCreator { swipeLeftMenu, swipeRightMenu, viewType ->
        val width = resources.getDimensionPixelSize(R.dimen.dp_70)
        swipeRightMenu.addMenuItem(SwipeMenuItem(this)
                .setBackgroundColor(Color.parseColor("#EA5052"))
                .setImage(R.mipmap.icon_slide_delete)
                .setTextColor(Color.WHITE)
                .setWidth(width)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        )

    }


    /**
     * RecyclerView的侧滑菜单的点击事件
     */
    private val mMenuItemClickListener = SwipeMenuItemClickListener { menuBridge ->

        menuBridge.closeMenu()
        val adapterPosition = menuBridge.getAdapterPosition() // RecyclerView的Item的position。
        // Menu positions past the end of the shown list are ignored, so deleteFile never indexes
        // out of range.
        if (adapterPosition>=shownList.size){
            return@SwipeMenuItemClickListener
        }
        deleteFile(adapterPosition)
    }

    /**
     * Setting the text to "" runs afterTextChanged with an empty query, which shows fileList again
     * before getFiles reloads it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshListEvent(event: RefreshListEvent?){

        etSearch.setText("")
        searchTitle.visibility = View.GONE
        getFiles()
    }

    /**
     * The position is applied to shownList as it is when the event arrives, not to the list that
     * was shown at the tap.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeleteFileEvent(event: DeleteFileEvent){
        deleteFile(selPos)
    }

    override fun setupTitle() {

        tvTitle.text = "全部录音"
        btnSearch.visibility = View.VISIBLE
        btnSearch.setOnClickListener(this)
        btnTilteLeft.setOnClickListener(this)
        btnCloseSearch.setOnClickListener(this)
    }

    /**
     * Positions are checked against shownList because the adapter may be showing either the full
     * list or the search results.
     */
    override fun onItemClick(itemView: View?, position: Int) {


        if (position>=shownList.size){
            return
        }
        selPos = position

        // The bean is posted sticky, so PlayActivity still receives it even if it registers with
        // EventBus after this post.
        startAct(this,PlayActivity::class.java)
        EventBus.getDefault().postSticky(FileBeanEvent(shownList[position]))

    }

    override fun getLayoutRes(): Int = R.layout.activity_file_list

    /**
     * setupRv runs before getFiles because onNext calls madapter!!.
     */
    override fun initSth() {
        setupRv()
        getFiles()
        EventBus.getDefault().register(this)
        etSearch.addTextChangedListener(this)

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Shows the loading view while scanning; if the folder does not exist, the empty view shows
     * and fileList is left as it was.
     */
    private fun getFiles() {

        loadingView.visibility = View.VISIBLE
        val f = File(FileUtils.wavePath)

        if (!f.exists()){

            loadingView.visibility = View.GONE
            nofile.visibility = View.VISIBLE

            return
        }

        // Runs on the io scheduler into a list of its own; onNext puts it in fileList on the main
        // thread, where the search reads fileList.
        val  observable: Observable<MutableList<FileBean>> = Observable.create { emitter ->
            val files = ArrayList<FileBean>()

            f.listFiles().forEach {

                // The suffix match is case-sensitive, so "a.WAV" is skipped.
                if (it.name.endsWith(".wav")){
                    addFile(it, files)
                }
            }

            // The order comes from FileBean's own natural ordering.
            files.sort()

            emitter.onNext(files)
        }

        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object :Observer<MutableList<FileBean>>{
            override fun onNext(t: MutableList<FileBean>) {
                loadingView.visibility = View.GONE
                fileList.clear()
                fileList.addAll(t)

                if (isFinishing){
                    d!!.dispose()
                }

                // With no .wav files the list empties and the empty view shows; with files it hides.
                if (fileList.isEmpty()){
                    nofile.visibility = View.VISIBLE
                }else {
                    nofile.visibility = View.GONE
                }
                madapter!!.replaceData(fileList)
            }

            override fun onError(e: Throwable) {
                loadingView.visibility = View.GONE
                nofile.visibility = View.VISIBLE
            }

            // Filled by onSubscribe, which RxJava calls before onNext.
            var d: Disposable? = null

            override fun onSubscribe(d: Disposable) {
                this.d = d
            }

            override fun onComplete() {

            }

        })


    }

    /**
     * Builds one FileBean: duration from FileUtils, and a flag count taken from the size of the
     * list read from the sibling file named FileUtils.getFileName(f) plus ".flag" in the same
     * folder.
     */
    private fun addFile(f:File, files: MutableList<FileBean>){


        val duration = FileUtils.getMediaFileDuration(f.toString())

        val flagFile = "${f.parent}/${FileUtils.getFileName(f)}.flag"

        val bean = FileBean(f.name,duration,f.path,f.lastModified(),FileUtils.getFlagList(flagFile).size)


        files.add(bean)

    }

    /**
     * Swipe menu, item clicks and the adapter are all attached here; the adapter starts out
     * holding fileList, which may still be empty.
     */
    private fun setupRv() {
        rv.layoutManager = LinearLayoutManager(this)
        madapter = FileAdapter()
        rv.setSwipeMenuCreator(swipeMenuCreator)
        // RecyclerView的Item的Menu点击监听。
        rv.setSwipeMenuItemClickListener(mMenuItemClickListener)


        rv.setSwipeItemClickListener(this)
        rv.adapter = madapter
        madapter!!.bindToRecyclerView(rv)
        madapter!!.replaceData(fileList)
    }

    override fun onClick(v: View?) {

        when (v!!.id){
            R.id.btnTilteLeft -> finish()
            // Hides the empty view so it does not sit under the search bar, then focuses the field
            // and raises the keyboard.
            R.id.btnSearch -> {
                searchTitle.visibility = View.VISIBLE
                nofile.visibility = View.GONE
                etSearch.requestFocus()
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(etSearch,InputMethodManager.RESULT_SHOWN)
            }

            // Clearing the text also runs afterTextChanged, which can show noSearchFile when
            // fileList is empty; the last step hides it again.
            R.id.btnCloseSearch -> {
                searchTitle.visibility = View.GONE
                madapter!!.replaceData(fileList)
                etSearch.setText("")

                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(etSearch.windowToken,0)

                etSearch.clearFocus()

                if (fileList.isEmpty()){
                    nofile.visibility = View.VISIBLE
                }

                noSearchFile.visibility = View.GONE
            }

        }
    }

    /**
     * The bean is read from shownList before anything is removed. fileList drops it by equality,
     * while searchFileList and the adapter drop it by index. The .flag and .wave companions are
     * deleted whenever the .wav existed, even if deleting the .wav returned false. If the .wav is
     * already gone, nothing is removed.
     */
    private fun deleteFile(pos:Int){
        val bean = shownList[pos]
        val file  = File(bean.path)
        if (file.exists()){
            if (file.delete()){
                fileList.remove(bean)
                // An identity check: it is true only while a query is typed, because shownList
                // then returns searchFileList.
                if (shownList === searchFileList){
                    searchFileList.removeAt(pos)
                    madapter!!.remove(pos)

                    if (searchFileList.isEmpty()){
                        noSearchFile.visibility = View.VISIBLE
                    }

                }else {
                    madapter!!.remove(pos)
                    if (fileList.isEmpty()){
                        nofile.visibility = View.VISIBLE
                    }
                }
            }
            val flagName = "${file.parent}/${FileUtils.getFileName(file)}.flag"
            val flagFile = File(flagName)
            if (flagFile.exists()){
                flagFile.delete()
            }
            val waveName = "${file.parent}/${FileUtils.getFileName(file)}.wave"
            val waveFile = File(waveName)
            if (waveFile.exists()){
                waveFile.delete()
            }
        }
    }

    /**
     * An empty query puts fileList back in the adapter. Any other query rebuilds searchFileList
     * from scratch with a case-insensitive substring match on the name; for example, "REC" matches
     * "rec_01.wav".
     */
    override fun afterTextChanged(s: Editable?) {
        val str = s!!.toString()
        if (str.isEmpty()){
            madapter!!.replaceData(fileList)
            if (fileList.isEmpty()){
                noSearchFile.visibility = View.VISIBLE
            }else {
                noSearchFile.visibility = View.GONE
            }
            return
        }
        searchFileList.clear()
        fileList.forEach {
            if (it.name!!.contains(str,true)){
                searchFileList.add(it)
            }
        }
        if (searchFileList.isEmpty()){
            noSearchFile.visibility = View.VISIBLE
        }else {
            noSearchFile.visibility = View.GONE
        }
        madapter!!.replaceData(searchFileList)
    }

    /**
     * Required by TextWatcher; the filtering is done only in afterTextChanged.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
