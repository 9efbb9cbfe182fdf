/*
 * Sends a JSON object as the body of an HTTPS POST to the URL fixed at construction, and returns
 * the response body as text. Each postJson call opens, uses and disconnects its own connection, so
 * nothing carries over between calls. A non-200 status or any exception gives an empty string
 * instead of an exception.
 */
package com.transsion.codetabletranslator;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class JsonHttpClient {
    private URL url;

    // url is the service URL
    public JsonHttpClient(String url) {
        try {
            // If the string is malformed the exception is only printed and url stays null, so a
            // later postJson fails inside its try and returns an empty string.
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public String postJson(JSONObject jsonObject){

        OutputStream os = null;
        InputStreamReader in = null;
        HttpsURLConnection connection = null;
        String result = "";

        // Post JsonObject
        String jsonParameter = String.valueOf(jsonObject);
        byte[] data;
        try {
            // The no-argument getBytes uses the platform default charset, and Content-Length below
            // is this byte count, not the character count.
            data = jsonParameter.getBytes();
            //create connection
            connection = (HttpsURLConnection) url.openConnection();
            // Only connecting is limited, to 20 seconds, because no read timeout is set.
            connection.setConnectTimeout(20000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Length", String.valueOf(data.length));
            connection.connect();
            os = connection.getOutputStream();
            //write data
            os.write(data,0,data.length);
            //check HTTP response
            int statusCode = connection.getResponseCode();
            if(statusCode == HttpURLConnection.HTTP_OK){
                Log.i("HttpUtils", "recv HTTP 200");
                //get the return data
                in = new InputStreamReader(connection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(in);
                StringBuilder strBuilder = new StringBuilder();
                String line;
                while ((line=bufferedReader.readLine()) != null) {
                    // Every line, the last one too, gets a newline, so a body of {} comes back as
                    // "{}\n".
                    strBuilder.append(line).append("\n");
                }
                in.close();
                result = strBuilder.toString();
            }else {
                Log.w("HttpUtils", "recv HTTP code:"+statusCode);
            }
        } catch (UnsupportedEncodingException e) {
            Log.w("HttpUtils", "UnsupportedEncodingException in HttpUtils");
            e.printStackTrace();
        } catch (Exception e) {
            Log.w("HttpUtils", "exception in HttpUtils");
            e.printStackTrace();
        }finally {
            try {
                if(connection != null)
                    connection.disconnect();
                if(os != null)
                    os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
