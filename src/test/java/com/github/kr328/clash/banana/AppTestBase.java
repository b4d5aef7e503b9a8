package com.github.kr328.clash.banana;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.SPUtils;
import com.github.kr328.clash.MainApplication;
import com.github.kr328.clash.banana.model.UserInfo;
import com.github.kr328.clash.banana.utils.OkHttpUtils;
import com.github.kr328.clash.design.preference.ApiUrlsKt;
import com.github.kr328.clash.remote.Remote;
import com.github.kr328.clash.service.StatusProvider;
import com.github.kr328.clash.util.ServiceKt;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;

import okhttp3.Call;
import okhttp3.Response;
import panel.PanelServer;

/** Starts the panel stand-in on a free port and points the app's domain setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected PanelServer panel;

    @Before
    public void startPanel() throws ReflectiveOperationException {
        panel = new PanelServer(0).start();
        SPUtils.getInstance().clear(true);
        pointDomainAt(panel.getUrl());
        // The app's singletons outlive the application Robolectric makes for each test.
        MainApplication.Companion.setNewNoticeInfo(null);
        MainApplication.Companion.setConfig(null);
        MainApplication.Companion.setOnline(null);
        StatusProvider.INSTANCE.setServiceRunning(false);
        Remote.INSTANCE.getBroadcasts().setClashRunning(false);
        // The VPN permission is granted unless a test asks for the consent screen.
        ShadowVpnService.setPrepareResult(null);
        clearSnackbars();
    }

    /**
     * Forgets the current snackbar. One left by an earlier test or screen would hold back the
     * next, which waits only weakly held and is lost if a collection comes first.
     */
    protected static void clearSnackbars() throws ReflectiveOperationException {
        Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
    }

    /** Logs in through the app's own request, which saves the cookies; returns the user. */
    public UserInfo logIn(String email, String password) {
        Map<String, String> form = new HashMap<>();
        form.put("username", email);
        form.put("password", password);
        AtomicReference<String> body = new AtomicReference<>();
        OkHttpUtils.INSTANCE.postDataAsynToNet(ApiUrlsKt.getLoginUrl(), form, new OkHttpUtils.MyNetCall() {
            @Override
            public void failed(Call call, IOException e) {
                body.set("");
            }

            @Override
            public void success(Response response, String result) {
                body.set(result);
            }
        }, true);
        waitFor("the login", () -> body.get() != null);
        return new Gson().fromJson(JsonParser.parseString(body.get()).getAsJsonObject().get("data"), UserInfo.class);
    }

    @After
    public void stopPanel() throws InterruptedException {
        // Destroying the activities cancels their coroutines before the next test's app starts.
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        // A profile call already running for them ends here, not in the next test's storage.
        run(c -> ServiceKt.withProfile((manager, k) -> Unit.INSTANCE, c));
        panel.stop();
    }

    /** Runs a suspend call of the app to its end. */
    protected static <T> T run(Function1<Continuation<? super T>, Object> call) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> call.invoke(continuation));
    }

    private final List<ActivityController<?>> controllers = new ArrayList<>();

    /** Creates, starts and resumes the activity with that intent. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent());
    }

    /** The domain setting that SplashActivity reads: curDomain, domains and domainsIndex. */
    public static void pointDomainAt(String url) {
        SPUtils.getInstance().put("curDomain", url, true);
        SPUtils.getInstance().put("domains", "[\"" + url + "\"]", true);
        SPUtils.getInstance().put("domainsIndex", 0, true);
    }

    /** Runs the main looper, its clock moving with real time, until the condition holds; fails after 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Draws a frame of every window, which moves slides and animations on as a screen would. */
    public static boolean drawn() {
        for (View decor : WindowManagerGlobal.getInstance().getWindowViews()) {
            decor.draw(new Canvas(Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888)));
        }
        return true;
    }

    /** The texts of the shown TextViews under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The shown view under root whose text is text. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether a view under view has that text, shown or still sliding in (as a snackbar does). */
    public static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Clicks the shown view with that text in the activity. */
    public static void click(Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view with text " + text + " in " + screenTexts(activity));
        view.performClick();
    }

    /** Waits for the activity the app starts next and returns its intent. */
    public static Intent nextStarted(String what) {
        waitFor(what, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The text of the latest toast, shown through utilcode's ToastUtils or Toast itself. */
    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        return toast.getView() != null ? String.join(" ", texts(toast.getView())) : ShadowToast.getTextOfLatestToast();
    }

    public static List<String> screenTexts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the latest dialog while it shows, else an empty list. */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
    }
}
