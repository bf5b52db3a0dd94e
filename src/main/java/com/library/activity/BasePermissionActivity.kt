package com.library.activity

import android.Manifest
import android.app.AppOpsManager
import android.content.Context
import android.os.Build
import android.os.Process
import com.library.R
import com.library.utils.CheckUtil
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

/**
 * Requests runtime permissions through EasyPermissions and calls permissionsGranted at most once
 * for each call to requiresPermission.
 */
abstract class BasePermissionActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {

    protected var mReason = ""

    private lateinit var mPerms: Array<String>

    private var mRequestCode = 0

    /**
     * 执行次数，防止permissionsGranted被多次执行
     */
    private var mExcuteCount: Int = 0

    companion object {
        /**
         * One fixed code for every request. The caller's requestCode never reaches the system and
         * is only passed back to permissionsGranted.
         */
        private const val RC_PERMISSION = 0x8001
    }

    /**
     * Forwarding here is what drives onPermissionsGranted, onPermissionsDenied and the annotated
     * method below.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * 需要权限
     * @param perms                   权限列表
     * @param reason                  提示当没有权限时的提示语
     * @param requestCode             请求码
     */
    protected open fun requiresPermission(perms: Array<String>, reason: String, requestCode: Int) {

        mReason = reason
        mPerms = perms
        // Resetting the count lets each new request grant once again.
        mExcuteCount = 0
        mRequestCode = requestCode

        requiresPermission()
    }

    /**
     * 需要权限
     */
    @AfterPermissionGranted(RC_PERMISSION)
    private fun requiresPermission() {

        // EasyPermissions calls this again through the annotation once all RC_PERMISSION
        // permissions are held. mExcuteCount keeps it to a single permissionsGranted call.
        if (EasyPermissions.hasPermissions(this, *mPerms)) {
            // Already have permission, do the thing

            //判断是否是定位权限
            var isLocationPerms = false
            for (item in mPerms) {
                if (CheckUtil.checkEqual(item, Manifest.permission.ACCESS_COARSE_LOCATION)
                        || CheckUtil.checkEqual(item, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    isLocationPerms = true
                    break
                }
            }

            //判断定位权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isLocationPerms) {
                val appOps = applicationContext
                        .getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager

                // Location can be granted yet blocked by app ops, and MODE_IGNORED counts as a
                // refusal. Only the fine location op is checked, even when only coarse was asked
                // for.
                if (appOps.checkOp(AppOpsManager.OPSTR_FINE_LOCATION, Process.myUid(),
                                packageName) == AppOpsManager.MODE_IGNORED) {

                    refuseOperate()
                    return
                }
            }

            if (mExcuteCount == 0) {
                mExcuteCount++
                permissionsGranted(mPerms,mRequestCode)
            }
            return
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, mReason,
                    RC_PERMISSION, *mPerms)
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {

        // Some permissions have been granted

        // perms holds only what was granted in this callback, which can be fewer than requested,
        // and the location app op is not checked here. permissionsGranted is left to the
        // annotated requiresPermission, which EasyPermissions runs once all are granted.
    }

    abstract protected fun permissionsGranted(perms: Array<String>,requestCode:Int)

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {

        // Some permissions have been denied

        refuseOperate()
    }

    /**
     * 拒绝操作
     */
    protected open fun refuseOperate() {
        // Rationale comes from mReason. The dialog leads the user to the app's settings page.
        AppSettingsDialog.Builder(this)
                .setTitle(R.string.no_permission)
                .setRationale(mReason)
                .setPositiveButton(R.string.confirm)
                .setNegativeButton(R.string.cancel)
                .build().show()
    }
}
