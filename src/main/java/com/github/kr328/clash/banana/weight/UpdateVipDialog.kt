package com.github.kr328.clash.banana.weight

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.bananago.abcvpn.R

/** Tells that a line is for VIP members only; its buy button runs onBuyClick. */
class UpdateVipDialog(context: Context, private val onBuyClick: () -> Unit) {
    private val dialog = AlertDialog.Builder(context)
        .setTitle(R.string.tips)
        .setMessage(R.string.only_vip)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.go_buy) { _, _ -> onBuyClick() }
        .create()

    fun show() = dialog.show()
}
