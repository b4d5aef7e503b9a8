/*
 * Checks the registration screen: requesting an email code, registering and then logging in, and
 * the local checks that refuse a form before any request is sent. Each test opens a fresh screen
 * after copying the panel's notice into the application's notice info. Results are read from
 * snackbars in the window, from dialogs and toasts, and from the intent started after the final
 * login.
 */
package com.github.kr328.clash.banana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bananago.abcvpn.R;
import com.blankj.utilcode.util.SPUtils;
import com.github.kr328.clash.MainApplication;
import com.github.kr328.clash.banana.model.NewNoticeInfo;
import com.github.kr328.clash.banana.model.UserInfo;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import kotlin.Pair;

public class RegisterActivityTest extends AppTestBase {
    private RegisterActivity open() {
        // The panel's notice JSON is turned into the model with Gson and set before launch, so the
        // screen starts with it already in place.
        MainApplication.Companion.setNewNoticeInfo(new Gson().fromJson(panel.getNotice(), NewNoticeInfo.class));
        return launch(RegisterActivity.class);
    }

    private static void type(RegisterActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Whether a snackbar with that text is in the screen, shown or still sliding in. */
    private static boolean snackbar(RegisterActivity activity, String text) {
        // A snackbar counts once its text is in the drawn decor view, even while it is still
        // sliding in.
        return drawn() && hasText(activity.getWindow().getDecorView(), text);
    }


    @Test
    public void registerWithTheEmailCodeThenLogsInToTheMainScreen() {
        RegisterActivity register = open();
        type(register, R.id.etNickname, "alice");
        type(register, R.id.etEmail, "alice@example.com");
        // Sending the code disables its button and starts a 60-second countdown on the button's
        // label.
        register.findViewById(R.id.tvEmailCode).performClick();
        waitFor("the code's snackbar", () -> snackbar(register, "验证码发送成功，请查收邮件。"));
        TextView code = register.findViewById(R.id.tvEmailCode);
        assertFalse(code.isEnabled());
        assertEquals("60s", code.getText().toString());

        // The panel keeps the last code it sent, so the test can type the matching one.
        type(register, R.id.etEmailCheck, panel.getLastEmailCode());
        type(register, R.id.etPassword, "secret12");
        type(register, R.id.etConfirmPassword, "secret12");
        click(register, "注册");
        waitFor("the success dialog", () -> dialogTexts().contains("注册成功，立即登录？"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent next = nextStarted("the main screen");
        assertEquals(AccelerateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alice", ((UserInfo) next.getSerializableExtra("userInfo")).getUsername());
        // Registration sets the first-register flag, which the main screen's guide reads, and does
        // not save the password.
        assertTrue(SPUtils.getInstance().getBoolean("isFirstRegister"));
        assertFalse(SPUtils.getInstance().contains("password"));
        assertTrue(register.isFinishing());
    }

    @Test
    public void unreadableCodeAndLoginRepliesShowTheNetworkError() {
        // An HTML body on the code path and an empty body on the login path are both unreadable
        // replies.
        panel.getReplies().put("/auth/send", new Pair<>(200, "<html>"));
        panel.getReplies().put("/v1/login", new Pair<>(200, ""));
        RegisterActivity register = open();
        type(register, R.id.etNickname, "carol");
        type(register, R.id.etEmail, "carol@example.com");
        register.findViewById(R.id.tvEmailCode).performClick();
        waitFor("the error snackbar", () -> snackbar(register, "网络错误，请重试"));
        // A failed code request leaves the button enabled, with no countdown.
        assertTrue(register.findViewById(R.id.tvEmailCode).isEnabled());

        // With email verification turned off in the panel's notice, registration succeeds even
        // with an arbitrary code.
        panel.getNotice().addProperty("email_verify", false);
        type(register, R.id.etEmailCheck, "000000");
        type(register, R.id.etPassword, "secret12");
        type(register, R.id.etConfirmPassword, "secret12");
        click(register, "注册");
        waitFor("the success dialog", () -> dialogTexts().contains("注册成功，立即登录？"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Registration succeeded, but the login after it got the unreadable reply, so the screen
        // stays open with the network error.
        waitFor("the error toast", () -> "网络错误，请重试".equals(toastText()));
        assertFalse(register.isFinishing());
    }

    /** A new register screen, filled in, whose register (or email code) click shows message. */
    private void refused(String message, boolean emailCode, String... fields) throws ReflectiveOperationException {
        // Snackbars left from the previous case are cleared so the wait below matches only this
        // case's message.
        clearSnackbars();
        RegisterActivity register = open();
        // Fields are filled in this order and the rest stay empty, so each case lists only the
        // leading values it needs.
        int[] ids = {R.id.etNickname, R.id.etEmail, R.id.etEmailCheck, R.id.etPassword, R.id.etConfirmPassword};
        for (int i = 0; i < fields.length; i++) type(register, ids[i], fields[i]);
        if (emailCode) register.findViewById(R.id.tvEmailCode).performClick();
        else click(register, "注册");
        waitFor(message, () -> snackbar(register, message));
        // A refused form never starts the email code countdown.
        assertTrue(((TextView) register.findViewById(R.id.tvEmailCode)).isEnabled());
    }

    @Test
    public void theChecksStopARegistrationBeforeAnyRequest() throws ReflectiveOperationException {
        // Each case fails a different check: empty nickname, missing email code, mismatched
        // passwords, and a malformed email on the code button.
        refused("请输入昵称", false);
        refused("请输入邮箱验证码", false, "bob", "bob@example.com");
        refused("两次输入的密码不一致", false, "bob", "bob@example.com", "123456", "secret12", "secret13");
        refused("邮箱格式不正确", true, "bob", "not-an-email");
        // Only the panel's original user exists afterwards, so none of the refused forms
        // registered anyone.
        assertEquals(1, panel.getUsers().size());
    }
}
