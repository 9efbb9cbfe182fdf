/*
 * Stand-in for the maker's core library logger, which is not served: a small working logger that
 * writes through android.util.Log under the global tag.
 */
package com.transsion.core.log;

import android.util.Log;

public class ObjectLogUtils {
    private final String tag;
    private final boolean headSwitch;
    private final boolean borderSwitch;

    private ObjectLogUtils(Builder builder) {
        tag = builder.globalTag;
        headSwitch = builder.logHeadSwitch;
        borderSwitch = builder.borderSwitch;
    }

    public void d(Object msg) {
        Log.d(tag, format(msg));
    }

    public void i(Object msg) {
        Log.i(tag, format(msg));
    }

    public void e(Object msg) {
        Log.e(tag, format(msg));
    }

    private String format(Object msg) {
        String text = String.valueOf(msg);
        if (headSwitch) {
            // [0] getStackTrace, [1] format, [2] d/i/e, [3] the caller
            StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
            text = caller.getClassName() + "." + caller.getMethodName() + ": " + text;
        }
        return borderSwitch ? "----\n" + text + "\n----" : text;
    }

    public static class Builder {
        private String globalTag = "";
        private boolean logHeadSwitch;
        private boolean borderSwitch;

        public Builder setGlobalTag(String tag) {
            globalTag = tag;
            return this;
        }

        public Builder setLogHeadSwitch(boolean enable) {
            logHeadSwitch = enable;
            return this;
        }

        public Builder setBorderSwitch(boolean enable) {
            borderSwitch = enable;
            return this;
        }

        public ObjectLogUtils create() {
            return new ObjectLogUtils(this);
        }
    }
}
