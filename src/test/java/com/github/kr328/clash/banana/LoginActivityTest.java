/*
 * Checks the login screen against the test panel. A correct login opens the main screen with the
 * user's info and stores the session cookie values, while a wrong password, an unreadable reply or
 * an empty field keeps the user on the screen with a toast. typeIn launches a fresh login screen
 * and fills both fields; each test then clicks login and inspects the started intent, the saved
 * preferences and the toast.
 */
package com.github.kr328.clash.banana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.bananago.abcvpn.R;
import com.blankj.utilcode.util.SPUtils;
import com.github.kr328.clash.banana.model.UserInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import kotlin.Pair;
import okhttp3.OkHttpClient;

public class LoginActivityTest extends AppTestBase {
    private LoginActivity typeIn(String email, String password) {
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etPhone)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        return login;
    }

    @Test
    public void logInOpensTheMainScreenWithTheUserAndKeepsTheCookies() {
        LoginActivity login = typeIn("demo@example.com", "demo1234");
        // The login button is enabled once both fields hold text, and a later test sees it
        // disabled when the password is cleared.
        assertTrue(login.findViewById(R.id.tvLogin).isEnabled());
        List<String> logged = new ArrayList<>();
        // A java.util.logging handler collects what the HTTP client's logger writes during the
        // click, so the test can check that the request line was logged while the password and the
        // key were not.
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger.getLogger(OkHttpClient.class.getName()).addHandler(handler);
        login.findViewById(R.id.tvLogin).performClick();

        Intent next = nextStarted("the main screen");
        // Detached right after the next screen starts, so later work does not keep adding to this
        // list.
        Logger.getLogger(OkHttpClient.class.getName()).removeHandler(handler);
        assertTrue(logged.toString(), logged.toString().contains("--> POST " + panel.getUrl() + "/v1/login"));
        assertFalse(logged.toString(), logged.toString().contains("demo1234") || logged.toString().contains("key="));
        // The password itself is never saved to preferences.
        assertFalse(SPUtils.getInstance().contains("password"));
        assertEquals(AccelerateActivity.class.getName(), next.getComponent().getClassName());
        UserInfo user = (UserInfo) next.getSerializableExtra("userInfo");
        assertEquals("demo", user.getUsername());
        assertEquals(panel.getUrl() + "/sub/" + panel.getUsers().get(0).getToken(), user.getPc_sub());
        // The saved cookie key is the user's token, and the uid is the panel's first user id.
        assertEquals(panel.getUsers().get(0).getToken(), SPUtils.getInstance().getString("cookie_key"));
        assertEquals("1", SPUtils.getInstance().getString("cookie_uid"));
        // The login screen finishes itself after starting the main screen.
        assertTrue(login.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheServersInfo() {
        LoginActivity login = typeIn("demo@example.com", "wrong");
        login.findViewById(R.id.tvLogin).performClick();
        waitFor("the toast", () -> "邮箱或者密码错误".equals(toastText()));
        // peekNextStartedActivity returns null when nothing was started, without consuming any
        // entry.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void anUnreadableReplyShowsTheNetworkError() {
        // An empty 200 body on the login path cannot be parsed, so the generic network error is
        // shown instead of a server message.
        panel.getReplies().put("/v1/login", new Pair<>(200, ""));
        LoginActivity login = typeIn("demo@example.com", "demo1234");
        login.findViewById(R.id.tvLogin).performClick();
        waitFor("the toast", () -> "网络错误，请重试".equals(toastText()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void anEmptyFieldIsRefusedBeforeAnyRequest() {
        LoginActivity login = typeIn("demo@example.com", "demo1234");
        ((EditText) login.findViewById(R.id.etPassword)).setText("");
        assertFalse(login.findViewById(R.id.tvLogin).isEnabled());
        // The handler runs the field checks itself, whatever the button's enabled state.
        login.onLoginClick(login.findViewById(R.id.tvLogin));
        waitFor("the toast", () -> "请输入密码".equals(toastText()));
        ((EditText) login.findViewById(R.id.etPhone)).setText(" ");
        login.onLoginClick(login.findViewById(R.id.tvLogin));
        waitFor("the toast", () -> "请输入账号".equals(toastText()));
        // No uid was stored, so neither refused click completed a login.
        assertEquals("", SPUtils.getInstance().getString("cookie_uid"));
    }
}
