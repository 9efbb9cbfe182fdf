package app.athena.upload;

/**
 * Outcome of one post: code 0 when the post went through, with the server's UploadResult in data.
 */
public class UploadResponse {
    public int code;
    public String message;
    public Object data;
}
