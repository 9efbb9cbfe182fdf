package com.transsion.codetabletranslator;

import android.util.Base64;

public class ByteStringConverter {
    /** Base64 text, on one line, that a JSON field can carry. */
    public static String bytesToString(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
