/*
 * Stores the whole account list as one encrypted JSON array. The constructor reuses or creates the
 * Keystore key, read decrypts the full file and write replaces it, so callers read the list,
 * change it and write all of it back.
 */
package com.raldetia.authenticator;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;

/**
 * The accounts, as JSON encrypted with an AES-GCM key that the Android Keystore keeps behind the
 * phone lock. The file holds the 12-byte IV, then the ciphertext.
 */
@SuppressWarnings("deprecation")
final class Vault {
    private static final String STORE = "AndroidKeyStore", ALIAS = "vault", MODE = "AES/GCM/NoPadding";
    private final AtomicFile file; private final SecretKey key;
    Vault(Context context) throws Exception {
        // The file sits in the no-backup directory, which Android leaves out of backups.
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "vault.bin"));
        KeyStore store = KeyStore.getInstance(STORE); store.load(null);
        SecretKey existing = (SecretKey) store.getKey(ALIAS, null);
        // An existing key under the alias is reused, so data written by earlier runs stays
        // readable.
        if (existing != null) { key = existing; return; }
        // The key is usable for 300 s after the phone lock is confirmed, so a save soon after
        // unlock works without a second prompt.
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).setKeySize(256).setUserAuthenticationRequired(true).setUserAuthenticationValidityDurationSeconds(300).build());
        key = generator.generateKey();
    }
    JSONArray read() throws Exception {
        byte[] data;
        // No file yet means an empty list of accounts, not an error.
        try { data = file.readFully(); } catch (FileNotFoundException none) { return new JSONArray(); }
        // GCM checks the 128-bit tag over the rest of the file, so a changed file or a different
        // key makes doFinal throw instead of returning data.
        Cipher cipher = Cipher.getInstance(MODE); cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
        return new JSONArray(new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8));
    }
    void write(JSONArray entries) throws Exception {
        // No IV is passed, so the cipher picks a fresh one for every write, and that IV is stored
        // at the front of the file.
        Cipher cipher = Cipher.getInstance(MODE); cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] sealed = cipher.doFinal(entries.toString().getBytes(StandardCharsets.UTF_8));
        // Encrypting before startWrite means a failed encryption never touches the file; an
        // IOException while writing goes through failWrite, which keeps the previous file.
        FileOutputStream out = file.startWrite();
        try { out.write(cipher.getIV()); out.write(sealed); file.finishWrite(out); } catch (IOException x) { file.failWrite(out); throw x; }
    }
}
