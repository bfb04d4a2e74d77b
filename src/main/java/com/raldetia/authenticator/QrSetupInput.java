/*
 * Screens a scanned QR's text and returns it trimmed, throwing IllegalArgumentException for
 * anything that is not a setup.
 */
package com.raldetia.authenticator;

/**
 * A scanned QR is an account setup (DMA1) or an approval setup (DMAP1), which is parsed later.
 */
final class QrSetupInput {
    private QrSetupInput() {}
    static String accept(String value) {
        if (value == null) throw new IllegalArgumentException("Empty scan.");
        String text = value.trim();
        // 2400 is the approval setup field's length limit.
        if (text.startsWith("DMAP1:") && text.length() <= 2400) return text;
        // A DMAP1 text over the limit also reaches this line and is rejected, because its first
        // part is not DMA1.
        SetupTransfer.parse(text); return text;
    }
}
