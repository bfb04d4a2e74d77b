/*
 * Splits and checks a four-part account setup, then keeps its label, normalized secret and
 * reference.
 */
package com.raldetia.authenticator;

/**
 * An account setup as the website copies it: "DMA1:label:secret:reference".
 */
final class SetupTransfer {
    final String label, secret, reference;
    private SetupTransfer(String label, String secret, String reference) { this.label = label; this.secret = secret; this.reference = reference; }
    /**
     * The rules match the bridge's: label 3 to 50 letters, digits or underscores, reference 64
     * lowercase hex, and a secret that decodes once normalized.
     */
    static SetupTransfer parse(String value) {
        // The -1 limit keeps empty trailing parts, so "DMA1:a:b:c:" gives five parts and is
        // rejected, and an empty secret still reaches decode, which throws.
        String[] parts = value.trim().split(":", -1);
        if (parts.length != 4 || !parts[0].equals("DMA1") || !parts[1].matches("[A-Za-z0-9_]{3,50}") || !parts[3].matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Invalid setup.");
        // Decoding only checks the secret; the normalized text is what gets stored, so "jbsw-y3dp
        // ehpk3pxp==" becomes "JBSWY3DPEHPK3PXP".
        String secret = Totp.normalize(parts[2]); Totp.decode(secret);
        return new SetupTransfer(parts[1], secret, parts[3]);
    }
}
