/*
 * Keeps process-wide settings in static fields and reads single status values for a request from a
 * content provider. The settings are debug and logging flags, a request header map that is created
 * on first use, and upload timeouts, each with a static getter and setter. The constructor stores
 * the application context in a static field, and every status getter uses that field to query a
 * given Uri. So an instance of a subclass must have been created before any status getter runs.
 * The endpoint parser in this document checks the debug and mapping-log flags before it writes its
 * log messages.
 */
package ch.zentevia.restapitoolkit;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.zentevia.restapitoolkit.base.AppContext;
import ch.zentevia.restapitoolkit.models.StatusContract;

import java.util.HashMap;

public class BaseManager {
    /**
     * Shared by every instance, and each constructor call sets it again, so the status getters
     * depend on a subclass having been constructed at least once.
     */
    protected static Context sContext;

    protected static boolean sApiDebug = false;
    protected static boolean sLogResponses = false;
    protected static boolean sLogMappingOperations = false;
    /**
     * Stays null until getHeaders creates it; the header methods all go through getHeaders, so
     * none of them meet a null map.
     */
    protected static HashMap<String, String> sHeaders;

    /**
     * Each of the three upload timeouts starts at 10, and no unit is fixed here; the boxed Integer
     * type means the setters also accept null.
     */
    protected static Integer sUploadConnectTimeout = 10;
    protected static Integer sUploadReadTimeout = 10;
    protected static Integer sUploadWriteTimeout = 10;


    /**
     * Protected, so only subclasses and this package create instances; each construction replaces
     * the shared context with the current AppContext value.
     */
    protected BaseManager() {
        sContext = AppContext.getContext();
    }

    /**
     * Reads the status column of the row at the given Uri; the result is null when the provider
     * returns no cursor, or when the cursor holds zero rows or more than one row.
     */
    public String getStatus(Uri statusUri) {
        String[] projection = {StatusContract.STATUS};

        Cursor cursor = sContext.getContentResolver().query(statusUri, projection, null, null, null);

        String status = null;

        // The row-count check keeps an ambiguous result from being read, and the close call runs
        // for every cursor that is not null, even when no value was read.
        if (cursor != null) {
            if (cursor.getCount() == 1) {
                if (cursor.moveToFirst()) {
                    status = cursor.getString(cursor.getColumnIndex(StatusContract.STATUS));
                }
            }

            cursor.close();
        }

        return status;
    }

    /**
     * Returns 0 when no single row is found, so a stored code of 0 and a missing row give the same
     * result.
     */
    public int getStatusCode(Uri statusUri) {
        String[] projection = {StatusContract.STATUSCODE};

        Cursor cursor = sContext.getContentResolver().query(statusUri, projection, null, null, null);

        int code = 0;

        if (cursor != null) {
            if (cursor.getCount() == 1) {
                if (cursor.moveToFirst()) {
                    code = cursor.getInt(cursor.getColumnIndex(StatusContract.STATUSCODE));
                }
            }

            cursor.close();
        }

        return code;
    }

    public String getTag(Uri statusUri) {
        String[] projection = {StatusContract.TAG};

        Cursor cursor = sContext.getContentResolver().query(statusUri, projection, null, null, null);

        String tag = null;

        if (cursor != null) {
            if (cursor.getCount() == 1) {
                if (cursor.moveToFirst()) {
                    tag = cursor.getString(cursor.getColumnIndex(StatusContract.TAG));
                }
            }

            cursor.close();
        }

        return tag;
    }

    /**
     * The same single-row query as above, but on a miss the boxed count comes back as null instead
     * of 0; the two getters that follow behave the same way.
     */
    public Integer getRequestCount(Uri statusUri) {
        String[] projection = {StatusContract.REQUESTCOUNT};

        Cursor cursor = sContext.getContentResolver().query(statusUri, projection, null, null, null);

        Integer count = null;

        if (cursor != null) {
            if (cursor.getCount() == 1) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(cursor.getColumnIndex(StatusContract.REQUESTCOUNT));
                }
            }

