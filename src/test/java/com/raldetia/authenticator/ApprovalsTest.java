/*
 * Tests sign-in approvals end to end against a small HTTP server started fresh before each test
 * and closed after it. The linked helper grants notification permission, unlocks, adds one account
 * and links it by pasting a setup the server issued, then waits for the "Phone linked." message.
 * The tests cover one-use pairing, push-token registration, approving with the request's two
 * digits, denying, refusing an expired request, and opening a request from its notification. They
 * also cover the permission prompt and two direct checks: which request ApprovalPrompt.select
 * picks, and which setup strings PushClient.setup refuses.
 */
package com.raldetia.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.AgencyServer;

public class ApprovalsTest extends AppTest {
    private AgencyServer server;
    /**
     * A new server per test means tickets, paired devices and requests never carry over between
     * tests.
     */
    @Before public void startServer() throws Exception { server = new AgencyServer(); }
    @After public void stopServer() { server.close(); }

    /**
     * Permission is granted first because without it Link phone only asks to allow notifications,
     * as allowNotificationsAsksForThePermission shows. The setup is issued for REF, the ref of the
     * account added here.
     */
    private MainActivity linked() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller = launch(); unlock(controller); MainActivity activity = controller.get(); addAccount(activity, "Alice_1", KEY, REF);
        menu(activity, "Enable sign-in approvals"); clip(server.approvalSetup(REF)); tap(activity, "Paste setup"); tap(activity, "Link phone");
        // Linking talks to the server over HTTP, so the helper waits for the result message
        // instead of asserting at once.
        waitFor(() -> String.valueOf(message()).startsWith("Phone linked.")); return activity;
    }
    private void menu(MainActivity activity, String title) {
        // Clicks the first item of the account's popup after asserting its title, so the title
        // also shows what state linking is in: "Enable" before and "Relink" after.
        tap(activity, "Account options for Alice_1"); PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu(); MenuItem item = menu.getMenu().getItem(0);
        assertEquals(title, item.getTitle().toString()); shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
    }
    /**
     * Enters the digits one button at a time, then taps Approve.
     */
    private void approve(MainActivity activity, String digits) { for (char digit : digits.toCharArray()) tap(activity, String.valueOf(digit)); tap(activity, "Approve"); }

    @Test public void linkingPairsThePhoneOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller = launch(); unlock(controller); MainActivity activity = controller.get(); addAccount(activity, "Alice_1", KEY, REF);
        // The setup is for REF2, but the account holds REF. The message is asserted without
        // waiting, so a ref mismatch is caught when pasting, before Link phone is available.
        menu(activity, "Enable sign-in approvals"); clip(server.approvalSetup(REF2)); tap(activity, "Paste setup");
        assertEquals("Copy approval setup for this account from the official agency website or app.", message());
        String setup = server.approvalSetup(REF); clip(setup); tap(activity, "Paste setup"); tap(activity, "Link phone");
        waitFor(() -> String.valueOf(message()).startsWith("Phone linked."));
        JSONObject entry = new Vault(app).read().getJSONObject(0);
        // The push key must be 64 lowercase hex characters, which is 32 bytes. The endpoint must
        // be the local server. The device id is 1 because the server numbers devices by how many
        // are paired plus one, and this is its first pairing.
        assertTrue(entry.getString("push_key").matches("[a-f0-9]{64}")); assertTrue(entry.getString("push_endpoint").startsWith("http://127.0.0.1:")); assertEquals(1, entry.getInt("push_device"));
        // Reusing the same setup must fail: the server removed the ticket at the first pairing,
        // and its 400 error text is shown to the user word for word.
        menu(activity, "Relink sign-in approvals"); type(activity, "Approval setup", setup); tap(activity, "Link phone");
        waitFor(() -> "This approval setup was already used or is invalid. Create a new one.".equals(message()));
    }

    @Test public void showingCodesRegistersTheToken() throws Exception {
        // Linking sends the app's current token, and server.token reports the token the newest
        // device for REF last sent.
        MainActivity activity = linked(); assertEquals(PushClient.token(app), server.token(REF));
        Robolectric.setupService(PushService.class).onNewToken("fresh-token");
        // The fresh token reaches the server only after the codes screen is shown again, so the
        // test goes to approvals and back, then waits for the upload.
        tap(activity, "Sign-in approvals"); tap(activity, "Back to codes"); waitFor(() -> "fresh-token".equals(server.token(REF)));
    }

    @Test public void signInIsApprovedWithItsDigits() throws Exception {
        MainActivity activity = linked(); AgencyServer.Request request = server.startSignIn(REF, "Agency portal", 120);
        // For a sign-in, the line under the prompt shows "Sign-in" followed by the client label.
        tap(activity, "Sign-in approvals"); waitFor(() -> shows(activity, "Approve sign-in?")); assertTrue(shows(activity, "Sign-in · Agency portal"));
        // Picks digits that surely differ from the request's. For example, if the request's digits
        // are "37", the test enters "00", and if they are "00", it enters "11". The server answers
        // 403, and its text is shown.
        approve(activity, request.digits.equals("00") ? "11" : "00"); waitFor(() -> "Those digits do not match your login screen.".equals(message()));
        // The two Delete taps clear the two wrong digits before the right ones go in.
        tap(activity, "Delete"); tap(activity, "Delete"); approve(activity, request.digits);
        waitFor(() -> "approved".equals(server.outcome(request.id))); waitFor(() -> "Approved. Return to your login screen.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void actionIsDeniedAndExpiredRequestIsNotDecided() throws Exception {
        MainActivity activity = linked(); AgencyServer.Request action = server.startAction(REF, "Agency portal", "Change email", "New address for Alice", 120);
        tap(activity, "Sign-in approvals"); waitFor(() -> shows(activity, "Tap the two digits shown on your request screen."));
        // For an action, the prompt shows the action label and the summary instead of the client
        // label.
        assertTrue(shows(activity, "Change email · New address for Alice")); tap(activity, "Deny");
        waitFor(() -> "denied".equals(server.outcome(action.id))); waitFor(() -> "Request denied.".equals(ShadowToast.getTextOfLatestToast()));
        // A 30-second request, used to test expiry.
        AgencyServer.Request late = server.startSignIn(REF, "Agency portal", 30);
        tap(activity, "Sign-in approvals"); waitFor(() -> shows(activity, "Approve sign-in?"));
        // Idling the main looper moves only Robolectric's clock, not the server's wall clock. The
        // app must therefore mark the request expired by its own count of expires_in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); assertTrue(shows(activity, "Request expired. Start signing in again."));
        // Approve is refused at once, with no server call, and Deny is tapped as well.
        approve(activity, late.digits); assertEquals("This request expired. Start signing in again.", message()); tap(activity, "Deny");
        // Pending on the server proves that neither tap sent a decision, even though the server
        // itself would still have accepted one.
        waitFor(() -> true); assertEquals("pending", server.outcome(late.id));
    }

    @Test public void notificationOpensItsRequest() throws Exception {
        // The first activity is finished, so the request can only be reached through the
        // notification.
        MainActivity first = linked(); AgencyServer.Request request = server.startSignIn(REF, "Agency portal", 120); first.finish();
        // The same data keys a push would carry: kind, request id and account ref.
        Bundle data = new Bundle(); data.putString("kind", "signin"); data.putString("request_id", request.id); data.putString("account_ref", REF);
        Robolectric.setupService(PushService.class).onMessageReceived(new RemoteMessage(data));
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications(); assertEquals(1, posted.size());
        // The notification must not include the client label; only the app, once unlocked, fetches
        // the details.
        assertFalse(posted.get(0).extras.toString().contains("Agency portal"));
        // The tap intent is marked with pending_signins=true, which makes MainActivity open the
        // approvals list after unlock.
        Intent tapped = shadowOf(posted.get(0).contentIntent).getSavedIntent(); assertTrue(tapped.getBooleanExtra("pending_signins", false));
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, tapped).setup(); unlock(opened);
        // Opened this way, the prompt's line names the account label instead of "Sign-in".
        waitFor(() -> shows(opened.get(), "Approve sign-in?")); assertTrue(shows(opened.get(), "Alice_1 · Agency portal"));
    }

    @Test public void allowNotificationsAsksForThePermission() throws Exception {
        // No notification permission is granted in this test.
        ActivityController<MainActivity> controller = launch(); unlock(controller); MainActivity activity = controller.get(); addAccount(activity, "Alice_1", KEY, REF);
        // Link phone is tapped without a pasted setup. The permission check answers first,
        // synchronously.
        menu(activity, "Enable sign-in approvals"); tap(activity, "Link phone"); assertEquals("Tap Allow notifications first, then unlock and continue.", message());
        // Request code 702 is the app's code for the notification permission request.
        tap(activity, "Allow notifications"); assertEquals(702, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test public void promptOpensOnlyAnUnambiguousRequest() {
        String a = REF, b = REF2; ApprovalPrompt prompt = new ApprovalPrompt();
        List<ApprovalPrompt.Request> one = List.of(new ApprovalPrompt.Request(a, "id1", "signin")), two = List.of(new ApprovalPrompt.Request(a, "id1", "signin"), new ApprovalPrompt.Request(b, "id2", "action"));
        // An explicit id is picked even when the last argument is false. An id is ignored (-1) if
        // a ref is also given and that id belongs to another account, and an unknown id also gives
        // -1.
        assertEquals(1, prompt.select(two, "id2", "", "", false)); assertEquals(-1, prompt.select(two, "id2", a, "", true)); assertEquals(-1, prompt.select(two, "id3", "", "", true));
        // With no id, two requests are ambiguous (-1), unless the ref or the kind narrows them to
        // one: b picks index 1, and "signin" picks index 0.
        assertEquals(-1, prompt.select(two, "", "", "", true)); assertEquals(1, prompt.select(two, "", b, "", true)); assertEquals(0, prompt.select(two, "", "", "signin", true));
        // With a single request, false as the last argument gives -1, and so does a kind that does
        // not match.
        assertEquals(-1, prompt.select(one, "", "", "", false)); assertEquals(-1, prompt.select(one, "", "", "action", true));
        // A single request is picked once. After mark it is no longer picked without an id, but it
        // can still be picked by its id.
        assertEquals(0, prompt.select(one, "", "", "", true)); prompt.mark(one.get(0)); assertEquals(-1, prompt.select(one, "", "", "", true)); assertEquals(0, prompt.select(one, "id1", "", "", true));
    }

    @Test public void approvalSetupsAreRejected() {
        String good = "{\"ref\":\"" + REF + "\",\"endpoint\":\"https://agency.example/a\",\"ticket\":\"t1\"}";
        // Leading spaces and a trailing newline are trimmed before the setup is parsed.
        assertEquals("t1", PushClient.setup(" " + encode(good) + "\n").optString("ticket"));
        // Refused setups, in order: empty; prefix cut; invalid base64 payload; a JSON array; the
        // ref in upper case; an ftp endpoint; an endpoint that is not a URL; an empty ticket.
        String[] bad = {"", encode(good).substring(1), "DMAP1:%%%", encode("[1]"), encode(good.replace(REF, REF.toUpperCase())), encode(good.replace("https://agency.example/a", "ftp://agency.example/a")),
            encode(good.replace("https://agency.example/a", "agency")), encode(good.replace("t1", ""))};
        for (String value : bad) AccountsTest.assertRejected(() -> PushClient.setup(value));
    }
    /**
     * Builds the same format as AgencyServer.approvalSetup: "DMAP1:" followed by unpadded URL-safe
     * base64 of the UTF-8 JSON.
     */
    private static String encode(String json) { return "DMAP1:" + Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8)); }
}
