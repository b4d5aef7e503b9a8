/*
 * Base activity for screens that share a main-thread coroutine scope, a fixed startup order and
 * the Clash remote broadcast feed. onCreate finishes at once when the activity was only brought to
 * the front. Otherwise it keeps the screen on, locks portrait, inflates an optional layout, then
 * calls initView, initData and initListener in that order. finish first runs the suspendable defer
 * hook, and onDestroy cancels the scope. The activity receives broadcasts only between onStart and
 * onStop, and helpers patch proxy selections and load the active profile into the core.
 */
package com.github.kr328.clash.banana

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.WindowManager
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.ToastUtils
import com.bananago.abcvpn.R
import com.github.kr328.clash.core.Clash
import com.github.kr328.clash.design.store.UiStore
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.service.StatusProvider
import com.github.kr328.clash.service.data.ImportedDao
import com.github.kr328.clash.service.data.SelectionDao
import com.github.kr328.clash.service.store.ServiceStore
import com.github.kr328.clash.service.util.getImportedDir
import com.github.kr328.clash.service.util.sendProfileLoaded
import com.github.kr328.clash.util.ApplicationObserver
import com.github.kr328.clash.util.withClash
import com.google.android.material.snackbar.Snackbar
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class BaseBananaActivity : AppCompatActivity(), CoroutineScope, Broadcasts.Observer {
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mActivity: BaseBananaActivity
    private val scope = MainScope()
    private val uiStore by lazy { UiStore(this) }
    /**
     * Set by the first finish call so later calls return while defer is still running.
     */
    var deferRunning = false
    /**
     * Cleanup hook that finish awaits before closing the activity; the default does nothing.
     */
    var defer: suspend () -> Unit = {}
    /**
     * The mode onConfigurationChanged compares the newly derived mode against; it starts as light.
     */
    var dayNight: Int = AppCompatDelegate.MODE_NIGHT_NO

    /**
     * Returning -1 tells onCreate to skip setContentView.
     */
    @LayoutRes
    open fun getLayoutId(): Int = -1

    final override fun finish() {
        if (deferRunning) {
            return
        }
        deferRunning = true
        launch {
            try {
                defer()
            } finally {
                // NonCancellable lets super.finish run even when defer threw or the scope was
                // cancelled.
                withContext(NonCancellable) {
                    super.finish()
                }
            }
        }
    }

    val clashRunning: Boolean
        get() = Remote.broadcasts.clashRunning

    final override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // For example, Auto under a system night configuration gives MODE_NIGHT_YES, which differs
        // from the default MODE_NIGHT_NO, so every tracked activity is recreated.
        val newDayNight = when (uiStore.darkMode) {
            UiStore.DarkMode.Auto -> {
                if (newConfig.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                    AppCompatDelegate.MODE_NIGHT_YES
                } else {
                    AppCompatDelegate.MODE_NIGHT_NO
                }
            }
            UiStore.DarkMode.ForceLight -> AppCompatDelegate.MODE_NIGHT_NO
            UiStore.DarkMode.ForceDark -> AppCompatDelegate.MODE_NIGHT_YES
        }
        if (newDayNight != dayNight) {
            for (activity in ApplicationObserver.activities)
                activity.recreate()
        }
    }

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The mask is nonzero only when the launching intent carries
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT.
        if ((intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) > 0) {
            finish()
            return
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        //不旋转屏幕
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        mActivity = this
        if (getLayoutId() != -1)
            setContentView(getLayoutId())
        // Subclasses can rely on views existing in initData and initListener.
        initView()
        initData()
        initListener()
    }

    open fun initView() {}
    open fun initListener() {}
    open fun initData() {}

    override fun onDestroy() {
        // Cancels the MainScope, so coroutines launched from this activity stop with it.
        cancel()
        super.onDestroy()
    }

    final override fun onStart() {
        super.onStart()
        // Removed again in onStop, so callbacks arrive only while the activity is visible.
        Remote.broadcasts.receivers.add(this)
    }

    override fun onStop() {
        super.onStop()
        Remote.broadcasts.receivers.remove(this)
    }

    /**
     * These callbacks are final and empty, so subclasses cannot react to them; only onStarted and
     * onStopped can be overridden.
     */
    final override fun onServiceRecreated() {
    }

    final override fun onProfileChanged() {
    }

    final override fun onProfileLoaded() {
    }

    override fun onStarted() {
    }

    override fun onStopped(cause: String?) {
    }

    final override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Delegating to MainScope makes launch calls here run on the main dispatcher.
     */
    final override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /** 设置组选中的节点 */
    suspend fun setGroupSelected(groupName: String, selectedName: String) {
        // An unset proxyMode reads as -1. Mode 0 patches GLOBAL before the group, and any other
        // value patches the group first.
        val mMode: Int = SPUtils.getInstance().getInt("proxyMode", -1)
        if (mMode == 0) {
            withClash {
                patchSelector("GLOBAL", selectedName)
                patchSelector(groupName, selectedName)
            }
        } else {
            withClash {
                patchSelector(groupName, selectedName)
                patchSelector("GLOBAL", selectedName)
            }
        }
    }

    fun showToast(@StringRes resId: Int) = ToastUtils.showShort(resId)

    fun showSnackbarException(text: String, snackbar_detail: String? = null) {
        val snackBar = Snackbar.make(window.decorView, text, Snackbar.LENGTH_LONG)
        if (snackbar_detail != null)
            snackBar.setAction(R.string.detail) {
                AlertDialog.Builder(mActivity)
                    .setTitle(R.string.detail)
                    .setMessage(snackbar_detail ?: "Unknown")
                    .show()
            }
        snackBar.show()
    }

    suspend fun startClashCore() {
        // Returns without effect when no profile is active; serviceRunning is set only after this
        // check passes.
        val activeUUID = ServiceStore(this).activeProfile ?: return
        StatusProvider.serviceRunning = true
        LogUtils.dTag("AccelerateActivity", "启动Clash核心")

        val active = ImportedDao().queryByUUID(activeUUID)
                ?: throw NullPointerException("No profile selected")

        // Suspends until the core has finished loading the profile directory named by the UUID.
        Clash.load(getImportedDir().resolve(active.uuid.toString())).await()

        val selectionDao = SelectionDao()

        // Drop saved selections that can no longer be applied to the loaded profile
        val removes = selectionDao.querySelections(active.uuid).filter {
            !Clash.patchSelector(it.proxy, it.selected)
        }

        // Removal is keyed by proxy group name under this profile's UUID.
        selectionDao.removeSelections(active.uuid, removes.map { it.proxy });

        // Publishes the profile name and then notifies the service with the same UUID that was
        // loaded.
        StatusProvider.currentProfile = active.name
        // 将值传给服务
        sendProfileLoaded(activeUUID)
    }
}
