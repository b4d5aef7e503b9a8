/*
 * Robolectric tests that launch SplashActivity and check where it goes next, depending on the
 * domains cached in SPUtils and on what the panel at panel.getUrl() answers. Each test seeds or
 * clears the SPUtils keys curDomain and domains before launch, because the splash reads them when
 * it starts, and then checks the outcome through nextStarted or waitFor. The cases are the normal
 * path to AccelerateActivity, skipping an unreachable domain, skipping a domain that answers with
 * an HTML page, and the init-error dialog when nothing is cached.
 */
package com.github.kr328.clash.banana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bananago.abcvpn.R;
import com.blankj.utilcode.util.SPUtils;
import com.github.kr328.clash.MainApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import kotlin.Pair;

public class SplashActivityTest extends AppTestBase {
    @Test
    public void splashShowsItsViewsThenOpensTheMainScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        SplashActivity splash = launch(SplashActivity.class);
        assertEquals("v1.0.0", ((TextView) splash.findViewById(R.id.tvVersion)).getText().toString());
        assertTrue(splash.findViewById(R.id.tvSkip).isShown());

        Intent next = nextStarted("the next screen");
        assertEquals(AccelerateActivity.class.getName(), next.getComponent().getClassName());
        // The expected announce text is the panel's default notice, so this shows the splash read
        // the notice from the panel.
        assertEquals("欢迎使用 ABC VPN", MainApplication.Companion.getNewNoticeInfo().getAnnounce());
        waitFor("the config", () -> MainApplication.Companion.getConfig() != null);
    }

    @Test
    public void aDeadDomainIsSkippedForTheNextOneOfTheList() {
        // Port 1 on the loopback address is expected to refuse the connection, which makes this
        // the dead first entry of the list.
        String dead = "http://127.0.0.1:1";
        SPUtils.getInstance().put("curDomain", dead, true);
        SPUtils.getInstance().put("domains", "[\"" + dead + "\",\"" + panel.getUrl() + "\"]", true);
        launch(SplashActivity.class);

        Intent next = nextStarted("the main screen");
        assertEquals(AccelerateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(panel.getUrl(), SPUtils.getInstance().getString("curDomain"));
        assertEquals(2, SPUtils.getInstance().getInt("domainsIndex"));
    }

    @Test
    public void aDomainAnsweringAPageIsSkippedForTheNextOne() {
        String parked = panel.getUrl() + "/parked";
        // The panel checks its replies map before any served path, so the notice path under
        // /parked answers an HTML page with status 200 instead of JSON.
        panel.getReplies().put("/parked/api/v2/public", new Pair<>(200, "<html><body>parked</body></html>"));
        SPUtils.getInstance().put("curDomain", parked, true);
        SPUtils.getInstance().put("domains", "[\"" + parked + "\",\"" + panel.getUrl() + "\"]", true);
        launch(SplashActivity.class);

        assertEquals(AccelerateActivity.class.getName(), nextStarted("the main screen").getComponent().getClassName());
        assertEquals(panel.getUrl(), SPUtils.getInstance().getString("curDomain"));
    }

    @Test
    public void unreachableEntrancesWithoutACachedDomainShowTheInitErrorThatCloses() {
        // Clearing every key leaves no cached domain to fall back on.
        SPUtils.getInstance().clear(true);
        SplashActivity splash = launch(SplashActivity.class, new Intent().putExtra("skip_to_login_page", true));
        waitFor("the init error", () -> dialogTexts().contains("初始化失败，请检查网络后重试"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the splash to close", splash::isFinishing);
        // Closing the error dialog only finishes the splash; no other activity is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
