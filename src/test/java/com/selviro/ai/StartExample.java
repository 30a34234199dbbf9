/*
 * Runs the module's startup as a host app would, inside Robolectric, in a fixed order:
 * StandInServer first, then FeatureAi init, device id and startAIHome, then the screen that call
 * recorded, then the licence check. The started intent is read back from the shadow application
 * and driven to resumed, and its visible labelled views are printed by a recursive walk. The
 * licence answer comes back through a callback into a one-element array that the polling loop
 * watches while it idles the main looper.
 */
package com.selviro.ai;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubs.server.StandInServer;
import unnamed.UserManager;

/**
 * The start of the module as a host app does it, with Robolectric as the host and the server
 * stand-in as the module's cloud (StandInServer.start points ServerHost at it): init, set the
 * device id, start the AI home, bring the started screen to resumed and print what it shows, then
 * the licence check that the home's features run first, which the licence stand-in refuses.
 * Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void main() throws InterruptedException {
        // Comes before init and the other calls, so any request they make already goes to
        // StandInServer.
        StandInServer.start();
        Application context = RuntimeEnvironment.getApplication();
        FeatureAi.getInstance().init(context);
        FeatureAi.getInstance().setDeviceId("example-device");
        FeatureAi.getInstance().startAIHome();

        // Robolectric records started activities but does not launch them; this pops the first
        // recorded intent, and null means nothing was started through the application.
        Intent started = shadowOf(context).getNextStartedActivity();
        if (started == null) {
            System.out.println("startAIHome opened no screen");
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) classOf(started);
        // setup() runs create, start, postCreate, resume and visible, and the started intent is
        // passed so the activity sees whatever extras startAIHome put in it.
        Activity activity = Robolectric.buildActivity(screen, started).setup().get();
        System.out.println("Screen: " + screen.getSimpleName());
        // Starts from the decor view, so everything in the window is walked, not only the content
        // layout.
        print(activity.getWindow().getDecorView(), "  ");

        // A one-element array, because the anonymous callback can only capture effectively final
        // locals; null means no callback has come yet.
        String[] answer = {null};
        UserManager.getInstance().checkAuth(new UserManager.AuthCallback() {
            @Override
            public void onError(int code, String msg) {
                answer[0] = "error " + code + ": " + msg;
            }

            @Override
            public void onLoginRequired() {
                answer[0] = "login required";
            }

            @Override
            public void onAuthRequired() {
                answer[0] = "refused (not activated): a licence code must be scanned";
            }

            @Override
            public void onActivated() {
                answer[0] = "activated";
            }

            @Override
            public void onPayRequired() {
                answer[0] = "payment required";
            }
        });
        // At most 100 rounds, each a real 100 ms sleep plus 100 ms of main-looper time, so about
        // 10 s of each. Main-thread callbacks only run when the looper is idled. If nothing
        // answers, the line below prints "null".
        for (int i = 0; i < 100 && answer[0] == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("Licence check: " + answer[0]);
    }

    /**
     * Turns the intent's component name back into a class; an intent with no component would throw
     * NullPointerException here, and an unknown name becomes IllegalStateException.
     */
    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Depth-first walk: an invisible or gone view is skipped together with its whole subtree.
     * Every child gets the same indent, so the output is a flat list in tree order, not a nested
     * outline.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view.isClickable() ? "[button] " : "";
            System.out.println(indent + kind + ((TextView) view).getText());
        } else if (view.isClickable() && view.getContentDescription() != null) {
            System.out.println(indent + "[icon] " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
