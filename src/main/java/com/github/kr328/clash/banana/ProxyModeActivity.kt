/*
 * Lets the user pick between rule mode and global mode and saves the choice under the "proxyMode"
 * key in SPUtils. initData reads the saved index and builds two ProxyMode rows, marking the saved
 * one active. Tapping a different row persists its position, returns RESULT_OK and closes. Saved
 * value 0 selects rule mode and 1 selects global mode, matching the list order.
 */
package com.github.kr328.clash.banana

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bananago.abcvpn.R
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.SPUtils
import com.blankj.utilcode.util.StringUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class ProxyModeActivity : BaseBananaActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_proxy_mode
    }

    /**
     * Uses proxyModeAdapter, so initView must already have created it. With nothing saved, the
     * index defaults to 0 and rule mode is marked active.
     */
    override fun initData() {
        proxyModeIndex = SPUtils.getInstance().getInt("proxyMode", 0)
        proxyMode = listOf(
            ProxyMode(StringUtils.getString(R.string.rule_mode),StringUtils.getString(R.string.rule_mode_help), proxyModeIndex == 0),
            ProxyMode(StringUtils.getString(R.string.global_mode),StringUtils.getString(R.string.global_mode_help), proxyModeIndex == 1))

        proxyModeAdapter.setNewData(proxyMode.toMutableList<ProxyMode?>())
    }

    private lateinit var proxyMode: List<ProxyMode>
    lateinit var proxyModeAdapter: ProxyModeAdapter
    /**
     * Holds the index loaded at startup. It is not updated on click, because the activity finishes
     * right after a change.
     */
    private var proxyModeIndex = 0
    override fun initView() {
        BarUtils.transparentStatusBar(this)

        proxyModeAdapter = ProxyModeAdapter()
        // Tapping the already active row does nothing. Example: saved 0 and tapping position 1
        // marks row 1 active, saves 1, sets RESULT_OK and finishes.
        proxyModeAdapter.setOnItemClickListener { adapter, view, position ->
            if (position != proxyModeIndex) {
                for ((index, proxyMode) in (adapter as ProxyModeAdapter).data.withIndex()) {
                    // Every row gets active set true or false, so exactly one row is marked after
                    // the loop.
                    proxyMode!!.active = index == position
                }
                SPUtils.getInstance().put("proxyMode", position)
                proxyModeAdapter.notifyDataSetChanged()
                setResult(RESULT_OK)
                finish()
            }
        }
        findViewById<RecyclerView>(R.id.rvProxyMode).layoutManager = LinearLayoutManager(mActivity)

        findViewById<RecyclerView>(R.id.rvProxyMode).adapter = proxyModeAdapter

    }

    override fun initListener() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
    }

    class ProxyModeAdapter : BaseQuickAdapter<ProxyMode?, BaseViewHolder>(R.layout.layout_proxy_mode_item) {

        /**
         * Null items are skipped. For each active row, the radio mark is shown and the selected
         * background is used.
         */
        override fun convert(helper: BaseViewHolder, proxyMode: ProxyMode?) {
            proxyMode?.let {
                helper.setText(R.id.tvName,it.name)
                helper.getView<View>(R.id.radio).visibility = if (it.active) View.VISIBLE else View.GONE
                helper.getView<RelativeLayout>(R.id.container).setBackgroundResource(if (it.active) R.drawable.bg_line_selected else R.drawable.bg_line)
                helper.getView<TextView>(R.id.tvDetail).text = it.help
            }

        }
    }

    /**
     * active is a var so the click handler can change the selection in place before the rows are
     * redrawn.
     */
    class ProxyMode(val name: String, val help: String, var active: Boolean)
}
