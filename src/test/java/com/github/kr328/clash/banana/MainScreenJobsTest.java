/*
 * Exercises the main screen's side jobs against the test panel: the user card and daily notice,
 * check-in with its countdown and optional ad popup, the update check for two distribution
 * channels, the side menu, session expiry and the first-run guide. openWithConfig goes through the
 * splash screen first so the application config is loaded before the main screen opens, while the
 * other tests use openMainScreen directly. setChannelCache writes the cached channel inside
 * ChannelUtils by reflection so that the update flow takes that channel's branch.
 */
package com.github.kr328.clash.banana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bananago.abcvpn.R;
import com.blankj.utilcode.util.SPUtils;
import com.github.kr328.clash.MainApplication;
import com.github.kr328.clash.banana.utils.ChannelUtils;
import com.github.kr328.clash.banana.utils.OkHttpUtils;
import com.github.kr328.clash.design.preference.ApiUrlsKt;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.Unit;

public class MainScreenJobsTest extends MainScreenTestBase {
    private AccelerateActivity openWithConfig() {
        // The splash loads the config; the screen it starts next is consumed and dropped, and the
        // main screen is opened separately with the logged-in user.
        launch(SplashActivity.class);
        waitFor("the config", () -> MainApplication.Companion.getConfig() != null);
        nextStarted("the splash's next screen");
        return openMainScreen();
    }

    static void setChannelCache(String channel) throws Exception {
        // The private static field is set with a null receiver; the update tests pass null at
        // their end to clear the channel they set.
        Field cache = ChannelUtils.class.getDeclaredField("mChannelCache");
        cache.setAccessible(true);
        cache.set(null, channel);
    }

