/*
 * Shows a two-column grid of six preset equalizer effects plus one custom effect, which is always
 * the last item, and sends the chosen effect's gains to the connected earphone through
 * BeeProManager. Item taps, custom-editor requests, slider moves and disconnect notices are pushed
 * into emitters. Each emitter feeds an Rx stream that throttles it before handling it on the main
 * thread. Every stream except the disconnect one, which shows a dialog, ends in sendCmdToDevice.
 * That method builds a DSP buffer from the item's gains and the current AudioEq, then hands it to
 * the device. The adapter, listeners and loadEQData run in a runnable posted from init, after
 * initListenerOberservable has already run. The custom gains and, per device address, the selected
 * index are kept through CacheUtil.
 */
package com.brirenia.letshear.activity

import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.brirenia.letshear.R
import com.brirenia.letshear.adapter.EQItemSettingsAdapter
import com.brirenia.letshear.dto.EQItemDto
import com.brirenia.letshear.dto.EffectDataDto
import com.brirenia.letshear.dto.EffectRespDto
import com.brirenia.letshear.event.BleDisconnectEvent
import com.brirenia.letshear.event.CloseEvent
import com.brirenia.letshear.event.EqProgressEvent
import com.brirenia.letshear.event.EqResetEvent
import com.brirenia.letshear.event.EqSettingOnCreateEvent
import com.brirenia.letshear.utils.Constant
import com.brirenia.letshear.utils.EQConstant
import com.brirenia.letshear.utils.JsonUtil
import com.brirenia.letshear.utils.MapUtil
import com.brirenia.letshear.utils.MyOberservableOnSubscribe
import com.library.activity.BaseActivity
import com.library.activity.BaseApplication
import com.library.adapter.recyclerview.BaseRecyclerAdapter
import com.library.adapter.recyclerview.OnItemClickListener
import com.library.utils.CacheUtil
import com.library.utils.LogUtil
import com.realsil.sdk.bbpro.BeeProManager
import com.realsil.sdk.bbpro.DspConfig
import com.realsil.sdk.bbpro.model.AudioEq
import com.realsil.sdk.core.bluetooth.RtkBluetoothManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EQSettingActivity : BaseActivity() {

    companion object {
        /**
         * Passed to startActivityForResult when the custom editor opens; onActivityResult branches
         * only on resultCode and does not check this value.
         */
        private const val SETTING_CUSTOM_EQ_REQUEST_CODE = 2001
        private const val MSG_SAVE_EFFECT_TO_EAR_PHONE = 0x04D3

        /**
         * Thresholds on the calculated buffer size: at least 432 bytes holds two 204-byte effect
         * blocks (offsets 12 and 228), and at least 216 holds one (offset 12).
         */
        private const val EQ_PARAMS_LENGTH_DOUBLE = 432
        private const val EQ_PARAMS_LENGTH_SINGLE = 216

        private const val TIME_SAVE_EFFECT_TO_EAR_PHONE = 2000L
    }

    //条目数据源
    private val mData = ArrayList<EQItemDto>()

    //条目合集adapter
    private lateinit var mAdapter: EQItemSettingsAdapter

    /**
     * Time of the previous back press, compared against the next one for the 1000 ms double-press
     * exit.
     */
    private var mLastTimePressed: Long = 0

    /**
     * Each emitter wrapper pairs with the Disposable below it; both are nulled in onDestroy, so
     * later pushes through the safe calls do nothing.
     */
    private var progressOnSubscribe: MyOberservableOnSubscribe<EqProgressEvent>? = null
    private var itemClickOnSubscribe: MyOberservableOnSubscribe<Int>? = null
    private var customEqOnSubscribe: MyOberservableOnSubscribe<Int>? = null
    private var disconnectOnSubscribe: MyOberservableOnSubscribe<Any>? = null

    private var progressSubscribe: Disposable? = null
    private var itemClickSubscribe: Disposable? = null
    private var customEqSubscribe: Disposable? = null
    private var disconnectSubscribe: Disposable? = null


    //蓝牙断连弹框
    var blueToothDisconnectDialog: AlertDialog? = null
    /**
     * Set in onResume and onPause; the disconnect stream shows its dialog only when this is true
     * or this class is the application's current activity.
     */
    var isActivityVisible = false

    /**
     * Copied from the last BleDisconnectEvent; sendCmdToDevice posts 1 when the Bluetooth adapter
     * is missing or off and 2 otherwise, and the dialog's OK handler reads it.
     */
    var state = 0


    /**
     * Built on first use by sendCmdToDevice and reused for every later calculation.
     */
    private val mDspConfig : DspConfig by lazy {
        DspConfig()
    }

    /**
     * Address of the current device when the screen opens, or null when BeeProManager has no
     * current device.
     */
    private var initMac : String? = null
    override fun init(savedInstanceState: Bundle?) {
        // Posted before this activity registers with the bus at the register call below.
        EventBus.getDefault().post(EqSettingOnCreateEvent())
        setTitleText(getString(R.string.eq_setting))
        setLeftViewVisibility(View.VISIBLE)
        //标题配色
        mTvTitle?.setTextColor(resources.getColor(R.color.white))
        mTvTitle?.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        llTitleBar?.setBackgroundColor(resources.getColor(R.color.black))

        // Registered before the streams exist, so an EqProgressEvent arriving in between finds
        // progressOnSubscribe still null and is dropped.
        EventBus.getDefault().register(this)

        //需要先提交至消息队列再去初始配置
        findViewById<RecyclerView>(R.id.rv_eq).post {
            // mAdapter is lateinit and only assigned here, so code that touches it must run after
            // this posted runnable.
            mAdapter = EQItemSettingsAdapter(mData)
            findViewById<RecyclerView>(R.id.rv_eq).layoutManager = GridLayoutManager(mContext, 2)
            findViewById<RecyclerView>(R.id.rv_eq).adapter = mAdapter
            // Listeners are attached first, then loadEQData fills mData, which the adapter was
            // built with, and refreshes it.
            initListener()
            loadEQData()
        }

        //记录进入页面时的设备地址
        val curDevice = BeeProManager.getInstance(applicationContext).curDevice
        initMac = curDevice?.address

        initListenerOberservable()
    }

    private fun initListenerOberservable() {
        //数据太过于频繁，需要减少刷新率
        progressOnSubscribe = MyOberservableOnSubscribe()
        // Every move is written to the custom gains before throttling, so a band moved just before
        // another one is kept; only the sending is throttled.
        progressSubscribe =
            Observable.create(progressOnSubscribe)
                .doOnNext { mData.last().gains[it.position] = it.progress.toDouble() }
                .throttleLast(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    LogUtil.i("initListenerOberservable  seekbar滑动事件的observable ")
                    // Sends the custom entry, always the last index, with whatever gains were
                    // current at the end of the 500 ms window.
                    sendCmdToDevice(mData.size - 1)
                }

        //刷新UI太频繁  跳转界面 点击效果item
        itemClickOnSubscribe = MyOberservableOnSubscribe()
        // throttleLast sends only the last position tapped in each 500 ms window, while the
        // listener still runs selectItem for every tap.
        itemClickSubscribe =
            Observable.create(itemClickOnSubscribe).throttleLast(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    LogUtil.i("initListenerOberservable  item点击事件的observable ")
                    sendCmdToDevice(it)
                }

        //点击equalizer  跳转自定义页面
        customEqOnSubscribe = MyOberservableOnSubscribe()
        // throttleFirst opens the editor on the first request and drops repeats within one second,
        // so it is not started twice.
        customEqSubscribe =
            Observable.create(customEqOnSubscribe).throttleFirst(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { pos ->
                    LogUtil.i("initListenerOberservable  跳转CustomEq页面的点击事件的observable ")
                    // Before the editor opens, the custom gains are restored from the cache or
                    // zeroed across all ten bands, and the device is updated to match.
                    val effectRespDto = CacheUtil.get(Constant.CACHE_KEY_EFFECT_DATA) as EffectRespDto?
                    if (effectRespDto != null) {
                        parseEffectRespData(effectRespDto)
                    } else {
                        mData.last().gains =
                            doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
                    }
                    mAdapter.notifyDataSetChanged()
                    sendCmdToDevice(mData.size - 1)
                    // pos is whichever item requested the editor, so the entity passed as
                    // "EQEntity" need not be the custom one.
                    val entity = mAdapter.mData[pos]
                    val intent = Intent(
                        this@EQSettingActivity,
                        CustomEqActivity::class.java
                    )
                    intent.putExtra("EQEntity",entity)
                    startActivityForResult(intent, SETTING_CUSTOM_EQ_REQUEST_CODE)
                }

        //蓝牙断连
        disconnectOnSubscribe = MyOberservableOnSubscribe()
        disconnectSubscribe =
            Observable.create(disconnectOnSubscribe).throttleFirst(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    LogUtil.i("initListenerOberservable  蓝牙连接中断事件的observable ")
                    // Compares class names to detect this screen being the application's current
                    // activity even after onPause has cleared isActivityVisible.
                    val isSwitchTopActivity =
                        javaClass.name == BaseApplication.getInstance().currentActivity().javaClass.name
                    if (isActivityVisible || isSwitchTopActivity) {
                    //防弹框重复弹出
                    if (blueToothDisconnectDialog == null) {

                        // The dialog is built once and kept, so later disconnects only re-show it
                        // if it is not already showing.
                        val v: View =
                            View.inflate(mContext, R.layout.custom_dialog_layout, null)
                        blueToothDisconnectDialog =
                            AlertDialog.Builder(this@EQSettingActivity)
                                .setView(v)
                                .setCancelable(false)
                                .setPositiveButton("ok") { d: DialogInterface, _: Int ->
                                    d.dismiss()
                                    // Unless state is 2, pressing OK while Bluetooth is missing or
                                    // off only dismisses the dialog and leaves the screen open.
                                    if (state != 2) {
                                        val bluetoothAdapter =
                                            BluetoothAdapter.getDefaultAdapter()
                                        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
                                            return@setPositiveButton
                                        }
                                    }
                                    // Otherwise every device is unbonded, each CloseEvent
                                    // subscriber finishes, MainActivity starts and this activity
                                    // finishes.
                                    RtkBluetoothManager.getInstance()
                                        .unBondAllDevices()
                                    EventBus.getDefault().post(CloseEvent())
                                    startActivity(
                                        Intent(
                                            this@EQSettingActivity,
                                            MainActivity::class.java
                                        )
                                    )
                                    finish()
                                }
                                .create()
                    }
                    if (blueToothDisconnectDialog != null && !blueToothDisconnectDialog!!.isShowing) {
                        blueToothDisconnectDialog?.show()
                    }
                    }
                }
    }

    /**
     * dataJson is a JSON list of EffectDataDto in the form editEffectRequest writes; only the
     * first element is used, its comma-separated data replacing the custom item's gains, e.g.
     * "1.0,-2.0" becomes [1.0, -2.0], and its name replacing the custom item's name.
     */
    private fun parseEffectRespData(effectRespDto: EffectRespDto?) {

        effectRespDto?.dataJson?.let { effectDataDtoList ->
            JsonUtil.fromJsonByTypeToken(effectDataDtoList,
                object : TypeToken<List<EffectDataDto>>() {})?.let {doneEffectDataDtos ->
                if (mData.isEmpty()) {
                    // Leaves the whole method when no items exist yet, so mData.last() below is
                    // never called on an empty list.
                    return@parseEffectRespData
                }
                doneEffectDataDtos.first().data?.split(",")
                    ?.let { stringEffects ->
                        mData.last().gains =
                            toDoubleArray(stringEffects)
                    }
                doneEffectDataDtos.first().name?.let { name ->
                    mData.last().name =
                        name
                }
                mAdapter.notifyDataSetChanged()
            }
        }
    }


    private fun initListener() {
        // Checks run in order: disconnected, already selected, then routing. With seven items,
        // positions 0 to 5 always apply; position 6, the custom entry, applies only when cached
        // custom data exists and otherwise opens the editor.
        mAdapter.itemClickListener = object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                //连接状态为0时视为已断连
                if (BeeProManager.getInstance(applicationContext).connState == 0) {
                    disconnectOnSubscribe?.emitter?.onNext(Any())
                    return
                }
                //当已选中当前item，则不执行点击事件
                if (mData[position].selected) return
                val effectRespDto =
                    CacheUtil.get(Constant.CACHE_KEY_EFFECT_DATA) as EffectRespDto?
                if (position < mAdapter.itemCount - 1) {
                    itemClickOnSubscribe?.emitter?.onNext(position)
                    // Selection and its cache update happen at once, while the device command
                    // waits for the throttled stream.
                    selectItem(position)
                } else if (effectRespDto != null) {
                    itemClickOnSubscribe?.emitter?.onNext(position)
                    selectItem(position)
                } else {
                    customEqOnSubscribe?.emitter?.onNext(position)
                }
            }
        }

        // A tap on a child view inside any item goes to the editor unless the device is
        // disconnected.
        mAdapter.mOnItemChildClickListener = object :
            BaseRecyclerAdapter.OnItemChildClickListener<EQItemDto> {
            override fun onItemChildClick(
                adapter: BaseRecyclerAdapter<EQItemDto>,
                view: View,
                position: Int
            ) {
                if (BeeProManager.getInstance(applicationContext).connState == 0) disconnectOnSubscribe?.emitter?.onNext(
                    Any()
                )
                else customEqOnSubscribe?.emitter?.onNext(position)
            }
        }
    }

    /**
     * 不做连续点击事件的处理，因为没有任何的界面跳转
     * */
    private fun selectItem(position: Int) {
        //非空判断
        if (mData.isEmpty()) return
        // Clearing first keeps at most one item selected at a time.
        clearCheck()
        mData[position].selected = true

        val curDevice = BeeProManager.getInstance(applicationContext).curDevice
        // Stores a map from device address to selected index, e.g. choosing Classical stores 3;
        // loadEQData reads it back, and nothing is stored without a current device.
        curDevice?.address?.let {
            val effectPosition = CacheUtil.get(Constant.CACHE_KEY_EFFECT_POSITION)
                    as HashMap<String, Int>? ?: HashMap()
            effectPosition[it] = position
            CacheUtil.put(Constant.CACHE_KEY_EFFECT_POSITION, effectPosition)
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * 很明显除了确定当前item，不允许有其他的默认表面状态为selected
     * */
    private fun clearCheck() {
        for (i in mData.indices) {
            mData[i].selected = false
        }
    }

    /**
     *equalizer请求的效果数据列表
     * */
    private fun loadEQData() {
        //效果均衡设置列表
        //自定义条目用来复用
        mData.add(
            EQItemDto(
                R.mipmap.eq_bass_booster,
                R.mipmap.eq_bass_booster_s,
                getString(R.string.bass_boost),
                EQConstant.GAIN_BASS_BOOSTER
            )
        )
        mData.add(
            EQItemDto(
                R.mipmap.eq_hiphop,
                R.mipmap.eq_hiphop_s,
                getString(R.string.hip_hop),
                EQConstant.GAIN_HIP_HOP
            )
        )
        mData.add(
            EQItemDto(
                R.mipmap.eq_jazz,
                R.mipmap.eq_jazz_s,
                getString(R.string.jazz),
                EQConstant.GAIN_JAZZ
            )
        )
        mData.add(
            EQItemDto(
                R.mipmap.eq_classical,
                R.mipmap.eq_classical_s,
                getString(R.string.classical),
                EQConstant.GAIN_CLASSICAL
            )
        )
        mData.add(
            EQItemDto(
                R.mipmap.eq_rock,
                R.mipmap.eq_rock_s,
                getString(R.string.rock),
                EQConstant.GAIN_ROCK
            )
        )
        mData.add(
            EQItemDto(
                R.mipmap.eq_acoustic,
                R.mipmap.eq_acoustic_s,
                getString(R.string.acoustic),
                EQConstant.GAIN_ACOUSTIC
            )
        )
        mData.add(
            EQItemDto(
                R.mipmap.eq_custom,
                R.mipmap.eq_custom_s,
                getString(R.string.custom_eq_page_tittle),
                EQConstant.GAIN_CUSTOMIZED
            )
        )

        // Restores the saved custom gains before matching, so a device EQ equal to the saved
        // custom effect can be recognised.
        val effectRespDto =
            CacheUtil.get(Constant.CACHE_KEY_EFFECT_DATA) as EffectRespDto?
        parseEffectRespData(effectRespDto)

        val audioEq = BeeProManager.getInstance(applicationContext).currentAudioEq
        val curDevice = BeeProManager.getInstance(applicationContext).curDevice
        var position = -1
        val adress = curDevice?.address
        LogUtil.d("AudioEqssssssssss ")
        if (audioEq != null) {
            LogUtil.d("AudioEqssssssssss " + position + " ")
            val audioGain = audioEq.gains
            // The device gains, passed through MapUtil.roundingCollectionEle, are compared element
            // by element with each item; the loop does not break, so the last matching index wins.
            val currentGain = MapUtil.roundingCollectionEle(audioGain)
            for ((index, entity) in mData.withIndex()) {
                if (entity.gains.contentEquals(currentGain)) {
                    LogUtil.d("AudioEqssssssssss index $index ")
                    position = index
                }
            }
            LogUtil.d("AudioEqssssssssss true $position ")

            // No item matches the device's EQ, so the index last cached for this device address is
            // used instead, if any.
            if (position == -1){
                LogUtil.d("AudioEqssssssssss erji next buffer1")
                val effectPosition =  CacheUtil.get(Constant.CACHE_KEY_EFFECT_POSITION)
                        as HashMap<String, Int>?
                if (adress != null && effectPosition != null) {
                    position = effectPosition[adress] ?: -1
                    LogUtil.d("AudioEqssssssssss erji next  buffer2 $position")
                }
            }
        } else {
            LogUtil.d("AudioEqssssssssss buffer1")
            val effectPosition = CacheUtil.get(Constant.CACHE_KEY_EFFECT_POSITION)
                    as HashMap<String, Int>?
            if (adress != null && effectPosition != null) {
                position = effectPosition[adress] ?: -1
                LogUtil.d("AudioEqssssssssss buffer2 $position")
            }
        }
        if (position != -1) {
            // The custom entry is highlighted only when cached custom data exists; its gains are
            // still sent either way.
            if (position != mData.size - 1 || effectRespDto != null) {
                mData[position].selected = true
            }
            sendCmdToDevice(position)
        } else {
            // With no match and no cached index, the custom gains are sent and no item is
            // highlighted.
            sendCmdToDevice(mData.size - 1)
        }
        mAdapter.notifyDataSetChanged()
    }

    /**
     * 传入的是当前选中的条目 下标位置
     * */
    private fun sendCmdToDevice(position: Int) {
        if (mData.isEmpty()) {
            return
        }
        try {
            showLoading()
            // An index outside mData throws here and is caught below, which still dismisses the
            // loading view.
            val selectedEQItem: EQItemDto = mData[position]
            //先获取单例中原有的audioeq 再去合并
            val loadCurrentAudioEq =  BeeProManager.getInstance(applicationContext).currentAudioEq ?: AudioEq()
            val resultBuffer = mDspConfig.calculateEq(
                loadCurrentAudioEq.stateNum,
                selectedEQItem.gains,
                loadCurrentAudioEq.freq,
                loadCurrentAudioEq.q
            )
            if (resultBuffer != null) {
                val bufferLength = resultBuffer.size
                val bufferEffect1 = ByteArray(204)
                val bufferEffect2 = ByteArray(204)
                // Example: a 432-byte buffer copies bytes 12 to 215 into the first block and 228
                // to 431 into the second. A buffer of 216 to 431 bytes fills only the first block,
                // leaving the second zero-filled. A shorter buffer sends both blocks zero-filled.
                if (bufferLength >= EQ_PARAMS_LENGTH_DOUBLE) {
                    System.arraycopy(resultBuffer, 12, bufferEffect1, 0, 204)
                    System.arraycopy(resultBuffer, 228, bufferEffect2, 0, 204)
                } else if (bufferLength >= EQ_PARAMS_LENGTH_SINGLE) {
                    System.arraycopy(resultBuffer, 12, bufferEffect1, 0, 204)
                }
                val setAudioEqResult =
                    BeeProManager.getInstance(applicationContext).setAudioEq(bufferEffect1, bufferEffect2)
                // A nonzero code posts a BleDisconnectEvent, which this activity receives in
                // onBleDisconnectEvent.
                if (setAudioEqResult.code == 0) {
                    LogUtil.i("sendCmdToDevice   SUCCESS " + setAudioEqResult.message)

                } else {
                    //设置失败时按蓝牙开关状态通知断连
                    val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                    val entity = BleDisconnectEvent()
                    entity.state =
                        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) 1 else 2
                    EventBus.getDefault().post(entity)
                }
            }
        } catch (e: Exception) {
            // Exceptions are printed and swallowed, so callers never see a failed send.
            e.printStackTrace()
        } finally {
            dismissLoading()
        }
    }

    /**
     * 返回当前选中的效果，找不到时返回null
     * */
    private fun getSelectedEffect(): EQItemDto? {
        // Returns the first selected item; clearCheck and selectItem keep at most one.
        for (entity in mData) {
            if (entity.selected) {
                return entity
            }
        }
        return null
    }

    /**
     * 默认分配给表面状态位置值，当找不到效果时表面状态位置值就为-1
     * */
    private fun getSelectedEffectPosition(): Int {
        // onActivityResult uses this to resend the current selection, falling back to the custom
        // entry on -1.
        for (i in mData.indices) {
            if (mData[i].selected) {
                return i
            }
        }
        return -1
    }

    //自定义EQ设置更新本地缓存
    private fun editEffectRequest() {
        if (mData.isEmpty()){
            return
        }
        val curDevice = BeeProManager.getInstance(applicationContext).curDevice
        // Caches the custom gains and name as a one-element JSON list with the device address, the
        // format parseEffectRespData reads; without a current device nothing is cached.
        curDevice?.address?.let { address ->
            val effectDataDtos: MutableList<EffectDataDto> = ArrayList()
            val points = mData.last().gains
            val effectDataDto = EffectDataDto()
            effectDataDto.data = converseToString(points)
            effectDataDto.name = mData.last().name
            effectDataDtos.add(effectDataDto)
            val effectDataDtoJson: String = JsonUtil.toJson(effectDataDtos)
            val effectRespDto = EffectRespDto(effectDataDtoJson, address)
            CacheUtil.put(Constant.CACHE_KEY_EFFECT_DATA, effectRespDto)
        }
    }

    private fun converseToString(gains: DoubleArray): String {
        // Example: [1.0, -2.5] becomes "1.0,-2.5"; an empty array gives an empty string.
        val sb = StringBuilder()
        for (gain in gains) {
            sb.append(gain.toString())
            sb.append(",")
        }
        if (sb.endsWith(",")) {
            sb.deleteCharAt(sb.length - 1)
        }
        return sb.toString()
    }

    private fun toDoubleArray(stringList: List<String>): DoubleArray {
        // A token that does not parse as a double throws NumberFormatException to the caller.
        val doubleArray = DoubleArray(stringList.size)
        var i = 0
        for (s in stringList) {
            doubleArray[i++] = s.toDouble()
        }
        return doubleArray
    }

    //seekbar调整增益的回调
    @Subscribe
    fun onEqProgressEvent(event: EqProgressEvent) {
        // Runs on the posting thread under the default thread mode; the stream moves its sends to
        // the main thread.
        progressOnSubscribe?.emitter?.onNext(event)
    }

    //重置自定义条目的回调
    @Subscribe
    fun onEqResetEvent(event: EqResetEvent){
        // Zeroes all ten custom bands in memory and sends them; the cached custom data is left as
        // it was.
        mData.last().gains = doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
        sendCmdToDevice(mData.size - 1)
        mAdapter.notifyDataSetChanged()
    }


    //蓝牙连接中断的回调
    @Subscribe
    fun onBleDisconnectEvent(event: BleDisconnectEvent) {
        // State is stored before the emit so the dialog's OK handler reads this event's value.
        state = event.state
        disconnectOnSubscribe?.emitter?.onNext(Any())
    }

    //需要关闭所有页面的回调
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: CloseEvent) {
        finish()
    }

    private fun saveEffectToEarPhone() {
        try {
            // Asks the manager to toggle DSP passthrough; failures are only printed.
            BeeProManager.getInstance(applicationContext).toggleDspPassthrough()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Activity.RESULT_CANCELED is 0 and RESULT_OK is -1, so backing out of the editor leaves
        // this screen unchanged. Code 1 caches, selects and sends the custom effect. Code 2
        // reloads it from the cache or zeroes it and resends.
        when (resultCode) {
            1 -> {
                editEffectRequest()
                selectItem(mData.size - 1)
                sendCmdToDevice(mData.size - 1)
            }
            2 -> {
                //重置响应数据
                if (mData.isEmpty()) {
                    return
                }
                val effectRespDto =
                    CacheUtil.get(Constant.CACHE_KEY_EFFECT_DATA) as EffectRespDto?
                if (effectRespDto != null) {
                    parseEffectRespData(effectRespDto)
                } else {
                    mData.last().gains =
                        doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
                }
                mAdapter.notifyDataSetChanged()
                //重置新效果
                if (getSelectedEffectPosition() != -1) sendCmdToDevice(getSelectedEffectPosition()) else sendCmdToDevice(
                    mData.size - 1
                )
            }
        }
    }

    override fun onBackPressed() {
        val mNowTime = System.currentTimeMillis()
        // Example: presses 800 ms apart close every activity; 1500 ms apart only show the toast
        // again and restart the window.
        if (mNowTime - mLastTimePressed < 1000) {
            BaseApplication.getInstance().finishAllActivity()
        } else {
            mLastTimePressed = mNowTime
            showToast(getString(R.string.press_again_exit))
        }
    }

    override fun onPause() {
        super.onPause()
        isActivityVisible = false
    }

    override fun onResume() {
        super.onResume()
        isActivityVisible = true
    }

    override fun onDestroy() {
        // Unregistering first stops bus events from reaching streams that are about to be
        // disposed.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
        itemClickSubscribe?.dispose()
        itemClickSubscribe = null
        itemClickOnSubscribe = null

        progressSubscribe?.dispose()
        progressSubscribe = null
        progressOnSubscribe = null

        // Emptied so later callbacks see no items; sendCmdToDevice and selectItem return early on
        // an empty list.
        mData.clear()


        customEqSubscribe?.dispose()
        customEqSubscribe = null
        customEqOnSubscribe = null

        disconnectSubscribe?.dispose()
        disconnectSubscribe = null
        disconnectOnSubscribe = null

    }

    override fun getViewId(): Int {
        return R.layout.activity_eq_setting
    }

    override fun onGetIntent(bundle: Intent) {}

    override fun isSetStatusBarDarkMode(): Boolean {
        return false
    }
}
