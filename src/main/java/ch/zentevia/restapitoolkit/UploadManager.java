package ch.zentevia.restapitoolkit;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import ch.zentevia.restapitoolkit.models.StatusContract;
import ch.zentevia.restapitoolkit.service.UploadService;

import java.util.UUID;

/**
 * This implementation of a {@link BaseManager} is used for uploading files
 */
public class UploadManager extends BaseManager {

    private static final String TAG = UploadManager.class.getSimpleName();

    /**
     * The instance of our {@link UploadManager}
     */
    private static UploadManager sInstance;

    /**
     * Returns the instance of our {@link UploadManager}
     *
     * @return The instance of the {@link UploadManager}
     */
    public static synchronized UploadManager getInstance() {
        // Lazy singleton. The method is synchronized, so only one instance is ever created.
        if (sInstance == null) {
            sInstance = new UploadManager();
        }

        return sInstance;
    }

    /**
     * Constructor
     */
    private UploadManager() {
    }

    /**
     * Performs the file upload
     *
     * @param uploadServiceClass The class of the upload service to pass the request description to
     * @param uploadRequestDescription       The file upload request description to send to the upload service
     * @return The status Uri for the requested upload
     */
    public Uri startRequest(Class<?> uploadServiceClass, UploadRequestDescription uploadRequestDescription) {
        // create a status entry to track the progress of this request
        String tag = UUID.randomUUID().toString();
        // The status row is created before the service starts, so the returned Uri is valid right
        // away. It counts one request, with its counters at zero.
        ContentValues statusValues = new ContentValues();
        statusValues.put(StatusContract.STATUS, StatusContract.STATUS_EXECUTING);
        statusValues.put(StatusContract.SUCCESSFULREQUESTS, 0);
        statusValues.put(StatusContract.FAILEDREQUESTS, 0);
        statusValues.put(StatusContract.TAG, tag);
        statusValues.put(StatusContract.REQUESTCOUNT, 1);
        Uri statusUri = sContext.getContentResolver().insert(StatusContract.getContentUri(), statusValues);

        // attach the status uri and tag to the description what later allows the status to be updated
        uploadRequestDescription.setTag(tag);
        // Tag and status url are set before putExtra, so the service receives a description that
        // points to this row.
        uploadRequestDescription.setStatusUrl(statusUri.toString());

        // build a new intent based on the given endpoint
        Intent intent = new Intent(UploadService.ACTION_START_REQUEST, null, sContext, uploadServiceClass);
        intent.putExtra(UploadService.EXTRA_UPLOAD_REQUEST_DESCRIPTION, uploadRequestDescription);
        // The upload runs in the service, and this method returns without waiting for it.
        sContext.startService(intent);

        return statusUri;
    }

    /**
     * Cancels a file upload
     *
     * @param uploadServiceClass The class of the upload service from which to cancel an upload
     * @param statusUri          The status Uri of the request
     */
    public void cancelRequest(Class<?> uploadServiceClass, Uri statusUri) {
        Intent serviceIntent = new Intent(UploadService.ACTION_CANCEL_REQUEST, null, sContext, uploadServiceClass);
        // The Uri is sent in string form, matching the value stored with setStatusUrl. The service
        // class has to handle this action name.
        serviceIntent.putExtra(UploadService.EXTRA_STATUS_URI, statusUri.toString());

        sContext.startService(serviceIntent);
    }

    /**
     * Cancels all file uploads
     */
    public void cancelAllRequests(Class<?> uploadServiceClass) {
        // No extra is sent; the action alone tells the service to cancel every upload.
        Intent serviceIntent = new Intent(UploadService.ACTION_CANCEL_ALL, null, sContext, uploadServiceClass);

        sContext.startService(serviceIntent);
    }
}
