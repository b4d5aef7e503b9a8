/*
 * Saves false under its key; the notice popup passes the day's date as the key, which stops that
 * day's notice.
 */
package com.github.kr328.clash.banana

import android.content.DialogInterface

import com.blankj.utilcode.util.SPUtils

class NoRemindListener(private val key: String) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        SPUtils.getInstance().put(key, false)
    }
}
