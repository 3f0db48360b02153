/*
 * Serializable record of one file download: its download and status URLs, a numeric id, a tag, and
 * a map of extra values.
 */
package ch.zentevia.restapitoolkit;

import android.net.Uri;

import java.io.Serializable;
import java.util.HashMap;

public class FileDownloadDescription implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 0 until setDownloadId is called.
     */
    private Long mDownloadId = 0L;
    private String mDownloadUrl;
    private String mStatusUrl;
    private String mTag;
    /**
     * Starts as an empty map, and only Serializable values are allowed, so the whole description
     * can be serialized.
     */
    private HashMap<String, Serializable> mExtras = new HashMap<>();

    public FileDownloadDescription() {

    }

    public FileDownloadDescription(String downloadUrl) {
        this();
        this.mDownloadUrl = downloadUrl;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.mDownloadUrl = downloadUrl;
    }

    public String getStatusUrl() {
        return mStatusUrl;
    }

    public void setStatusUrl(String statusUrl) {
        this.mStatusUrl = statusUrl;
    }

    public Long getDownloadId() {
        return mDownloadId;
    }

    public void setDownloadId(Long downloadId) {
        this.mDownloadId = downloadId;
    }

    /**
     * Parses the stored string on every call; when no status URL has been set, Uri.parse receives
     * null and throws a NullPointerException.
     */
    public Uri getStatusUri() {
        return Uri.parse(mStatusUrl);
    }

    public Uri getDownloadUri() {
        return Uri.parse(mDownloadUrl);
    }

    public HashMap<String, Serializable> getExtras() {
        return mExtras;
    }

    public void setExtras(HashMap<String, Serializable> extras) {
        this.mExtras = extras;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        this.mTag = tag;
    }
}
