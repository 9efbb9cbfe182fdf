/*
 * Tests postJson against a local HTTPS echo server, RSA block encryption with a fresh JDK pair,
 * and an AES key stored and read back through the keystore pair. The keystore test registers the
 * provider before building RsaKeyStore, whose constructor makes the pair and marks it in shared
 * preferences.
 */
package com.transsion.codetabletranslator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Random;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreProvider;
import stubs.HttpsEchoServer;

@RunWith(RobolectricTestRunner.class)
public class CodeTableTranslatorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void postJsonReturnsTheReplyOrEmpty() throws Exception {
        try (HttpsEchoServer server = new HttpsEchoServer()) {
            JSONObject json = new JSONObject().put("lang", "en").put("n", 3);
            String reply = new JsonHttpClient(server.url()).postJson(json);
            // The echo comes back with a trailing newline, so it is compared as parsed JSON.
            assertTrue(reply.endsWith("\n"));
            assertEquals(json.toString(), new JSONObject(reply).toString());

            // Each failure gives the empty string, not an exception: a null body answered with
            // 400, a plain-http call to the HTTPS port, or a malformed URL.
            assertEquals("a 400 reply", "", new JsonHttpClient(server.url()).postJson(null));
            assertEquals("", new JsonHttpClient(server.url().replace("https:", "http:")).postJson(json));
        }
        assertEquals("", new JsonHttpClient("not a url").postJson(new JSONObject()));
    }

    @Test
    public void encryptInBlocksGivesWholeBlocksThatDecryptToTheJson() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        StringBuilder json = new StringBuilder("{\"words\":\"");
        while (json.length() < 600) {
            json.append("block ");
        }
        json.append("\"}");

        // The JSON is 606 ASCII bytes: 10, plus 99 times "block ", plus 2. PKCS#1 padding lets one
        // 2048-bit block hold at most 245 bytes, so the result is 3 blocks of 256 bytes, 768 in
        // all.
        byte[] encrypted = Base64.decode(RsaBlockEncryptor.encryptInBlocks(json.toString(), (RSAPublicKey) pair.getPublic()), Base64.NO_WRAP);

        assertEquals(3 * 256, encrypted.length);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // Each 256-byte block decrypts on its own, and the pieces join back into the JSON.
        for (int offset = 0; offset < encrypted.length; offset += 256) {
            plain.write(cipher.doFinal(encrypted, offset, 256));
        }
        assertEquals(json.toString(), plain.toString(StandardCharsets.UTF_8.name()));
    }

    @Test
    public void aesKeyComesBackThroughTheKeystorePair() {
        AndroidKeyStoreProvider.register();
        byte[] aesKey = new byte[16];
        // A fixed seed keeps the key bytes the same on every run.
        new Random(1).nextBytes(aesKey);

        RsaKeyStore store = new RsaKeyStore(context);
        assertTrue(context.getSharedPreferences("codeTableTranslator", Context.MODE_PRIVATE).getBoolean("hasGenRsaKey", false));
        assertEquals("nothing stored yet", "", store.getDecryptedAesKey());
        assertTrue(store.encryptAndStoreAesKey(Base64.encodeToString(aesKey, Base64.NO_WRAP)));

        assertArrayEquals(aesKey, Base64.decode(store.getDecryptedAesKey(), Base64.DEFAULT));
        // A second RsaKeyStore reads the same key, so it keeps the first pair; a new pair could
        // not decrypt the stored key.
        assertArrayEquals("the pair is made once", aesKey, Base64.decode(new RsaKeyStore(context).getDecryptedAesKey(), Base64.DEFAULT));
    }
}
