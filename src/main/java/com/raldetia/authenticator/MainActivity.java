/*
 * Shows time-based codes for the accounts saved on this phone, adds accounts from pasted, typed or
 * scanned setup text, links accounts to push sign-in approvals and, when running as
 * BridgeActivity, hands one code back to the calling app. Each screen is rebuilt from scratch by
 * screen(), and almost every entry point first calls open(), which falls back to locked() once the
 * unlock session has ended. Vault reads and writes and every PushClient request run on one worker
 * thread and post their results back through the main handler. There, viewEpoch and approvalLoad
 * drop replies meant for a screen that has since been replaced. Half-entered setup text is kept in
 * a SetupDraft across pauses and rotation, and resumeScreen() reads its saved _kind to reopen the
 * matching form after unlock.
 */
package com.raldetia.authenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.journeyapps.barcodescanner.ScanOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The whole interface is built in code with no layout resources, and instances that are
 * BridgeActivity take the separate bridge path through the instanceof checks below.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
    static final String AGENCY = "com.raldetia.agency";
    /**
     * Every view change, timer and countdown runs on this handler, and worker jobs return here
     * through main.post before they touch views or fields.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs vault access and network calls one at a time, in the order they were
     * submitted; onDestroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final int bg = Color.rgb(17, 27, 48), surface = Color.rgb(28, 43, 65);
    private final int ink = Color.rgb(239, 243, 250), muted = Color.rgb(167, 181, 202), gold = Color.rgb(227, 189, 97);
    /**
     * These rows are refreshed by the tick timer every second, and screen() empties the list so
     * that only the cards on the current screen are updated.
     */
    private final List<CodeRow> codeRows = new ArrayList<>();
    /**
     * Chooses which pending request, if any, opens by itself, and is told through mark() which
     * request was just shown.
     */
    private final ApprovalPrompt approvalPrompts = new ApprovalPrompt();
    /**
     * entries holds the decrypted account list only while unlocked and is set to null on every
     * lock; vault is created lazily on the worker thread during the first unlock.
     */
    private Vault vault; private JSONArray entries; private LinearLayout body; private Runnable tick;
    private AlertDialog approvalDialog; private JSONObject approvalItem, approvalRequest; private Runnable approvalCountdown;
    /**
     * busy blocks buttons while a worker job runs, and foreground is true between onResume and
     * onPause. unlocking and scanning cover the time the credential or camera screen is on top.
     * viewEpoch is bumped by each screen() and approvalLoad by each approval fetch, so stale
     * replies can be recognised.
     */
    private boolean approvalRequested, busy, foreground, unlocking, scanning, restoreAfterUnlock; private int viewEpoch, approvalLoad; private long unlockedAt;
    /**
     * These fields name the request a notification pointed at; each holds either a 64-character
     * lowercase hex value or is empty.
     */
    private String approvalTargetId = "", approvalTargetAccount = "", approvalTargetKind = "";
    /**
     * The QR result arrives before onResume, so a message for the user is parked here and shown as
     * a toast once the screen is visible again.
     */
    private String scanNotice = "";
    /**
     * onPause posts this 30 seconds ahead; it locks only if the user has not come back and no
     * unlock or scan is in progress by then.
     */
    private final Runnable backgroundLock = () -> {
        if (!foreground && !unlocking && !scanning && !isFinishing()) locked();
    };
    private final UnlockSession session = new UnlockSession();
    private SetupDraft draft = new SetupDraft();
    /**
     * Maps draft keys to the input fields of the current screen; captureDraft reads them, and
     * screen() empties the map so fields from an old screen are never saved.
     */
    private final Map<String, EditText> draftFields = new LinkedHashMap<>();
    /**
     * Holds saved draft values only when they belong to the same form kind and account as the
     * screen being built.
     */
    private Map<String, String> restoredDraft = new LinkedHashMap<>();
    private String draftKind = "", draftAccount = "";
    /**
     * Polls the session once a second while the activity is visible and unlocked; it stops
     * rescheduling itself once it locks, while an unlock is in progress, or when entries is null.
     */
    private final Runnable lockCheck = new Runnable() { public void run() {
        if (!foreground || unlocking) return;
        if (entries != null && !session.open(SystemClock.elapsedRealtime())) locked();
        else if (entries != null) main.postDelayed(this, 1000);
    }};
    /**
     * These are filled from the bridge intent only; seed carries the enrollment secret until the
     * request finishes or the activity is destroyed.
     */
    private String mode = "", ref = "", label = "", nonce = "", seed = "";
    private String actionLabel = "", actionSummary = "";

    /**
     * Snapshots the text of every registered field, together with the form kind and account, into
     * the draft with the current elapsed time. Screens with no registered fields return early, so
     * they never overwrite a saved draft. Any failure clears the draft instead of keeping a
     * partial one.
     */
    private void captureDraft() {
        if (draftFields.isEmpty()) return;
        try {
            Map<String, String> values = new LinkedHashMap<>();
            values.put("_kind", draftKind); values.put("_account", draftAccount);
            for (Map.Entry<String, EditText> entry : draftFields.entrySet()) values.put(entry.getKey(), entry.getValue().getText().toString());
            draft.save(values, SystemClock.elapsedRealtime());
        } catch (Exception ignored) { draft.clear(); }
    }

    /**
     * Loads the saved draft but keeps it only if both kind and account match. For example, a draft
     * saved for "approval" on one account ref is discarded when the approval form opens for a
     * different ref, so text never crosses accounts.
     */
    private void beginDraft(String kind, String account) {
        draftKind = kind; draftAccount = account;
        try {
            restoredDraft = draft.read(SystemClock.elapsedRealtime());
            if (!kind.equals(restoredDraft.get("_kind")) || !account.equals(restoredDraft.get("_account"))) restoredDraft.clear();
        } catch (Exception ignored) { draft.clear(); restoredDraft.clear(); }
    }
    /**
     * Android's own view-state saving is turned off so that field text comes back only through the
     * draft and its expiry, not through the framework's saved instance state.
     */
    private void draftField(String key, EditText input) {
        input.setSaveEnabled(false); input.setText(restoredDraft.getOrDefault(key, "")); draftFields.put(key, input);
    }
    private void clearDraft() { draft.clear(); draftFields.clear(); draftAccount = ""; draftKind = ""; restoredDraft.clear(); }
    /**
     * Chooses the screen to show after unlock. The bridge path goes to show(), which diverts to
     * bridge(), and a notification target goes to the approvals list. Otherwise the saved draft's
     * _kind reopens the scanned-QR review, the legacy form, the paste form or the approval form.
     * The approval form opens only if its account is still saved, and anything else falls through
     * to the code list.
     */
    private void resumeScreen() {
        if (this instanceof BridgeActivity) { show(); return; }
        if (approvalRequested) { pendingSignins(); return; }
        try {
            Map<String, String> saved = draft.read(SystemClock.elapsedRealtime());
            String kind = saved.getOrDefault("_kind", "");
            if (kind.equals("qr")) { reviewQr(saved.getOrDefault("payload", "")); return; }
            if (kind.equals("legacy")) { legacyManual(); return; }
            if (kind.equals("manual")) { manual(); return; }
            if (kind.equals("approval")) {
                JSONObject item = find(saved.getOrDefault("_account", ""));
                if (item != null) { approvalSetup(item); return; }
            }
        } catch (Exception ignored) { draft.clear(); }
        show();
    }

    /**
     * Every touch anywhere in the activity tells the session the user is active, which pushes back
     * its idle timeout.
     */
    public void onUserInteraction() { super.onUserInteraction(); session.touch(SystemClock.elapsedRealtime()); }
    /**
     * The live draft object is handed to the instance created after a configuration change, so
     * that instance continues with the same SetupDraft instead of a fresh empty one.
     */
    public Object onRetainNonConfigurationInstance() { captureDraft(); if ("enroll".equals(mode)) getIntent().putExtra("secret", seed); return draft; }

    @Override public void onCreate(Bundle state) {
        // FLAG_SECURE keeps codes and secrets out of screenshots, screen recordings and the
        // recent-apps preview.
        super.onCreate(state); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(bg); getWindow().setNavigationBarColor(bg);
        if (this instanceof BridgeActivity) {
            // getCallingPackage is only non-null when this activity was started for a result, so a
            // plain launch fails the TrustedPeer check and finishes as cancelled before any extra
            // is read.
            if (!TrustedPeer.isTrusted(this, getCallingPackage())) { setResult(RESULT_CANCELED); finish(); return; }
            Intent in = getIntent(); mode = in.getStringExtra("mode"); ref = in.getStringExtra("account_ref"); label = in.getStringExtra("label"); nonce = in.getStringExtra("nonce"); seed = in.getStringExtra("secret");
            // Each failed check finishes without calling setResult, so the caller receives the
            // default RESULT_CANCELED.
            if (!"enroll".equals(mode) && !"code".equals(mode) && !"action".equals(mode)) { finish(); return; }
            // ref must be exactly 64 lowercase hex characters and nonce exactly 32, while label
            // allows 3 to 50 letters, digits or underscores; "Field_Unit" passes, but "ab" or "a
            // b" fails.
            if (ref == null || !ref.matches("[a-f0-9]{64}")) { finish(); return; }
            if (nonce == null || !nonce.matches("[a-f0-9]{32}")) { finish(); return; }
            if (label == null || !label.matches("[A-Za-z0-9_]{3,50}")) { finish(); return; }
            // The enrollment secret is normalized and then decoded only to prove it is valid, and
            // a decode failure ends the request. A null secret becomes an empty string first, so
            // normalize never receives null.
            if ("enroll".equals(mode)) { try { seed = Totp.normalize(seed == null ? "" : seed); Totp.decode(seed); } catch (Exception x) { finish(); return; } }
            actionLabel = in.getStringExtra("action_label"); actionSummary = in.getStringExtra("action_summary");
            // Action requests need both texts present, with the label at most 80 characters and
            // the summary at most 255, because both are shown on the confirmation card.
            if ("action".equals(mode) && (actionLabel == null || actionLabel.length() > 80 || actionSummary == null || actionSummary.length() > 255)) { finish(); return; }
            // The secret is removed from the intent once it has been copied into seed, so it is
            // not held in getIntent() as well; onRetainNonConfigurationInstance puts it back for the
            // instance that a rotation creates.
            in.removeExtra("secret");
        }
        // After a rotation, the retained draft replaces the empty one created by the field
        // initializer, so unsaved setup text survives the new instance.
        Object saved = getLastNonConfigurationInstance();
        if (saved instanceof SetupDraft) draft = (SetupDraft) saved;
        // The notification extras are read before the lock screen is built, so approvalRequested
        // is already set when unlock finishes and resumeScreen sends the user to the approvals
        // list.
        PushClient.initialize(this); readApprovalIntent(getIntent());
        // Every launch starts on the lock screen, and no account data is read until the device
        // credential has been confirmed.
        locked();
    }
    /**
     * Converts density-independent pixels to pixels, rounding to the nearest pixel; for example,
     * 16 at a density of 2.75 gives 44 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setPadding(0, dp(6), 0, dp(6));
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view;
    }
    /**
     * Tears down the previous screen before building a new one. It closes any approval dialog
     * without keeping it as a target and forgets the field registrations. It bumps viewEpoch so
     * that worker replies started on the old screen are ignored, and it stops the code timer.
     */
    private void screen(String subtitle) {
        closeApprovalPrompt(false); draftFields.clear(); viewEpoch++;
        if (tick != null) main.removeCallbacks(tick); codeRows.clear();
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(bg); scroll.setClipToPadding(false);
        // The content pads itself by the system bars. From API 30 the typed insets also include
        // the display cutout, while older versions use the system-window insets. The insets are
        // returned unconsumed.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(16), dp(16), dp(16), dp(24));
        // A new content view is set on every screen change, so insets are requested again to apply
        // the padding right away.
        scroll.addView(body); setContentView(scroll); scroll.requestApplyInsets();
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView emblem = new ImageView(this); emblem.setImageResource(R.drawable.phoenix_mark); emblem.setAdjustViewBounds(true);
        header.addView(emblem, new LinearLayout.LayoutParams(dp(34), dp(42)));
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams titlesParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        titlesParams.setMarginStart(dp(12)); header.addView(titles, titlesParams);
        TextView name = text("DAUNTLESS", 10, gold, true); name.setPadding(0, 0, 0, 0); titles.addView(name);
        TextView title = text("Authenticator", 22, ink, true); title.setPadding(0, dp(2), 0, 0); titles.addView(title); body.addView(header);
        body.addView(text(subtitle, 13, muted, false));
        TextView version = text("1.0.0-beta.10 · COMPACT10 · Copy · QR · approval popup", 10, muted, false);
        version.setPadding(0, 0, 0, dp(4)); body.addView(version);
    }
    /**
     * Each card is appended to the current body and returned so that callers can add buttons to
     * it; an empty title or detail adds no text line.
     */
    private LinearLayout card(String title, String detail) {
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(16), dp(12), dp(16), dp(14));
        GradientDrawable background = new GradientDrawable(); background.setColor(surface); background.setCornerRadius(dp(18)); box.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin = dp(12); body.addView(box, params);
        if (!title.isEmpty()) box.addView(text(title, 18, ink, true));
        if (!detail.isEmpty()) box.addView(text(detail, 13, muted, false));
        return box;
    }
    /**
     * Taps are ignored while busy, so a second action cannot start while a worker job is still
     * running.
     */
    private ImageButton icon(int drawable, String description, Runnable action) {
        ImageButton button = new ImageButton(this); button.setImageResource(drawable); button.setImageTintList(ColorStateList.valueOf(gold));
        button.setContentDescription(description); button.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable up = new GradientDrawable(); up.setColor(Color.rgb(39, 56, 80)); up.setCornerRadius(dp(12));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(55, 227, 189, 97)), up, null));
        button.setOnClickListener(v -> { if (!busy) action.run(); }); return button;
    }
    /**
     * The button is added to the given parent with fixed margins and returned so that callers can
     * change its layout or style; like the icon, it does nothing while busy.
     */
    private Button button(LinearLayout parent, String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setTextColor(bg); button.setTextSize(15);
        GradientDrawable background = new GradientDrawable(); background.setColor(gold); background.setCornerRadius(dp(14)); button.setBackground(background);
        button.setPadding(dp(12), dp(14), dp(12), dp(14)); button.setOnClickListener(v -> { if (!busy) action.run(); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin = dp(14); params.bottomMargin = dp(4); parent.addView(button, params);
        return button;
    }
    /**
     * The password variation hides the typed setup text. Autofill is switched off, and the IME
     * flag asks the keyboard not to learn from what is typed, so secrets are not kept in
     * suggestion history.
     */
    private EditText field(LinearLayout parent, String hint, boolean password) {
        parent.addView(text(hint, 13, muted, true)); EditText field = new EditText(this); field.setTextColor(ink); field.setSingleLine(true);
        field.setInputType((password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0) | InputType.TYPE_CLASS_TEXT);
        field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO); field.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING); parent.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return field;
    }
    /**
     * Keeps any open approval request as the target so it can reopen after unlock. The draft must
     * be captured before screen() runs, because screen() empties draftFields. The in-memory
     * account list is dropped, and both the lock poll and the code timer are stopped.
     */
    private void locked() {
        closeApprovalPrompt(true);
        captureDraft(); session.lock(); main.removeCallbacks(lockCheck); entries = null; if (tick != null) main.removeCallbacks(tick);
        screen("Unlock with your phone PIN, pattern, password or supported biometrics.");
        LinearLayout box = card("Your codes stay on this phone", "Unlock to see compact code cards, Copy, Scan QR and Sign-in approvals. Codes work offline; approvals need internet.");
        button(box, "Unlock authenticator", this::unlock);
        // On the bridge path, cancelling returns RESULT_CANCELED to the calling app, so the user
        // can leave without unlocking.
        if (this instanceof BridgeActivity) button(box, "Cancel request", () -> { setResult(RESULT_CANCELED); finish(); });
    }
    /**
     * Dialogs are shown only while the activity is visible and alive, so a worker reply that lands
     * after the user has left does nothing.
     */
    private void error(String message) { if (foreground && !isFinishing() && !isDestroyed()) new AlertDialog.Builder(this).setTitle("Authenticator").setMessage(message).setPositiveButton("OK", null).show(); }
    /**
     * A secure lock screen is required, because the credential prompt is the only unlock step. The
     * Vault is built on the worker thread, and only after that succeeds is the confirm-credential
     * screen launched from the main thread. A vault failure reports that the phone key cannot be
     * opened.
     */
    private void unlock() {
        KeyguardManager keyguard = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard == null || !keyguard.isDeviceSecure()) { error("Set a phone PIN, pattern or password in Android Settings first."); return; }
        busy = true; worker.execute(() -> { try { if (vault == null) vault = new Vault(this); main.post(() -> {
            busy = false; if (!foreground || isFinishing() || isDestroyed()) return;
            Intent intent = keyguard.createConfirmDeviceCredentialIntent("Unlock Dauntless Authenticator", "Confirm your phone lock to access codes.");
            // createConfirmDeviceCredentialIntent can return null when no credential is available,
            // and that case is reported instead of launching nothing.
            if (intent == null) { error("Phone unlock is unavailable. Check Android lock-screen settings."); return; }
            // Setting unlocking stops onResume, onPause, lockCheck and backgroundLock from locking
            // while the credential screen covers this one.
            unlocking = true; startActivityForResult(intent, 701); }); }
            catch (Exception ignored) { main.post(() -> { busy = false; error("Cannot open the protected vault. If you changed your phone lock or reinstalled this app, use a saved recovery code on the agency website and enroll again."); }); } });
    }
    /**
     * Request code 704 carries the QR scanner result and 701 the credential confirmation; any
     * other code is ignored.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 704) { qrResult(result, data); return; }
        if (request != 701) return; unlocking = false;
        // A cancelled or failed credential check simply rebuilds the lock screen.
        if (result != RESULT_OK) { locked(); return; }
        // The vault is read on the worker thread. On success, entries and the session start time
        // are set and the one-second lock poll begins. If the reply arrives while the activity is
        // in the background, restoreAfterUnlock defers resumeScreen until onResume.
        busy = true; worker.execute(() -> { try { JSONArray loaded = vault.read(); main.post(() -> { busy = false; if (isFinishing() || isDestroyed()) return;
            entries = loaded; unlockedAt = SystemClock.elapsedRealtime(); session.unlock(unlockedAt); main.removeCallbacks(lockCheck); main.postDelayed(lockCheck, 1000); if (foreground) resumeScreen(); else restoreAfterUnlock = true; }); }
            catch (Exception ignored) { main.post(() -> { busy = false; locked(); error("Could not unlock the phone key. Unlock again, or use a saved recovery code if your phone key was reset."); }); } });
    }
    /**
     * Every action and screen passes through this gate. It returns true only with accounts loaded
     * and the session still open; otherwise it switches to the lock screen and returns false.
     */
    private boolean open() {
        if (entries != null && session.open(SystemClock.elapsedRealtime())) return true;
        locked(); return false;
    }
    /**
     * Linear search by ref that returns the first match or null; it assumes entries is loaded,
     * which callers ensure by calling open() first or by running only after unlock.
     */
    private JSONObject find(String account) { for (int i = 0; i < entries.length(); i++) { JSONObject item = entries.optJSONObject(i); if (item != null && account.equals(item.optString("ref"))) return item; } return null; }
    /**
     * Writes the new list on the worker thread. entries is replaced only after the write succeeds
     * and the session is still open, so a failed write leaves the old list in memory and locks. On
     * success the draft is cleared before done runs, or done is deferred to onResume when the
     * activity is in the background.
     */
    private void save(JSONArray next, Runnable done) {
        if (!open()) return;
        busy = true; worker.execute(() -> { try { vault.write(next); main.post(() -> { busy = false;
            if (isFinishing() || isDestroyed()) return; clearDraft();
            if (entries == null || !session.open(SystemClock.elapsedRealtime())) { locked(); return; }
            entries = next; if (foreground) done.run(); else restoreAfterUnlock = true; }); }
            catch (Exception ignored) { main.post(() -> { busy = false; locked(); error("Could not save. Unlock the authenticator and try again."); }); } });
    }
    private void show() {
        if (!open()) return;
        if (this instanceof BridgeActivity) { bridge(); return; }
        screen("Review sign-ins and account requests, or copy a phone code.");
        LinearLayout status = new LinearLayout(this); status.setGravity(Gravity.CENTER_VERTICAL);
        // Pluralises the heading; for example, one entry shows "1 account" and three show "3
        // accounts".
        TextView count = text(entries.length() + " account" + (entries.length() == 1 ? "" : "s"), 13, muted, true);
        status.addView(count, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); ImageButton setup = icon(R.drawable.ic_add, "Add account", this::manual);
        ImageButton lock = icon(R.drawable.ic_lock, "Lock authenticator now", () -> { clearDraft(); locked(); });
        status.addView(setup, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout.LayoutParams lockParams = new LinearLayout.LayoutParams(dp(48), dp(48)); lockParams.setMarginStart(dp(8)); status.addView(lock, lockParams);
        body.addView(status);
        LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL); actions.setGravity(Gravity.CENTER_VERTICAL); body.addView(actions);
        Button scan = button(actions, "Scan QR code", this::scanQr);
        LinearLayout.LayoutParams scanParams = new LinearLayout.LayoutParams(0, dp(48), 1); scanParams.topMargin = dp(10); scanParams.bottomMargin = dp(4);
        scan.setPadding(dp(6), dp(8), dp(6), dp(8)); scan.setTextSize(13); scan.setLayoutParams(scanParams);
        Button signIn = button(actions, "Sign-in approvals", this::pendingSignins);
        LinearLayout.LayoutParams signInParams = new LinearLayout.LayoutParams(0, dp(48), 1); signInParams.setMarginStart(dp(10)); signInParams.topMargin = dp(10); signInParams.bottomMargin = dp(4);
        signIn.setPadding(dp(6), dp(8), dp(6), dp(8)); signIn.setTextSize(13); signIn.setLayoutParams(signInParams);
        // Each time the code list is shown, the current push token is registered again for every
        // linked account.
        registerActionSupport();
        if (entries.length() == 0) card("No accounts yet", "Scan the private QR from your website and confirm Add account. On one phone: Copy setup → + → Paste setup → Save account. Your Copy icon appears beside each saved account code.");
        for (int i = 0; i < entries.length(); i++) { JSONObject item = entries.optJSONObject(i); if (item != null) codeCard(item); }
        timer();
        // A notification target opens the interactive list; otherwise a silent fetch runs that
        // adds no cards and only opens a request automatically when ApprovalPrompt selects one.
        if (approvalRequested) pendingSignins(); else fetchApprovalRequests(viewEpoch, false, null);
    }

    /**
     * Builds one account card. The code text starts empty and is filled by the timer through the
     * CodeRow added at the end. Tapping the code or the copy icon copies a freshly computed code.
     */
    private void codeCard(JSONObject item) {
        LinearLayout box = card("", "");
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL);
        TextView name = text(item.optString("label"), 16, ink, true);
        name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); name.setPadding(0, 0, 0, dp(2)); titles.addView(name);
        TextView issuer = text("Dauntless Meyora", 11, muted, false); issuer.setPadding(0, 0, 0, 0); titles.addView(issuer);
        header.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The icon is created with an empty action, and its click listener is replaced just below
        // so that the popup menu can anchor to this button.
        ImageButton more = icon(R.drawable.ic_more, "Account options for " + item.optString("label"), () -> {});
        more.setBackgroundColor(Color.TRANSPARENT);
        more.setOnClickListener(v -> {
            if (busy || !open()) return;
            PopupMenu menu = new PopupMenu(this, more);
            // The menu label depends on whether the account already has a push key. The click
            // handler identifies the choice by its title, so any item other than "Remove from this
            // phone" opens approval setup.
            menu.getMenu().add(item.has("push_key") ? "Relink sign-in approvals" : "Enable sign-in approvals");
            menu.getMenu().add("Remove from this phone");
            menu.setOnMenuItemClickListener(choice -> { if (choice.getTitle().toString().equals("Remove from this phone")) confirmRemove(item); else approvalSetup(item); return true; });
            menu.show();
        });
        header.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48))); box.addView(header);
        LinearLayout codeRow = new LinearLayout(this); codeRow.setGravity(Gravity.CENTER_VERTICAL); TextView code = text("", 32, gold, true);
        code.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        // Long codes shrink uniformly from 32 sp down to 18 sp in 1 sp steps to stay on one line.
        code.setSingleLine(true); code.setAutoSizeTextTypeUniformWithConfiguration(18, 32, 1, TypedValue.COMPLEX_UNIT_SP);
        codeRow.addView(code, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton copy = icon(R.drawable.ic_copy, "Copy six-digit code for " + item.optString("label"), () -> copyCode(item, code));
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(dp(48), dp(48)); copyParams.setMarginStart(dp(8));
        codeRow.addView(copy, copyParams);
        box.addView(codeRow); TextView remaining = text("", 11, muted, false); remaining.setPadding(0, dp(2), 0, dp(7)); box.addView(remaining);
        // The maximum of 30 matches the 30-second period used in updateCode, so the bar shows the
        // seconds left in the current period.
        ProgressBar meter = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); meter.setMax(30);
        meter.setProgressTintList(ColorStateList.valueOf(gold));
        meter.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(48, 64, 86)));
        box.addView(meter, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));
        code.setOnClickListener(v -> { if (!busy) copyCode(item, code); });
        codeRows.add(new CodeRow(item, code, remaining, meter));
    }
    /**
     * Asks for confirmation, then rebuilds the list without every entry whose ref matches and
     * saves it. open() is checked again inside the button because the dialog can stay up after the
     * session has ended.
     */
    private void confirmRemove(JSONObject item) {
        if (!open()) return;
        new AlertDialog.Builder(this).setTitle("Remove local entry?") .setMessage("This does not disable authenticator login on the server. Remove it in the agency account first, or keep your recovery codes.")
            .setPositiveButton("Remove", (dialog, which) -> { if (!open()) return; JSONArray next = new JSONArray(); for (int i=0;i<entries.length();i++){ JSONObject current = entries.optJSONObject(i); if (current != null && !current.optString("ref").equals(item.optString("ref"))) next.put(current);} save(next, () -> show()); })
            .setNegativeButton("Cancel", null).show();
    }
    /**
     * POST_NOTIFICATIONS is only a runtime permission from API 33, so older versions are treated
     * as allowed.
     */
    private boolean notificationAllowed() { return Build.VERSION.SDK_INT < 33 || checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED; }
    /**
     * Links one account to push approvals. A pasted setup is parsed by PushClient.setup and must
     * carry this account's ref. The ticket, token and device name are then sent with op "pair",
     * and the returned device key is saved into the entry.
     */
    private void approvalSetup(JSONObject item) {
        if (!open()) return; screen("One-time setup for sign-in approval notifications.");
        LinearLayout box = card("Link " + item.optString("label"), "Website or agency app: Profile → Authenticator → Sign-in approval → Create approval setup. Copy the setup, then paste it here.");
        // Request code 702 asks for the notification permission; the button is shown only while it
        // is missing.
        if (!notificationAllowed()) button(box, "Allow notifications", () -> requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 702));
        // The draft is keyed to this account's ref, so text pasted for one account is never
        // offered for another.
        beginDraft("approval", item.optString("ref")); EditText setup = field(box, "Approval setup", true); draftField("setup", setup);
        setup.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2400)}); button(box, "Paste setup", () -> { if (!open()) return; try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); ClipData paste = clipboard == null ? null : clipboard.getPrimaryClip();
            // The clipboard must hold exactly one text item, and it must parse as a setup for this
            // same account. Anything else raises an exception and shows a single error message.
            if (paste == null || paste.getItemCount()!=1 || paste.getItemAt(0).getText()==null) throw new IllegalArgumentException(); String value = paste.getItemAt(0).getText().toString(); JSONObject parsed = PushClient.setup(value);
            if (!parsed.getString("ref").equals(item.optString("ref"))) throw new IllegalArgumentException(); setup.setText(value.trim()); } catch (Exception ignored) { error("Copy approval setup for this account from the official agency website or app."); } });
        button(box, "Link phone", () -> {
            if (!open()) return; if (!notificationAllowed()) { error("Tap Allow notifications first, then unlock and continue."); return; }
            // An empty token means push is not ready yet; initialize is called again so that a
            // later tap can succeed.
            String token = PushClient.token(this); if (token.isEmpty()) { PushClient.initialize(this); error("Notifications are not ready. Check internet and Google Play services. If this is a newly built app, add its google-services.json first, then rebuild."); return; }
            try { JSONObject parsed = PushClient.setup(setup.getText().toString()); if (!parsed.getString("ref").equals(item.optString("ref"))) throw new IllegalArgumentException();
                // The screen epoch is captured so that a pairing reply arriving after the user has
                // moved to another screen is not applied there.
                int epoch = viewEpoch; busy = true; worker.execute(() -> { try {
                    JSONObject paired = PushClient.request(parsed.optString("endpoint"), "", new JSONObject().put("op", "pair").put("ticket", parsed.optString("ticket")).put("ref", item.optString("ref")).put("fcm_token", token).put("device_name", Build.MANUFACTURER + " " + Build.MODEL));
                    // The pairing reply must contain a 64-character lowercase hex device key, or
                    // the link fails with an error.
                    String key = paired.optString("device_key"); if (!key.matches("[a-f0-9]{64}")) throw new IllegalStateException("Unexpected pairing reply."); main.post(() -> { busy = false; if (!foreground || epoch != viewEpoch || !open()) return;
                        // The account is copied through its JSON text, so the push fields go onto
                        // a new object and entries stays unchanged until save succeeds; the new
                        // list keeps the original order and swaps in the linked copy.
                        try { JSONObject linked = new JSONObject(item.toString()).put("push_key", key).put("push_endpoint", parsed.optString("endpoint")).put("push_device", paired.optInt("device_id")); JSONArray next = new JSONArray();
                            for (int i=0;i<entries.length();i++){ JSONObject current = entries.optJSONObject(i); if(current!=null) next.put(current.optString("ref").equals(item.optString("ref")) ? linked : current);}
                            save(next, () -> { setup.setText(""); clearDraft(); show(); error("Phone linked. At your next sign-in, open the notification, tap the two digits from your login screen, then tap Approve."); }); }
                        catch (Exception ignored) { error("Could not save this phone link. Create a new approval setup and try again."); } }); }
                    catch (Exception work) { main.post(() -> { busy = false; if (epoch == viewEpoch) error(work.getMessage() == null ? "Cannot link. Use your phone code." : work.getMessage()); }); } });
            } catch (Exception ignored) { error("Paste a valid approval setup for this account."); } });
        button(box, "Back", () -> { clearDraft(); show(); }); }
    /**
     * Snapshots the linked accounts on the main thread and then registers the current token for
     * each one on the worker. Each failure is ignored separately, so one unreachable endpoint does
     * not stop the others.
     */
    private void registerActionSupport() {
        if (!open()) return; JSONArray accounts = new JSONArray();
        for (int i = 0; i < entries.length(); i++) { JSONObject item = entries.optJSONObject(i); if (item != null && item.has("push_key")) accounts.put(item); }
        worker.execute(() -> { for (int i = 0; i < accounts.length(); i++) { JSONObject item = accounts.optJSONObject(i); try {
            PushClient.request(item.optString("push_endpoint"), item.optString("push_key"), new JSONObject().put("op", "register").put("fcm_token", PushClient.token(this)));
        } catch (Exception ignored) {} } });
    }
    /**
     * Only the normal activity reads approval extras. The intent counts if it has the
     * pending_signins flag or a kind of "signin" or "action". IDs that are not 64-character hex
     * are turned into empty strings. The extras are then removed, so the same intent cannot
     * trigger again when it is read later.
     */
    private void readApprovalIntent(Intent data) {
        if (this instanceof BridgeActivity || data == null) return;
        String kind = data.getStringExtra("kind"); String request = data.getStringExtra("request_id"); String account = data.getStringExtra("account_ref");
        if (!data.getBooleanExtra("pending_signins", false) && !"signin".equals(kind) && !"action".equals(kind)) return;
        approvalRequested = true;
        approvalTargetId = request == null || !request.matches("[a-f0-9]{64}") ? "" : request;
        approvalTargetAccount = account == null || !account.matches("[a-f0-9]{64}") ? "" : account;
        approvalTargetKind = "signin".equals(kind) || "action".equals(kind) ? kind : "";
        data.removeExtra("pending_signins"); data.removeExtra("kind"); data.removeExtra("request_id"); data.removeExtra("account_ref");
    }
    /**
     * Forgets the notification target, so later list refreshes no longer try to open a particular
     * request.
     */
    private void clearApprovalTarget() { approvalRequested = false; approvalTargetKind = ""; approvalTargetAccount = ""; approvalTargetId = ""; }

    /**
     * Builds the interactive approvals list. Unlinked accounts get a link button, and the request
     * cards are added later by fetchApprovalRequests when its replies arrive.
     */
    private void pendingSignins() {
        if (!open()) return; screen("Approve only a sign-in or account action you just started.");
        LinearLayout box = card("Sign-in approvals", "Choose a request to open its number keypad. If there is one pending request, it opens automatically.");
        button(box, "Refresh requests", this::pendingSignins); button(box, "Back to codes", () -> { clearApprovalTarget(); show(); });
        for (int i = 0; i < entries.length(); i++) { JSONObject item = entries.optJSONObject(i); if (item != null && !item.has("push_key")) button(box, "Link approvals · " + item.optString("label"), () -> approvalSetup(item)); }
        fetchApprovalRequests(viewEpoch, true, box);
    }

    /**
     * Each call takes a new approvalLoad number, so only the newest fetch may render. With no
     * linked accounts the target is cleared at once, because no request can ever match it.
     */
    private void fetchApprovalRequests(int epoch, boolean interactive, LinearLayout box) {
        if (!foreground || !open()) return; int load = ++approvalLoad; JSONArray linked = new JSONArray();
        for (int i = 0; i < entries.length(); i++) { JSONObject item = entries.optJSONObject(i); if (item != null && item.has("push_key")) linked.put(item); }
        if (linked.length() == 0) {
            clearApprovalTarget(); if (interactive) box.addView(text("Add your account first, then link its sign-in approvals. Your phone codes continue working.", 14, muted, false)); return;
        }
        if (interactive) box.addView(text("Checking pending requests…", 13, muted, false));
        worker.execute(() -> {
            // Accounts are queried one after another. A failure marks the review incomplete and
            // records the error, but the remaining accounts are still queried.
            JSONArray reviewed = new JSONArray(); boolean complete = true;
            for (int i = 0; i < linked.length(); i++) {
                JSONObject item = linked.optJSONObject(i); try {
                    JSONObject result = PushClient.request(item.optString("push_endpoint"), item.optString("push_key"), new JSONObject().put("op", "pending").put("fcm_token", PushClient.token(this)));
                    reviewed.put(new JSONObject().put("entry", item).put("requests", result.optJSONArray("requests")));
                } catch (Exception failed) {
                    complete = false; try { reviewed.put(new JSONObject().put("entry", item).put("error", failed.getMessage() == null ? "Cannot check. Use your phone code." : failed.getMessage())); } catch (Exception ignored) {}
                }
            }
            boolean reviewComplete = complete; main.post(() -> {
            // The result is dropped if the app is in the background, a newer fetch has started,
            // the screen has changed or the session has closed.
            if (!foreground || load != approvalLoad || epoch != viewEpoch || !open()) return;
            List<JSONObject> loadedEntries = new ArrayList<>(), loadedRequests = new ArrayList<>(); List<ApprovalPrompt.Request> candidates = new ArrayList<>();
            for (int i = 0; i < reviewed.length(); i++) {
                JSONObject group = reviewed.optJSONObject(i), account = group.optJSONObject("entry");
                // Error groups show a card only on the interactive list; the silent fetch from the
                // code list ignores them.
                if (group.has("error")) { if (interactive) card(account.optString("label"), group.optString("error")); continue; }
                JSONArray requests = group.optJSONArray("requests"); if (requests == null) continue;
                for (int c = 0; c < requests.length(); c++) {
                    // Rows with expires_in of zero or less are skipped, and a missing value counts
                    // as 120.
                    JSONObject row = requests.optJSONObject(c); if (row == null || row.optLong("expires_in", 120) <= 0) continue;
                    String type = row.optString("kind", "signin");
                    // The three lists are filled at the same index, so the index returned by
                    // select picks both the account and the request row to open.
                    loadedEntries.add(account); loadedRequests.add(row); candidates.add(new ApprovalPrompt.Request(account.optString("ref"), row.optString("id"), type));
                    if (interactive) { String sub = type.equals("action") ? row.optString("action_label") + " · " + row.optString("summary") : "Sign-in · " + row.optString("client_label"); button(card(account.optString("label"), sub), "Review request", () -> approvalCard(account, row)); }
                }
            }
            // select returns an index or a negative number. expired is true whenever a target id
            // was set, and the message below then explains that the targeted request was not
            // found.
            int auto = approvalPrompts.select(candidates, approvalTargetId, approvalTargetAccount, approvalTargetKind, reviewComplete); boolean expired = !approvalTargetId.isEmpty();
            // The target is cleared once every account has answered or a request has been opened.
            // If some accounts failed and nothing matched, it is kept so that a later refresh can
            // still find it.
            if (reviewComplete || auto >= 0) clearApprovalTarget();
            if (auto >= 0) approvalCard(loadedEntries.get(auto), loadedRequests.get(auto));
            else if (interactive) box.addView(text(!expired || !reviewComplete ? (loadedRequests.isEmpty() ? "No pending requests. Start your sign-in, then Refresh requests." : "Choose the account and request you started.") : "That request expired or was already handled. Choose another request, or start signing in again.", 14, muted, false));
        });
        });
    }
    /**
     * When preserveRequest is true and a dialog is showing, its request becomes the target so it
     * reopens after unlock. The fields are cleared before dismiss, so the dismiss listener finds
     * approvalDialog no longer equal to its own dialog and does nothing.
     */
    private void closeApprovalPrompt(boolean preserveRequest) {
        if (preserveRequest && approvalDialog != null && approvalDialog.isShowing() && approvalRequest != null && approvalItem != null) { approvalRequested = true; approvalTargetId = approvalRequest.optString("id"); approvalTargetAccount = approvalItem.optString("ref"); approvalTargetKind = approvalRequest.optString("kind", "signin"); }
        if (approvalCountdown != null) main.removeCallbacks(approvalCountdown); approvalCountdown = null;
        AlertDialog closing = approvalDialog; approvalDialog = null; approvalRequest = null; approvalItem = null;
        if (closing != null) closing.dismiss();
    }
    /**
     * Replaces any open dialog and tells approvalPrompts that this request has been shown. The
     * keyboard is hidden because the keypad is the only input.
     */
    private void approvalCard(JSONObject item, JSONObject request) {
        if (!foreground || !open()) return; closeApprovalPrompt(false); approvalPrompts.mark(new ApprovalPrompt.Request(item.optString("ref"), request.optString("id"), request.optString("kind", "signin")));
        InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); if (input != null) input.hideSoftInputFromWindow(body.getWindowToken(), 0);
        boolean action = "action".equals(request.optString("kind")); LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(20), dp(14), dp(20), dp(18));
        box.addView(text(action ? request.optString("action_label", "Confirm account request") : "Approve sign-in?", 23, ink, true));
        box.addView(text(item.optString("label") + " · " + request.optString("client_label"), 13, gold, true));
        if (action) box.addView(text(request.optString("summary"), 13, ink, false));
        box.addView(text("Tap the two digits shown on your " + (action ? "request" : "login") + " screen.", 14, muted, false));
        ScrollView keypadScroll = new ScrollView(this); keypadScroll.setFillViewport(false);
        // expires_in is clamped to between 0 and 120 seconds. A value of 300 gives a 120-second
        // deadline, -5 gives an already-passed deadline, and a missing value gives 120.
        final long deadline = SystemClock.elapsedRealtime() + 1000L * Math.max(0, Math.min(120, request.optLong("expires_in", 120)));
        // The pad accepts digits only while this check holds: visible, not busy, before the
        // deadline and still unlocked.
        ApprovalNumberPad pad = new ApprovalNumberPad(this, ink, muted, gold, () -> foreground && !busy && SystemClock.elapsedRealtime() < deadline && open()); keypadScroll.addView(pad);
        box.addView(keypadScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); TextView valid = text("", 12, muted, false); valid.setGravity(Gravity.CENTER); box.addView(valid);
        LinearLayout actions = new LinearLayout(this); actions.setOrientation(LinearLayout.HORIZONTAL); box.addView(actions);
        // The deadline is checked again at tap time, because the countdown updates the button only
        // once a second.
        final Button yes = button(actions, "Approve", () -> {
            if (SystemClock.elapsedRealtime() >= deadline) { error("This request expired. Start signing in again."); return; }
            if (pad.complete()) decide(item, request, "approve", pad.value()); });
        // Deny is ignored after the deadline, since the request can no longer be decided.
        final Button no = button(actions, "Deny", () -> { if (SystemClock.elapsedRealtime() < deadline) decide(item, request, "deny", ""); });
        // Both buttons get zero width with equal weight, so each takes half the row.
        LinearLayout.LayoutParams yesLayout = new LinearLayout.LayoutParams(0, dp(56), 1); yesLayout.setMarginEnd(dp(6)); actions.updateViewLayout(yes, yesLayout);
        LinearLayout.LayoutParams noLayout = new LinearLayout.LayoutParams(0, dp(56), 1); noLayout.setMarginStart(dp(6)); actions.updateViewLayout(no, noLayout);
        GradientDrawable alternate = new GradientDrawable(); alternate.setColor(Color.TRANSPARENT); alternate.setCornerRadius(dp(14)); alternate.setStroke(dp(1), muted);
        no.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(40, 167, 181, 202)), alternate, null)); no.setTextColor(ink);
        Button close = button(box, "Close", () -> closeApprovalPrompt(false)); close.setTextColor(muted); close.setBackgroundColor(Color.TRANSPARENT);
        close.setMinHeight(dp(44));
        // Tapping outside does not close the dialog. The dismiss listener clears shared state only
        // if this dialog is still the current one, so dismissing an older dialog cannot wipe a
        // newer one.
        AlertDialog approval = new AlertDialog.Builder(this).setView(box).create(); approvalDialog = approval; approvalItem = item; approvalRequest = request; approval.setCanceledOnTouchOutside(false); approval.setOnDismissListener(dismissed -> {
            if (approvalDialog == approval) { if (approvalCountdown != null) main.removeCallbacks(approvalCountdown); approvalCountdown = null; approvalDialog = null; approvalRequest = null; approvalItem = null; }
        });
        // The Approve button's state is recomputed on every digit change, so it turns on as soon
        // as the pad is complete.
        pad.onChange(digits -> { boolean enabled = pad.complete() && !busy && SystemClock.elapsedRealtime() < deadline; yes.setEnabled(enabled); yes.setAlpha(enabled ? 1 : .45f); });
        approval.show(); if (approval.getWindow() != null) {
            // Dialogs have their own window, so FLAG_SECURE is set again here. The width is the
            // smaller of the screen width minus 24 dp and 420 dp.
            approval.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); approval.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); GradientDrawable sheet = new GradientDrawable(); sheet.setColor(surface); sheet.setCornerRadius(dp(24)); approval.getWindow().setBackgroundDrawable(sheet); approval.getWindow().setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dp(24), dp(420)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // After the first layout pass, the keypad scroll is capped at 86% of the screen height
        // minus the rest of the dialog, at least 80 dp and never taller than the pad. For example,
        // a 2000-pixel screen gives 1720, minus 900 of fixed content leaves 820, so a 1000-pixel
        // pad scrolls within 820.
        box.post(() -> {
            if (!approval.isShowing()) return;
            int screen = (int) (getResources().getDisplayMetrics().heightPixels * .86);
            int fixed = box.getMeasuredHeight() - keypadScroll.getMeasuredHeight();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) keypadScroll.getLayoutParams(); params.height = Math.min(pad.getMeasuredHeight(), Math.max(dp(80), screen - fixed)); keypadScroll.setLayoutParams(params);
        });
        // Remaining time rounds up to whole seconds. For example, 61,001 ms gives (61,001 + 999) /
        // 1000 = 62, shown as "1:02". The countdown reposts itself until zero and then disables
        // both buttons.
        approvalCountdown = new Runnable() { public void run() {
            if (approvalDialog != approval || !approval.isShowing() || !foreground) return;
            long seconds = Math.max(0, (deadline - SystemClock.elapsedRealtime() + 999) / 1000);
            valid.setText(seconds == 0 ? "Request expired. Start signing in again." : "Request expires in " + (seconds / 60) + ":" + String.format(Locale.US, "%02d", seconds % 60));
            yes.setEnabled(seconds > 0 && !busy && pad.complete()); yes.setAlpha(yes.isEnabled() ? 1 : .45f); no.setEnabled(seconds > 0 && !busy);
            if (seconds > 0) main.postDelayed(this, 1000);
        }}; approvalCountdown.run();
    }
    /**
     * Sends the decision with the request id, kind and entered number, which is empty for a deny.
     * On success it clears the target, closes the dialog, returns to the code list and shows the
     * server's message or a default text.
     */
    private void decide(JSONObject item, JSONObject request, String decision, String number) {
        if (!foreground || !open() || busy) return; int epoch = viewEpoch; busy = true; worker.execute(() -> { try {
            JSONObject result = PushClient.request(item.optString("push_endpoint"), item.optString("push_key"), new JSONObject().put("op", "decide").put("request_id", request.optString("id")).put("decision", decision).put("number", number).put("kind", request.optString("kind", "signin")));
            main.post(() -> { busy = false; if (!foreground || epoch != viewEpoch || !open()) return; clearApprovalTarget(); closeApprovalPrompt(false); show(); Toast.makeText(this, result.optString("message", decision.equals("approve") ? "Approved. Return to your login screen." : "Denied."), Toast.LENGTH_LONG).show(); }); }
            catch (Exception failed) { main.post(() -> { busy = false; if (epoch == viewEpoch) error(failed.getMessage() == null ? "Cannot confirm. Refresh before trying again." : failed.getMessage()); }); } });
    }
    /**
     * now is in Unix seconds, and the code is shown as two groups of three characters. For
     * example, now % 30 = 0 shows 30 seconds left, and 29 shows 1.
     */
    private void updateCode(CodeRow row, long now) {
        String code = Totp.code(row.entry.optString("secret"), now);
        row.code.setText(code.substring(0, 3) + " " + code.substring(3));
        row.remaining.setText("New code in " + (30 - now % 30) + "s");
        row.progress.setProgress((int) (30 - now % 30));
    }
    /**
     * Computes a fresh code instead of reading the displayed text. From API 33 the clip is marked
     * sensitive, so the system clipboard preview does not show it. The card is updated to the
     * copied value.
     */
    private void copyCode(JSONObject item, TextView code) {
        if (!foreground || !open()) return; try { String value = Totp.code(item.optString("secret"), System.currentTimeMillis() / 1000);
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); if (clipboard == null) { error("Cannot copy. Type the six-digit code instead."); return; }
            ClipData data = ClipData.newPlainText("Authenticator code", value); if (Build.VERSION.SDK_INT >= 33) { PersistableBundle extras = new PersistableBundle(); extras.putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true); data.getDescription().setExtras(extras); }
            clipboard.setPrimaryClip(data); code.setText(value.substring(0,3)+" "+value.substring(3)); Toast.makeText(this, "Code copied. Paste on the website or agency app.", Toast.LENGTH_SHORT).show(); }
        catch (Exception ignored) { error("Could not copy. Type the six-digit code instead."); } }
    /**
     * Replaces any earlier tick, runs once at once and then every second. It stops itself when the
     * activity is finishing or the session has closed, in which case open() has already locked.
     */
    private void timer() { if (tick != null) main.removeCallbacks(tick); tick = new Runnable() { public void run() {
        if (isFinishing() || isDestroyed() || !open()) return; long now = System.currentTimeMillis() / 1000;
        for (CodeRow row : codeRows) updateCode(row, now); main.postDelayed(this, 1000); } }; tick.run(); }
    /**
     * Form for pasting a setup copied from the website; the text is checked by SetupTransfer.parse
     * both when pasting and again when saving.
     */
    private void manual() {
        if (!open()) return; if (tick != null) main.removeCallbacks(tick);
        screen("Copy the setup from the website, then paste it here.");
        LinearLayout box = card("Add account", "Scan the QR on your website, or paste setup when using the same phone. Keep your setup private.");
        button(box, "Scan QR code", this::scanQr);
        // Input is limited to 180 characters.
        beginDraft("manual", ""); EditText input = field(box, "Setup from the website", true); draftField("setup", input); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(180)});
        button(box, "Paste setup", () -> { if (!open()) return; try { ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount() != 1 || clip.getItemAt(0).getText() == null) throw new IllegalArgumentException(); String pasted = clip.getItemAt(0).getText().toString(); SetupTransfer setup = SetupTransfer.parse(pasted); input.setText(pasted.trim()); Toast.makeText(this, "Setup for " + setup.label + ". Tap Save account.", Toast.LENGTH_LONG).show(); }
            catch (Exception ignored) { error("On the website, tap Copy setup first. Return here and tap Paste setup."); } });
        // An existing entry with the same secret counts as already saved and just clears the form.
        // A different secret is refused. New entries are capped at 20, and the list is copied
        // through its JSON text so entries changes only after save succeeds.
        button(box, "Save account", () -> { if (!open()) return; String clipboardValue = input.getText().toString(); try { SetupTransfer setup = SetupTransfer.parse(clipboardValue); JSONObject existing = find(setup.reference);
            if (existing != null) {
                if (existing.optString("secret").equals(setup.secret)) { input.setText(""); clearSetupClipboard(clipboardValue); clearDraft(); show(); return; }
                error("This account has a different saved setup. If you restarted setup on the website, confirm the new setup before replacing the old entry."); return;
            }
            if (entries.length() >= 20) { error("This phone holds up to 20 accounts."); return; }
            JSONObject item = new JSONObject().put("ref", setup.reference).put("label", setup.label).put("secret", setup.secret); JSONArray next = new JSONArray(entries.toString()); next.put(item);
            save(next, () -> { input.setText(""); clearSetupClipboard(clipboardValue); clearDraft(); show(); Toast.makeText(this, "Account saved. Enter its six-digit code on the website.", Toast.LENGTH_LONG).show(); }); }
            catch (Exception ignored) { error("Invalid setup. Copy a fresh setup from the website, then paste it here."); } });
        button(box, "Back to codes", () -> { clearDraft(); show(); });
        // The paste form's text is captured before screen() in legacyManual drops the field
        // registrations.
        button(box, "Manual setup", () -> { captureDraft(); legacyManual(); });
    }

    /**
     * Clears the clipboard only if it still holds the setup that was saved, compared after
     * trimming, so anything copied since is left alone. API 28 and later clears the clip; older
     * versions overwrite it with an empty clip.
     */
    private void clearSetupClipboard(String sent) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
            if (clip == null || clip.getItemCount()!=1 || clip.getItemAt(0).getText()==null || !sent.trim().equals(clip.getItemAt(0).getText().toString().trim())) return;
            if (Build.VERSION.SDK_INT >= 28) clipboard.clearPrimaryClip(); else clipboard.setPrimaryClip(ClipData.newPlainText("", ""));
        } catch (Exception ignored) {}
    }

    /**
     * The draft is captured and scanning is set before the camera opens, so the pause that follows
     * neither pauses the session nor schedules the background lock. The scanner times out after
     * 110 seconds.
     */
    private void scanQr() {
        if (!open()) return; captureDraft(); scanning = true;
        try {
            Intent intent = new ScanOptions().setCaptureActivity(SetupQrCaptureActivity.class).setDesiredBarcodeFormats("QR_CODE").setPrompt("Scan the private setup QR from your agency account").setOrientationLocked(false).setBeepEnabled(false).setBarcodeImageEnabled(false).setTimeout(110000).createScanIntent(this);
            startActivityForResult(intent, 704);
        } catch (Exception failed) { scanning = false; error("Camera unavailable. Use Copy setup and Paste setup instead."); }
    }
    /**
     * A cancelled scan only leaves a toast message. An accepted value is saved as a "qr" draft. If
     * the session is still open, resumeScreen opens the review now or at resume; otherwise the
     * activity locks and the draft reopens the review after unlock.
     */
    private void qrResult(int result, Intent data) {
        scanning = false; if (result != RESULT_OK || data == null) { scanNotice = "Scan cancelled. You can use Copy setup and Paste setup instead."; return; }
        // The raw scan result is removed from the intent once it has been read.
        String value = data.getStringExtra("SCAN_RESULT"); data.removeExtra("SCAN_RESULT");
        try {
            value = QrSetupInput.accept(value);
            if (value.startsWith("DMAP1:")) PushClient.setup(value); // validate
            Map<String, String> values = new LinkedHashMap<>();
            values.put("_kind", "qr"); values.put("payload", value); draft.save(values, SystemClock.elapsedRealtime()); draftFields.clear();
            if (entries != null && session.open(SystemClock.elapsedRealtime())) {
                restoreAfterUnlock = true; if (foreground) { restoreAfterUnlock = false; resumeScreen(); }
            } else locked();
        } catch (Exception ignored) { scanNotice = "This is not a valid Dauntless setup QR. Use the QR shown in Profile → Authenticator."; }
    }
    /**
     * Text starting with "DMA1:" is reviewed as a new account. Anything else is parsed as an
     * approval setup and must belong to an account that is already saved.
     */
    private void reviewQr(String value) {
        if (!open()) return;
        try {
            if (value.startsWith("DMA1:")) {
                SetupTransfer setup = SetupTransfer.parse(value); screen("Confirm the account you just scanned.");
                LinearLayout box = card("Add " + setup.label + "?", "Only add the account whose setup you started. Return to that same website/app to finish activation after saving.");
                JSONObject existing = find(setup.reference);
                // The same ref with a different secret shows only a warning and offers no save
                // button.
                if (existing != null && !existing.optString("secret").equals(setup.secret)) {
                    box.addView(text("An entry for this account already uses another key. Finish setup in the place where that key came from, or remove only the unused local entry before adding a restarted setup.", 14, muted, false));
                } else {
                    button(box, existing == null ? "Add account" : "Use saved account", () -> { if (!open()) return;
                        if (existing != null) { clearDraft(); show(); return; }
                        if (entries.length() >= 20) { error("This phone holds up to 20 accounts."); return; }
                        try { JSONObject item = new JSONObject().put("ref", setup.reference).put("label", setup.label).put("secret", setup.secret); JSONArray next = new JSONArray(entries.toString()); next.put(item);
                            save(next, () -> { show(); Toast.makeText(this, "Account added. Return to the same setup screen and enter its current six-digit code, then save your backup codes.", Toast.LENGTH_LONG).show(); }); }
                        catch (Exception ignored) { error("Could not save. Unlock and try again."); } });
                }
            } else {
                JSONObject item = find(PushClient.setup(value).optString("ref"));
                if (item == null) { clearDraft(); show(); error("Add this account's phone codes first. This QR links notifications for an already saved account."); return; }
                // The setup is saved as an approval draft under the account's ref, so
                // approvalSetup's draft field prefills it.
                Map<String, String> values = new LinkedHashMap<>(); values.put("_kind", "approval"); values.put("_account", item.optString("ref")); values.put("setup", value); draft.save(values, SystemClock.elapsedRealtime());
                approvalSetup(item);
            }
            // Added to whichever body is current; in the approval branch that is the approval
            // screen that approvalSetup just built.
            button(body, "Cancel scanned setup", () -> { clearDraft(); show(); });
        } catch (Exception ignored) { clearDraft(); show(); error("Invalid or expired setup. Generate a fresh QR in your agency account."); }
    }
    /**
     * The three fields are joined as name, normalized key and reference after the "DMA1:" prefix,
     * so they go through the same parser and checks as a pasted setup.
     */
    private void legacyManual() { if (!open()) return; screen("Copy each detail from the agency setup screen."); LinearLayout box = card("Manual setup", "Enter the three details from the website.");
        EditText name = field(box, "Account name", false), secret = field(box, "Setup key", true), reference = field(box, "Account reference", false);
        beginDraft("legacy", ""); draftField("name", name); draftField("key", secret); draftField("reference", reference);
        button(box, "Save account", () -> { if (!open()) return; try { SetupTransfer setup = SetupTransfer.parse("DMA1:" + name.getText().toString().trim() + ":" + Totp.normalize(secret.getText().toString()) + ":" + reference.getText().toString().trim());
            // Unlike the paste form, any existing entry with the same ref is refused, even if it
            // has the same key.
            if (find(setup.reference) != null) { error("This account is already added. Use its current code to finish setup."); return; }
            if (entries.length() >= 20) { error("This phone holds up to 20 accounts."); return; }
            JSONObject item = new JSONObject().put("ref", setup.reference).put("label", setup.label).put("secret", setup.secret); JSONArray next = new JSONArray(entries.toString()); next.put(item);
            save(next, () -> { secret.setText(""); clearDraft(); show(); Toast.makeText(this, "Account saved. Return to the agency app or website and enter its current code.", Toast.LENGTH_LONG).show(); }); }
            catch (Exception ignored) { error("Use the exact three details from the website."); } });
        // Going back returns to the paste form and clears the draft, so the typed key is not kept.
        button(box, "Back", () -> { clearDraft(); manual(); });
    }
    /**
     * Bridge screen. Enrollment adds the account from the intent, or reuses an entry with the same
     * key, and then returns a code. Code and action requests return a code for the matching entry,
     * or say that none exists.
     */
    private void bridge() {
        screen("Request from Dauntless Meyora · " + label); JSONObject item = find(ref);
        if ("enroll".equals(mode)) { LinearLayout box = card("Add " + label + "?", "Only approve if you just started authenticator setup in your agency account.");
            if (item != null && !item.optString("secret").equals(seed)) box.addView(text("An existing entry uses a different key. Remove the old local entry after confirming your website setup, then retry.", 14, muted, false));
            else button(box, "Add account and return code", () -> { if(!open()) return; try { if (item != null) { returnCode(item); return; } if (entries.length()>=20) { error("This phone holds up to 20 accounts."); return; }
                JSONObject added = new JSONObject().put("ref", ref).put("label", label).put("secret", seed); JSONArray next = new JSONArray(entries.toString()); next.put(added); save(next, () -> returnCode(added)); }
                catch(Exception ignored) { error("Could not add this account. Start setup again in the agency app."); } });
        } else { boolean action = "action".equals(mode); LinearLayout box = card((action ? "Confirm " : "Approve sign-in for ") + (action ? actionLabel : label) + "?", action ? label + " · " + actionSummary + "\nYour phone code returns only to the agency app. Review the request there, then tap Verify this request." : "Your code is returned only to the agency app on this phone. Approve only a sign-in you started.");
            if (item==null) box.addView(text("No matching account on this phone. Use a saved recovery code in the agency app, then enroll again from Profile.", 14, muted, false)); else button(box, action ? "Return code for this request" : "Approve and return code", () -> returnCode(item)); }
        button(body, "Cancel request", () -> { setResult(RESULT_CANCELED); finish(); });
    }
    /**
     * The caller's nonce is sent back with the code so the caller can match the reply to its
     * request. The secret and account list are cleared before finishing.
     */
    private void returnCode(JSONObject item) {
        if (!open()) return;
        String code = Totp.code(item.optString("secret"), System.currentTimeMillis()/1000);
        Intent result = new Intent().putExtra("nonce", nonce).putExtra("code", code); seed = ""; entries = null; setResult(RESULT_OK, result); finish();
    }
    /**
     * A notification tapped while the activity is already running arrives here. If it is visible
     * and unlocked, the approvals list opens; if the session has expired, it locks instead.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent); readApprovalIntent(intent);
        if (entries != null && foreground && approvalRequested) { if (session.open(SystemClock.elapsedRealtime())) pendingSignins(); else locked(); }
    }
    /**
     * Cancels the pending background lock, and does nothing more while the credential screen is
     * still returning.
     */
    @Override protected void onResume() { super.onResume(); foreground = true; main.removeCallbacks(backgroundLock); if (unlocking) return;
        // A screen deferred by a background unlock or save is shown first, and restore remembers
        // that it was, so the approvals list is not built a second time below.
        boolean restore = restoreAfterUnlock; if (restoreAfterUnlock) { restoreAfterUnlock = false; resumeScreen(); }
        KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // The activity locks when the session refuses to resume or the device itself is locked.
        if (entries != null && (!session.resume(SystemClock.elapsedRealtime()) || (keyguard != null && keyguard.isDeviceLocked()))) { locked(); return; }
        if (entries != null) { if (approvalRequested && !restore) pendingSignins(); timer(); main.removeCallbacks(lockCheck); main.postDelayed(lockCheck, 1000); }
        // A parked scan message is shown once and then cleared.
        if (!scanNotice.isEmpty()) { String message = scanNotice; scanNotice = ""; Toast.makeText(this, message, Toast.LENGTH_LONG).show(); } }
    /**
     * Keeps any open approval request as the target and saves the draft. The session pauses unless
     * a scan is running, and both timers stop. The background lock is scheduled for 30 seconds
     * later, and if the device is already locked the activity locks now.
     */
    @Override protected void onPause() {
        closeApprovalPrompt(true);
        captureDraft(); if (!scanning) session.pause(SystemClock.elapsedRealtime()); foreground = false; super.onPause(); if (tick != null) main.removeCallbacks(tick); main.removeCallbacks(lockCheck); if (!unlocking && !scanning && !isFinishing()) main.postDelayed(backgroundLock, 30000); if (!unlocking && !isFinishing()) { KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE); if (keyguard != null && keyguard.isDeviceLocked()) locked(); } }
    /**
     * The draft survives only a configuration change. Removing every callback and message also
     * drops worker replies that were posted but have not yet run, and shutdown accepts no new
     * jobs.
     */
    @Override protected void onDestroy() { closeApprovalPrompt(false); if (!isChangingConfigurations()) draft.clear(); seed = ""; entries = null; main.removeCallbacksAndMessages(null); worker.shutdown(); super.onDestroy(); }
    /**
     * Ties one account to the views that the tick timer updates each second.
     */
    private static final class CodeRow { final JSONObject entry; final TextView code, remaining; final ProgressBar progress; CodeRow(JSONObject entry, TextView code, TextView remaining, ProgressBar progress){ this.entry=entry; this.code=code; this.remaining=remaining; this.progress=progress; } }
}
