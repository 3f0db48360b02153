/*
 * Constants shared by code that reads and writes status rows: the provider authority, MIME parts,
 * URI path and match codes, the table and its column names, and the status values. getContentUri
 * joins the content scheme, AUTHORITY and CONTENT_URI_PATH into the URI of the whole table.
 */
package ch.zentevia.restapitoolkit.models;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class StatusContract implements BaseColumns {

    public static String AUTHORITY = "ch.zentevia.restapitoolkit.provider.database";
    public static String MIMETYPE_NAME = "ch.zentevia.provider.database";
    public static String MIMETYPE_TYPE = "status";
    public static String CONTENT_URI_PATH = "status";
    public static int CONTENT_URI_PATTERN_MANY = 1;
    public static int CONTENT_URI_PATTERN_ONE = 2;

    public static String TABLE_NAME = "status";
    /**
     * FileDownloadService writes executing on enqueue, then completed or failed when the download
     * ends.
     */
    public static String STATUS_EXECUTING = "executing";
    public static String STATUS_COMPLETED = "completed";
    public static String STATUS_FAILED = "failed";

    //SQLite fields
    public static String TAG = "tag";
    public static String STATUS = "status";
    public static String STATUSCODE = "statusCode";
    public static String PROGRESS = "progress";
    public static String REQUESTCOUNT = "requestCount";
    public static String SUCCESSFULREQUESTS = "successfulRequests";
    public static String FAILEDREQUESTS = "failedRequests";
    /**
     * Added as a TEXT column by the version 1 to 2 database upgrade.
     */
    public static String MESSAGE = "message";

    public static Uri getContentUri() {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).appendPath(CONTENT_URI_PATH).build();
    }

}
