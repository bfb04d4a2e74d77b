/*
 * Tests adding, refusing and removing accounts through the unlocked app, driven by on-screen text
 * with AppTest's helpers. Each test launches and unlocks afresh and checks stored results by
 * reading the Vault directly. The last test calls SetupTransfer.parse and QrSetupInput.accept
 * without the UI.
 */
package com.raldetia.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends AppTest {
    private MainActivity unlocked() throws Exception { ActivityController<MainActivity> controller = launch(); unlock(controller); return controller.get(); }
    /**
     * Puts the text on the clipboard first, because Paste setup reads it from there.
     */
    private void paste(MainActivity activity, String setup) { clip(setup); tap(activity, "Add account"); tap(activity, "Paste setup"); }

    @Test public void pastedSetupIsSavedOnce() throws Exception {
        MainActivity activity = unlocked();
        // An empty clipboard and text that is not a setup both get the same guidance message.
        tap(activity, "Add account"); tap(activity, "Paste setup"); assertEquals("On the website, tap Copy setup first. Return here and tap Paste setup.", message());
        clip("hello"); tap(activity, "Paste setup"); assertEquals("On the website, tap Copy setup first. Return here and tap Paste setup.", message());
        // The surrounding space and newline are trimmed before the setup fills the field, and
        // saving must then leave the clipboard empty.
        clip(" " + setup("Alice_1", KEY, REF) + "\n"); tap(activity, "Paste setup");
        assertEquals(setup("Alice_1", KEY, REF), field(activity, "Setup from the website").getText().toString());
        assertEquals("Setup for Alice_1. Tap Save account.", ShadowToast.getTextOfLatestToast());
        tap(activity, "Save account"); waitFor(() -> shows(activity, "1 account")); assertTrue(shows(activity, "Alice_1")); assertNull(clipboard());
        // Pasting the identical setup again still shows 1 account, so a duplicate is not stored
        // twice.
        paste(activity, setup("Alice_1", KEY, REF)); tap(activity, "Save account"); waitFor(() -> shows(activity, "1 account"));
        // The same label and reference with a different key is refused rather than overwritten.
        paste(activity, setup("Alice_1", KEY2, REF)); tap(activity, "Save account"); assertTrue(message().startsWith("This account has a different saved setup."));
        tap(activity, "Back to codes");
        // Adds 19 more accounts with distinct references; "%064x" gives 64 lowercase hex digits,
        // for example 1 becomes 63 zeros then 1, so each one passes the reference rule.
        for (int i = 1; i < 20; i++) { paste(activity, setup("User_" + i, KEY, String.format("%064x", i))); tap(activity, "Save account"); waitFor(() -> shows(activity, "Review sign-ins")); }
        // With 20 accounts stored, the 21st is refused with the limit message.
        assertTrue(shows(activity, "20 accounts")); paste(activity, setup("User_21", KEY, String.format("%064x", 21))); tap(activity, "Save account");
        assertEquals("This phone holds up to 20 accounts.", message());
    }

    @Test public void manualSetupSavesTheThreeDetails() throws Exception {
        MainActivity activity = unlocked(); tap(activity, "Add account"); tap(activity, "Manual setup");
        // The last typed key replaces the first; "JBSW1" contains 1, which is not a Base32
        // character, so saving fails.
        type(activity, "Account name", "Alice_1"); type(activity, "Setup key", "jbsw y3dp-ehpk 3pxp"); type(activity, "Account reference", REF); type(activity, "Setup key", "JBSW1");
        tap(activity, "Save account"); assertEquals("Use the exact three details from the website.", message());
        type(activity, "Setup key", "jbsw y3dp-ehpk 3pxp"); tap(activity, "Save account"); waitFor(() -> shows(activity, "1 account"));
        assertEquals(KEY, new Vault(app).read().getJSONObject(0).getString("secret"));
    }

    @Test public void scannedSetupIsConfirmedThenSaved() throws Exception {
        ActivityController<MainActivity> controller = launch(); unlock(controller); MainActivity activity = controller.get();
        // Building the scanner screen from the started intent checks that it can be created with
        // that intent.
        Intent scan = scan(controller); Robolectric.buildActivity(SetupQrCaptureActivity.class, scan).setup();
        result(controller, scan, Activity.RESULT_CANCELED, null); assertEquals("Scan cancelled. You can use Copy setup and Paste setup instead.", ShadowToast.getTextOfLatestToast());
        // "DMA1:x" is not a valid setup, so the scan only shows a toast.
        result(controller, scan(controller), Activity.RESULT_OK, "DMA1:x"); assertEquals("This is not a valid Dauntless setup QR. Use the QR shown in Profile → Authenticator.", ShadowToast.getTextOfLatestToast());
        result(controller, scan(controller), Activity.RESULT_OK, setup("Bob_22", KEY2, REF2));
        // A valid account scan asks for confirmation before anything is saved.
        assertTrue(shows(activity, "Add Bob_22?")); tap(activity, "Add account"); waitFor(() -> shows(activity, "1 account"));
        assertEquals(REF2, new Vault(app).read().getJSONObject(0).getString("ref"));
        // An approval setup that names the saved reference, built as "DMAP1:" plus base64url JSON,
        // fills the approval field for that account.
        String approval = "DMAP1:" + java.util.Base64.getUrlEncoder().encodeToString(("{\"ref\":\"" + REF2 + "\",\"endpoint\":\"https://agency.example/a\",\"ticket\":\"t1\"}").getBytes());
        result(controller, scan(controller), Activity.RESULT_OK, approval); assertTrue(shows(activity, "Link Bob_22")); assertEquals(approval, field(activity, "Approval setup").getText().toString());
    }
    private Intent scan(ActivityController<MainActivity> controller) {
        // Checks that a scan starts SetupQrCaptureActivity with request code 704, then pauses the
        // activity as leaving for the scanner would, so that result can resume it.
        tap(controller.get(), "Scan QR code"); ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(704, started.requestCode); assertEquals(SetupQrCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        controller.pause(); return started.intent;
    }
    private void result(ActivityController<MainActivity> controller, Intent scan, int code, String text) {
        // Delivers the text in a SCAN_RESULT extra as the scanner would, or no intent on cancel,
        // then resumes the activity and drains the main looper.
        shadowOf(controller.get()).receiveResult(scan, code, text == null ? null : new Intent().putExtra("SCAN_RESULT", text)); controller.resume(); waitFor(() -> true);
    }

    @Test public void removeDeletesOnlyThatEntry() throws Exception {
        MainActivity activity = unlocked(); addAccount(activity, "Alice_1", KEY, REF); addAccount(activity, "Bob_22", KEY2, REF2);
        tap(activity, "Account options for Alice_1"); PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The remove action is the second item of the account menu.
        MenuItem remove = menu.getMenu().getItem(1); assertEquals("Remove from this phone", remove.getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(remove);
        // Confirming the dialog removes only Alice_1, so the vault is left with Bob_22's reference
        // alone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); waitFor(() -> shows(activity, "1 account"));
        JSONArray stored = new Vault(app).read(); assertEquals(1, stored.length()); assertEquals(REF2, stored.getJSONObject(0).getString("ref"));
    }

    @Test public void setupsAreRejected() {
        // Each bad value breaks one rule: wrong prefix, a label of 2 or 51 characters or one with
        // a hyphen, an uppercase or 63-character reference, a 1 in the key, an empty key, or a
        // fifth part.
        String[] bad = {"", "DMA2:Alice_1:" + KEY + ":" + REF, "DMA1:Al:" + KEY + ":" + REF, "DMA1:" + "a".repeat(51) + ":" + KEY + ":" + REF, "DMA1:Ali-ce:" + KEY + ":" + REF,
            "DMA1:Alice_1:" + KEY + ":" + REF.toUpperCase(), "DMA1:Alice_1:" + KEY + ":" + REF.substring(1), "DMA1:Alice_1:KEY1:" + REF, "DMA1:Alice_1::" + REF, setup("Alice_1", KEY, REF) + ":x"};
        for (String value : bad) { assertRejected(() -> SetupTransfer.parse(value)); assertRejected(() -> QrSetupInput.accept(value)); }
        // "DMAP1:" plus 2395 characters is 2401 long, one over the limit, so it falls through to
        // SetupTransfer.parse and is rejected.
        assertRejected(() -> QrSetupInput.accept(null)); assertRejected(() -> QrSetupInput.accept("DMAP1:" + "a".repeat(2395)));
        // With 2394 characters the text is exactly 2400 long after trimming and is returned
        // unchanged.
        assertEquals("DMAP1:" + "a".repeat(2394), QrSetupInput.accept(" DMAP1:" + "a".repeat(2394) + " "));
        SetupTransfer parsed = SetupTransfer.parse(" DMA1:Alice_1:jbsw-y3dp ehpk3pxp==:" + REF + " ");
        assertEquals(KEY, parsed.secret); assertNotNull(QrSetupInput.accept(setup("Alice_1", KEY, REF)));
    }
    /**
     * Passes only on IllegalArgumentException; any other exception propagates and fails the test,
     * and a normal return fails with "accepted".
     */
    static void assertRejected(Runnable call) { try { call.run(); } catch (IllegalArgumentException expected) { return; } throw new AssertionError("accepted"); }
}
