/*
 * Tests BridgeActivity, which another app starts for a result to get a code. Before each test,
 * this app and MainActivity.AGENCY get the same signature. The bridge helper sets the calling
 * package before the activity is created. The returnsCode helper unlocks, taps a button, and
 * checks for RESULT_OK with the nonce echoed back and a current code. The tests cover enroll
 * across recreation, code, action and missing-account requests, and refusal of wrong callers, a
 * changed signature and bad extras.
 */
package com.raldetia.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class BridgeTest extends AppTest {
    /**
     * 32 hex characters; the four-character nonce in the refusal test is turned away.
     */
    static final String NONCE = "00112233445566778899aabbccddeeff";
    /**
     * Matching certificates are what trust depends on. The untrusted-caller test shows that a
     * package with the same certificate but another name is not trusted either.
     */
    @Before public void signApps() { shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("cafe01")}; install(MainActivity.AGENCY, "cafe01"); }
    private void install(String name, String certificate) { PackageInfo info = new PackageInfo(); info.packageName = name; info.signatures = new Signature[]{new Signature(certificate)}; shadowOf(app.getPackageManager()).installPackage(info); }
    private ActivityController<BridgeActivity> bridge(String caller, Intent request) {
        // The calling package is set before setup(), because refusals happen during creation:
        // refused activities are already finishing right after setup.
        ActivityController<BridgeActivity> controller = Robolectric.buildActivity(BridgeActivity.class, request); shadowOf(controller.get()).setCallingPackage(caller); return controller.setup();
    }
    private static Intent request(String mode) { return new Intent().putExtra("mode", mode).putExtra("account_ref", REF).putExtra("nonce", NONCE).putExtra("label", "Alice_1"); }
    private void returnsCode(ActivityController<BridgeActivity> controller, String button) {
        // The bridge starts locked, as the unlock button shows, and it finishes on its own after
        // the tap.
        BridgeActivity activity = controller.get(); assertNotNull(view(activity, "Unlock authenticator")); unlock(controller); tap(activity, button); waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode()); Intent result = shadowOf(activity).getResultIntent(); assertEquals(NONCE, result.getStringExtra("nonce"));
        // The code for the previous second is also accepted, in case the second changes between
        // creating the code and checking it.
        long now = System.currentTimeMillis() / 1000; String code = result.getStringExtra("code"); assertTrue(code.equals(Totp.code(KEY, now)) || code.equals(Totp.code(KEY, now - 1)));
    }

    @Test public void agencyAppGetsCodes() throws Exception {
        // Rotation: the new instance gets the same intent object and calling package.
        ActivityController<BridgeActivity> shown = bridge(MainActivity.AGENCY, request("enroll").putExtra("secret", "jbsw y3dp ehpk 3pxp")).pause().stop(); shown.get().onRetainNonConfigurationInstance(); shown.destroy();
        ActivityController<BridgeActivity> enroll = bridge(MainActivity.AGENCY, shown.get().getIntent());
        // The secret extra is stripped from the intent after the first instance read it, yet the
        // recreated one still enrolls. The test expects the spaced, lowercase secret to be stored
        // as KEY.
        assertFalse(enroll.get().getIntent().hasExtra("secret")); returnsCode(enroll, "Add account and return code");
        assertEquals(KEY, new Vault(app).read().getJSONObject(0).getString("secret"));
        returnsCode(bridge(MainActivity.AGENCY, request("code")), "Approve and return code");
        ActivityController<BridgeActivity> action = bridge(MainActivity.AGENCY, request("action").putExtra("action_label", "Change email").putExtra("action_summary", "New address"));
        returnsCode(action, "Return code for this request");
        ActivityController<BridgeActivity> missing = bridge(MainActivity.AGENCY, request("code").putExtra("account_ref", REF2)); unlock(missing);
        // With no account for REF2, there is no approve button, only a message.
        assertTrue(shows(missing.get(), "No matching account on this phone.")); assertNull(view(missing.get(), "Approve and return code"));
        tap(missing.get(), "Cancel request"); assertTrue(missing.get().isFinishing()); assertEquals(Activity.RESULT_CANCELED, shadowOf(missing.get()).getResultCode());
    }

    @Test public void untrustedCallersAndBadExtrasGetNoCode() {
        // Same certificate as this app, but a different package name.
        install("com.raldetia.other", "cafe01");
        assertFalse(TrustedPeer.isTrusted(app, null)); assertFalse(TrustedPeer.isTrusted(app, "com.raldetia.other")); assertTrue(TrustedPeer.isTrusted(app, MainActivity.AGENCY));
        Intent enroll = request("enroll").putExtra("secret", KEY);
        // Refused at creation: a foreign package, no caller, a secret with '1' (not base32), an
        // unknown mode, and a short nonce. Each finishes with RESULT_CANCELED and no result
        // intent.
        for (ActivityController<BridgeActivity> refused : java.util.List.of(bridge("com.raldetia.other", enroll), bridge(null, enroll), bridge(MainActivity.AGENCY, request("enroll").putExtra("secret", "KEY1")),
                bridge(MainActivity.AGENCY, request("delete")), bridge(MainActivity.AGENCY, request("code").putExtra("nonce", "0011")))) {
            assertTrue(refused.get().isFinishing()); assertEquals(Activity.RESULT_CANCELED, shadowOf(refused.get()).getResultCode()); assertNull(shadowOf(refused.get()).getResultIntent());
        }
        // Reinstalling AGENCY with a different certificate removes trust, so even a well-formed
        // code request finishes at once.
        install(MainActivity.AGENCY, "beef02"); assertFalse(TrustedPeer.isTrusted(app, MainActivity.AGENCY)); assertTrue(bridge(MainActivity.AGENCY, request("code")).get().isFinishing());
    }
}
