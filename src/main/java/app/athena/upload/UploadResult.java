/*
 * Holds one upload's outcome, sent to the tasks' handler as message 306.
 */
package app.athena.upload;

public class UploadResult {
    public long eventId;
    public long sequence;
    public int code;
    public String message;
    public boolean retryable;
    public long createTime;
}
