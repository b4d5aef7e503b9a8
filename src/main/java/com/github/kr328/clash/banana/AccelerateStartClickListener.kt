/*
 * Handles the start button: a running Clash service is stopped, and otherwise a chain of checks
 * gates starting it. Login, a selected node and two userInfo checks can each end the flow with a
 * dialog. Only when all pass does it move NewSpeedView into CONNECTING and call startClashService.
 * An Intent returned by that call is launched for a result with request code 1 if the system can
 * resolve it.
 */
package com.github.kr328.clash.banana

import android.animation.ValueAnimator
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.bananago.abcvpn.R
import com.github.kr328.clash.util.startClashService
import com.github.kr328.clash.util.stopClashService
import com.github.kr328.clash.banana.model.State
import com.github.kr328.clash.banana.weight.NewSpeedView
import com.github.kr328.clash.banana.weight.NewSpeedViewUpdateListener

class AccelerateStartClickListener(private val activity: AccelerateActivity) :
    View.OnClickListener {

    override fun onClick(view: View) {
        // clashRunning decides the toggle direction, and stopping needs no login or node checks.
        if (activity.clashRunning) activity.stopClashService()
        else if (!activity.loginBlock()) {
            // An empty curNodeName means no node is chosen; setCancelable(false) keeps back and
            // outside taps from closing the dialog, so only the OK button closes it.
            if (activity.curNodeName.isEmpty()) AlertDialog.Builder(activity.mActivity)
                .setTitle(R.string.tips)
                .setMessage(R.string.dialog_no_node_selected)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, DismissClickListener)
                .show()
            else {
                // A null userInfo skips both account dialogs and goes straight to starting. Both
                // account dialogs offer go_buy through AccelerateBuyDialogListener and cancel
                // through DismissClickListener.
                if (activity.userInfo != null && !activity.userInfo!!.isExpired) AlertDialog.Builder(
                    activity.mActivity
                )
                    .setTitle(R.string.tips)
                    .setMessage(R.string.dialog_expire)
                    .setCancelable(false)
                    .setPositiveButton(
                        R.string.go_buy,
                        AccelerateBuyDialogListener(activity)
                    )
                    .setNegativeButton(
                        R.string.cancel,
                        DismissClickListener
                    )
                    .show()
                else {
                    // A false isResidualTraffic shows dialog_no_traffic and ends the start.
                    if (activity.userInfo != null && !activity.userInfo!!.isResidualTraffic()) AlertDialog.Builder(
                        activity.mActivity
                    )
                        .setTitle(R.string.tips)
                        .setMessage(R.string.dialog_no_traffic)
                        .setCancelable(false)
                        .setPositiveButton(
                            R.string.go_buy,
                            AccelerateBuyDialogListener(activity)
                        )
                        .setNegativeButton(
                            R.string.cancel,
                            DismissClickListener
                        )
                        .show()
                    else {
                        activity.findViewById<NewSpeedView>(R.id.svStart).apply speedView@{
                            // The animation reset runs only from STOPPED; in any other state the
                            // view is left as it is.
                            if (currentStatus == State.STOPPED) {
                                // Passing null removes every pending callback and message on
                                // mHandler, not only those for one token.
                                mHandler.removeCallbacksAndMessages(null)
                                // The diffusion ring starts just outside the main ring at full
                                // alpha. For example, mRingRadius 100 and mDefaultRingWith 10 give
                                // a radius of 110.
                                mDiffusionRadius = mRingRadius + mDefaultRingWith
                                mRotateRingWidth = mDefaultRingWith
                                mDiffusionAlpha = 255
                                currentStatus = State.CONNECTING
                                // The listener is notified after currentStatus is set, so it reads
                                // CONNECTING.
                                onStatusChangeListener?.onStatusChange()
                                // The animator is built once and reused, so later starts only call
                                // start on the existing one.
                                if (speedAnimator == null) {
                                    // Sweeps 0 to 360 in 1000 ms and, with INFINITE repeat, keeps
                                    // running until cancelled. Each frame goes to
                                    // NewSpeedViewUpdateListener.
                                    speedAnimator = ValueAnimator.ofFloat(0f, 360f)
                                        .apply {
                                            addUpdateListener(
                                                NewSpeedViewUpdateListener(this@speedView)
                                            )
                                            repeatCount = ValueAnimator.INFINITE
                                            duration = 1000
                                        }
                                }
                                speedAnimator?.start()
                            }
                        }
                        // The service start is attempted whether or not the view was in STOPPED.
                        val intent = activity.startClashService()
                        if (intent != null) {
                            // resolveActivity returning null means no activity can handle the
                            // Intent, so a snackbar reports the missing VPN component instead of
                            // launching it.
                            if (activity.packageManager.resolveActivity(intent, 0) == null)
                                activity.showSnackbarException(
                                    activity.getString(R.string.missing_vpn_component),
                                    null
                                )
                            else activity.startActivityForResult(intent, 1)
                        }
                    }
                }
            }
        }
    }

}