            cursor.close();
        }

        return count;
    }

    public Integer getSuccessfulRequests(Uri statusUri) {
        String[] projection = {StatusContract.SUCCESSFULREQUESTS};

        Cursor cursor = sContext.getContentResolver().query(statusUri, projection, null, null, null);

        Integer count = null;

        if (cursor != null) {
            if (cursor.getCount() == 1) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(cursor.getColumnIndex(StatusContract.SUCCESSFULREQUESTS));
                }
            }

            cursor.close();
        }

        return count;
    }

    public Integer getFailedRequests(Uri statusUri) {
        String[] projection = {StatusContract.FAILEDREQUESTS};

        Cursor cursor = sContext.getContentResolver().query(statusUri, projection, null, null, null);

        Integer count = null;

        if (cursor != null) {
            if (cursor.getCount() == 1) {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(cursor.getColumnIndex(StatusContract.FAILEDREQUESTS));
                }
            }

            cursor.close();
        }

        return count;
    }

    public String getMessage(Uri statusUri) {
        String[] projection = {StatusContract.MESSAGE};

        Cursor cursor = sContext.getContentResolver().query(statusUri, projection, null, null, null);

        String message = null;

        if (cursor != null) {
            if (cursor.getCount() == 1) {
                if (cursor.moveToFirst()) {
                    message = cursor.getString(cursor.getColumnIndex(StatusContract.MESSAGE));
                }
            }

            cursor.close();
        }

        return message;
    }

    public static boolean apiDebug() {
        return sApiDebug;
    }

    public static void setApiDebug(boolean apiDebug) {
        BaseManager.sApiDebug = apiDebug;
    }

    public static boolean logResponses() {
        return sLogResponses;
    }

    public static void setLogResponses(boolean logResponses) {
        BaseManager.sLogResponses = logResponses;
    }

    public static boolean logMappingOperations() {
        return sLogMappingOperations;
    }

    public static void setLogMappingOperations(boolean logMappingOperations) {
        BaseManager.sLogMappingOperations = logMappingOperations;
    }

    /**
     * Adding a header name that is already present replaces its value, because the map keeps one
     * value per key.
     */
    public static void addHeader(String header, String value) {
        getHeaders().put(header, value);
    }

    /**
     * Returns true only when the name was present and has been removed; an unknown name leaves the
     * map unchanged and returns false.
     */
    public static boolean clearHeader(String header) {
        if (getHeaders().containsKey(header)) {
            getHeaders().remove(header);
            return true;
        }

        return false;
    }

    public static void clearHeaders() {
        getHeaders().clear();
    }

    /**
     * Returns the shared map itself, so a caller that changes it changes the headers seen
     * everywhere.
     */
    public static HashMap<String, String> getHeaders() {
        if (sHeaders == null) {
            sHeaders = new HashMap<>();
        }

        return sHeaders;
    }

    public static Integer getUploadConnectTimeout() {
        return sUploadConnectTimeout;
    }

    /**
     * The parameter has the same name as the field, so the assignment goes through the class name
     * to reach the static field.
     */
    public static void setUploadConnectTimeout(Integer sUploadConnectTimeout) {
        BaseManager.sUploadConnectTimeout = sUploadConnectTimeout;
    }

    public static Integer getUploadReadTimeout() {
        return sUploadReadTimeout;
    }

    public static void setUploadReadTimeout(Integer sUploadReadTimeout) {
        BaseManager.sUploadReadTimeout = sUploadReadTimeout;
    }

    public static Integer getUploadWriteTimeout() {
        return sUploadWriteTimeout;
    }

    public static void setUploadWriteTimeout(Integer sUploadWriteTimeout) {
        BaseManager.sUploadWriteTimeout = sUploadWriteTimeout;
    }
}
