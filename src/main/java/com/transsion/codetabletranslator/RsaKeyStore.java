package com.transsion.codetabletranslator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/**
 * Keeps one RSA key pair under the alias "KEYSTORE_AES_CODE_TABLE" in the Android Keystore and
 * uses it to wrap a Base64 AES key held in the "codeTableTranslator" preferences.
 */
public class RsaKeyStore {
    private Context context;
    private KeyStore keyStore;

    public RsaKeyStore(Context context){
        this.context = context;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore must be loaded with null before any alias can be read;
            // getCertificate and getKey depend on it.
            keyStore.load(null);

            // SharedPreferences to search whether has generated RSA Key pair
            SharedPreferences sharedPreferences = context.getSharedPreferences("codeTableTranslator", Context.MODE_PRIVATE);
            // The key pair is generated only while this flag is false, so the flag alone decides
            // whether generation runs.
            boolean hasGenKey = sharedPreferences.getBoolean("hasGenRsaKey", false);
            if(!hasGenKey){
                // generate RSA Key pair, which will stored in Android Keystore
                createRsaKeyPair();
            }

        } catch (Exception e) {
            // Failures are only printed, so the object is still built and later calls report
            // failure through their return values.
            e.printStackTrace();
        }
    }

    /**
     * Create own RSA key pair
     *
     * Create RSA key pair stored in Android Keystore.
     *
     * Private Key: KEYSTORE_AES_CODE_TABLE
     * Public Key: KEYSTORE_AES_CODE_TABLE
     */
    private void createRsaKeyPair() throws Exception{
        // API level >= 23 use KeyGenParameterSpec
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and up the key allows only PKCS#1 padding, which matches the
            // "RSA/ECB/PKCS1Padding" cipher used below.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(
                    "KEYSTORE_AES_CODE_TABLE",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build());
            keyPairGenerator.generateKeyPair();
        }else {
            // Support lower API 23
            // create a clock for validity
            Calendar notBefore = Calendar.getInstance();
            Calendar notAfter = Calendar.getInstance();
            // Older keystores need a subject, serial and validity dates; this gives a certificate
            // valid from now for 30 years.
            notAfter.add(Calendar.YEAR, 30);
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias("KEYSTORE_AES_CODE_TABLE")
                    .setSubject(new X500Principal("CN=KEYSTORE_AES_CODE_TABLE"))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(notBefore.getTime())
                    .setEndDate(notAfter.getTime())
                    .build();
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA,"AndroidKeyStore");
            keyPairGenerator.initialize(spec);
            keyPairGenerator.generateKeyPair();
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("codeTableTranslator",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The flag is set only after generateKeyPair returns, so a failed generation is tried
        // again on the next construction; apply() writes in the background.
        editor.putBoolean("hasGenRsaKey",true);
        editor.apply();
    }

    /**
     * Encrypt the AES Key and save in SharedPreferences
     *
     * @param predictKey Base64 encoded AES key
     * @return True if storage is success; Else, store fail
     */
    public boolean encryptAndStoreAesKey(String predictKey){
        try {
            // Locking on this instance keeps a store and a read through the same object from
            // interleaving.
            synchronized (this){
                byte[] decodedKey = Base64.decode(predictKey, Base64.DEFAULT);

                // Encrypt the predict AES Key using RSA Public key, and store in SharedPreferences
                Certificate certificate = keyStore.getCertificate("KEYSTORE_AES_CODE_TABLE");
                // If the alias is absent the certificate is null, this call throws and the method
                // returns false.
                PublicKey publicKey = certificate.getPublicKey();
                Cipher inputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);

                // Base64.DEFAULT output contains line breaks, and getDecryptedAesKey decodes it
                // with the same flag.
                String encryptedAesKey = Base64.encodeToString(inputCipher.doFinal(decodedKey), Base64.DEFAULT);

                SharedPreferences sharedPreferences = context.getSharedPreferences("codeTableTranslator",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("encryptedAesKey",encryptedAesKey);
                editor.apply();
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * get the decrypted aes key
     *
     * get the encrypted Aes Key from SharedPreferences, and decrypt using private key
     *
     * @return predict AES Key
     */
    public String getDecryptedAesKey(){
        // Returns "" when decryption fails, so callers never see an exception.
        String decryptedAesKey = "";
        try {
            synchronized (this){
                SharedPreferences sharedPreferences = context.getSharedPreferences("codeTableTranslator",Context.MODE_PRIVATE);
                String encAesKey = sharedPreferences.getString("encryptedAesKey","");

                // decrypt
                PrivateKey privateKey = (PrivateKey) keyStore.getKey("KEYSTORE_AES_CODE_TABLE", null);
                Cipher outputCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                outputCipher.init(Cipher.DECRYPT_MODE, privateKey);
                // The raw key bytes are re-encoded as Base64, the same form encryptAndStoreAesKey
                // takes.
                decryptedAesKey = Base64.encodeToString(outputCipher.doFinal(Base64.decode(encAesKey, Base64.DEFAULT)), Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedAesKey;
    }
}
