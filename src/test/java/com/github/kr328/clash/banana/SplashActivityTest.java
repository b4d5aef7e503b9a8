package com.github.kr328.clash.banana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.bananago.abcvpn.R;
import com.github.kr328.clash.MainApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SplashActivityTest extends AppTestBase {
    @Test
    public void splashShowsItsViewsThenOpensTheMainScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("v1.0.0", ((TextView) splash.findViewById(R.id.tvVersion)).getText().toString());
        assertTrue(splash.findViewById(R.id.tvSkip).isShown());

        waitFor("the next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AccelerateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("欢迎使用 ABC VPN", MainApplication.Companion.getNewNoticeInfo().getAnnounce());
        waitFor("the config", () -> MainApplication.Companion.getConfig() != null);
    }
}
