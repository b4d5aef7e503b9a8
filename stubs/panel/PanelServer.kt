// Panel server stand-in (a sign-in and billing service: a plain stand-in, not a rebuild). It serves
// every URL the app calls from its own small data, on 127.0.0.1 and the port it is given (0: a free
// one). Replies that the app decodes are Base64 of RC4 with the app's RC4_KEY; orders stay unpaid
// unless a test calls markPaid.
package panel

import com.github.kr328.clash.banana.utils.RC4_KEY
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class PanelServer(port: Int = 0) {
    class User(
        var email: String, var password: String, var name: String,
        var classX: Int = 1, var total: Long = 10L shl 30, var used: Long = 1L shl 30,
        val token: String = UUID.randomUUID().toString().replace("-", ""),
        var checkedIn: Boolean = false,
    )

    val users = mutableListOf(User("demo@example.com", "demo1234", "demo"))
    val orders = mutableMapOf<String, Boolean>()
    val defaultProxy = "节点选择"
    /** The nodes of the subscription and their online status (null: no status sent). */
    val nodes = linkedMapOf("香港 01" to true, "日本 01" to true, "美国 VIP" to false)
    /** The notice; tests may change it before the app asks. */
    val notice: JsonObject = JsonParser.parseString(
        """{"announce":"欢迎使用 ABC VPN","checkin":{"duration":60,"skip_versions":[]},"email_verify":true,
           "hide_shop":[],"payments":{"alipay":true,"wechat":true,"credit":false,"crypto":false},
           "release":{"version":1,"changelog":"","download":""},"support":""}"""
    ).asJsonObject
    var lastEmailCode = ""
    /** Replies a test sets for a path (status and body); they come before the served ones. */
    val replies: MutableMap<String, Pair<Int, String>> = ConcurrentHashMap()
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, e.toString())
            }
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)
    fun markPaid(pid: String) { orders[pid] = true }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = params(exchange.requestURI.rawQuery)
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val form = if (exchange.requestHeaders.getFirst("Content-Type")?.contains("json") == true)
            JsonParser.parseString(body).asJsonObject.entrySet().associate { it.key to it.value.asString }
        else params(body)
        val user = cookies(exchange)["key"]?.let { key -> users.firstOrNull { it.token == key } }
        replies[path]?.let { return reply(exchange, it.first, it.second) }
        // A browser (no app headers) gets a page for every URL.
        if (exchange.requestHeaders.getFirst("version_code") == null && !path.startsWith("/sub/") && path != "/download/app.apk") {
            return reply(exchange, 200, "<html><head><title>ABC VPN</title></head><body><h3>$path</h3></body></html>", "text/html")
        }
        when (path) {
            "/v1/config" -> json(exchange, mapOf(
                "nav" to listOf(mapOf("desc" to "推荐网站", "link" to "$url/sites"), mapOf("desc" to "使用教程", "link" to "/doc")),
                "levelDesc" to mapOf("l0" to "免费用户", "l1" to "VIP 1", "l2" to "VIP 2"),
                "online" to mapOf("enable" to true),
            ))
            "/api/v2/public" -> json(exchange, notice)
            "/v1/login" -> {
                val found = users.firstOrNull { it.email == form["username"] && it.password == form["password"] }
                if (found == null) return encoded(exchange, mapOf("code" to 400, "info" to "邮箱或者密码错误"))
                listOf("uid" to "${users.indexOf(found) + 1}", "email" to found.email, "key" to found.token,
                    "ip" to "127.0.0.1", "expire_in" to "${System.currentTimeMillis() / 1000 + 86400}").forEach {
                    exchange.responseHeaders.add("Set-Cookie", "${it.first}=${it.second}; Path=/")
                }
                encoded(exchange, mapOf("code" to 200, "info" to "登录成功", "data" to userInfo(found)))
            }
            "/v1/user" -> encoded(exchange, user?.let { mapOf("code" to 200, "info" to "", "data" to userInfo(it)) } ?: mapOf("code" to 401, "info" to "未登录"))
            "/v1/online" -> encoded(exchange, if (user == null) mapOf("code" to 401) else mapOf("code" to 200, "data" to nodes.mapValues { (_, free) ->
                if (free) mapOf("available" to true, "text" to "流畅", "color" to "#4CAF50") else mapOf("available" to false)
            }))
            "/user/apicheckin" -> json(exchange, when {
                user == null -> mapOf("ret" to 0, "msg" to "未登录")
                user.checkedIn -> mapOf("ret" to 0, "msg" to "您今天已经签到过了")
                else -> { user.checkedIn = true; user.total += 100L shl 20; mapOf("ret" to 1, "msg" to "签到成功，获得了 100MB 流量") }
            })
            "/auth/send" -> {
                lastEmailCode = (100000..999999).random().toString()
                json(exchange, if (users.any { it.email == form["email"] }) mapOf("ret" to 0, "msg" to "此邮箱已经注册")
                else mapOf("ret" to 1, "msg" to "验证码发送成功，请查收邮件。"))
            }
            "/auth/register" -> json(exchange, when {
                users.any { it.email == form["email"] } -> mapOf("ret" to 0, "msg" to "邮箱已经被注册了")
                notice["email_verify"].asBoolean && form["emailcode"] != lastEmailCode -> mapOf("ret" to 0, "msg" to "邮箱验证码错误")
                else -> { users.add(User(form["email"]!!, form["passwd"]!!, form["name"]!!, classX = 0, total = 1L shl 30, used = 0)); mapOf("ret" to 1, "msg" to "注册成功！正在进入登录界面") }
            })
            "/v1/shop" -> json(exchange, mapOf("ret" to 1, "list" to listOf(
                shop(1, "月付套餐", "30.00", "check-30元/月;9折购"), shop(2, "季付套餐", "81.00", "check-27元/月;8折购,20%OFF"),
            )))
            "/v1/buy" -> {
                val pid = UUID.randomUUID().toString().take(8)
                orders[pid] = false
                json(exchange, mapOf("code" to 0, "type" to "redirect", "url" to "$url/pay/$pid?type=${query["type"]}", "pid" to pid))
            }
            "/v1/result" -> json(exchange, mapOf("message" to if (orders[query["pid"]] == true) "支付成功" else "订单未支付"))
            "/v1/share" -> json(exchange, mapOf("code" to mapOf("code" to "INV${user?.token?.take(6)}"), "paybacks_sum" to 0.0,
                "paybacks" to mapOf("data" to emptyList<Any>()), "message" to "邀请您使用 ABC VPN：$url/auth/register?code=INV${user?.token?.take(6)}"))
            "/download/app.apk" -> reply(exchange, 200, "PK-not-really-an-apk".repeat(500), "application/vnd.android.package-archive")
            else -> if (path.startsWith("/sub/") && users.any { path == "/sub/${it.token}" }) reply(exchange, 200, subscription())
            else reply(exchange, 404, "not found")
        }
    }

    private fun userInfo(user: User) = mapOf(
        "username" to user.name, "true_name" to user.email, "traffic" to mapOf("total" to user.total, "used" to user.used),
        "class" to user.classX, "class_expire" to "2099-12-31 00:00:00", "defaultProxy" to defaultProxy,
        "pc_sub" to "$url/sub/${user.token}", "android_sub" to emptyList<String>(),
    )

    private fun shop(id: Int, name: String, price: String, extra: String) = mapOf(
        "id" to id, "name" to name, "price" to price, "type" to 1, "auto_renew" to 0, "auto_reset_bandwidth" to 0, "status" to 1,
        "content" to gson.toJson(mapOf("bandwidth" to "100", "expire" to "30", "class" to "1", "class_expire" to "30",
            "speedlimit" to "0", "connector" to "0", "content_extra" to extra)),
    )

    private fun subscription() = buildString {
        append("mode: rule\nproxies:\n")
        nodes.keys.forEachIndexed { i, name ->
            append("  - {name: \"$name\", type: ss, server: node$i.example, port: 443, cipher: aes-256-gcm, password: secret}\n")
        }
        append("proxy-groups:\n  - {name: \"$defaultProxy\", type: select, proxies: [")
        append(nodes.keys.joinToString(", ") { "\"$it\"" })
        append("]}\nrules:\n  - MATCH,$defaultProxy\n")
    }

    private fun params(raw: String?) = raw.orEmpty().split("&").filter { "=" in it }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
    }

    private fun cookies(exchange: HttpExchange) = exchange.requestHeaders["Cookie"].orEmpty()
        .flatMap { it.split(";") }.filter { "=" in it }.associate { it.trim().substringBefore("=") to it.substringAfter("=") }

    private fun json(exchange: HttpExchange, value: Any) = reply(exchange, 200, gson.toJson(value))

    /** Base64 of the RC4 of the JSON, with the app's key. */
    private fun encoded(exchange: HttpExchange, value: Any) {
        val cipher = Cipher.getInstance("ARCFOUR")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(RC4_KEY.toByteArray(), "ARCFOUR"))
        reply(exchange, 200, Base64.getEncoder().encodeToString(cipher.doFinal(gson.toJson(value).toByteArray())))
    }

    private fun reply(exchange: HttpExchange, status: Int, text: String, type: String = "application/json") {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.responseHeaders.add("Connection", "close")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
