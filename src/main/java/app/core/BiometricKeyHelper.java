/*
 * Creates and removes one EC signing key in the Android Keystore under a fixed alias. generateKey
 * first calls deleteKey, so each call replaces any earlier key. It then generates a P-256 key pair
 * that needs user authentication and is invalidated when biometric enrollment changes, and returns
 * the public half as Base64.
 */
package app.core;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import android.security.keystore.KeyProperties;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.ECGenParameterSpec;

public abstract class BiometricKeyHelper {
   public static String generateKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
      deleteKey();
      KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("zpay_txn_biometric_v1", KeyProperties.PURPOSE_SIGN)
         .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
         .setDigests(new String[]{"SHA-256"})
         .setUserAuthenticationRequired(true)
         .setInvalidatedByBiometricEnrollment(true);
      // From API 30 the key accepts only strong biometrics, and a timeout of 0 means each signing
      // use needs its own authentication.
      if (Build.VERSION.SDK_INT >= 30) {
         builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
      }

      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
      generator.initialize(builder.build());
      // The X.509-encoded public key comes back as one line.
      return Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
   }

   public static void deleteKey() {
      // Any exception from loading the keystore or deleting the entry is swallowed, so a missing
      // key and a failed delete look the same to callers.
      try {
         KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
         keyStore.load(null);
         if (keyStore.containsAlias("zpay_txn_biometric_v1")) {
            keyStore.deleteEntry("zpay_txn_biometric_v1");
         }
      } catch (Exception e) {
      }
   }
}
