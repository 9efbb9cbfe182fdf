/*
 * Sends one batch as an HTTP POST and folds every outcome into an UploadResponse instead of
 * throwing. It also reads upload files as UTF-8 text and deletes them. post sets the id and
 * line-count headers, and the vid header when config.vidEnabled is set, then writes the body. It
 * fills data only on status 200, so every returned response with code 0 has its UploadResult in
 * data. readFileContent and deleteFile share no state with post.
 */
package app.athena.upload;

import com.transsion.athena.config.data.model.UploadConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Posts upload batches to the configured server and reads and deletes upload files.
 */
public class UploadClient {
    public static final String HEADER_ID = "X-Upload-Id";
    public static final String HEADER_LINES = "X-Line-Count";
    public static final String HEADER_VID = "X-Vid";

    /**
     * A 200 reply must be a JSON object with an int "code". Otherwise getInt throws and the catch
     * reports -1, even though the server took the body. A missing "message" becomes the empty
     * string through optString.
     */
    public static UploadResponse post(long id, byte[] body, int lineCount, UploadConfig config) {
        UploadResponse response = new UploadResponse();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(config.url).openConnection();
            // Connecting and reading each wait at most 20 seconds; a timeout lands in the catch as
            // code -1.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty(HEADER_ID, String.valueOf(id));
            connection.setRequestProperty(HEADER_LINES, String.valueOf(lineCount));
            if (config.vidEnabled) {
                connection.setRequestProperty(HEADER_VID, config.vid);
            }
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body);
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                response.code = status;
                response.message = "HTTP " + status;
                return response;
            }
            String text;
            try (InputStream in = connection.getInputStream()) {
                text = readAll(in);
            }
            JSONObject json = new JSONObject(text);
            UploadResult result = new UploadResult();
            result.code = json.getInt("code");
            result.message = json.optString("message");
            response.data = result;
        } catch (Exception e) {
            response.code = -1;
            response.message = String.valueOf(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Any IOException, including a missing file, gives null, so callers must check the text before
     * using it.
     */
    public static String readFileContent(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean deleteFile(File file) {
        return file != null && file.delete();
    }

    /**
     * The bytes are gathered first and decoded once, so a UTF-8 character split across two
     * 4096-byte reads still decodes whole.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
