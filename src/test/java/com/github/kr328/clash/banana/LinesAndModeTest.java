/*
 * Covers picking a line on the lines screen and switching the proxy mode, and how each choice
 * reaches the saved preferences, the main screen's labels and the Clash core. Each flow starts
 * with a click on the main screen and reads the activity it asked for from Robolectric's
 * started-for-result record. The test then launches that activity by hand with the same intent and
 * feeds its result back through receiveResult, because Robolectric does not pass results between
 * activities on its own.
 */
package com.github.kr328.clash.banana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bananago.abcvpn.R;
import com.blankj.utilcode.util.SPUtils;
import com.github.kr328.clash.MainApplication;
import com.github.kr328.clash.core.Clash;
import com.github.kr328.clash.core.model.TunnelState;
import com.github.kr328.clash.service.data.Selection;
import com.github.kr328.clash.service.data.SelectionDao;
import com.github.kr328.clash.service.store.ServiceStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.stream.Collectors;

public class LinesAndModeTest extends MainScreenTestBase {
    /**
     * Finds a label by its text anywhere in the window and clicks its parent, because the
     * clickable row is the label's container; a missing label fails with the screen's texts in the
     * message.
     */
    private static void clickItem(Activity activity, String text) {
        View label = withText(activity.getWindow().getDecorView(), text);
        if (label == null) throw new AssertionError("no item " + text + " in " + screenTexts(activity));
        ((View) label.getParent()).performClick();
    }

    /**
     * The request slot is a one-element array so the caller also gets the started-for-result
     * record, which it needs later to deliver the result.
     */
    private LinesActivity openLines(AccelerateActivity main, ShadowActivity.IntentForResult[] request) {
        // The line control is clicked only after the application's online status is set.
        waitFor("the online status", () -> MainApplication.Companion.getOnline() != null);
        main.findViewById(R.id.llLine).performClick();
        request[0] = shadowOf(main).getNextStartedActivityForResult();
        // Request code 0 marks the lines screen; the mode screen uses 4.
        assertEquals(0, request[0].requestCode);
        LinesActivity lines = launch(LinesActivity.class, request[0].intent);
        // The list counts as ready once the refresh-success message is drawn, not as soon as the
        // activity starts.
        waitFor("the refreshed lines", () -> drawn() && hasText(lines.getWindow().getDecorView(), "线路更新成功"));
        return lines;
    }

    @Test
    public void chosenLineIsSelectedAndShownOnTheMainScreen() {
        AccelerateActivity main = openMainScreen();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        LinesActivity lines = openLines(main, request);
        RecyclerView list = lines.findViewById(R.id.rvLines);
        // Three lines, whose row texts include each node's name and its tag, such as the VIP-only
        // tag on the third.
        assertEquals(3, list.getAdapter().getItemCount());
        List<String> shown = texts(list);
        assertTrue(shown.toString(), shown.containsAll(List.of("香港 01", "流畅", "日本 01", "美国 VIP", "仅限VIP")));

        clickItem(lines, "日本 01");
        // Choosing a line finishes the screen, and the core already holds the new selection before
        // the main screen gets the result.
        waitFor("the line's result", lines::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(lines).getResultCode());
        assertEquals("日本 01", Clash.INSTANCE.queryGroup("节点选择").getNow());
        // Delivering the lines screen's result intent is what updates the main screen label and
        // the saved current node name.
        shadowOf(main).receiveResult(request[0].intent, Activity.RESULT_OK, shadowOf(lines).getResultIntent());
        assertEquals("日本 01", text(main, R.id.tvCurLine));
        assertEquals("日本 01", SPUtils.getInstance().getString("curNodeName"));
    }

    @Test
    public void aVipOnlyLineOffersTheUpgrade() {
        LinesActivity lines = openLines(openMainScreen(), new ShadowActivity.IntentForResult[1]);
        clickItem(lines, "美国 VIP");
        // A VIP-only line opens the upgrade dialog and leaves the core's selection on the first
        // node.
        waitFor("the VIP dialog", () -> dialogTexts().contains("仅限VIP"));
        assertEquals("香港 01", Clash.INSTANCE.queryGroup("节点选择").getNow());
    }

    @Test
    public void globalModeIsSavedAndFollowedByTheLabelAndTheCore() {
        AccelerateActivity main = openMainScreen();
        // Calls the click handler directly with the mode label as its view.
        main.onProxyModeClick(main.findViewById(R.id.tvProxyMode));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(4, request.requestCode);
        ProxyModeActivity mode = launch(ProxyModeActivity.class, request.intent);
        clickItem(mode, "全局模式");
        // The mode preference is written at click time, before the screen finishes; 1 is global
        // mode and 0 is rule mode, as the last test uses.
        assertEquals(1, SPUtils.getInstance().getInt("proxyMode"));
        waitFor("the mode's result", mode::isFinishing);
        // Only the mode screen's result code is passed on, with no data intent.
        shadowOf(main).receiveResult(request.intent, shadowOf(mode).getResultCode(), null);
        // The core changes mode asynchronously, so the tunnel state is polled.
        waitFor("the global mode", () -> Clash.INSTANCE.queryTunnelState().getMode() == TunnelState.Mode.Global);
        assertTrue(text(main, R.id.tvProxyMode).endsWith("全局模式"));
    }

    @Test
    public void globalIsPatchedFirstInRuleModeAndLastOtherwise() throws Exception {
        AccelerateActivity main = openMainScreen();
        SelectionDao selections = new SelectionDao();
        java.util.UUID uuid = new ServiceStore(RuntimeEnvironment.getApplication()).getActiveProfile();
        // Both saved selections are cleared first, so the query afterwards shows only the rows
        // this call writes.
        selections.removeSelections(uuid, List.of("GLOBAL", "节点选择"));
        // With mode 0, GLOBAL must be saved before the group.
        SPUtils.getInstance().put("proxyMode", 0);
        run(c -> main.setGroupSelected("节点选择", "日本 01", c));
        assertEquals(List.of("GLOBAL", "节点选择"), selections.querySelections(uuid).stream().map(Selection::getProxy).collect(Collectors.toList()));

        selections.removeSelections(uuid, List.of("GLOBAL", "节点选择"));
        // With mode 1, the group comes first and GLOBAL last.
        SPUtils.getInstance().put("proxyMode", 1);
        run(c -> main.setGroupSelected("节点选择", "香港 01", c));
        assertEquals(List.of("节点选择", "GLOBAL"), selections.querySelections(uuid).stream().map(Selection::getProxy).collect(Collectors.toList()));
    }
}
