/*
 * Lets the user edit a custom equalizer preset and forwards each change to the rest of the app
 * over EventBus. The preset arrives in the intent, so onGetIntent must run before init. Slider
 * moves post EqProgressEvent. The reset button zeroes all gains and posts EqResetEvent. Save and
 * cancel return result codes 1 and 2. When the device reports connection state 0, or a
 * BleDisconnectEvent arrives, these actions instead push a signal into one throttled stream, which
 * shows a single reusable disconnect dialog.
 */
package com.brirenia.letshear.activity

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.brirenia.letshear.R
import com.brirenia.letshear.dto.EQItemDto
import com.brirenia.letshear.event.BleDisconnectEvent
import com.brirenia.letshear.event.CloseEvent
import com.brirenia.letshear.event.EqProgressEvent
import com.brirenia.letshear.event.EqResetEvent
import com.brirenia.letshear.utils.MyOberservableOnSubscribe
import com.brirenia.letshear.widget.EQSeekBarView
import com.library.activity.BaseActivity
import com.library.activity.BaseApplication
import com.library.utils.LogUtil
import com.realsil.sdk.bbpro.BeeProManager
import com.realsil.sdk.core.bluetooth.RtkBluetoothManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.concurrent.TimeUnit

class CustomEqActivity : BaseActivity(), View.OnClickListener {
    /**
     * Set from the "EQEntity" extra in onGetIntent; reading it before that throws, because it is
     * lateinit.
     */
    private lateinit var eqItemDto: EQItemDto
    private var subscribe: Disposable? = null
    /**
     * Last state carried by a BleDisconnectEvent; the dialog's ok button reads it, where value 2
     * forces the unbind-and-restart path.
     */
    private var state: Int = 0
    private var blueToothDisconnectDialog: AlertDialog? = null
    /**
     * Source of the disconnect stream; it stays null until initListenerOberservable runs and after
     * onDestroy, so emits through ?. are skipped then.
     */
    private var myOberservableOnSubscribe: MyOberservableOnSubscribe<Any>? = null
    /**
     * Toggled by onResume/onPause so the dialog is only built and shown while this screen is in
     * front.
     */
    private var isActivityVisible = false
    override fun getViewId(): Int {
        return R.layout.activity_custom_eq
    }

    override fun isSetStatusBarDarkMode(): Boolean {
        return false
    }

    override fun onGetIntent(bundle: Intent) {
        eqItemDto = bundle.getSerializableExtra("EQEntity") as EQItemDto
    }

    override fun init(savedInstanceState: Bundle?) {
        //初始化标题
        setTitleText(getString(R.string.custom_eq_page_tittle))
        mTvTitle?.setTextColor(resources.getColor(R.color.white))
        mTvTitle?.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
        tv_right?.text = resources.getString(R.string.reset)

        setLeftViewVisibility(View.VISIBLE)
        //注册EventBus
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        //设置背景颜色
        llTitleBar?.setBackgroundColor(resources.getColor(R.color.black))
        // Loads the stored gains into the sliders before the listener is attached.
        findViewById<EQSeekBarView>(R.id.v_eq).setGains(eqItemDto.gains)
        findViewById<EQSeekBarView>(R.id.v_eq).setSeekBarProgressChangedListener(object : EQSeekBarView.OnSeekBarProgressChangedListener {
            override fun onProgressChanged(position: Int, progress: Int) {
                LogUtil.e("position=$position,progress=$progress")
                val beeManager = BeeProManager.getInstance(applicationContext)
                // With connection state 0, the change is not sent; instead a disconnect signal is
                // emitted and the dialog may appear.
                if (beeManager.getConnState() == 0) {
                    myOberservableOnSubscribe?.emitter?.onNext(Any())
                    return
                }
                val event = EqProgressEvent()
                event.position = position
                event.progress = progress
                EventBus.getDefault().post(event)
            }

        })
        initListener()
        initListenerOberservable()
    }

