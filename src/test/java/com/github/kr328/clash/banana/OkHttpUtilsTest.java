/*
 * Calls OkHttpUtils' asynchronous GET against the test panel and checks the text handed to the
 * callback, before and after the session cookie values are saved in preferences. The get helper
 * turns the callback into a blocking call: it stores either the body text or a failure message and
 * polls until one of them is set.
 */
package com.github.kr328.clash.banana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.blankj.utilcode.util.SPUtils;
import com.github.kr328.clash.banana.utils.OkHttpUtils;
import com.github.kr328.clash.design.preference.ApiUrlsKt;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.Response;

/** The URL lists in OkHttpUtils: which replies are RC4-decoded and which requests carry the login cookies. */
public class OkHttpUtilsTest extends AppTestBase {
    private static String get(String url) {
        AtomicReference<String> result = new AtomicReference<>();
        OkHttpUtils.INSTANCE.getDataAsynFromNet(url, new OkHttpUtils.MyNetCall() {
            @Override
            public void failed(Call call, IOException e) {
                // A failure is stored as text too, so the wait still ends and the assertion that
                // follows shows the error.
                result.set("failed: " + e.getMessage());
            }

            @Override
            public void success(Response response, String text) {
                result.set(text);
            }
        });
        waitFor(url, () -> result.get() != null);
        return result.get();
    }

    @Test
    public void userInfoIsDecodedAndCarriesTheSavedCookiesWhileConfigComesPlain() {
        // With no cookies saved, the user info reply decodes to a body whose code is 401.
        String anonymous = get(ApiUrlsKt.getUserInfoUrl());
        assertEquals(401, JsonParser.parseString(anonymous).getAsJsonObject().get("code").getAsInt());

        // The key is saved together with its cookie domain, here the loopback host.
        String host = "127.0.0.1";
        SPUtils.getInstance().put("cookie_key", panel.getUsers().get(0).getToken());
        SPUtils.getInstance().put("cookie_key_domain", host);
        String user = get(ApiUrlsKt.getUserInfoUrl());
        assertEquals("demo", JsonParser.parseString(user).getAsJsonObject()
                .getAsJsonObject("data").get("username").getAsString());

        String config = get(ApiUrlsKt.getConfigUrl());
        // The config body parses as JSON directly and carries levelDesc.
        assertTrue(JsonParser.parseString(config).getAsJsonObject().has("levelDesc"));
    }

    @Test
    public void checkInIsPlainAndCarriesTheSavedCookies() {
        String url = ApiUrlsKt.getLinkUrl("/user/apicheckin");
        // Without cookies the check-in reply's msg reports not logged in; once they are saved, its
        // ret is 1.
        assertEquals("未登录", JsonParser.parseString(get(url)).getAsJsonObject().get("msg").getAsString());
        SPUtils.getInstance().put("cookie_key", panel.getUsers().get(0).getToken());
        SPUtils.getInstance().put("cookie_key_domain", "127.0.0.1");
        assertEquals(1, JsonParser.parseString(get(url)).getAsJsonObject().get("ret").getAsInt());
    }
}
