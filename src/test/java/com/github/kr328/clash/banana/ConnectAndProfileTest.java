/*
 * Drives the main screen, reached through openMainScreen from the shared base, to check how the
 * start control, the VPN consent flow and the login and traffic gates decide whether the Clash
 * core runs, and how the subscription profile is imported and kept. The tests read their results
 * from three places: the active profile UUID in ServiceStore, the imported and selection rows
 * through the DAOs, and the running flag and group state reported by Remote and Clash. Because the
 * screen's work runs asynchronously, waitFor polls until a label or dialog shows before anything
 * is checked.
 */
package com.github.kr328.clash.banana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.bananago.abcvpn.R;
import com.github.kr328.clash.banana.model.State;
import com.github.kr328.clash.banana.weight.NewSpeedView;
import com.github.kr328.clash.core.Clash;
import com.github.kr328.clash.remote.Remote;
import com.github.kr328.clash.service.data.ImportedDao;
import com.github.kr328.clash.service.data.Selection;
import com.github.kr328.clash.service.data.SelectionDao;
import com.github.kr328.clash.service.store.ServiceStore;
import com.github.kr328.clash.service.util.FilesKt;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class ConnectAndProfileTest extends MainScreenTestBase {
    /**
     * Reads the active profile UUID fresh on each call, so a test can compare it before and after
     * a profile run.
     */
    private static UUID active() {
        return new ServiceStore(RuntimeEnvironment.getApplication()).getActiveProfile();
    }

    @Test
    public void theSubscriptionIsImportedActivatedAndLoaded() {
        openMainScreen();
        UUID uuid = active();
        // The imported source is the subscription link built from the panel URL and the first
        // user's token, the same form the login reply puts in the user info.
        assertEquals(panel.getUrl() + "/sub/" + panel.getUsers().get(0).getToken(), new ImportedDao().queryByUUID(uuid).getSource());
        // The config file sits under the imported directory in a folder named after the UUID, so
        // its presence shows the download was written.
        assertTrue(FilesKt.getImportedDir(RuntimeEnvironment.getApplication()).toPath()
                .resolve(uuid + "/config.yaml").toFile().isFile());
        // After loading, the main group's selection is the first node, the same one the base waits
        // for in the current line label.
        assertEquals("香港 01", Clash.INSTANCE.queryGroup("节点选择").getNow());
    }

    @Test
    public void startConnectsThenTheNextClickStops() {
        AccelerateActivity main = openMainScreen();
        NewSpeedView start = main.findViewById(R.id.svStart);
        start.performClick();
        // The status label is the signal that the connect flow finished; the running flag is read
        // only after it.
        waitFor("connected", () -> "已连接".equals(text(main, R.id.tvVpnStatus)));
        assertTrue(Remote.INSTANCE.getBroadcasts().getClashRunning());
        assertEquals(State.CONNECTED, start.getCurrentStatus());

        // Traffic used up while connected: the click still stops, as exit relies on it.
        main.getUserInfo().getTraffic().setUsed(main.getUserInfo().getTraffic().getTotal());
        start.performClick();
        waitFor("stopped", () -> "未连接".equals(text(main, R.id.tvVpnStatus)));
        assertFalse(Remote.INSTANCE.getBroadcasts().getClashRunning());
        assertEquals(State.STOPPED, start.getCurrentStatus());
    }

    @Test
    public void theVpnPermissionIsAskedWithRequestCodeOneAndItsGrantStarts() {
        AccelerateActivity main = openMainScreen();
        // A resolvable consent intent set as the prepare result makes VpnService.prepare report
        // that permission is still needed, and the ResolveInfo lets the activity start that intent
        // instead of failing to resolve it.
        Intent consent = new Intent("test.VPN_CONSENT");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "android";
        info.activityInfo.name = "VpnConsent";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(consent, info);
        ShadowVpnService.setPrepareResult(consent);
        main.findViewById(R.id.svStart).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // The screen asks for consent under request code 1, and the core does not start while the
        // answer is pending.
        assertEquals(1, asked.requestCode);
        assertFalse(Remote.INSTANCE.getBroadcasts().getClashRunning());

        // With the prepare result cleared, any later prepare call reports the permission as
        // granted, so the OK result can go on to connect.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        waitFor("connected", () -> "已连接".equals(text(main, R.id.tvVpnStatus)));
    }

    @Test
    public void startNeedsALoginThenTraffic() {
        // Launched without a userInfo extra, the screen has no logged-in user.
        AccelerateActivity guest = launch(AccelerateActivity.class);
        guest.findViewById(R.id.svStart).performClick();
        waitFor("the login prompt", () -> dialogTexts().contains("请先登录"));
        assertFalse(Remote.INSTANCE.getBroadcasts().getClashRunning());

        // Setting used to total on the panel makes the next login return a user with no traffic
        // left.
        panel.getUsers().get(0).setUsed(panel.getUsers().get(0).getTotal());
        AccelerateActivity main = launch(AccelerateActivity.class, new Intent().putExtra("userInfo", logIn("demo@example.com", "demo1234")));
        main.findViewById(R.id.svStart).performClick();
        waitFor("the no-traffic dialog", () -> dialogTexts().contains("您的流量已用完，请购买套餐"));
        assertFalse(Remote.INSTANCE.getBroadcasts().getClashRunning());
    }

    @Test
    public void aSecondRunReactivatesTheSameProfileAndANewLinkPatchesIt() throws Exception {
        AccelerateActivity main = openMainScreen();
        UUID uuid = active();
        String link = panel.getUrl() + "/sub/" + panel.getUsers().get(0).getToken();
        // Running the update block again with the same link reuses the existing profile rather
        // than importing a second one.
        run(c -> new UpdateProfileBlock(link, main, false).invoke(c));
        assertEquals(uuid, active());
        assertEquals(1, new ImportedDao().queryAll().size());

        // A changed link for the same user updates the existing profile's source in place, and the
        // profile count stays at one.
        run(c -> new UpdateProfileBlock(link + "?v=2", main, false).invoke(c));
        assertEquals(link + "?v=2", new ImportedDao().queryByUUID(uuid).getSource());
        assertEquals(1, new ImportedDao().queryAll().size());
    }

    @Test
    public void savedSelectionsThatNoLongerApplyAreDroppedOnLoad() throws Exception {
        AccelerateActivity main = openMainScreen();
        UUID uuid = active();
        // One saved selection names a node the profile has and one names a node it lacks; loading
        // should keep the first and drop the second.
        new SelectionDao().setSelected(uuid, "GLOBAL", "日本 01");
        new SelectionDao().setSelected(uuid, "节点选择", "已下线");
        run(c -> main.startClashCore(c));
        List<String> kept = new SelectionDao().querySelections(uuid).stream()
                .map(it -> it.getProxy() + "=" + it.getSelected()).collect(Collectors.toList());
        assertTrue(kept.stream().anyMatch(it -> it.startsWith("GLOBAL=")));
        assertFalse(kept.contains("节点选择=已下线"));
        // The core's group is checked too, so the stale choice was not applied either.
        assertNotEquals("已下线", Clash.INSTANCE.queryGroup("节点选择").getNow());
    }
}
