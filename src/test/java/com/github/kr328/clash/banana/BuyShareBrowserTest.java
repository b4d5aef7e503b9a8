package com.github.kr328.clash.banana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.bananago.abcvpn.R;
import com.github.kr328.clash.MainApplication;
import com.github.kr328.clash.banana.model.NewNoticeInfo;
import com.github.kr328.clash.banana.weight.ShareDialog;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import kotlin.Pair;

public class BuyShareBrowserTest extends AppTestBase {
    @Test
    public void anOrderOpensItsPaymentPageThenShowsTheUnpaidResult() {
        logIn("demo@example.com", "demo1234");
        MainApplication.Companion.setNewNoticeInfo(new Gson().fromJson(panel.getNotice(), NewNoticeInfo.class));
        PayActivity pay = launch(PayActivity.class);
        RecyclerView shop = pay.findViewById(R.id.rvShopInfo);
        waitFor("the shop list", () -> shop.getAdapter().getItemCount() == 3 && withText(shop, "季付套餐") != null);
        List<String> shown = texts(shop);
        assertTrue(shown.toString(), shown.containsAll(List.of("¥30.00", "30元", "9折购", "27元", "8折购,20%OFF")));
        assertTrue(shown.toString(), shown.contains("支持所有当前主流的平台系统，您可以在几乎任何设备上使用"));

        click(pay, "立即购买");
        Dialog buy = ShadowDialog.getLatestDialog();
        List<String> types = texts(buy.getWindow().getDecorView());
        assertTrue(types.containsAll(List.of("支付宝", "微信支付")));
        assertFalse(types.contains("信用卡") || types.contains("虚拟货币"));
        ((View) withText(buy.getWindow().getDecorView(), "支付宝").getParent()).performClick();

        waitFor("the payment page", () -> shadowOf(pay).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult page = shadowOf(pay).getNextStartedActivityForResult();
        assertEquals(0, page.requestCode);
        assertTrue(page.intent.getStringExtra("url").startsWith(panel.getUrl() + "/pay/"));
        assertTrue(page.intent.getStringExtra("url").endsWith("?type=alipay"));

        shadowOf(pay).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        waitFor("the order result", () -> "订单未支付".equals(toastText()));

        panel.getReplies().put("/v1/result", new Pair<>(200, "<html>"));
        shadowOf(pay).receiveResult(page.intent, Activity.RESULT_CANCELED, null);
        waitFor("the unreadable result logged", () -> ShadowLog.getLogsForTag("PayActivity").stream().anyMatch(log -> log.msg.startsWith("failed:")));
    }

    @Test
    public void shareShowsTheInviteCodeCopiesItAndOffersTheShareTargets() {
        logIn("demo@example.com", "demo1234");
        ShareActivity share = launch(ShareActivity.class);
        String code = "INV" + panel.getUsers().get(0).getToken().substring(0, 6);
        waitFor("the invite code", () -> ("邀请码\n" + code).equals(((android.widget.TextView) share.findViewById(R.id.tvInviteCode)).getText().toString()));
        assertTrue(share.findViewById(R.id.tvEmptyInfo).isShown());
        assertFalse(share.findViewById(R.id.rvShareInfo).isShown());

        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        share.findViewById(R.id.tvCopyInviateCode).performClick();
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        share.findViewById(R.id.ivShare).performClick();
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("邀请您使用 ABC VPN"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareDialog);
        assertEquals(List.of("微信", "QQ", "微博"), texts(dialog.getWindow().getDecorView()));
        withText(dialog.getWindow().getDecorView(), "微信").performClick();
        waitFor("the missing app's toast", () -> "微信未安装".equals(toastText()));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aFailedFirstLoadClosesTheSharePage() {
        panel.stop();
        ShareActivity share = launch(ShareActivity.class);
        waitFor("the share page to close", share::isFinishing);
    }

    @Test
    public void theBrowserLoadsThePageWithTheMatchingLoginCookiesAndClosesOnRocketClose() {
        logIn("demo@example.com", "demo1234");
        String url = panel.getUrl() + "/user/shop";
        BrowserActivity browser = launch(BrowserActivity.class, new Intent().putExtra("url", url));
        WebView web = browser.findViewById(R.id.webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(url);
        assertTrue(cookies, cookies.contains("key=" + panel.getUsers().get(0).getToken()));
        assertTrue(cookies.contains("uid=1"));

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "rocket://close");
        waitFor("the browser to close", browser::isFinishing);
    }

    @Test
    public void aBrowserWithoutUrlCloses() {
        BrowserActivity browser = launch(BrowserActivity.class);
        waitFor("the browser to close", browser::isFinishing);
    }
}
