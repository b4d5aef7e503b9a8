/*
 * A FrameLayout row that inflates layout_custom_view into itself and shows the title with a left
 * icon. A tap on the title runs function when one is given; otherwise it opens BrowserActivity
 * with link in the "url" extra.
 */
package com.github.kr328.clash.banana.weight

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.bananago.abcvpn.R
import com.blankj.utilcode.util.ActivityUtils
import com.github.kr328.clash.banana.BrowserActivity

class CustomView : FrameLayout {

    val title: String
    val link: String
    lateinit var tvTitle:TextView

    constructor(context: Context,
                title:String,link:String,
                function: (() -> Unit)? = null): super(context){
        this.title = title
        this.link = link
        tvTitle = View.inflate(context, R.layout.layout_custom_view, this).findViewById(R.id.tvTitle)
        tvTitle.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.ic_personal_left,null), null, null, null)
        tvTitle.text=title
        tvTitle.setOnClickListener {
            // With no function, which is the default, the row falls back to the browser using the
            // stored link.
            if (function==null) {
                ActivityUtils.startActivity(Intent(context,BrowserActivity::class.java).apply {
                    putExtra("url",this@CustomView.link)
                })
            }else{
                function.invoke()
            }
        }
    }
}