    @Test
    public void infoShowsTheUserThenTheNoticeCanBeSilencedForToday() {
        AccelerateActivity main = openWithConfig();
        // The card labels come from the first user's panel data: level, remaining traffic in GB,
        // expiry date and the account email.
        assertEquals("会员等级: VIP 1", text(main, R.id.tvClass));
        assertEquals("剩余流量: 9.0GB", text(main, R.id.tvTrafficLeft));
        assertEquals("到期时间: 2099-12-31", text(main, R.id.tvExpireTimeLeft));
        assertEquals("用户名: demo@example.com", text(main, R.id.tvUsername));
        waitFor("the notice", () -> dialogTexts().contains("欢迎使用 ABC VPN"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The silence flag is stored under today's date as its key, formatted yyyy-MM-dd in the
        // default locale; a missing key reads as the default true, and once set the key reads
        // false.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        waitFor("no reminder today", () -> !SPUtils.getInstance().getBoolean(today, true));
    }

    @Test
    public void checkInShowsTheServersMessageAndCountsDown() {
        AccelerateActivity main = openMainScreen();
        main.findViewById(R.id.tvSign).performClick();
        // The check-in reply's message counts once it is in the drawn window, even while still
        // animating in.
        waitFor("the check-in message", () -> drawn() && hasText(main.getWindow().getDecorView(), "签到成功，获得了 100MB 流量"));
        assertFalse(main.findViewById(R.id.tvSign).isEnabled());
        // During the countdown the button is disabled and its label shows the seconds left in
        // parentheses.
        assertTrue(text(main, R.id.tvSign).matches("签到 \\(\\d+s\\)"));
        // The saved countdown value is already below 60.
        assertTrue(SPUtils.getInstance().getInt("signTime") < 60);
    }

    /** The shown ad image in any window (the popup has its own). */
    private static View adImage(View view) {
        // Depth-first search for the first view with the ad image id that isShown reports, meaning
        // it and all its ancestors are visible and it is attached to a window.
        if (view.getId() == R.id.ivAdImage && view.isShown()) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = adImage(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static View adImage() {
        // Searches every window's root through WindowManagerGlobal, since the popup lives in a
        // window apart from the activity's own.
        for (View root : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            View found = adImage(root);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theAdPopupComesFirstAndItsClickChecksInAndOpensTheLink() {
        // Giving the check-in notice an image and a link makes the ad popup come up before the
        // check-in.
        JsonObject checkin = panel.getNotice().getAsJsonObject("checkin");
        checkin.addProperty("image", panel.getUrl() + "/ad.png");
        checkin.addProperty("url", "https://ad.example/landing");
        AccelerateActivity main = openMainScreen();
        // The click waits until the notice info is loaded, since the popup's image and link come
        // from it.
        waitFor("the notice", () -> MainApplication.Companion.getNewNoticeInfo() != null);
        main.findViewById(R.id.tvSign).performClick();
        waitFor("the ad", () -> drawn() && adImage() != null);
        // Clicking the ad opens its link in a view intent and also performs the check-in, whose
        // message follows.
        adImage().performClick();
        assertEquals("https://ad.example/landing", nextStarted("the ad's link").getDataString());
        waitFor("the check-in message", () -> drawn() && hasText(main.getWindow().getDecorView(), "签到成功，获得了 100MB 流量"));
    }

    @Test
    public void aNewerReleaseIsDownloadedAndHandedToTheInstaller() throws Exception {
        // The official channel downloads the package itself, unlike the google channel in the next
        // test.
        setChannelCache("official");
        JsonObject release = panel.getNotice().getAsJsonObject("release");
        // Release version 2 is treated as newer than the installed build.
        release.addProperty("version", 2);
        release.addProperty("download", panel.getUrl() + "/download/app.apk");
        AccelerateActivity main = openMainScreen();
        main.findViewById(R.id.tvCheckUpdate).performClick();
        waitFor("the update dialog", () -> dialogTexts().contains("版本更新"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download is saved in the update folder of the external cache, named after the app
        // and the release version.
        File apk = new File(main.getExternalCacheDir(), "update/ABC VPN_2.apk");
        Intent install = nextStarted("the installer");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The panel serves 10000 bytes, so the exact length shows the file was written in full
        // before the installer was started.
        assertEquals(10000, apk.length());
        setChannelCache(null);
    }

    @Test
    public void theGoogleChannelGetsTheMarketLinkInstead() throws Exception {
        setChannelCache("google");
        panel.getNotice().getAsJsonObject("release").addProperty("version", 2);
        AccelerateActivity main = openMainScreen();
        // Calls checkUpdate directly with true instead of clicking the update label.
        main.checkUpdate(true);
        waitFor("the update dialog", () -> dialogTexts().contains("版本更新"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The market link carries the application id instead of a download URL.
        assertEquals("market://details?id=com.bananago.abcvpn", nextStarted("the market").getDataString());
        setChannelCache(null);
    }

    @Test
    public void theSideMenuBuildsTheNavLinksAndExitLogsOut() {
        AccelerateActivity main = openWithConfig();
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START);
        LinearLayout nav = main.findViewById(R.id.llFlexible);
        // The nav links are added as children of the flexible container, and the test panel
        // supplies two.
        waitFor("the nav links", () -> drawn() && nav.getChildCount() == 2);
        click(main, "使用教程");
        Intent page = nextStarted("the nav page");
        // A nav page gets its URL through the url extra.
        assertEquals(panel.getUrl() + "/doc", page.getStringExtra("url"));

        // Exit clears the saved uid and returns to the splash screen with the flag that sends it
        // straight to login.
        click(main, "退出登录");
        Intent splash = nextStarted("the splash");
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("skip_to_login_page", false));
        assertEquals("", SPUtils.getInstance().getString("cookie_uid"));
    }

    @Test
    public void anExpiredSessionAsksToLogInAgainAndAnUnreadableUserInfoIsAnError() {
        // A 401 reply on the user path is treated as an expired session.
        panel.getReplies().put("/v1/user", new Pair<>(401, ""));
        AccelerateActivity main = openMainScreen();
        waitFor("the relogin dialog", () -> dialogTexts().contains("登录已失效，请重新登录"));

        // An empty 200 body cannot be parsed, so the callback's error hook runs; the lambda
        // returns Unit.INSTANCE because the hook is a Kotlin function.
        panel.getReplies().put("/v1/user", new Pair<>(200, ""));
        AtomicBoolean error = new AtomicBoolean();
        OkHttpUtils.INSTANCE.getDataAsynFromNet(ApiUrlsKt.getUserInfoUrl(), new UserInfoCallback(main, () -> {
            error.set(true);
            return Unit.INSTANCE;
        }, main));
        waitFor("the error callback", error::get);
    }

    @Test
    public void theFirstRunGuideStepsThroughTheControlsAndEnds() {
        AccelerateActivity main = openMainScreen();
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // The guide is an overlay added to the decor view, so the child count rises by one while
        // it runs and drops back to this value when it ends.
        int before = decor.getChildCount();
        SPUtils.getInstance().put("isFirstRegister", true);
        // The focus callback starts the guide when the first-register flag is set and clears the
        // flag at once, so the guide runs a single time.
        main.onWindowFocusChanged(true);
        assertFalse(SPUtils.getInstance().getBoolean("isFirstRegister"));
        assertEquals(before + 1, decor.getChildCount());
        // The tips in the order the guide shows them; clicking a tip's parent view moves to the
        // next one.
        String[] tips = {"点击这里一键连接", "点击这里选择线路", "每日签到领取流量", "点击这里购买套餐", "这里有推荐网站",
                "邀请好友获得返利", "打开侧边菜单", "在这里切换代理模式", "随时可以重新查看帮助"};
        for (String tip : tips) {
            waitFor(tip, () -> drawn() && withText(decor, tip) != null);
            TextView shown = (TextView) withText(decor, tip);
            ((ViewGroup) shown.getParent()).performClick();
        }
        waitFor("the guide to end", () -> drawn() && decor.getChildCount() == before);
        assertNull(withText(decor, "随时可以重新查看帮助"));
        // Once the guide ends, each control it pointed at must be enabled.
        for (int id : new int[]{R.id.svStart, R.id.llLine, R.id.tvSign, R.id.ivMenu, R.id.tvProxyMode}) {
            assertTrue(main.getResources().getResourceEntryName(id), main.findViewById(id).isEnabled());
        }
    }
}
