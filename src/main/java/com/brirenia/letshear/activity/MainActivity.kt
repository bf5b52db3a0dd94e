/*
 * Runs the home screen that finds a headset over Bluetooth, connects to it through BeeProManager
 * and opens EQSettingActivity once a connection is reported. Granting location permission rebuilds
 * a ScannerPresenter and then either connects to a device the manager or A2DP already knows, or
 * starts a timed scan. Scan results pass through an RxJava Flowable filter before reaching
 * connectToDevice. Connection changes are posted to a main-thread Handler and handled in
 * checkConnectState, which switches the connecting, normal and failed layouts, stores the MAC, and
 * after a disconnect retries A2DP or posts a ToReConnectEvent. Shared flags (isConnected,
 * mClickSearch, isFirstEnter, mFirstInit, reconnectCount) pick each branch, and onDestroy releases
 * every callback and subscription.
 */
package com.brirenia.letshear.activity

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView
import androidx.collection.ArrayMap
import com.brirenia.letshear.R
import com.brirenia.letshear.event.BleDisconnectEvent
import com.brirenia.letshear.event.BlueToothSwitchEvent
import com.brirenia.letshear.event.CloseEvent
import com.brirenia.letshear.event.EqSettingOnCreateEvent
import com.brirenia.letshear.event.ToReConnectEvent
import com.brirenia.letshear.utils.AppUtil
import com.brirenia.letshear.utils.BlueToothFilterUtil
import com.brirenia.letshear.utils.Constant
import com.brirenia.letshear.utils.MyFlowableOnSubscribe
import com.brirenia.letshear.utils.MyOberservableOnSubscribe
import com.library.activity.BaseApplication
import com.library.activity.BasePermissionActivity
import com.library.utils.CacheUtil
import com.library.utils.LogUtil
import com.realsil.sdk.bbpro.BeeProManager
import com.realsil.sdk.bbpro.BumblebeeCallback
import com.realsil.sdk.bbpro.BumblebeeTool
import com.realsil.sdk.bbpro.ConstantParam
import com.realsil.sdk.core.bluetooth.BluetoothHelper
import com.realsil.sdk.core.bluetooth.BluetoothProfileManager
import com.realsil.sdk.core.bluetooth.RtkBluetoothManager
import com.realsil.sdk.core.bluetooth.RtkBluetoothManagerCallback
import com.realsil.sdk.core.bluetooth.scanner.ExtendedBluetoothDevice
import com.realsil.sdk.core.bluetooth.scanner.ScannerCallback
import com.realsil.sdk.core.bluetooth.scanner.ScannerParams
import com.realsil.sdk.core.bluetooth.scanner.ScannerPresenter
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Serves as the click listener for the buttons wired in initListener. It is also an EventBus
 * subscriber, so it receives the BleDisconnectEvent and ToReConnectEvent it posts itself once init
 * has registered it.
 */
class MainActivity : BasePermissionActivity(), View.OnClickListener {
    /**
     * Holds the pending delayed A2DP connect from connectA2dp. Each call replaces it, so only the
     * latest delay fires.
     */
    private var timeerSubscribe: Disposable? = null
    /**
     * Keys are MACs in upper case with the colons removed (see onNewDevice). The map is cleared at
     * every scan start, and getDeviceByMac looks entries up by the filter's result string.
     */
    private val mDevicesMap = ArrayMap<String?, ExtendedBluetoothDevice>()
    /**
     * Result of the most recent connectA2dpSource call.
     */
    private var isConnectA2dp = false

    companion object {
        /**
         * Passed with the location permission request and matched again in permissionsGranted.
         */
        const val RC_LOCATION_PERMISSION = 101
        /**
         * Handler message ids. They are kept distinct so that removeMessages for one kind never
         * cancels the other.
         */
        const val CHECK_BLUETOOTH_CONNECT = 102
        const val MSG_CONNECT_TO_DEVICE = 103

    }

    /**
     * MAC exactly as the manager reported it, colons included. setConnectedView sets it, and
     * checkConnectState passes it to connectA2dp after a disconnect.
     */
    private var connectedMac: String? = null

    /**
     * Forces the English locale every time the layout id is requested, so resources looked up
     * after this call resolve in English.
     */
    override fun getViewId(): Int {
        initLanguageOperate()
        return R.layout.activity_main
    }

    private fun initLanguageOperate() {
        val locale = Locale.ENGLISH
        setLan(locale)
    }

    /**
     * Changes the shared Resources configuration in place and applies it with updateConfiguration,
     * which affects every later lookup through this context's resources.
     */
    private fun setLan(locale: Locale) {
        val resources: Resources = resources//获得res资源对象
        val metrics: DisplayMetrics = resources.displayMetrics//获得屏幕参数：主要是分辨率等
        val config: Configuration = resources.configuration//获得设置对象
        config.locale = locale//以这个参数locale设置语言
        resources.updateConfiguration(config, metrics)//更新资源的一些信息
    }


    /**
     * Registers the BeeProManager callback, EventBus and the bond-state callback; onDestroy undoes
     * each of them. initOberservable builds the pipeline that mBluetoothManagerCallback feeds.
     */
    override fun init(savedInstanceState: Bundle?) {
        setTitleText("")
        mIvBack?.visibility = View.INVISIBLE
        BeeProManager.getInstance(applicationContext).addManagerCallback(mBumblebeeCallback)
        initListener()
        LogUtil.i(" ----init")
        requestLocationPermission()
        EventBus.getDefault().register(this)
        // getInstance can return null here. In that case no bond changes ever reach
        // bondStateOnSubscribe.
        if (RtkBluetoothManager.getInstance() != null) {
            RtkBluetoothManager.getInstance().addManagerCallback(mBluetoothManagerCallback)
        }
        initOberservable()
    }

