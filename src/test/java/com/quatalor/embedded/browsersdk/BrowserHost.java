/*
 * Acts as the browser that embeds the SDK. The constructor initialises the SDK on a plain
 * Robolectric activity, and fillIntent builds the extras FESDKMainActivity reads. The static
 * helpers open activities, tap views, type PINs and collect text from view trees. Every helper
 * that causes UI work calls TestServer.idle afterwards, so callers can assert straight away.
 * awaitRows waits on a condition instead, because the rows depend on work that a single idle may
 * not finish.
 */
package com.quatalor.embedded.browsersdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatalor.TestServer;
import com.quatalor.browsersdk.Fillr;
import com.quatalor.browsersdk.model.FillrBrowserProperties;
import com.quatalor.core.R;
import com.quatalor.embedded.browsersdk.activity.FESDKMainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the browser that embeds the SDK: sets it up, opens FESDKMainActivity as a browser does and
 * taps through its screens.
 */
public class BrowserHost {

    /**
     * Three fields with pop ids 1 to 3: first name, e-mail, and a card number recognised by its
     * autocomplete hint.
     */
    public static final String FORM = "{\"domain\":\"shop.example\",\"fields\":["
            + "{\"pop_id\":1,\"name\":\"first_name\",\"label\":\"First name\",\"type\":\"text\"},"
            + "{\"pop_id\":2,\"name\":\"email\",\"label\":\"E-mail\",\"type\":\"email\"},"
            + "{\"pop_id\":3,\"name\":\"pan\",\"label\":\"Card number\",\"type\":\"text\",\"autocomplete\":\"cc-number\"}]}";

    /**
     * The activity that initialise ran on. Tests use it as the Context for preferences and stores,
     * and as the parent of every intent they build.
     */
    public final Activity browser;

    public BrowserHost() {
        browser = Robolectric.buildActivity(Activity.class).setup().get();
        // The browser name given here is the one the fill screen's more-info dialog later shows.
        Fillr.getInstance().initialise(browser, "dev-key", "secret", new FillrBrowserProperties("Example Browser"));
    }

    /** The intent a browser sends for a page's form. */
    public Intent fillIntent(String form) {
        // The devkey and secretkey extras match the keys passed to initialise. The additionalinfo
        // extra carries an analytics user id, and tests remove it or the devkey to cover those
        // cases.
        return new Intent(browser, FESDKMainActivity.class)
                .putExtra("com.quatalor.jsonfields", form)
                .putExtra("com.quatalor.devkey", "dev-key")
                .putExtra("com.quatalor.secretkey", "secret")
                .putExtra("com.quatalor.sdkpackage", "com.quatalor.core")
                .putExtra("com.quatalor.sdkversion", Fillr.SDK_VERSION)
                .putExtra("com.quatalor.additionalinfo", "{\"sdk_analytics_user_id\":\"user-1\"}");
    }

    public static ActivityController<FESDKMainActivity> open(Intent intent) {
        ActivityController<FESDKMainActivity> controller = Robolectric.buildActivity(FESDKMainActivity.class, intent);
        // setup runs the create, start and resume steps. idle then lets posted work finish, so the
        // returned activity already shows its first dialog or screen.
        controller.setup();
        TestServer.idle();
        return controller;
    }

    public static void tap(View root, int id) {
        View view = root.findViewById(id);
        if (view == null) {
            // A missing id fails with the id in the message, rather than as a NullPointerException
            // on performClick.
            throw new AssertionError("no view " + id);
        }
        view.performClick();
        TestServer.idle();
    }

    public static void tapInDialog(int id) {
        // Always acts on the most recent dialog, so the caller must make sure the dialog it means
        // was shown last. With no dialog at all this throws NullPointerException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap(dialog.getWindow().getDecorView(), id);
    }

    /** Taps the digits on the PIN keypad. */
    public static void typePin(Activity activity, String pin) {
        typePin(activity.findViewById(R.id.frontViewFrame), pin);
    }

    /** Taps the digits on the PIN keypad under the view. */
    public static void typePin(View pinScreen, String pin) {
        int[] keys = {R.id.keypadButton0, R.id.keypadButton1, R.id.keypadButton2, R.id.keypadButton3, R.id.keypadButton4,
                R.id.keypadButton5, R.id.keypadButton6, R.id.keypadButton7, R.id.keypadButton8, R.id.keypadButton9};
        for (char digit : pin.toCharArray()) {
            // digit - '0' turns each character into its key index, so "2580" taps keys 2, 5, 8 and
            // 0. A non-digit character falls outside the array and throws.
            tap(pinScreen, keys[digit - '0']);
        }
        TestServer.idle();
    }

    /** Waits for the approve screen's rows and returns the text they show. */
    public static String awaitRows(Activity activity) throws InterruptedException {
        // Ready means the container exists, has at least one child and is shown. It can exist
        // empty, or sit hidden behind the PIN screen before the profile opens.
        TestServer.awaitMain(() -> {
            ViewGroup rows = activity.findViewById(R.id.main_container);
            return rows != null && rows.getChildCount() > 0 && rows.isShown();
        });
        return text(activity.findViewById(R.id.main_container));
    }

    /** All text under the view, one piece a line. */
    public static String text(View view) {
        StringBuilder text = new StringBuilder();
        // Only each view's own visibility is checked. A visible TextView inside a hidden parent is
        // still read.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** The first view under root whose text is the given one. */
    public static TextView find(View root, String text) {
        // Depth-first, children in order, matching on the whole text; a partial match gives null.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view under root of the given type. */
    public static View find(View root, Class<? extends View> type) {
        // The root itself counts, and subclasses of the type match through isInstance.
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the PIN screen that the caller started for a result, typing the PINs, and hands its result back. */
    public static void runPinScreen(Activity caller, String... pins) {
        Intent started = shadowOf(caller).getNextStartedActivity();
        // The caller must have just started FESDKMainActivity; any other started intent fails the
        // test, and none at all throws NullPointerException.
        if (!FESDKMainActivity.class.getName().equals(started.getComponent().getClassName())) {
            throw new AssertionError("started " + started);
        }
        FESDKMainActivity pinScreen = open(started).get();
        // PINs are typed in the order given, so a create flow passes the same PIN twice.
        for (String pin : pins) {
            typePin(pinScreen, pin);
        }
        // Hands the PIN screen's code and intent to the caller as its activity result, then idles
        // so the caller can react.
        shadowOf(caller).receiveResult(started, shadowOf(pinScreen).getResultCode(), shadowOf(pinScreen).getResultIntent());
        TestServer.idle();
    }
}
