/*
 * Describes an upload as a target URL plus an ordered list of form parts, each a map with NAME and
 * VALUE entries, and an optional status URL and tag. Being Serializable, it can be put in an
 * Intent extra.
 */
package ch.zentevia.restapitoolkit;

import android.net.Uri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class UploadRequestDescription implements Serializable {

    private static final long serialVersionUID = 1L;

    public final static String NAME = "name";
    public final static String VALUE = "value";
    public final static String FILE_PATH = "filePath";
    public final static String FILE_NAME = "fileName";

    protected String mUrl;
    protected String mStatusUrl;
    protected String mTag;
    /**
     * Parts keep their insertion order, and adding the same name twice keeps both entries.
     */
    protected ArrayList<HashMap<String, String>> mData = new ArrayList<>();

    public UploadRequestDescription(String url) {
        this.mUrl = url;
    }

    public void addDataPart(String name, String value) {
        HashMap<String, String> dataPart = new HashMap<>();
        dataPart.put(NAME, name);
        dataPart.put(VALUE, value);
        mData.add(dataPart);
    }

    /**
     * Returns the list itself, so changes made through it change this description.
     */
    public ArrayList<HashMap<String, String>> getData() {
        return mData;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getStatusUrl() {
        return mStatusUrl;
    }

    public Uri getStatusUri() {
        return Uri.parse(mStatusUrl);
    }

    public void setStatusUrl(String statusUrl) {
        this.mStatusUrl = statusUrl;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        this.mTag = tag;
    }

}
