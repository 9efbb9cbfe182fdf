/*
 * Prints what happens instead of asserting. The handler's messages are delivered only when the
 * main looper is idled near the end of run, so they print after the file line. keysAndHttps
 * registers the keystore provider before building RsaKeyStore. It then reads back the public key
 * of the pair under the alias that constructor is expected to use.
 */
package app.athena;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import app.athena.core.UploadSwitch;
import app.athena.upload.EventUploadTask;
import app.athena.upload.FileUploadTask;
import app.athena.upload.UploadResult;

import com.transsion.athena.config.data.model.UploadConfig;
import com.transsion.athena.data.EventRecord;
import com.transsion.codetabletranslator.JsonHttpClient;
import com.transsion.codetabletranslator.RsaBlockEncryptor;
import com.transsion.codetabletranslator.RsaKeyStore;
import com.transsion.ga.DeviceIdentity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreProvider;
import stubs.HttpsEchoServer;
import stubs.UploadServer;

/**
 * The host app's part, run with `mvn -B test -Dtest=Example`: uploads an event batch and a file to
 * the stand-in upload server and prints what the handler receives and what the server kept; wraps
 * an AES key with the keystore pair, encrypts a JSON in RSA blocks and posts a JSON over HTTPS.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceIdentity.init(context);
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Object obj = msg.obj;
                if (obj instanceof UploadResult) {
                    UploadResult r = (UploadResult) obj;
                    obj = "UploadResult{event=" + r.eventId + ", sequence=" + r.sequence + ", code=" + r.code + ", message=" + r.message + "}";
                }
                System.out.println("handler received " + msg.what + ": " + obj);
            }
        };
        try (UploadServer server = new UploadServer()) {
            UploadConfig config = new UploadConfig();
            config.url = server.url();

            long eventId = 1001;
            // With the switch on, UploadTasksTest expects a batch whose earlier lines carry an
            // older vid to go out as two posts, one per vid. So this content should leave two
            // batches on the server.
            UploadSwitch.getInstance().setUploadEnabled(eventId, true);
            String content = "{\"vid\":\"vid-of-an-earlier-run\",\"event\":\"open\"}\n"
                    + "{\"vid\":\"" + DeviceIdentity.getVid() + "\",\"event\":\"click\"}";
            EventUploadTask eventTask = new EventUploadTask(new EventRecord(eventId, content, 2, true, 1), System.currentTimeMillis(), config);
            eventTask.setHandler(handler);
            eventTask.execute();

            // createTempFile puts random digits between prefix and suffix, so the name keeps the
            // events_upload prefix of the file the tests show being posted and deleted.
            File file = File.createTempFile("events_upload", ".log");
            Files.writeString(file.toPath(), "{\"event\":\"a\"}\n{\"event\":\"b\"}\n");
            FileUploadTask fileTask = new FileUploadTask(2002, file, config);
            fileTask.setHandler(handler);
            fileTask.execute();
            // A successful post deletes the file, so this prints true when the server took it.
            System.out.println("upload file deleted: " + !file.exists());

            // Runs the messages the tasks queued on the main looper; only now does the handler
            // print them.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("the upload server kept " + server.batches().size() + " batches");
        }
    }

    @Test
    public void keysAndHttps() throws Exception {
        // The provider must be registered first, because the RsaKeyStore constructor generates its
        // RSA pair in the keystore.
        AndroidKeyStoreProvider.register();
        RsaKeyStore rsaKeyStore = new RsaKeyStore(RuntimeEnvironment.getApplication());
        // The key is the Base64 of 16 ASCII bytes, the size of an AES-128 key.
        String aesKey = Base64.encodeToString("0123456789abcdef".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        System.out.println("AES key " + aesKey + " stored: " + rsaKeyStore.encryptAndStoreAesKey(aesKey)
                + ", read back: " + rsaKeyStore.getDecryptedAesKey().trim());

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // getCertificate gives null when no pair is kept under this alias, and the chained call
        // then throws.
        RSAPublicKey publicKey = (RSAPublicKey) keyStore.getCertificate("KEYSTORE_AES_CODE_TABLE").getPublicKey();
        String json = new JSONObject().put("key", aesKey).put("lang", "en").toString();
        System.out.println("encrypted in blocks: " + RsaBlockEncryptor.encryptInBlocks(json, publicKey));

        try (HttpsEchoServer server = new HttpsEchoServer()) {
            // The echo server's reply ends with a newline, which trim removes before printing.
            System.out.println("HTTPS reply: " + new JsonHttpClient(server.url()).postJson(new JSONObject(json)).trim());
        }
    }
}
