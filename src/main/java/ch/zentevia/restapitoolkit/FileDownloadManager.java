package ch.zentevia.restapitoolkit;

import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import ch.zentevia.restapitoolkit.models.StatusContract;
import ch.zentevia.restapitoolkit.service.FileDownloadService;

import java.util.ArrayList;
import java.util.UUID;

/**
 * This implementation of a {@link BaseManager} is used for downloading files.
 */
public class FileDownloadManager extends BaseManager {

    /**
     * The instance of our {@link FileDownloadManager}
     */
    private static FileDownloadManager sInstance;

    /**
     * Returns the instance of our {@link FileDownloadManager}
     *
     * @return The instance of the {@link FileDownloadManager}
     */
    public static synchronized FileDownloadManager getInstance() {
        // Lazy singleton. The method is synchronized, so concurrent first calls still create only
        // one instance.
        if (sInstance == null) {
            sInstance = new FileDownloadManager();
        }

        return sInstance;
    }

    /**
     * Constructor
     */
    private FileDownloadManager() {
    }

    /**
     * Initiates the download of a single file
     *
     * @param endpoint        The endpoint that is used to process this request
     * @param downloadDescription The files download description which describes the file to download
     * @return The status Uri
     */
    public Uri downloadFile(Class<?> endpoint, FileDownloadDescription downloadDescription) {
        // Each call gets a fresh random tag, so every single download has its own status row tag.
        final String requestTag = UUID.randomUUID().toString();

        ContentValues statusValues = new ContentValues();
        // A single download counts as one request. Unlike the batch entry, the counters and
        // progress are not initialized here.
        statusValues.put(StatusContract.REQUESTCOUNT, 1);
        statusValues.put(StatusContract.STATUS, StatusContract.STATUS_EXECUTING);
        statusValues.put(StatusContract.TAG, requestTag);

        // create a status entry to track the progress of this request
        Uri statusUri = sContext.getContentResolver().insert(StatusContract.getContentUri(), statusValues);

        // attach the status uri and tag to the description what later allows the status to be updated
        downloadDescription.setStatusUrl(statusUri.toString());
        // Tag and status url are set before the description goes into the intent, so the service
        // receives both with it.
        downloadDescription.setTag(requestTag);

        // build a new intent based on the given endpoint
        Intent intent = new Intent(FileDownloadService.ACTION_START_REQUEST, null, sContext, endpoint);
        intent.putExtra(FileDownloadService.EXTRA_FILE_DOWNLOAD_DESCRIPTION, downloadDescription);
        // The status row already exists when the service starts, so the returned Uri can be
        // observed from the start.
        sContext.startService(intent);

        return statusUri;
    }