    private fun initListenerOberservable() {
        // The stream is built from a fresh source kept in myOberservableOnSubscribe, so every
        // other method emits through that field.
        subscribe = Observable.create(MyOberservableOnSubscribe<Any>().also {
            myOberservableOnSubscribe = it
        })
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<Any> {
                override fun accept(t: Any?) {
                    LogUtil.i("initListenerOberservable1  蓝牙连接中断事件的observable ")
                    // Also accepts the case where this class is the application's current
                    // activity, even if isActivityVisible is false.
                    var isSameActivity = this@CustomEqActivity.javaClass.name == BaseApplication.getInstance().currentActivity().javaClass.name
                    if (isActivityVisible || isSameActivity) {
                        // The dialog is created once and reused; later signals only re-show it if
                        // it is hidden.
                        if (blueToothDisconnectDialog == null) {
                            val view = View.inflate(mContext, R.layout.custom_dialog_layout, null)
                            // Not cancelable, so the user must press ok to dismiss it.
                            val builder = AlertDialog.Builder(this@CustomEqActivity).setView(view).setCancelable(false).setPositiveButton("ok") { di, _ ->
                                di.dismiss()
                                // Restarts from MainActivity after removing all bonds when state
                                // is 2 or Bluetooth is on; otherwise the dialog just closes and
                                // the user stays here.
                                if (state == 2 || (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled)) {
                                    RtkBluetoothManager.getInstance().unBondAllDevices()
                                    EventBus.getDefault().post(CloseEvent())
                                    startActivity(Intent(this@CustomEqActivity, MainActivity::class.java))
                                    finish()
                                }
                            }
                            blueToothDisconnectDialog = builder.create()
                        }
                        if (blueToothDisconnectDialog != null && !blueToothDisconnectDialog!!.isShowing) {
                            blueToothDisconnectDialog?.show()
                        }
                    }
                }
            })

    }

    private fun initListener() {
        findViewById<Button>(R.id.btn_save_to_phone).setOnClickListener(this)
        findViewById<Button>(R.id.btn_cancel_eq).setOnClickListener(this)
        rl_right?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                LogUtil.i("initListener  rl_right ")

                val beeManager = BeeProManager.getInstance(applicationContext)
                if (beeManager.getConnState() == 0) {
                    myOberservableOnSubscribe?.emitter?.onNext(Any())
                    return
                }
                // Reset sets ten bands to 0.0, replacing the preset's gains array in memory before
                // updating the view.
                eqItemDto.gains = doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
                findViewById<EQSeekBarView>(R.id.v_eq).setGains(eqItemDto.gains)
                EventBus.getDefault().post(EqResetEvent())
            }
        })
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_save_to_phone -> {
                val beeManager = BeeProManager.getInstance(applicationContext)
                if (beeManager.getConnState() == 0) {
                    myOberservableOnSubscribe?.emitter?.onNext(Any())
                    return
                }
                // Result 1 means save and result 2 means cancel; neither is returned while the
                // device is disconnected.
                setResult(1)
                finish()
            }
            R.id.btn_cancel_eq -> {
                val beeManager = BeeProManager.getInstance(applicationContext)
                if (beeManager.getConnState() == 0) {
                    myOberservableOnSubscribe?.emitter?.onNext(Any())
                    return
                }
                setResult(2)
                finish()
            }
        }
    }

    /**
     * Back is swallowed, so this screen is left only through save, cancel or the disconnect
     * dialog.
     */
    override fun onBackPressed() {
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
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        // Disposing ends the throttled subscription, and clearing the source makes later emit
        // attempts no-ops.
        subscribe?.dispose()
        myOberservableOnSubscribe = null
        subscribe = null
    }


    @Subscribe
    fun onBleDisconnectEvent(event: BleDisconnectEvent) {
        // Stores the state before emitting so the dialog's ok handler sees this event's value.
        state = event.state
        myOberservableOnSubscribe?.emitter?.onNext(Any())
    }

}
