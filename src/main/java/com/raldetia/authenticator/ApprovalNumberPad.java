/*
 * Shows up to two typed digits above a 4 by 3 keypad. Every button calls press, which asks the
 * supplied gate first, then edits the digit string, redraws the display and hands the new value to
 * the single listener set by onChange. The caller reads complete() and value() whenever it needs
 * the result.
 */
package com.raldetia.authenticator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The two digits shown on the login screen, typed on a keypad of 1 to 9, 0 and Delete.
 */
final class ApprovalNumberPad extends LinearLayout {
    private final TextView shown; private final BooleanSupplier allowed;
    private String digits = ""; private Consumer<String> change = digits -> {};
    ApprovalNumberPad(Context context, int ink, int muted, int gold, BooleanSupplier allowed) {
        super(context); this.allowed = allowed; setOrientation(VERTICAL);
        shown = new TextView(context); shown.setTextSize(34); shown.setTextColor(gold); shown.setTypeface(Typeface.MONOSPACE, Typeface.BOLD); shown.setGravity(Gravity.CENTER);
        addView(shown, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)); show();
        // Entry 9 is blank so that 0 sits under 8; its button is disabled and its outline is
        // transparent, which keeps the grid aligned.
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "Delete"};
        float density = context.getResources().getDisplayMetrics().density;
        for (int row = 0; row < 4; row++) {
            LinearLayout line = new LinearLayout(context); addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            for (int column = 0; column < 3; column++) {
                String key = keys[row * 3 + column]; Button button = new Button(context); button.setText(key); button.setAllCaps(false);
                button.setTextSize(key.length() > 1 ? 15 : 24); button.setTextColor(key.length() > 1 ? muted : ink);
                GradientDrawable edge = new GradientDrawable(); edge.setColor(Color.TRANSPARENT); edge.setCornerRadius(12 * density); edge.setStroke(Math.round(density), key.isEmpty() ? Color.TRANSPARENT : muted);
                button.setBackground(edge); button.setEnabled(!key.isEmpty()); button.setOnClickListener(v -> press(key));
                // Sizes are dp multiplied by density; width 0 with weight 1 makes the three
                // buttons of a row share its width equally.
                LayoutParams params = new LayoutParams(0, Math.round(52 * density), 1); params.setMargins(Math.round(4 * density), Math.round(4 * density), Math.round(4 * density), Math.round(4 * density)); line.addView(button, params);
            }
        }
    }
    private void press(String key) {
        // The gate is read on every press, so the keys stay on screen but change nothing while it
        // returns false.
        if (!allowed.getAsBoolean()) return;
        if (key.equals("Delete")) { if (digits.isEmpty()) return; digits = digits.substring(0, digits.length() - 1); }
        else if (digits.length() < 2) digits += key; else return;
        // Reached only when the value changed, because Delete on an empty value and a third digit
        // both return before this line.
        show(); change.accept(digits);
    }
    /**
     * Pads with two dashes, keeps the first two characters and puts spaces between them: an empty
     * value shows "– –", "4" shows "4 –" and "47" shows "4 7".
     */
    private void show() { shown.setText((digits + "––").substring(0, 2).replace("", " ").trim()); }
    boolean complete() { return digits.length() == 2; }
    String value() { return digits; }
    void onChange(Consumer<String> listener) { change = listener; }
}