    /**
     * Initiates the download of multiple files
     *
     * @param endpoint             The endpoint that is used to process this request
     * @param fileDownloadDescriptions The list of files download descriptions
     * @return The status Uri for the request
     */
    public Uri batchDownloadFiles(Class<?> endpoint, ArrayList<FileDownloadDescription> fileDownloadDescriptions) {
        // The batch entry and all of its sub entries share this one tag.
        final String requestTag = UUID.randomUUID().toString();

        // create a status entry to track the progress of this request
        ContentValues statusValues = new ContentValues();
        statusValues.put(StatusContract.STATUS, fileDownloadDescriptions.isEmpty() ? StatusContract.STATUS_COMPLETED : StatusContract.STATUS_EXECUTING);
        // The batch entry counts every description. Its counters start at zero and are raised by
        // handleCompletion as sub requests finish. An empty list has nothing to wait for, so its
        // batch entry is completed at once.
        statusValues.put(StatusContract.REQUESTCOUNT, fileDownloadDescriptions.size());
        statusValues.put(StatusContract.SUCCESSFULREQUESTS, 0);
        statusValues.put(StatusContract.FAILEDREQUESTS, 0);
        statusValues.put(StatusContract.PROGRESS, fileDownloadDescriptions.isEmpty() ? 100 : 0);
        statusValues.put(StatusContract.TAG, requestTag);
        final Uri batchStatusUri = sContext.getContentResolver().insert(StatusContract.getContentUri(), statusValues);

        // create a status entry for each file download description
        for (FileDownloadDescription description : fileDownloadDescriptions) {
            statusValues = new ContentValues();
            // Each sub entry tracks exactly one download and carries the batch tag, but it gets no
            // status value here.
            statusValues.put(StatusContract.REQUESTCOUNT, 1);
            statusValues.put(StatusContract.TAG, requestTag);
            Uri statusUri = sContext.getContentResolver().insert(StatusContract.getContentUri(), statusValues);

            // store the status url for each sub request, so it can be updated when a request is finished
            description.setStatusUrl(statusUri.toString());
            description.setTag(requestTag);

            // Observers are registered before the service is started, so no status change of a sub
            // entry can be missed. With notifyForDescendants false, only changes to this exact sub
            // entry Uri are delivered. new Handler() binds to the calling thread's Looper, so this
            // method must run on a thread that has one.
            sContext.getContentResolver().registerContentObserver(statusUri, false, new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);

                    String status = getStatus(uri);
                    int statusCode = getStatusCode(uri);

                    // as soon as this sub request is completed or failed, update the batch status accordingly
                    if (status != null && (status.equals(StatusContract.STATUS_COMPLETED) || status.equals(StatusContract.STATUS_FAILED))) {

                        // Only a completed or failed sub entry is counted, and the observer is
                        // removed right after. This way each sub request adds to the batch
                        // counters at most once, and intermediate changes are ignored.
                        handleCompletion(batchStatusUri, status.equals(StatusContract.STATUS_COMPLETED), statusCode);

                        // unregister the content observer
                        sContext.getContentResolver().unregisterContentObserver(this);
                    }
                }
            });
        }

        // build a new intent based on the given endpoint
        Intent intent = new Intent(FileDownloadService.ACTION_START_REQUESTS, null, sContext, endpoint);
        // The whole list goes to the service in one intent, with status urls and tags already set
        // by the loop above.
        intent.putExtra(FileDownloadService.EXTRA_FILE_DOWNLOAD_DESCRIPTIONS, fileDownloadDescriptions);
        sContext.startService(intent);

        // Callers observe the batch entry; its progress and final status come only from
        // handleCompletion.
        return batchStatusUri;
    }

    private void handleCompletion(Uri batchStatusUrl, boolean successful, int statusCode) {
        // The counters are read, incremented and written back as one step. The lock keeps two
        // completions from reading the same counts and losing an increment.
        synchronized (this) {
            String[] statusProjection = new String[]{
                    StatusContract.STATUS,
                    StatusContract.REQUESTCOUNT,
                    StatusContract.SUCCESSFULREQUESTS,
                    StatusContract.FAILEDREQUESTS,
                    StatusContract.STATUSCODE
            };

            int successfulRequests;
            int failedRequests;

            Cursor c = sContext.getContentResolver().query(batchStatusUrl, statusProjection, null, null, null);
            if (c != null) {
                c.moveToFirst();

                int requestCount = c.getInt(c.getColumnIndex(StatusContract.REQUESTCOUNT));
                successfulRequests = c.getInt(c.getColumnIndex(StatusContract.SUCCESSFULREQUESTS));
                failedRequests = c.getInt(c.getColumnIndex(StatusContract.FAILEDREQUESTS));

                c.close();

                if (successful) {
                    successfulRequests++;
                } else {
                    failedRequests++;
                }

                int totalRequests = successfulRequests + failedRequests;

                ContentValues values = new ContentValues();
                // The double division keeps partial progress from truncating to 0. For example, 2
                // of 3 done gives (int)66.67 = 66, and 3 of 3 gives 100.
                values.put(StatusContract.PROGRESS, (int)(totalRequests / (double) requestCount * 100));
                values.put(StatusContract.SUCCESSFULREQUESTS, successfulRequests);
                values.put(StatusContract.FAILEDREQUESTS, failedRequests);

                // Once any sub request has failed, the batch keeps the code of the latest failure.
                // Success codes are recorded only while no failure has been counted.
                if (successful) {
                    // if a request failed before, don't update the statuscode
                    if (failedRequests == 0) {
                        values.put(StatusContract.STATUSCODE, statusCode);
                    }
                } else {
                    values.put(StatusContract.STATUSCODE, statusCode);
                }

                // The batch leaves executing only when every sub request is counted, and a single
                // failure marks the whole batch failed.
                if (totalRequests == requestCount) {
                    if (failedRequests > 0) {
                        values.put(StatusContract.STATUS, StatusContract.STATUS_FAILED);
                    } else {
                        values.put(StatusContract.STATUS, StatusContract.STATUS_COMPLETED);
                    }
                }

                sContext.getContentResolver().update(batchStatusUrl, values, null, null);
            } else {
                // Outside debug mode, an unreadable batch entry is skipped and its counters stay
                // unchanged.
                if (sApiDebug) {
                    throw new IllegalArgumentException("Cannot query status at: " + batchStatusUrl.toString());
                }
            }
        }
    }

    /**
     * Cancels a single file download
     *
     * @param downloadServiceClass The endpoint that is used to process the download
     * @param statusUri            The status Uri of the download to cancel
     */
    public void cancelRequest(Class<?> downloadServiceClass, Uri statusUri) {
        // Cancelling is delegated to the service by action name, so the service class has to
        // handle this action. The Uri is sent in string form, the same form stored with
        // setStatusUrl.
        Intent serviceIntent = new Intent(FileDownloadService.ACTION_CANCEL_REQUEST, null, sContext, downloadServiceClass);
        serviceIntent.putExtra(FileDownloadService.EXTRA_STATUS_URI, statusUri.toString());

        sContext.startService(serviceIntent);
    }

    /**
     * Cancels a batch file download request
     *
     * @param downloadServiceClass The endpoint that is used to process the download
     * @param batchStatusUri       The status Uri of the request
     */
    public void cancelBatchRequest(Class<?> downloadServiceClass, Uri batchStatusUri) {
        // Expects the Uri returned by batchDownloadFiles, sent in string form under the same extra
        // key as a single cancel.
        Intent serviceIntent = new Intent(FileDownloadService.ACTION_CANCEL_BATCH_REQUEST, null, sContext, downloadServiceClass);
        serviceIntent.putExtra(FileDownloadService.EXTRA_STATUS_URI, batchStatusUri.toString());

        sContext.startService(serviceIntent);
    }

    /**
     * Cancels all downloads
     */
    public void cancelAllRequests(Class<?> downloadServiceClass) {
        // No Uri extra is sent; the action alone tells the service to cancel every download.
        Intent serviceIntent = new Intent(FileDownloadService.ACTION_CANCEL_ALL, null, sContext, downloadServiceClass);

        sContext.startService(serviceIntent);
    }
}
