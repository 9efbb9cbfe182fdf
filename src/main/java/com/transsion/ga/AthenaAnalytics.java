package com.transsion.ga;

public class AthenaAnalytics {
    /** Handed in by a test tool that wants to hear of each upload. */
    public interface TestToolAPI {
        void onEventUploaded(long eventId, int lineCount, String content);
    }

    private static volatile TestToolAPI testToolAPI;

    public static TestToolAPI getTestToolAPI() {
        return testToolAPI;
    }

    public static void setTestToolAPI(TestToolAPI api) {
        testToolAPI = api;
    }
}
