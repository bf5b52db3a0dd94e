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
 * Fragment form of the permission base. It has no caller request code, and permissionsGranted runs
 * at most once for each requiresPermission call.
 */
abstract class BasePermissionFragment : BaseFragment(), EasyPermissions.PermissionCallbacks {

    protected var mReason = ""

    private var mPerms: Array<String>? = null

    /**
     * 执行次数，防止permissionsGranted被多次执行
     */
    private var mExcuteCount: Int = 0

    companion object {
        /**
         * Differs from the activity base's code, so the two bases never share a request code.
         */
        private const val RC_PERMISSION = 0x8002
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * 需要权限
     * @param perms                   权限列表
     * @param reason                  提示当没有权限时的提示语
     */
    protected fun requiresPermission(perms: Array<String>, reason: String) {

        mReason = reason
        mPerms = perms
        // Resetting the count lets each new request grant once again.
        mExcuteCount = 0

        requiresPermission()
    }

    /**
     * 需要权限
     */
    @AfterPermissionGranted(RC_PERMISSION)
    private fun requiresPermission() {

        // Needs requiresPermission(perms, reason) called first and the fragment attached, because
        // mPerms and context are forced non-null. The annotation re-runs this after a full grant,
        // and mExcuteCount keeps permissionsGranted to one call.
        if (EasyPermissions.hasPermissions(context!!, *mPerms!!)) {
            // Already have permission, do the thing

            //判断是否是定位权限
            var isLocationPerms = false
            for (item in mPerms!!) {
                if (CheckUtil.checkEqual(item, Manifest.permission.ACCESS_COARSE_LOCATION)
                        || CheckUtil.checkEqual(item, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    isLocationPerms = true
                    break
                }
            }

            //判断定位权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isLocationPerms) {
                val appOps = context!!.applicationContext
                        .getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager

                // A granted location permission can still be blocked by app ops. MODE_IGNORED on
                // fine location is treated as refused.
                if (appOps.checkOp(AppOpsManager.OPSTR_FINE_LOCATION, Process.myUid(),
                                context!!.packageName) == AppOpsManager.MODE_IGNORED) {

                    refuseOperate()
                    return
                }
            }

            if (mExcuteCount == 0) {
                mExcuteCount++
                permissionsGranted(mPerms)
            }
            return
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, mReason,
                    RC_PERMISSION, *mPerms!!)
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {

        // Some permissions have been granted

        // perms holds only the permissions granted in this callback, which may be a subset of
        // mPerms, and the location app op is not checked here. permissionsGranted is left to the
        // annotated requiresPermission, which EasyPermissions runs once all are granted.
    }

    abstract protected fun permissionsGranted(perms: Array<String>?)

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {

        // Some permissions have been denied

        refuseOperate()
    }

    /**
     * 拒绝操作
     */
    protected fun refuseOperate() {
        AppSettingsDialog.Builder(this)
                .setTitle(R.string.no_permission)
                .setRationale(mReason)
                .setPositiveButton(R.string.confirm)
                .setNegativeButton(R.string.cancel)
                .build().show()
    }
}
