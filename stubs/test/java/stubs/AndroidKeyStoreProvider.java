// Stand-in for the phone's Android Keystore (a device): an in-memory "AndroidKeyStore" JCA provider
// with the KeyStore and the AES KeyGenerator that the vault uses. Tests install it; it does not
// enforce the phone lock, which Robolectric's KeyguardManager and the test's result stand for.
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();
    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName()); put("KeyGenerator.AES", Generator.class.getName());
    }
    public static void install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider()); }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias; private int size = 256; private SecureRandom random = new SecureRandom();
        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("A KeyGenParameterSpec is required."); }
        @Override protected void engineInit(int size, SecureRandom random) { throw new IllegalStateException("A KeyGenParameterSpec is required."); }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            // A spec of another type fails here with ClassCastException, where the Android
            // Keystore throws InvalidAlgorithmParameterException.
            KeyGenParameterSpec keySpec = (KeyGenParameterSpec) spec; alias = keySpec.getKeystoreAlias(); if (keySpec.getKeySize() > 0) size = keySpec.getKeySize(); if (random != null) this.random = random;
        }
        @Override protected SecretKey engineGenerateKey() {
            // Produces a plain SecretKeySpec whose bytes any provider's Cipher can use, in any
            // mode. Android Keystore keys keep their material inside the keystore and allow only
            // the purposes, block modes and paddings named in the spec, which this generator
            // ignores.
            byte[] bytes = new byte[size / 8]; random.nextBytes(bytes); SecretKey key = new SecretKeySpec(bytes, "AES"); KEYS.put(alias, key); return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, (SecretKey) key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
