/*
 * Lists the proxies of one proxy group, marks the current one and refreshes the active profile's
 * config from its source. initData reads the group name from the intent, then launches
 * showLineInfo(false) and updateYamlConfig side by side. The update ends by calling
 * showLineInfo(true), which also fetches per-line status into MainApplication.online. LinesAdapter
 * reads proxyGroup and MainApplication.online each time it binds a row, so both must be set before
 * a redraw for the badges and the selection to show. isUpdateing is set while the mutex is held
 * and makes row taps show a message instead of switching lines.
 */
package com.github.kr328.clash.banana

import android.graphics.Color
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bananago.abcvpn.R
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.StringUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.kr328.clash.MainApplication
import com.github.kr328.clash.banana.utils.OkHttpUtils
import com.github.kr328.clash.banana.utils.RC4Base
import com.github.kr328.clash.banana.utils.color
import com.github.kr328.clash.banana.weight.UpdateVipDialog
import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.design.preference.onlineUrl
import com.github.kr328.clash.service.util.getImportedDir
import com.github.kr328.clash.service.util.getProcessingDir
import com.github.kr328.clash.service.util.sendProfileChanged
import com.github.kr328.clash.util.withClash
import com.github.kr328.clash.util.withProfile
import com.google.gson.JsonParser
import de.hdodenhof.circleimageview.CircleImageView
import java.io.FileOutputStream
import java.net.URL
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class LinesActivity : BaseBananaActivity() {

    /**
     * Group name from the intent extra "defaultProxyGroup"; an empty string means no group was
     * given.
     */
    var defaultProxyGroup = ""

    internal lateinit var linesAdapter: LinesAdapter

    override fun getLayoutId(): Int {
        return R.layout.activity_lines
    }

    override fun initView() {
        // 将状态栏设为透明
        BarUtils.transparentStatusBar(this)
        // A tap is refused with a message while an update runs. Otherwise the line is switched
        // unless the online data marks it "available": false, in which case a dialog offers
        // PayActivity and closes this screen.
        linesAdapter = LinesAdapter()
        linesAdapter.setOnItemClickListener { _, _, position ->
            if (isUpdateing) {
                showSnackbarException(StringUtils.getString(R.string.update_node_ing), null)
            } else {
                val proxy = linesAdapter.data[position]
                // 没有在线信息时默认线路可用
                val available = MainApplication.online?.get(proxy.name)?.asJsonObject?.get("available")?.asBoolean ?: true
                if (available) {
                    // changeLineSelection is a suspend call, so it runs in a coroutine launched
                    // from this activity.
                    launch {
                        changeLineSelection(proxy)
                    }
                } else {
                    UpdateVipDialog(this@LinesActivity) {
                        ActivityUtils.startActivity(PayActivity::class.java)
                        finish()
                    }.show()
                }
            }
        }
        findViewById<RecyclerView>(R.id.rvLines).layoutManager = LinearLayoutManager(mActivity)
        findViewById<RecyclerView>(R.id.rvLines).adapter = linesAdapter
    }

    override fun initListener() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
    }

    override fun initData() {
        defaultProxyGroup = intent?.getStringExtra("defaultProxyGroup") ?: ""
        // An absent extra has already been turned into "" above, so this one check covers both a
        // missing and an empty name.
        if (defaultProxyGroup == "") {
            finish()
        }
        // The first coroutine shows the list straight from the core with whatever online data is
        // already held. The second re-downloads the profile and redraws the list again when it is
        // done.
        launch { showLineInfo(false) }
        launch { updateYamlConfig() }
    }


    /**
     * Last group read from the core; the adapter compares each row with its now field to mark the
     * selection.
     */
    internal var proxyGroup: ProxyGroup? = null
    /**
     * With isFromWeb true (after a profile refresh) this also fetches online status and reports
     * the outcome in a snackbar. With false it stays silent and keeps the existing
     * MainApplication.online.
     */
    internal suspend fun showLineInfo(isFromWeb: Boolean) {
        startClashCore()
        proxyGroup = withClash {
            this@LinesActivity.queryDefaultProxyGroup(this)
        }
        // A missing or empty group leaves the adapter's previous data as it was.
        if (proxyGroup == null || proxyGroup!!.proxies.isEmpty()) {
            if (isFromWeb) {
                showSnackbarException(StringUtils.getString(R.string.no_lines_msg), null)
            }
            return
        }
        // Local copy, so the rest of the method uses one non-null value even if the field changes.
        val proxyGroup = this.proxyGroup ?: return
        val proxies = proxyGroup.proxies
        linesAdapter.setNewData(proxies.toMutableList())
        // The last index whose name equals now wins, and it stays 0 if none matches. For example,
        // proxies [A, B, C] with now "B" scroll to position 1.
        var selectedPosition = 0
        proxies.forEachIndexed { index, proxy ->
            if (proxy.name == proxyGroup.now) {
                selectedPosition = index
            }
        }
        findViewById<RecyclerView>(R.id.rvLines).scrollToPosition(selectedPosition)
        // Without a web fetch this counts as success, so the list is redrawn with the online data
        // already held.
        val onlineConfigResponse = if (isFromWeb) {
            getOnlineConfig()
        } else {
            true
        }
        if (onlineConfigResponse) {
            // Rows are bound again so they pick up the online map that getOnlineConfig may have
            // just stored.
            linesAdapter.notifyDataSetChanged()
            if (isFromWeb) {
                showSnackbarException(StringUtils.getString(R.string.update_node_success), null)
            }
        } else {
            if (isFromWeb) {
                showSnackbarException(StringUtils.getString(R.string.update_node_failed), null)
            }
        }
    }

    /**
     * Returns true only when the request succeeds and the decoded JSON has code 200, after storing
     * its "data" object in MainApplication.online. Any exception, such as bad Base64, bad JSON or
     * a missing field, becomes false and leaves online unchanged.
     */
    private suspend fun getOnlineConfig() : Boolean {
        return try {
            withContext(Dispatchers.IO) {
                // 获取在线更新
                val response = OkHttpUtils.getDataSynFromNet(onlineUrl)
                if (response.isSuccessful) {
                    // A missing body becomes an empty string and still goes through decoding; any
                    // failure there is caught below.
                    val encodeData = response.body?.string() ?: ""
                    // The body is Base64 text; the decoded bytes pass through RC4Base and the
                    // result is read as a JSON string.
                    val decodeData = String(RC4Base(Base64.decode(encodeData, Base64.DEFAULT)))
                    val apiResponse = JsonParser.parseString(decodeData).asJsonObject
                    val code = apiResponse.get("code").asInt
                    if (code == 200) {
                        MainApplication.online = apiResponse.get("data").asJsonObject
                        android.util.Log.d("LinesActivity", "getOnlineConfig: $apiResponse")
                        true
                    } else {
                        false
                    }
                } else {
                    false
                }
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * True from the start of an update until it finishes or fails; the row click listener reads
     * it.
     */
    private var isUpdateing = false
    /**
     * Serializes updateYamlConfig, so a second call waits until the first has finished copying and
     * redrawing.
     */
    private val lock = Mutex()
    /**
     * Logged after readProxyServers(file) reports success.
     */
    internal val proxyServerAddress = mutableMapOf<String, Any>()
    /**
     * Runs in two phases under the lock. First it parses the imported config.yaml of the active
     * profile. Then it re-downloads the profile's source into the processing directory, swaps that
     * copy into the imported directory, announces the change and redisplays the list with online
     * data.
     */
    internal suspend fun updateYamlConfig() {
        lock.withLock {
            isUpdateing = true
            showSnackbarException(StringUtils.getString(R.string.updateing_node), null)
            withProfile {
                val profile = this.queryActive()
                android.util.Log.d("LinesActivity", "getProxyServerAddress: $profile")
                // A missing or not-imported profile skips only the parsing; the download phase
                // below still runs if an active profile exists.
                if (profile == null || profile.imported == false) return@withProfile
                // 获取配置文件
                val file = this@LinesActivity.getImportedDir().resolve(profile.uuid.toString() + "/config.yaml")
                // 判断文件是否存在
                if (!file.exists()) {
                    LogUtils.dTag("LinesActivity", "未获取到配置文件")
                    return@withProfile
                } else {
                    LogUtils.dTag("LinesActivity", "配置文件路径${file.absolutePath}")
                }
                // 解析文件
                val isGetProxies = withContext(Dispatchers.IO) {
                    // The file is parsed on the IO dispatcher.
                    readProxyServers(file)
                }
                if (isGetProxies) {
                    LogUtils.dTag("LinesActivity", "配置文件proxyList=$proxyServerAddress")
                } else {
                    LogUtils.dTag("LinesActivity", "未获取到代理列表")
                }
            }

            // Any exception during copy, download or swap shows a failure message and clears
            // isUpdateing. The return leaves withLock, which releases the mutex, and skips
            // showLineInfo.
            try {
                //将配置文件复制到缓存目录
                withProfile {
                    val profile = this.queryActive()
                    if (profile != null) {
                        // The processing directory is wiped and rebuilt, so it holds only this
                        // profile's imported folder before config.yaml is replaced.
                        this@LinesActivity.getProcessingDir().deleteRecursively()
                        this@LinesActivity.getProcessingDir().mkdirs()
                        this@LinesActivity.getImportedDir().resolve(profile.uuid.toString())
                            .copyRecursively(this@LinesActivity.getProcessingDir(), true)
                        //从服务端拉取更新后的配置文件,并更新到当前缓存目录
                        val cacheFile = this@LinesActivity.getProcessingDir().resolve("config.yaml")
                        //清空文件内容
                        FileOutputStream(cacheFile).use { it.write(byteArrayOf()) }
                        // profile.source is opened as a URL and its stream overwrites cacheFile; a
                        // source that is not a valid URL throws into the catch below.
                        URL(profile.source).openStream().use { input ->
                            FileOutputStream(cacheFile).use { output ->
                                input.copyTo(output)
                            }
                        }
                        //用缓存目录替换导入目录
                        this@LinesActivity.getImportedDir().resolve(profile.uuid.toString()).deleteRecursively()
                        // Overwrite is false because the target folder was just deleted. The copy
                        // then becomes the profile's imported folder.
                        this@LinesActivity.getProcessingDir()
                            .copyRecursively(
                                this@LinesActivity.getImportedDir().resolve(profile.uuid.toString()),
                                false
                            )

                        //刷新配置文件
                        this@LinesActivity.sendProfileChanged(profile.uuid)
                    }
                }
            } catch (e: Exception) {
                android.util.Log.d("LinesActivity", "更新文件失败: $e")
                showSnackbarException(StringUtils.getString(R.string.update_node_failed), null)
                isUpdateing = false
                return
            }
            // Reached only after both phases; it reloads the group from the core and fetches
            // online status.
            showLineInfo(true)
            isUpdateing = false
        }
    }

    /**
     * Binds each Proxy to a row with a flag, a status label and a selection mark.
     */
    inner class LinesAdapter: BaseQuickAdapter<Proxy, BaseViewHolder>(R.layout.layout_lines_item) {

        /**
         * The alternatives are exactly the keys of countries; the first match found in a proxy
         * name picks its flag.
         */
        private val pattern = Pattern.compile("(美国|香港|新加|日本|回国|中国|台湾|菲律|俄罗|韩国|德国|英国|法国|越南|印度|印尼|澳门|马来|荷兰|罗马|澳大)")
        private val countries = mapOf(
            "美国" to R.drawable.us,
            "香港" to R.drawable.hk,
            "新加" to R.drawable.sg,
            "日本" to R.drawable.jp,
            "回国" to R.drawable.cn,
            "中国" to R.drawable.cn,
            "台湾" to R.drawable.tw,
            "菲律" to R.drawable.ph,
            "俄罗" to R.drawable.ru,
            "韩国" to R.drawable.kr,
            "德国" to R.drawable.de,
            "英国" to R.drawable.gb,
            "法国" to R.drawable.fr,
            "越南" to R.drawable.vn,
            "印度" to R.drawable.in_,
            "印尼" to R.drawable.id,
            "澳门" to R.drawable.mo,
            "马来" to R.drawable.my,
            "荷兰" to R.drawable.nl,
            "罗马" to R.drawable.ro,
            "澳大" to R.drawable.au,
        )
        /**
         * Uses the flag for the first matched key, or the launcher icon if none matches. For
         * example, a name with no keyword leaves name as "", which is not in the map, so
         * ic_launcher is shown.
         */
        override fun convert(holder: BaseViewHolder, item: Proxy) {
            val matcher = pattern.matcher(item.name)
            var name = ""
            if (matcher.find()) {
                name = matcher.group()
            }
            val image = countries[name] ?: R.mipmap.ic_launcher
            holder.getView<CircleImageView>(R.id.ivFlag).setImageResource(image)
            holder.setText(R.id.tvName, item.name)
            val online = MainApplication.online
            // An entry with available true shows its "text" in its "color" (Color.parseColor
            // throws on an unknown colour string). An unavailable entry shows only_vip, and no
            // entry at all shows unknown, both in delay_high.
            online?.get(item.name)?.asJsonObject?.let { lineInfo ->
                val available = lineInfo.get("available")?.asBoolean ?: true
                if (available) {
                    val text = lineInfo.get("text").asString
                    val color = lineInfo.get("color").asString
                    holder.setText(R.id.tvLineStatus, text)
                    holder.setTextColor(R.id.tvLineStatus, Color.parseColor(color))
                } else {
                    holder.getView<TextView>(R.id.tvLineStatus).setText(R.string.only_vip)
                    holder.setTextColor(R.id.tvLineStatus, R.color.delay_high.color)
                }
            } ?: kotlin.run {
                holder.setTextColor(R.id.tvLineStatus, R.color.delay_high.color)
                holder.setText(R.id.tvLineStatus, StringUtils.getString(R.string.unknown))
            }
            // The radio and the selected background appear only on the row whose name equals
            // proxyGroup.now; a null group counts as "".
            holder.getView<View>(R.id.radio).visibility = if ((proxyGroup?.now ?: "") != item.name) View.GONE else View.VISIBLE
            holder.getView<RelativeLayout>(R.id.container).setBackgroundResource(if ((proxyGroup?.now ?: "") == item.name) R.drawable.bg_line_selected else R.drawable.bg_line)
        }
    }
}
