package com.transsion.athena.config.data.model;

/**
 * Where uploads go, and the vid that a post carries when vidEnabled is set.
 */
public class UploadConfig {
    public String url;
    public boolean vidEnabled;
    public String vid;
}
