package com.github.kr328.clash.banana;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.bananago.abcvpn.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The README's start command (not part of the test run): the manifest's application starts
 * SplashActivity against the panel stand-in; every activity the app then starts is followed,
 * and each screen reached is printed (its visible texts, open dialog and last toast) and saved as
 * a PNG under target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        System.out.println("panel stand-in at " + panel.getUrl());
        // -Dlogin=email:password starts at the login page and logs in there.
        String login = System.getProperty("login", "");
        Intent start = new Intent().putExtra("skip_to_login_page", !login.isEmpty());
        Activity activity = launch(SplashActivity.class, start);
        for (int screen = 1; screen <= 6 && activity != null; screen++) {
            show(screen, activity);
            if (activity instanceof LoginActivity && !login.isEmpty()) {
                ((EditText) activity.findViewById(R.id.etPhone)).setText(login.substring(0, login.indexOf(':')));
                ((EditText) activity.findViewById(R.id.etPassword)).setText(login.substring(login.indexOf(':') + 1));
                System.out.println("typed " + login + ", clicking 登录");
                activity.findViewById(R.id.tvLogin).performClick();
            }
            Intent next = nextActivity();
            if (next == null) break;
            activity = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        }
    }

    /** The next activity the app starts within 10 s, or null. */
    private static Intent nextActivity() {
        try {
            waitFor("the next screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        } catch (AssertionError e) {
            return null;
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void show(int screen, Activity activity) throws IOException {
        // Lets the screen's requests answer before it is printed.
        long end = System.currentTimeMillis() + 3000;
        waitFor("the screen to settle", () -> System.currentTimeMillis() > end);
        String name = activity.getClass().getSimpleName();
        System.out.println("=== screen " + screen + ": " + name);
        System.out.println("texts: " + screenTexts(activity));
        System.out.println("dialog: " + dialogTexts());
        System.out.println("toast: " + toastText());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + screen + "-" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png: " + file.getAbsolutePath());
    }
}
