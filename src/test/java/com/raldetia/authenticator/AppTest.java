/*
 * Base class for the Robolectric tests. It installs AndroidKeyStoreProvider before each test,
 * launches the manifest's launcher activity, unlocks it, and finds views by their visible text or
 * content description. Tests chain tap, type and waitFor; each helper drains the main looper so
 * that pending UI work runs before the next step.
 */
package com.raldetia.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidKeyStoreProvider;

/**
 * Drives the app as a user would: launched from the manifest, unlocked through the credential
 * prompt's result, and tapped by the words on screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The references are 64 lowercase hex characters and the keys are already normalized Base32,
     * so setup() builds values that pass SetupTransfer.parse.
     */
    static final String REF = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef", REF2 = "fedcba9876543210fedcba9876543210fedcba9876543210fedcba9876543210";
    static final String KEY = "JBSWY3DPEHPK3PXP", KEY2 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
    final Application app = RuntimeEnvironment.getApplication();

    @Before public void installKeyStore() { AndroidKeyStoreProvider.install(); }

    static String setup(String label, String key, String ref) { return "DMA1:" + label + ":" + key + ":" + ref; }

    @SuppressWarnings("unchecked")
    ActivityController<MainActivity> launch() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher activity is looked up from the manifest rather than named in code, then
        // cast to MainActivity's type.
        ResolveInfo found = app.getPackageManager().resolveActivity(intent, 0); intent.setClassName(app, found.activityInfo.name);
        return Robolectric.buildActivity((Class<MainActivity>) Class.forName(found.activityInfo.name), intent).setup();
    }
    void unlock(ActivityController<? extends MainActivity> controller) {
        // With the device marked secure, the unlock button starts the credential prompt, and the
        // test waits for that prompt.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        MainActivity activity = controller.get(); tap(activity, "Unlock authenticator");
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // 701 is the prompt's request code; pausing before the result and resuming after it mirror
        // a return from the prompt.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult(); assertEquals(701, prompt.requestCode);
        controller.pause(); shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null); controller.resume();
        // Unlock is done once the unlock button is no longer shown.
        waitFor(() -> view(activity, "Unlock authenticator") == null);
    }
    void addAccount(Activity activity, String label, String key, String ref) {
        tap(activity, "Add account"); tap(activity, "Manual setup");
        type(activity, "Account name", label); type(activity, "Setup key", key); type(activity, "Account reference", ref);
        tap(activity, "Save account"); waitFor(() -> shows(activity, "Review sign-ins"));
    }
    void clip(String text) { app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("setup", text)); }
    /**
     * Returns null when the clipboard is empty or holds no items.
     */
    String clipboard() { ClipData clip = app.getSystemService(ClipboardManager.class).getPrimaryClip(); return clip == null || clip.getItemCount() == 0 ? null : String.valueOf(clip.getItemAt(0).getText()); }

    /**
     * Polls for up to 10 s, running queued main-thread work and sleeping 10 ms between checks, so
     * that work finishing on other threads can post back; a condition still false after that fails
     * the test.
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle(); if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out");
            try { Thread.sleep(10); } catch (InterruptedException x) { throw new AssertionError(x); }
        }
    }
    static List<View> views(Activity activity) {
        List<View> all = new ArrayList<>(); collect(activity.getWindow().getDecorView(), all);
        // Views of dialogs still showing are added after the activity's own views.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) collect(dialog.getWindow().getDecorView(), all);
        return all;
    }
    private static void collect(View view, List<View> all) {
        all.add(view); if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
    }
    static View view(Activity activity, String text) {
        View last = null;
        // Matches exact text or content description among shown views and keeps the last match, so
        // a dialog's view wins over one on the screen behind it.
        for (View view : views(activity)) if (view.isShown() && (text.contentEquals(String.valueOf(view.getContentDescription())) || view instanceof TextView && text.equals(((TextView) view).getText().toString()))) last = view;
        return last;
    }
    static boolean shows(Activity activity, String text) {
        // Unlike view, this checks for contained text, so shows(activity, "1 account") is also
        // true while "21 accounts" is on screen.
        for (View view : views(activity)) if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        return false;
    }
    /**
     * A missing view fails with its text as the message; the looper is drained after the click.
     */
    static void tap(Activity activity, String text) { View view = view(activity, text); assertNotNull(text, view); view.performClick(); shadowOf(Looper.getMainLooper()).idle(); }
    static EditText field(Activity activity, String hint) {
        View label = view(activity, hint); ViewGroup parent = (ViewGroup) label.getParent();
        // The field is taken to be the sibling right after its label, so each form must keep its
        // EditText directly after the hint view.
        return (EditText) parent.getChildAt(parent.indexOfChild(label) + 1);
    }
    static void type(Activity activity, String hint, String value) { field(activity, hint).setText(value); }
    static String message() { AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog(); return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage()); }
}
