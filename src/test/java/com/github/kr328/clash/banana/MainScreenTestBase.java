package com.github.kr328.clash.banana;

import android.content.Intent;
import android.widget.TextView;

import com.bananago.abcvpn.R;
import com.github.kr328.clash.banana.model.UserInfo;


/** A logged-in main screen whose subscription profile has been imported and loaded. */
public abstract class MainScreenTestBase extends AppTestBase {
    protected AccelerateActivity openMainScreen() {
        UserInfo user = logIn("demo@example.com", "demo1234");
        AccelerateActivity main = launch(AccelerateActivity.class, new Intent().putExtra("userInfo", user));
        waitFor("the profile's node", () -> "香港 01".equals(text(main, R.id.tvCurLine)));
        return main;
    }

    protected static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
