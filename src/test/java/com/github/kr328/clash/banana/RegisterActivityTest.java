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

public class RegisterActivityTest extends AppTestBase {
    private RegisterActivity open() {
        MainApplication.Companion.setNewNoticeInfo(new Gson().fromJson(panel.getNotice(), NewNoticeInfo.class));
        return launch(RegisterActivity.class);
    }

    private static void type(RegisterActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static boolean snackbar(RegisterActivity activity, String text) {
        return withText(activity.getWindow().getDecorView(), text) != null;
    }

    @Test
    public void registerWithTheEmailCodeThenLogsInToTheMainScreen() {
        RegisterActivity register = open();
        type(register, R.id.etNickname, "alice");
        type(register, R.id.etEmail, "alice@example.com");
        register.findViewById(R.id.tvEmailCode).performClick();
        waitFor("the code's snackbar", () -> snackbar(register, "验证码发送成功，请查收邮件。"));
        TextView code = register.findViewById(R.id.tvEmailCode);
        assertFalse(code.isEnabled());
        assertEquals("60s", code.getText().toString());

        type(register, R.id.etEmailCheck, panel.getLastEmailCode());
        type(register, R.id.etPassword, "secret12");
        type(register, R.id.etConfirmPassword, "secret12");
        click(register, "注册");
        waitFor("the success dialog", () -> dialogTexts().contains("注册成功，立即登录？"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent next = nextStarted("the main screen");
        assertEquals(AccelerateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alice", ((UserInfo) next.getSerializableExtra("userInfo")).getUsername());
        assertTrue(SPUtils.getInstance().getBoolean("isFirstRegister"));
        assertTrue(register.isFinishing());
    }

    @Test
    public void theChecksStopARegistrationBeforeAnyRequest() {
        RegisterActivity register = open();
        click(register, "注册");
        waitFor("the nickname check", () -> snackbar(register, "请输入昵称"));
        type(register, R.id.etNickname, "bob");
        type(register, R.id.etEmail, "bob@example.com");
        click(register, "注册");
        waitFor("the email code check", () -> snackbar(register, "请输入邮箱验证码"));
        type(register, R.id.etEmailCheck, "123456");
        type(register, R.id.etPassword, "secret12");
        type(register, R.id.etConfirmPassword, "secret13");
        click(register, "注册");
        waitFor("the password check", () -> snackbar(register, "两次输入的密码不一致"));
        type(register, R.id.etEmail, "not-an-email");
        register.findViewById(R.id.tvEmailCode).performClick();
        waitFor("the email format check", () -> snackbar(register, "邮箱格式不正确"));
        assertEquals(1, panel.getUsers().size());
        assertTrue(((TextView) register.findViewById(R.id.tvEmailCode)).isEnabled());
    }
}
