/*
 * Normalizes and decodes Base32 secrets and computes a six-digit code from one. decode checks
 * secrets for SetupTransfer and also supplies the HMAC key inside code.
 */
package com.raldetia.authenticator;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RFC 6238 phone codes: six digits, HMAC-SHA1, 30 s step, over an RFC 4648 Base32 secret.
 */
final class Totp {
    private Totp() {}
    static String normalize(String value) { return value.toUpperCase(Locale.ROOT).replaceAll("[\\s-]", "").replaceAll("=+$", ""); }
    static byte[] decode(String value) {
        if (value.isEmpty()) throw new IllegalArgumentException("Empty key.");
        ByteArrayOutputStream out = new ByteArrayOutputStream(); int buffer = 0, bits = 0;
        for (char c : value.toCharArray()) {
            int digit = c >= 'A' && c <= 'Z' ? c - 'A' : c >= '2' && c <= '7' ? c - '2' + 26 : -1;
            if (digit < 0) throw new IllegalArgumentException("Not Base32.");
            // Each character adds 5 bits, and a byte is written once 8 are held; leftover bits at
            // the end are dropped, so 16 characters give 80 bits and 10 bytes. Only the newest
            // bits of buffer are ever read, so older bits that shift out of the int do no harm.
            buffer = buffer << 5 | digit; bits += 5;
            if (bits >= 8) { bits -= 8; out.write(buffer >> bits & 0xff); }
        }
        return out.toByteArray();
    }
    /**
     * Unchecked only: callers on the UI path do not catch. The dynamic truncation reads 31 bits at
     * the offset given by the low nibble of the last byte.
     */
    static String code(String secret, long unixSeconds) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1"); mac.init(new SecretKeySpec(decode(secret), "HmacSHA1"));
            // The counter is seconds divided by 30, written as 8 big-endian bytes, so 0 to 29 s
            // give step 0 and 59 s gives step 1. The offset is 0 to 15, so reading 4 bytes from it
            // stays inside the 20-byte SHA-1 hash.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(unixSeconds / 30).array()); int at = hash[hash.length - 1] & 0xf;
            int value = (hash[at] & 0x7f) << 24 | (hash[at + 1] & 0xff) << 16 | (hash[at + 2] & 0xff) << 8 | hash[at + 3] & 0xff;
            return String.format(Locale.US, "%06d", value % 1000000);
        } catch (GeneralSecurityException x) { throw new IllegalStateException(x); }
    }
}