    private var bondStateSubscribe: Disposable? = null
    private var bondStateOnSubscribe: MyOberservableOnSubscribe<BluetoothDevice>? = null
    /**
     * Holds the last bond state from onBondStateChanged. It starts at 0, which matches none of
     * BOND_NONE(10), BOND_BONDING(11) or BOND_BONDED(12). Because of that, checkConnectState's "!=
     * BOND_NONE" test passes before any bond callback has arrived.
     */
    private var mBondState = 0

    /**
     * Disposes any earlier subscription so repeated calls never leave two pipelines.
     * throttleFirst(10 ms) keeps only the first device of a burst: for two callbacks 3 ms apart,
     * only the first is handled. The state is read from mBondState when the item is handled, so it
     * reflects the latest callback, not the one that emitted the device.
     */
    private fun initOberservable() {
        bondStateSubscribe?.run {
            dispose()
        }
        bondStateSubscribe = null
        // 创建自定义的 ObservableOnSubscribe 对象
        bondStateOnSubscribe = MyOberservableOnSubscribe()
        bondStateSubscribe = Observable.create(bondStateOnSubscribe!!)
            .throttleFirst(10, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { device: BluetoothDevice ->
                LogUtil.i("-------------onBondStateChanged state ${mBondState}  device mac ${device.address}")
                // Only a change to bonded triggers work. With Bluetooth off it reports disconnect
                // state 1; with Bluetooth on it schedules an A2DP connect 1500 ms later.
                if (mBondState == BluetoothDevice.BOND_BONDED) {
                    if (mScannerPresenter?.isBluetoothEnabled != true) {
                        val event = BleDisconnectEvent()
                        event.state = 1
                        EventBus.getDefault().post(event)
                    } else {
                        connectA2dp(device.address, 1500L, device)
                    }
                }
            }
    }

    /**
     * A null address returns without touching the pending timer. Each call otherwise cancels the
     * previous timer before scheduling a new one. A delay of 0 (the disconnect path in
     * checkConnectState) posts ToReConnectEvent only if connectA2dpSource succeeds. On failure it
     * posts BleDisconnectEvent with state 2 if Bluetooth is on, or 1 if it is off. Any nonzero
     * delay (the bond path) posts ToReConnectEvent whatever the result.
     */
    private fun connectA2dp(address: String?, time: Long, device: BluetoothDevice?) {
        LogUtil.i(" ----connectA2dp")
        if (address == null) {
            return
        }
        LogUtil.i(" ----connectA2dp1")
        timeerSubscribe?.run {
            dispose()
        }
        timeerSubscribe = null
        timeerSubscribe = Observable.timer(time, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Exceptions are caught inside the timer callback so a failing connectA2dpSource
                // only logs and never reaches the subscriber's error path.
                try {
                    LogUtil.i(" ----connectA2dp auto connect a2dp l ${time}")
                    isConnectA2dp = BluetoothProfileManager.getInstance()
                        .connectA2dpSource(address)
                    LogUtil.i(" -----connectA2dp connectA2dpSource:${isConnectA2dp}")
                    // The event is built before branching and carries the bond or disconnect
                    // device. onToReConnectEvent in this class consumes it.
                    val event = ToReConnectEvent()
                    event.mDevice = device
                    if (time == 0L) {
                        if (isConnectA2dp) {
                            EventBus.getDefault().post(event)
                        } else {
                            val event = BleDisconnectEvent()
                            event.state = if (mScannerPresenter?.isBluetoothEnabled == true) {
                                2
                            } else {
                                1
                            }
                            EventBus.getDefault().post(event)
                        }
                    } else {
                        EventBus.getDefault().post(event)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    LogUtil.e(" onBondStateChanged  connect a2dp fail ")
                }
            }
    }

    private val mBluetoothManagerCallback: RtkBluetoothManagerCallback =
        object : RtkBluetoothManagerCallback() {
            // The state is stored before the emit so the bond pipeline reads the new value when it
            // handles this device.
            override fun onBondStateChanged(device: BluetoothDevice, state: Int) {
                super.onBondStateChanged(device, state)
                LogUtil.i("-------------onBondStateChanged first state ${state}")
                mBondState = state
                bondStateOnSubscribe?.emitter?.onNext(device)
            }
        }

    /**
     * Counts showConnectingView calls and is only ever incremented. Once it is nonzero,
     * setConnectedView opens the EQ screen.
     */
    private var connectingVisibleCount = 0
    /**
     * Opens EQSettingActivity only when this activity is the app's current one and either the user
     * started the search, this is not the first entry, or the connecting view has been shown. It
     * then adds the normalized MAC to the cached list: "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
     * A MAC already in the list is not added again, and the cache is written only when something
     * new was added.
     */
    private fun setConnectedView(macAddress: String?) {
        LogUtil.i("setConnectedView  蓝牙连接成功  macAddress $macAddress")
        val isCurrentControl =
            javaClass.name == BaseApplication.getInstance().currentActivity().javaClass.name
        if (mClickSearch && isCurrentControl) {
            val intent = Intent(this, EQSettingActivity::class.java)
            startActivity(intent)
            isFirstEnter = false
        } else if (!isFirstEnter && isCurrentControl) {
            isFirstEnter = false
            val intent = Intent(this, EQSettingActivity::class.java)
            startActivity(intent)
        } else if (connectingVisibleCount > 0 && isCurrentControl) {
            isFirstEnter = false
            val intent = Intent(this, EQSettingActivity::class.java)
            startActivity(intent)
        }
        // 转大写保存
        var mac = CacheUtil.get(Constant.CACHE_CONNECTED_MAC_DATA) as ArrayList<String>?
        if (mac == null) {
            mac = ArrayList()
        }
        val upperMac = macAddress?.uppercase()?.replace(":", "")
        if (upperMac != null && !mac.contains(upperMac)) {
            mac.add(upperMac)
            CacheUtil.put(Constant.CACHE_CONNECTED_MAC_DATA, mac)
        }
        if (upperMac != null) {
            // The un-normalized address is kept here, while the cache holds the normalized form.
            this.connectedMac = macAddress
        }
    }

    /**
     * While true, a connecting state in checkConnectState neither shows the connecting view nor
     * starts the timeout. setConnectedView and resetResouce clear it.
     */
    private var isFirstEnter = true

    /**
     * When granted, this leads to permissionsGranted and then initBluetoothOperate. The search tap
     * and the Bluetooth-on event both call it again, so each call rebuilds the scanner.
     */
    private fun requestLocationPermission() {
        LogUtil.i(" ----requestLocationPermission")
        requiresPermission(
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
            ),
            getString(R.string.scan_nearby_device_need_location_permission),
            RC_LOCATION_PERMISSION
        )
    }

    /**
     * Both targets live inside the included layouts, so they are looked up by id within those
     * containers.
     */
    private fun initListener() {
        ic_bluetooth_normal.findViewById<View>(R.id.iv_setting).setOnClickListener(this)
        ic_bluetooth_failed.findViewById<View>(R.id.tv_to_bluetooth_settings)
            .setOnClickListener(this)
    }

    /**
     * Settings icon: if connected, it opens EQ. If Bluetooth is off, it tries to enable it at most
     * once every 3 s, so a tap at 0 ms runs and a tap at 2000 ms is ignored. When enable() does
     * not return true, the timestamp is reset to 0 so the next tap tries again at once.
     * isEnableBlueTooth lets onBlueToothSwitchEvent continue the flow. If Bluetooth is on, the tap
     * marks a user search and requests permission.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_setting -> {
                if (isConnected) {
                    val intent = Intent(this, EQSettingActivity::class.java)
                    startActivity(intent)
                    return
                }
                if (mScannerPresenter?.isBluetoothEnabled == false) {
                    if (System.currentTimeMillis() - mEnableBtLastTime < 3000) {
                        return
                    } else {
                        mEnableBtLastTime = System.currentTimeMillis()
                        // "!= true" treats a missing presenter or adapter the same as a false
                        // result.
                        if (mScannerPresenter?.bluetoothAdapter?.enable() != true) {
                            mEnableBtLastTime = 0
                        }
                        isEnableBlueTooth = true
                    }
                    return
                }
                mClickSearch = true
                requestLocationPermission()
            }
            R.id.tv_to_bluetooth_settings -> {
                startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
            }
        }
    }

    /**
     * The device picked from scan results. It stays set until the next scan start clears it.
     */
    private var mToConnectDevice: BluetoothDevice? = null

    /**
     * action records the caller: 1 for the Handler's delayed connect, 2 for a scan hit, 3 for a
     * reconnect. A null device starts a 20 s scan only for action 3. Repeating the last device
     * increments reconnectCount, so attempts 1 to 3 go ahead and the fourth returns; a successful
     * connection resets the count. Scanning stops before the BR/EDR connect. Code 0 is only
     * logged, code 33 shows a toast and switches to the failed view, and any other code is only
     * logged, leaving the outcome to the state callbacks.
     */
    private fun connectToDevice(device: BluetoothDevice?, action: Int) {
        LogUtil.i("---------connectToDevice action $action")
        if (device == null) {
            if (action == 3) {
                startScan(20)
                LogUtil.i("---------connectToDevice retry scan connect")
            }
            return
        }
        if (device == connectedBluetoothDevice) {
            reconnectCount++
            LogUtil.i("---------ReConnectToDevice  reconnectCount $reconnectCount ")
            if (reconnectCount > 3) {
                return
            }
        }
        LogUtil.i("---------connectToDevice1")
        connectedBluetoothDevice = device
        mScannerPresenter?.scanDevice(false)
        BeeProManager.getInstance(applicationContext).connect(ConstantParam.TYPE_BR_EDR, device).let{
            LogUtil.e("connectCode=${it.code}")
            if(it.code==0){
                LogUtil.i("---------connectToDevice2 SUCCESS")
            }else if (it.code==33){
                LogUtil.i("---------connectToDevice2 FAILED")
                showToast(getString(R.string.connect_fail))
                resetResouce()
            }
        }
    }

    /**
     * Counts connect attempts to the same device; checkConnectState resets it to 0 when connected.
     */
    private var reconnectCount = 0

    override fun permissionsGranted(perms: Array<String>, requestCode: Int) {
        // Only the location request code leads anywhere; any other code is ignored.
        when (requestCode) {
            RC_LOCATION_PERMISSION -> {
                initBluetoothOperate()
            }
        }
    }

    /**
     * Set when a search starts from a tap or from the Bluetooth-on event, and cleared on connect
     * or reset. It decides whether initBluetoothOperate looks for a device and whether
     * setConnectedView opens EQ.
     */
    private var mClickSearch = false
    /**
     * Rebuilds the presenter on every grant. With Bluetooth on and a user search, it looks for a
     * device with a 3000 ms delay, the value that also shows the connecting view. mFirstInit is
     * cleared only afterwards, so during a first run a lookup that finds no audio device stops the
     * scan rather than starting one.
     */
    private fun initBluetoothOperate() {
        LogUtil.i("---------initBluetoothOperate")
        initScanPresenter()
        if (mScannerPresenter?.isBluetoothEnabled == false) {
            stopScan()
            LogUtil.i("---------initBluetoothOperate3")
        } else {
            LogUtil.i("---------initBluetoothOperate1")
            if (mClickSearch) {
                LogUtil.i("---------initBluetoothOperate2")
                getCurrentDeviceToConnect(3000L)
            }
        }
        mFirstInit = false
    }

    private var mScannerPresenter: ScannerPresenter? = null

    /**
     * Each call makes a new emitter source and disposes the old pipeline. Scan results go to io
     * threads in parallel rails, where BlueToothFilterUtil.filterDevice maps each to a string key.
     * They then return to the main thread and are merged, in filter completion order rather than
     * emit order, and any nonempty key goes to getDeviceByMac. DROP discards items emitted without
     * demand, but the subscriber requests Long.MAX_VALUE at subscription. Error or completion only
     * clears the field.
     */
    private fun initScanPresenter() {
        LogUtil.i("---------initScanPresenter1")
        myFlowableOnSubscribe = MyFlowableOnSubscribe()
        FlowableSubscribe?.run {
            dispose()
        }
        FlowableSubscribe = null
        FlowableSubscribe = Flowable.create(myFlowableOnSubscribe!!, BackpressureStrategy.DROP)
            .parallel()
            .runOn(Schedulers.io())
            .map {
                //过滤
                var device: String? = null
                LogUtil.w("Flowable map ${it.device?.address}")
                device = BlueToothFilterUtil.filterDevice(it)
                LogUtil.w("Flowable map filter $device")
                device
            }
            .runOn(AndroidSchedulers.mainThread())
            .sequential()
            .subscribe({
                if (it != null && it.isNotEmpty()) {
                    getDeviceByMac(it)
                    LogUtil.w("Flowable onNext $it")
                } else {
                    LogUtil.w("Flowable onNext null")
                }
            }, {
                LogUtil.w("Flowable onErro $it")
                FlowableSubscribe = null
            }, {
                LogUtil.w("Flowable onComplete ")
                FlowableSubscribe = null
            }, {
                it.request(Long.MAX_VALUE)
                LogUtil.w("Flowable onSubscrbe ")
            })
        // Low-power mode with auto discovery off. The previous presenter is destroyed before being
        // replaced, so only one scanner is ever live.
        val params = ScannerParams()
        params.isAutoDiscovery = false
        params.scanMode = ScanSettings.SCAN_MODE_LOW_POWER
        mScannerPresenter?.onDestroy()
        mScannerPresenter = ScannerPresenter(mContext, params, mScannerCallback)
        mScannerPresenter?.init()
    }

    private var myFlowableOnSubscribe: MyFlowableOnSubscribe<ExtendedBluetoothDevice>? = null
    private var FlowableSubscribe: Disposable? = null

    /**
     * Prefers BeeProManager's current device. Otherwise it takes A2DP-connected devices and uses
     * the first audio device, falling back to the list head. If that choice is not an audio
     * device, or the list is empty, a first init stops scanning and any later call starts a 30 s
     * scan. Only the 3000 ms delay shows the connecting view; the call from getDeviceByMac uses 0
     * and leaves the views alone.
     */
    private fun getCurrentDeviceToConnect(delayTime: Long = 0L) {
        LogUtil.i("---------getCurrentDeviceToConnect")
        val curDevice = BeeProManager.getInstance(applicationContext)?.curDevice
        if (curDevice == null) {
            LogUtil.i("---------getCurrentDeviceToConnect1")
            val deviceList = BluetoothHelper.getConnectedBluetoothDevices(BluetoothProfile.A2DP)
            LogUtil.e("deviceListSize=${deviceList.size}")
            if (deviceList != null && deviceList.size > 0) {
                LogUtil.i("---------getCurrentDeviceToConnect2")
                // Example: for [non-audio, audio] the loop picks the second entry. If no entry is
                // audio, the head stays selected and the check below fails.
                var device = deviceList.get(0)
                for (bluetoothDevice in deviceList) {
                    if (BeeProManager.isAudioDevice(bluetoothDevice)) {
                        device = bluetoothDevice
                        break
                    }
                }
                if (BeeProManager.isAudioDevice(device)) {
                    LogUtil.i("---------getCurrentDeviceToConnect3")
                    if (delayTime == 3000L) {
                        LogUtil.i("---------getCurrentDeviceToConnect4")
                        showConnectingView()
                    }
                    // The connect button stays disabled until the delayed message fires and
                    // re-enables it.
                    tv_to_connect.isEnabled = false
                    delayToConnect(device, delayTime)
                } else {
                    LogUtil.i("---------getCurrentDeviceToConnect5")
                    if (mFirstInit) {
                        LogUtil.i("---------getCurrentDeviceToConnect6")
                        stopScan()
                    } else {
                        LogUtil.i("getCurrentDeviceToConnect startScan()1 ")
                        startScan(30)
                    }
                }
            } else {
                if (mFirstInit) {
                    LogUtil.i("---------getCurrentDeviceToConnect7")
                    stopScan()
                } else {
                    LogUtil.i("getCurrentDeviceToConnect startScan()2 ")
                    startScan(30)
                }
            }
        } else {
            if (delayTime == 3000L) {
                LogUtil.i("---------getCurrentDeviceToConnect8")
                showConnectingView()
            }
            tv_to_connect.isEnabled = false
            delayToConnect(curDevice, delayTime)
        }
    }

    /**
     * Removing any pending message first means only the latest request survives. Two calls 1 s
     * apart with 3000 ms both pending would fire once, 3 s after the second call. obj may be null,
     * and the Handler ignores anything that is not a BluetoothDevice.
     */
    private fun delayToConnect(device: BluetoothDevice?, timeMills: Long) {
        LogUtil.i("---------delayToConnect   timeMills $timeMills ")
        mHandler.removeMessages(MSG_CONNECT_TO_DEVICE)
        val message = Message.obtain()
        message.what = MSG_CONNECT_TO_DEVICE
        message.obj = device
        mHandler.sendMessageDelayed(message, timeMills)
    }

    /**
     * Counts EqSettingOnCreateEvent and is never decremented. onResume opens EQ only while it is
     * still 0.
     */
    private var eqSettingOnCreateCount = 0
    private var mLastTimePressed = 0L
    /**
     * Handler(Callback) binds to the looper of the thread building this field, which is the main
     * thread during activity construction, so all messages are handled there. Returning false also
     * lets Handler.handleMessage run; its default does nothing.
     */
    private val mHandler = Handler(object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            LogUtil.e("-------mHandler  current name ${Thread.currentThread().name}")
            when (msg.what) {
                CHECK_BLUETOOTH_CONNECT -> {
                    LogUtil.i("---------CHECK_BLUETOOTH_CONNECT")
                    // obj may be null, because the manager callback can pass a null device.
                    val device = msg.obj as BluetoothDevice?
                    LogUtil.i("---------CHECK_BLUETOOTH_CONNECT1 checkConnectState ")
                    checkConnectState(device)
                }
                MSG_CONNECT_TO_DEVICE -> {
                    tv_to_connect.isEnabled = true
                    val obj = msg.obj
                    LogUtil.i("---------MSG_CONNECT_TO_DEVICE")
                    obj?.let {
                        if (it is BluetoothDevice) {
                            LogUtil.i("---------MSG_CONNECT_TO_DEVICE1")
                            connectToDevice(it, 1)
                        }
                    }
                }
            }
            return false
        }
    })

    /**
     * Callbacks may arrive on other threads (the logs print the thread name), so the connection
     * callback only forwards to the Handler. Removing pending checks collapses a burst into one,
     * and checkConnectState reads the manager's current state instead of the callback's state
     * argument.
     */
    private val mBumblebeeCallback: BumblebeeCallback = object : BumblebeeCallback() {
        override fun onConnectionStateChanged(device: BluetoothDevice?, connectType: Int, state: Int) {
            LogUtil.e("onConnectionStateChanged state = $state  current name ${Thread.currentThread().name}" + "")
            mHandler.removeMessages(CHECK_BLUETOOTH_CONNECT)
            val message = Message.obtain()
            message.what = CHECK_BLUETOOTH_CONNECT
            message.obj = device
            mHandler.sendMessage(message)
        }

        override fun onServiceConnectionStateChanged(status: Boolean, bbpro: BumblebeeTool?) {
            LogUtil.e("onServiceConnectionStateChanged status = $status  currentThread name ${Thread.currentThread().name}")
        }

        override fun onStateChanged(state: Int) {
            super.onStateChanged(state)
            LogUtil.e("onStateChanged status = $state")
        }
    }
    /**
     * Never set back to true, so only the first switch event after a tap-enable does any work.
     */
    private var isFirstOpenBlueTooth = true

    /**
     * Acts once, and only after Bluetooth was enabled from the tap. If already connected it opens
     * EQ; if Bluetooth is still off it does nothing; otherwise it starts a user search.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBlueToothSwitchEvent(event: BlueToothSwitchEvent) {
        LogUtil.i("---------onBlueToothSwitchEvent ")
        if (isFirstOpenBlueTooth && isEnableBlueTooth) {
            LogUtil.i("---------onBlueToothSwitchEvent1 ")
            isFirstOpenBlueTooth = false
            isEnableBlueTooth = false
            if (isConnected) {
                LogUtil.i("---------onBlueToothSwitchEvent2 ")
                val intent = Intent(this, EQSettingActivity::class.java)
                startActivity(intent)
                return
            }
            LogUtil.i("---------onBlueToothSwitchEvent3 ")
            if (mScannerPresenter?.isBluetoothEnabled == false) {

            } else {
                LogUtil.i("---------onBlueToothSwitchEvent4 ")
                mClickSearch = true
                requestLocationPermission()
            }
        }
    }

    /**
     * Branches on the manager's state codes as labeled below. Connected: brings the app to the
     * front only on a first connection (reconnectCount 0) while in the background, sets
     * isTiaozhuan for onResume, records the MAC, clears the search flag, stops the timeout and
     * resets the attempt count.
     */
    private fun checkConnectState(device: BluetoothDevice?) {
        val state = BeeProManager.getInstance(applicationContext).connState
        val name = BeeProManager.getInstance(applicationContext)?.curDevice?.name
        LogUtil.e("checkConnectState state = $state,mClickSearch=${mClickSearch}}, name $name mac ${device?.address} ")
        when (state) {
            // 已连接
            512 -> {
                this.isConnected = true
                if (AppUtil.isRunInBackground(mContext) && reconnectCount == 0) {
                    AppUtil.moveToFront(mContext)
                }
                isTiaozhuan = true
                // let also runs on a null address; setConnectedView then skips the cache update.
                BeeProManager.getInstance(applicationContext)?.curDevice?.address.let {
                    setConnectedView(it)
                }
                mClickSearch = false
                countBleScanTimeDisposable?.dispose()
                countBleScanTimeDisposable = null
                reconnectCount = 0
                LogUtil.i("---------checkConnectState STATE_CONNECTED reconnectCount $reconnectCount")
            }
            // 连接中
            256 -> {
                LogUtil.i("---------checkConnectState STATE_CONNECTING ")
                // Before the first entry ends, nothing happens here. After it, a 15 s timeout
                // starts unless one is already live.
                if (!isFirstEnter) {
                    LogUtil.i("---------checkConnectState STATE_CONNECTING1 ")
                    if (countBleScanTimeDisposable == null || countBleScanTimeDisposable!!.isDisposed) {
                        LogUtil.i("---------checkConnectState STATE_CONNECTING2 ")
                        countBleScanTime(15L)
                    }
                    showConnectingView()
                }
            }
            // 已断开
            0 -> {
                this.isTiaozhuan = false
                // The branches below read isConnected before it is cleared at the end, so they see
                // whether the link was up before this disconnect.
                val isCloseBlueTooth =
                    (mScannerPresenter?.isBluetoothEnabled ?: false).not()
                LogUtil.i("---------checkConnectState STATE_DISCONNECTED  蓝牙关闭状态 enable " + " " + isCloseBlueTooth + "  isConnected " + isConnected + " ")
                if (isCloseBlueTooth) {
                    val event = BleDisconnectEvent()
                    event.state = 1
                    EventBus.getDefault().post(event)
                } else {
                    // A link that was up gets an immediate A2DP attempt (delay 0). One that never
                    // connected posts a reconnect unless the bond state is exactly BOND_NONE.
                    if (isConnected) {
                        LogUtil.i("---------checkConnectState STATE_DISCONNECTED  connectA2dp  mBondState ${mBondState}" + "")
                        connectA2dp(connectedMac, 0L, device)
                    } else {
                        LogUtil.i("---------checkConnectState STATE_DISCONNECTED  isConnected false  mBondState ${mBondState} " + "")
                        if (mBondState != BluetoothDevice.BOND_NONE) {
                            val event = ToReConnectEvent()
                            event.mDevice = device
                            EventBus.getDefault().post(event)
                        }
                    }
                }
                isConnected = false
                // Every disconnect ends on the failed view with scanning stopped and the scan
                // pipeline dropped.
                resetResouce()
                countBleScanTimeDisposable?.dispose()
                countBleScanTimeDisposable = null
            }
        }
    }

    /**
     * A hit stops scanning, stores the device and disposes the scan pipeline so later results are
     * ignored. The connect then uses mToConnectDevice, which can also be a device stored by an
     * earlier hit. Otherwise it falls back to getCurrentDeviceToConnect with no delay.
     */
    private fun getDeviceByMac(mac: String) {
        LogUtil.i("---------getDeviceByMac mac  $mac ")
        val device = mDevicesMap.get(mac)
        device?.run {
            LogUtil.i("---------getDeviceByMac1 ")
            stopScan()
            mToConnectDevice = device.device
            FlowableSubscribe?.run {
                dispose()
            }
            FlowableSubscribe = null
        }
        mToConnectDevice?.run {
            LogUtil.i("---------getDeviceByMac2 connectToDevice ")
            connectToDevice(mToConnectDevice, 2)
        } ?: run {
            LogUtil.i("---------getDeviceByMac3 getCurrentDeviceToConnect ")
            getCurrentDeviceToConnect()
        }
    }

    /**
     * Time of the last enable attempt, or 0 when the next tap may try at once.
     */
    private var mEnableBtLastTime = 0L
    /**
     * Set by a tap that enabled Bluetooth; consumed by onBlueToothSwitchEvent.
     */
    private var isEnableBlueTooth = false
    /**
     * Reconnect pipeline built in onToReConnectEvent, disposed once the manager reports connected.
     */
    private var subscribe: Disposable? = null
    private var myOberservableOnSubscribe: MyOberservableOnSubscribe<ToReConnectEvent>? = null

    private fun startScanView() {
        LogUtil.i("---------startScanView ")
        showConnectingView()
    }

    /**
     * True until initBluetoothOperate finishes, and set back to true by resetResouce. While true,
     * a lookup that finds no audio device stops scanning instead of starting a scan.
     */
    private var mFirstInit = true

    /**
     * Shows only the connecting layout and sets its tip text. Each call also raises
     * connectingVisibleCount.
     */
    private fun showConnectingView() {
        LogUtil.i("---------showConnectingView ")
        connectingVisibleCount++
        ic_bluetooth_normal.visibility = View.GONE
        ic_bluetooth_connecting.run {
            visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_connecting_tips).text =
                getString(R.string.connecting_button)
        }
        ic_bluetooth_failed.visibility = View.GONE
    }

    /**
     * Does nothing unless Bluetooth is on. When idle, it clears the previous results, shows the
     * connecting view, starts the timeout unless a live one is running, and starts the scan. When
     * already scanning, it stops the scan, clears the same state and starts the timeout only if
     * none is live.
     */
    private fun startScan(timeSeconds: Long) {
        LogUtil.i("---------startScan ")
        if (mScannerPresenter?.isScanning != true && mScannerPresenter?.isBluetoothEnabled == true) {
            LogUtil.i("---------startScan1 ")
            mDevicesMap.clear()
            mToConnectDevice = null
            startScanView()
            countBleScanTimeDisposable?.let {
                if (it.isDisposed) {
                    LogUtil.i("---------startScan2 ")
                    countBleScanTime(timeSeconds)
                }
            } ?: run {
                LogUtil.i("---------startScan2 ")
                countBleScanTime(timeSeconds)
            }
            mScannerPresenter?.scanDevice(true)
        } else if (mScannerPresenter?.isScanning == true && mScannerPresenter?.isBluetoothEnabled == true) {
            LogUtil.i("---------startScan3 stopScan then scan ")
            stopScan()
            mDevicesMap.clear()
            mToConnectDevice = null
            startScanView()
            countBleScanTimeDisposable?.let {
                if (!it.isDisposed) {
                } else {
                    LogUtil.i("---------startScan4 ")
                    countBleScanTime(timeSeconds)
                }
            } ?: run {
                LogUtil.i("---------startScan4 ")
                countBleScanTime(timeSeconds)
            }
        }
    }

    private fun stopScan() {
        LogUtil.i("---------stopScan ")
        mScannerPresenter?.scanDevice(false)
    }

    /**
     * The live scan or connect timeout. Null or disposed means no timeout is running.
     */
    private var countBleScanTimeDisposable: Disposable? = null

    /**
     * interval emits 0, 1, 2 and so on every second, starting at once. With time 15, tick 15
     * arrives about 15 s later and, if still not connected, disposes and switches to the failed
     * view. Any tick while connected just disposes. subscribe(Observer) returns nothing, so the
     * Disposable is captured in onSubscribe.
     */
    private fun countBleScanTime(time: Long) {
        LogUtil.i("---------countBleScanTime  time $time ")
        countBleScanTimeDisposable?.dispose()
        countBleScanTimeDisposable = null
        Observable.interval(0L, 1L, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onSubscribe(d: Disposable) {
                    countBleScanTimeDisposable = d
                    LogUtil.i("countBleConnectTime", " onSubscribe ${d.isDisposed}")
                }

                override fun onNext(t: Long) {
                    LogUtil.i("countBleConnectTime", " onNext $t")
                    if (t == time && !isConnected) {
                        countBleScanTimeDisposable?.dispose()
                        resetResouce()
                    } else if (isConnected) {
                        countBleScanTimeDisposable?.dispose()
                    }
                }

                override fun onError(e: Throwable) {
                    LogUtil.i("countBleConnectTime", " onError ${e.message}")
                    countBleScanTimeDisposable = null
                }

                override fun onComplete() {
                    LogUtil.i("countBleConnectTime", " onComplete ")
                    countBleScanTimeDisposable = null
                }
            })
    }

    /**
     * Shows the failed layout, stops scanning and drops the scan pipeline so late results cannot
     * start a connect. It also returns mFirstInit to true and clears mClickSearch and
     * isFirstEnter.
     */
    private fun resetResouce() {
        LogUtil.i("---------resetResouce ")
        ic_bluetooth_normal.visibility = View.GONE
        ic_bluetooth_connecting.visibility = View.GONE
        ic_bluetooth_failed.visibility = View.VISIBLE
        stopScan()
        FlowableSubscribe?.dispose()
        FlowableSubscribe = null
        mFirstInit = true
        mClickSearch = false
        isFirstEnter = false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEqSettingOnCreateEvent(event: EqSettingOnCreateEvent) {
        LogUtil.i("---------EqSettingOnCreateEvent eqSettingOnCreateCount $eqSettingOnCreateCount")
        eqSettingOnCreateCount++
        LogUtil.i("---------EqSettingOnCreateEvent eqSettingOnCreateCount** $eqSettingOnCreateCount")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCloseEvent(event: CloseEvent) {
        LogUtil.i("---------onCloseEvent ")
        finishSimple()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onToReConnectEvent(event: ToReConnectEvent) {
        val state = BeeProManager.getInstance(applicationContext).connState
        LogUtil.i("---------onToReConnectEvent val state = $state  ")
        if (state == 512) {
            LogUtil.i("---------onToReConnectEvent1 STATE_CONNECTED")
            subscribe?.dispose()
            subscribe = null
            this.isConnected = true
        } else {
            LogUtil.i("---------onToReConnectEvent2 ")
            val bondedBluetoothDevices = BluetoothHelper.getBondedBluetoothDevices()
            if (connectedBluetoothDevice != null) {
                LogUtil.i("---------onToReConnectEvent2  connectedBluetoothDevice!=null mBondState ${mBondState}")
                if (mBondState == BluetoothDevice.BOND_BONDING || mBondState == BluetoothDevice.BOND_BONDED) {
                    LogUtil.i("---------onToReConnectEvent2  connectedBluetoothDevice!=null mBondState == 11 || mBondState == 12 ")
                    if (bondedBluetoothDevices == null || bondedBluetoothDevices.isEmpty()) {
                        LogUtil.i("---------onToReConnectEvent2  connectedBluetoothDevice!=null  bondedBluetoothDevices==null ")
                        return
                    }
                    LogUtil.i("---------onToReConnectEvent2  connectedBluetoothDevice!=null  bondedBluetoothDevices!=null ")
                    var bondedDeviceHasConnectedBluetoothDevice = false
                    bondedBluetoothDevices.forEach {
                        if (it.address == connectedBluetoothDevice?.address) {
                            bondedDeviceHasConnectedBluetoothDevice = true
                        }
                    }
                    if (!bondedDeviceHasConnectedBluetoothDevice) return
                    LogUtil.i("---------onToReConnectEvent2  connectedBluetoothDevice!=null  bondedBluetoothDevices!=null bondedDeviceHasConnectedBluetoothDevice $bondedDeviceHasConnectedBluetoothDevice")
                }
            }
            subscribe?.run {
                dispose()
            }
            subscribe = null
            myOberservableOnSubscribe = MyOberservableOnSubscribe()
            subscribe = Observable.create(myOberservableOnSubscribe!!)
                .throttleFirst(10, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    LogUtil.i("onToReConnectEvent  重试重连 ")
                    if (it.mDevice != null) {
                        connectedBluetoothDevice = it.mDevice
                    }
                    connectToDevice(connectedBluetoothDevice, 3)
                }
            myOberservableOnSubscribe?.emitter?.onNext(event)
        }
    }

    /**
     * The last device passed to connectToDevice. It is replaced by a ToReConnectEvent that carries
     * a device.
     */
    private var connectedBluetoothDevice: BluetoothDevice? = null
    /**
     * True from a connected state until checkConnectState handles a disconnect.
     */
    private var isConnected = false

    /**
     * Keeps only devices whose name contains "U8L"; a null name is skipped. Keys are normalized
     * like the cached MACs. Only the first sighting of a key is stored and emitted into the filter
     * pipeline, and repeats are ignored. The lock on the ScannerCallback class object keeps
     * concurrent callbacks from both inserting and emitting the same device.
     */
    private val mScannerCallback: ScannerCallback = object : ScannerCallback {
        override fun onNewDevice(device: ExtendedBluetoothDevice) {
            LogUtil.e(
                "onNewDevice1",
                " adress ${device.device?.address} name ${device.device?.name}"
            )
            synchronized(ScannerCallback::class.java) {
                device.name?.run {
                    if (this.contains("U8L")) {
                        val tempAddress = device.device?.address?.uppercase()?.replace(":", "")
                        val hasDevice = mDevicesMap.containsKey(tempAddress)
                        if (hasDevice) {
                        } else {
                            mDevicesMap.put(
                                tempAddress,
                                device
                            )
                        }
                        if (!hasDevice) {
                            myFlowableOnSubscribe?.run {
                                emitter?.onNext(device)
                            }
                            LogUtil.e(
                                "onNewDevice",
                                " adress ${device.device?.address} name ${device.device?.name}"
                            )
                        }
                    }
                }
            }
        }

        override fun onScanStateChanged(state: Int) {
            LogUtil.i(
                "onScanStateChanged",
                " state $state"
            )
            // Only state 3 is inspected, and it only logs when a timeout is live, no scan is
            // running and nothing is connected.
            when (state) {
                // 扫描结束
                3 -> {
                    LogUtil.i("onScanStateChanged", "STATE_DISCOVERY_FINISHED")
                    if (countBleScanTimeDisposable != null && !countBleScanTimeDisposable!!.isDisposed) {
                        if (mScannerPresenter?.isScanning != true) {
                            if (!isConnected) {
                                LogUtil.i("onScanStateChanged", "repeat scan")
                            }
                        }
                    }
                }
            }
        }
    }

    override fun isSetStatusBarDarkMode(): Boolean {
        return false
    }

    override fun isUseBaseTitleBar(): Boolean {
        return false
    }

    override fun onGetIntent(bundle: Intent) {
    }

    /**
     * Unregisters from EventBus and removes pending messages so nothing is handled after
     * destruction. It then stops and destroys the scanner, detaches both manager callbacks and
     * disposes every subscription before calling super.
     */
    override fun onDestroy() {
        LogUtil.i("---------onDestroy ")
        EventBus.getDefault().unregister(this)
        mHandler.removeMessages(CHECK_BLUETOOTH_CONNECT)
        mHandler.removeMessages(MSG_CONNECT_TO_DEVICE)
        mScannerPresenter?.scanDevice(false)
        mScannerPresenter?.onDestroy()
        BeeProManager.getInstance(applicationContext).removeManagerCallback(mBumblebeeCallback)
        RtkBluetoothManager.getInstance()?.removeManagerCallback(mBluetoothManagerCallback)
        countBleScanTimeDisposable?.dispose()
        countBleScanTimeDisposable = null
        FlowableSubscribe?.dispose()
        FlowableSubscribe = null
        myFlowableOnSubscribe = null
        timeerSubscribe?.dispose()
        timeerSubscribe = null
        subscribe?.dispose()
        myOberservableOnSubscribe = null
        subscribe = null
        bondStateSubscribe?.dispose()
        bondStateOnSubscribe = null
        bondStateSubscribe = null
        super.onDestroy()
    }

    /**
     * A second press within 1000 ms finishes the activity. For presses at 0 and 800 ms, it exits;
     * at 0 and 1500 ms, the second press shows the toast again and restarts the window.
     */
    override fun onBackPressed() {
        LogUtil.i("---------onBackPressed ")
        if (System.currentTimeMillis() - mLastTimePressed < 1000) {
            finishSimple()
        } else {
            mLastTimePressed = System.currentTimeMillis()
            showToast(getString(R.string.press_again_exit))
        }
    }

    /**
     * Set on a connected state and cleared on disconnect or once onResume has handled it.
     */
    private var isTiaozhuan = false
    override fun onStart() {
        super.onStart()
        LogUtil.i("---------onStart ")
    }

    override fun onStop() {
        super.onStop()
        LogUtil.i("---------onStop ")
    }

    override fun onPause() {
        super.onPause()
        LogUtil.i("---------onPause ")
    }

    /**
     * A pending connection opens EQ once, unless the EQ screen was already created. Without one,
     * EQ still opens if the manager reports state 512 and no EQ screen has been created.
     */
    override fun onResume() {
        super.onResume()
        LogUtil.i("---------onResume ")
        if (isTiaozhuan) {
            LogUtil.i("---------onResume1 ")
            if (eqSettingOnCreateCount == 0) {
                val intent = Intent(this, EQSettingActivity::class.java)
                startActivity(intent)
            }
            isTiaozhuan = false
        } else {
            LogUtil.i("---------onResume2 ")
            val state = BeeProManager.getInstance(applicationContext).connState
            if (state == 512 && eqSettingOnCreateCount == 0) {
                LogUtil.i("---------onResume3 ")
                val intent = Intent(this, EQSettingActivity::class.java)
                startActivity(intent)
            }
        }
    }
}
