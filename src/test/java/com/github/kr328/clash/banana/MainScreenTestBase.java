package com.github.kr328.clash.banana;

import android.content.Intent;
import android.widget.TextView;

import com.bananago.abcvpn.R;
import com.github.kr328.clash.banana.model.UserInfo;

import kotlin.Pair;
import kotlinx.coroutines.JobKt;


/** A logged-in main screen whose subscription profile has been imported and loaded. */
public abstract class MainScreenTestBase extends AppTestBase {
    /**
     * Logs in the demo user, opens the main screen and returns only after the profile is loaded
     * and the screen's coroutines are done.
     */
    protected AccelerateActivity openMainScreen() {
        UserInfo user = logIn("demo@example.com", "demo1234");
        // The refresh on resume would start a second profile run alongside the screen's first one
        // and race it; a reply without a user (unless the test set one) keeps it from starting.
        panel.getReplies().putIfAbsent("/v1/user", new Pair<>(200, "{\"code\":500}"));
        AccelerateActivity main = launch(AccelerateActivity.class, new Intent().putExtra("userInfo", user));
        waitFor("the profile's node", () -> "香港 01".equals(text(main, R.id.tvCurLine)));
        // The run goes on to select the node it shows; a test starts when the screen's work ends.
        waitFor("the screen's first run", () -> !JobKt.getJob(main.getCoroutineContext()).getChildren().iterator().hasNext());
        return main;
    }

    /**
     * The view with that id is cast to TextView, so it must be one.
     */
    protected static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
