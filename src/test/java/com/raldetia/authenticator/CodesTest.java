/*
 * Tests the main screen's lock and unlock flow, the display and copying of codes, and the vault
 * file, through the UI helpers of AppTest. It also checks Totp and the timing rules of
 * UnlockSession directly.
 */
package com.raldetia.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.os.Looper;
import android.widget.ProgressBar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class CodesTest extends AppTest {
    @Test public void unlockNeedsPhoneLockAndCredential() throws Exception {
        MainActivity activity = launch().get();
        // Without a secure phone lock, unlocking stops at this message, and no credential prompt
        // is started.
        tap(activity, "Unlock authenticator"); assertEquals("Set a phone PIN, pattern or password in Android Settings first.", message());
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true); tap(activity, "Unlock authenticator");
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // Request code 701 is the app's code for the credential prompt.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult(); assertEquals(701, prompt.requestCode);
        // A canceled prompt leaves the screen locked.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null); waitFor(() -> true);
        assertNotNull(view(activity, "Unlock authenticator"));
        unlock(launch());
    }

    @Test public void codesShowAndStayInTheVault() throws Exception {
        ActivityController<MainActivity> controller = launch(); MainActivity activity = controller.get(); unlock(controller);
        assertTrue(shows(activity, "0 accounts")); assertTrue(shows(activity, "No accounts yet"));
        addAccount(activity, "Alice_1", KEY, REF); addAccount(activity, "Bob_22", KEY2, REF2);
        assertTrue(shows(activity, "2 accounts")); assertCodes(activity);
        controller.pause().stop().destroy();
        ActivityController<MainActivity> again = launch(); unlock(again); assertTrue(shows(again.get(), "2 accounts")); assertCodes(again.get());
        // Read as ISO-8859-1 so that each byte maps to one character, which makes the substring
        // search exact on raw bytes.
        String stored = new String(Files.readAllBytes(new File(app.getNoBackupFilesDir(), "vault.bin").toPath()), StandardCharsets.ISO_8859_1);
        // None of the keys, refs, the label, or the field name "secret" may appear in plain text
        // in the stored file.
        for (String plain : new String[]{KEY, KEY2, REF, "Alice_1", "secret"}) assertFalse(plain, stored.contains(plain));
    }
    private void assertCodes(MainActivity activity) {
        // Idles for one second so the screen refreshes. If the wall-clock second changed
        // meanwhile, the test retries, up to three times, and then checks anyway.
        for (int tries = 0; ; tries++) {
            long now = System.currentTimeMillis() / 1000; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (now != System.currentTimeMillis() / 1000 && tries < 3) continue;
            // Codes are shown in two groups of three digits, for example "287 082".
            for (String key : new String[]{KEY, KEY2}) { String code = Totp.code(key, now); assertTrue(code, shows(activity, code.substring(0, 3) + " " + code.substring(3))); }
            // For example, at now % 30 == 7 the countdown reads "New code in 23s", and the meter's
            // progress is 23.
            assertTrue(shows(activity, "New code in " + (30 - now % 30) + "s"));
            ProgressBar meter = null; for (android.view.View view : views(activity)) if (view instanceof ProgressBar) meter = (ProgressBar) view;
            assertEquals(30 - now % 30, meter.getProgress()); return;
        }
    }

    @Test public void copyPutsTheCodeOnTheClipboard() throws Exception {
        ActivityController<MainActivity> controller = launch(); MainActivity activity = controller.get(); unlock(controller); addAccount(activity, "Alice_1", KEY, REF);
        tap(activity, "Copy six-digit code for Alice_1"); String copied = clipboard();
        assertTrue(copied.equals(Totp.code(KEY, System.currentTimeMillis() / 1000)) || copied.equals(Totp.code(KEY, System.currentTimeMillis() / 1000 - 1)));
        // The clip is marked sensitive, so Android can hide its preview.
        assertTrue(app.getSystemService(ClipboardManager.class).getPrimaryClip().getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
        assertEquals("Code copied. Paste on the website or agency app.", ShadowToast.getTextOfLatestToast());
        // Tapping the shown code copies it again and replaces the other clip.
        clip("other"); tap(activity, copied.substring(0, 3) + " " + copied.substring(3)); assertEquals(6, clipboard().length());
    }

    @Test public void lockingKeepsTheTypedSetup() throws Exception {
        ActivityController<MainActivity> controller = launch(); MainActivity activity = controller.get(); unlock(controller);
        tap(activity, "Add account"); type(activity, "Setup from the website", "DMA1:half");
        // 121 seconds with no input passes the 120-second idle limit, so the screen locks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121)); assertNotNull(view(activity, "Unlock authenticator"));
        // Locking keeps the text typed into the form.
        unlock(controller); assertEquals("DMA1:half", field(activity, "Setup from the website").getText().toString());
        // 31 seconds in the background is over the 30-second limit, so the screen is locked on
        // resume.
        controller.pause(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); controller.resume(); assertNotNull(view(activity, "Unlock authenticator"));
        unlock(controller);
        // Recreating the activity starts it locked again, but the typed setup survives.
        controller.recreate(); MainActivity rotated = controller.get(); assertNotNull(view(rotated, "Unlock authenticator"));
        unlock(controller); assertEquals("DMA1:half", field(rotated, "Setup from the website").getText().toString());
        tap(rotated, "Back to codes"); tap(rotated, "Lock authenticator now"); assertNotNull(view(rotated, "Unlock authenticator"));
        // Locking by hand drops the unsaved form: after unlock, the codes list is shown with no
        // setup field.
        unlock(controller); assertNull(view(rotated, "Setup from the website")); assertTrue(shows(rotated, "0 accounts"));
    }

    @Test public void totpMatchesRfc6238() {
        // Normalizing drops dashes, spaces and '=' padding and upper-cases the letters.
        assertEquals(KEY2, Totp.normalize("gezd-gnbv gy3t qojq gezdgnbvgy3tqojq=="));
        // Unpadded base32 is decoded; "MZXW6YQ" gives "foob".
        assertEquals("foob", new String(Totp.decode("MZXW6YQ"), StandardCharsets.US_ASCII));
        // Empty input and '1', which is not in the base32 alphabet, are refused.
        AccountsTest.assertRejected(() -> Totp.decode("")); AccountsTest.assertRejected(() -> Totp.decode("GEZ1"));
        // 59 is the last second of step 1, and 20000000000 is beyond the int range, so the time
        // arithmetic must use long.
        assertEquals("287082", Totp.code(KEY2, 59)); assertEquals("081804", Totp.code(KEY2, 1111111109)); assertEquals("005924", Totp.code(KEY2, 1234567890)); assertEquals("353130", Totp.code(KEY2, 20000000000L));
    }

    @Test public void sessionLocksWhenIdleOrAway() {
        UnlockSession session = new UnlockSession(); assertFalse(session.open(0));
        // Open for less than 120000 ms after unlock; at exactly 120000 it is closed.
        session.unlock(0); assertTrue(session.open(119999)); assertFalse(session.open(120000));
        // touch restarts the idle window: 100000 + 120000 gives 220000.
        session.unlock(0); session.touch(100000); assertTrue(session.open(219999)); assertFalse(session.open(220000));
        // 29999 ms in the background is allowed. Resume also counts as activity: 39999 + 120000
        // gives the first closed time, 159999.
        session.unlock(0); session.pause(10000); assertTrue(session.resume(39999)); assertTrue(session.open(159998)); assertFalse(session.open(159999));
        // At 30000 ms away, resume fails, and the session stays closed.
        session.unlock(0); session.pause(10000); assertFalse(session.resume(40000)); assertFalse(session.open(40001));
        // lock closes the session at once, and resume does not reopen it.
        session.unlock(0); session.lock(); assertFalse(session.open(1)); assertFalse(session.resume(1));
    }
}
