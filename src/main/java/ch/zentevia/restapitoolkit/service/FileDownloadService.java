/*
 * Runs file downloads through the system DownloadManager and mirrors their state into status rows
 * through the ContentResolver. Start intents enqueue each description into a temp file and record
 * its download ID in a map. A receiver for the download-complete broadcast reads each outcome and
 * routes it to downloadSuccess or downloadFailed, while a handler polls progress every second for
 * as long as the service lives. Cancel intents remove downloads by status URI, by batch tag or all
 * together. The ID map is the state all these paths share, and whenever a command or a finished
 * download leaves it empty the service stops itself.
 */
package ch.zentevia.restapitoolkit.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import ch.zentevia.restapitoolkit.BaseManager;
import ch.zentevia.restapitoolkit.FileDownloadDescription;
import ch.zentevia.restapitoolkit.FileDownloadManager;
import ch.zentevia.restapitoolkit.models.ErrorCodes;
import ch.zentevia.restapitoolkit.models.StatusContract;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class FileDownloadService extends Service implements ErrorCodes {

    private static final String TAG = FileDownloadService.class.getSimpleName();

    /**
     * START_REQUEST carries one Serializable FileDownloadDescription; START_REQUESTS carries an
     * ArrayList of them.
     */
    public static final String ACTION_START_REQUEST = "START_REQUEST";
    public static final String EXTRA_FILE_DOWNLOAD_DESCRIPTION = "EXTRA_FILE_DOWNLOAD_DESCRIPTION";

    public static final String ACTION_START_REQUESTS = "START_REQUESTS";
    public static final String EXTRA_FILE_DOWNLOAD_DESCRIPTIONS = "EXTRA_FILE_DOWNLOAD_DESCRIPTIONS";

    /**
     * These actions cancel by one status URI, by the batch tag that status URI resolves to, or
     * everything; the first two read EXTRA_STATUS_URI as a string.
     */
    public static final String ACTION_CANCEL_REQUEST = "ACTION_CANCEL_REQUEST";
    public static final String ACTION_CANCEL_BATCH_REQUEST = "ACTION_CANCEL_BATCH_REQUEST";
    public static final String ACTION_CANCEL_ALL = "ACTION_CANCEL_ALL";
    public static final String EXTRA_STATUS_URI = "EXTRA_STATUS_URI";

    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Maps each DownloadManager ID to its description, and insertion order means polling and
     * cancel-all visit downloads in start order. It is read and changed only on the main thread,
     * so it needs no locking.
     */
    private LinkedHashMap<Long, FileDownloadDescription> mDownloadDescriptions;

    /**
     * Created with the service on the main thread, so it posts the progress runnable to the main
     * looper.
     */
    Handler progressHandler = new Handler();

    /**
     * Polls each tracked download and writes its whole percentage into the PROGRESS column of its
     * status row.
     */
    Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            // Each pass ends by reposting itself one second later, so polling runs until onDestroy
            // removes it; with nothing tracked, a pass only reschedules.
            for (Map.Entry<Long, FileDownloadDescription> entry : mDownloadDescriptions.entrySet()) {

                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(entry.getKey());
                Cursor cursor = downloadManager.query(query);
                int soFarIndex, totalIndex;
                long downloadTotal, downloadSoFar;

                if (cursor.moveToFirst()) {
                    totalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                    downloadTotal = cursor.getLong(totalIndex);
                    soFarIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                    downloadSoFar = cursor.getLong(soFarIndex);

                    FileDownloadDescription fileDownloadDescription = entry.getValue();

                    // A total of zero or less means the size is not known yet, so that round is
                    // skipped rather than writing a meaningless ratio.
                    if (null != fileDownloadDescription && downloadTotal > 0) {

                        // Truncated to a whole percent: 1,500 of 4,000 bytes gives 37.5, stored as
                        // 37.
                        double percentage = ((double) downloadSoFar / downloadTotal) * 100.0d;
                        ContentValues values = new ContentValues();
                        values.put(StatusContract.PROGRESS, (int) percentage);

                        // saving the new status...
                        getContentResolver().update(fileDownloadDescription.getStatusUri(), values, null, null);
                    }
                }
                cursor.close();
            }

            // Repeat every second
            progressHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {

        super.onCreate();

        // A zero delay still runs the first pass only after onCreate returns, by which time the
        // map below exists.
        progressHandler.postDelayed(progressRunnable, 0);

        mDownloadDescriptions = new LinkedHashMap<>();

        // Reads the status, reason and local URI of the finished download and routes it to
        // downloadSuccess or downloadFailed; an ID with no row gives no report.
        mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent != null && intent.getAction() != null) {

                    // Reacts only on download complete action
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {

                        // Gets the download ID from the intent
                        long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                        // Gets information about the download id
                        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                        DownloadManager.Query query = new DownloadManager.Query();

                        query.setFilterById(downloadID);

                        Cursor cursor = downloadManager.query(query);

                        if (cursor.moveToFirst()) {

                            int index = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            int status = cursor.getInt(index);
                            int result = FILE_DOWNLOAD_SERVICE_UNKNOWN_STATUS_ERROR_CODE; //Initialized so that the unknown status error code is used if reading the reason column fails.
                            // A null local URI sends the download to downloadFailed whatever its
                            // status.
                            String downloadedPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                            try {
                                // The reason value is passed on unchanged and stored in
                                // STATUSCODE.
                                result = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                            } catch (Exception e) {
                                if (BaseManager.apiDebug()) {
                                    e.printStackTrace();
                                }
                            }

                            // Success needs both the successful status and a local path; every
                            // other status is reported as a failure.
                            if (null != downloadedPath && DownloadManager.STATUS_SUCCESSFUL == status) {

                                Uri fileUri = Uri.parse(downloadedPath);
                                downloadSuccess(fileUri, downloadID, result);

                            } else {

                                downloadFailed(downloadID, result);
                            }
                        }

                        cursor.close();
                    }
                }
            }
        };

        registerReceiver(mBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Downloads still held by the DownloadManager are not removed here, and once the receiver
        // is gone their completions are not seen.
        unregisterReceiver(mBroadcastReceiver);
        progressHandler.removeCallbacks(progressRunnable);
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart delivers a null intent. The map is empty then, so nothing is resumed
        // and the service stops below.
        if (intent != null && intent.getAction() != null) {

            String action = intent.getAction();

            if (action.equals(ACTION_START_REQUEST)) { //For single file download start

                if (intent.hasExtra(EXTRA_FILE_DOWNLOAD_DESCRIPTION)) {

                    FileDownloadDescription fileDownloadDescription = (FileDownloadDescription) intent.getSerializableExtra(EXTRA_FILE_DOWNLOAD_DESCRIPTION);

                    if (null != fileDownloadDescription) {

                        startRequest(fileDownloadDescription);
                    }
                }

            } else if (action.equals(ACTION_START_REQUESTS)) { //For multiple file download start

                if (intent.hasExtra(EXTRA_FILE_DOWNLOAD_DESCRIPTIONS)) {

                    @SuppressWarnings("unchecked")
                    ArrayList<FileDownloadDescription> fileDownloadDescriptions = (ArrayList<FileDownloadDescription>) intent.getSerializableExtra(EXTRA_FILE_DOWNLOAD_DESCRIPTIONS);

                    // A missing or empty list enqueues nothing, and the shutdown check below then
                    // stops the service if nothing else is tracked.
                    if (null != fileDownloadDescriptions && fileDownloadDescriptions.size() > 0) {

                        // Each description is enqueued separately; one that throws is marked
                        // failed while the rest still start.
                        for (FileDownloadDescription fileDownloadDescription : fileDownloadDescriptions){
                            startRequest(fileDownloadDescription);
                        }
                    }
                }

            } else {

                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                if (action.equals(ACTION_CANCEL_REQUEST)) {

                    if (intent.hasExtra(EXTRA_STATUS_URI)) {

                        Uri statusUri = Uri.parse(intent.getStringExtra(EXTRA_STATUS_URI));
                        Long key = null;

                        // Only the first description with a matching status URI is cancelled.
                        for (Map.Entry<Long, FileDownloadDescription> entry : mDownloadDescriptions.entrySet()) {

                            if (statusUri.equals(entry.getValue().getStatusUri())) {

                                // A cancel does not update the status row, which keeps its last
                                // values.
                                downloadManager.remove(entry.getKey());
                                key = entry.getKey();
                                break;
                            }
                        }

                        if (null != key) {
                            mDownloadDescriptions.remove(key);
                        }
                    }

                } else if (action.equals(ACTION_CANCEL_BATCH_REQUEST)) {
                    if (intent.hasExtra(EXTRA_STATUS_URI)) {

                        Uri statusUri = Uri.parse(intent.getStringExtra(EXTRA_STATUS_URI));
                        // The tag comes from FileDownloadManager's record for this status URI; a
                        // null tag cancels nothing.
                        String tag = FileDownloadManager.getInstance().getTag(statusUri);
                        // Keys are collected and removed after the loop, because removing from the
                        // map while iterating its entry set would throw
                        // ConcurrentModificationException.
                        ArrayList<Long> keyStack = new ArrayList<>();

                        if (null != tag){

                            //Find the corresponding description - The service does not keep track of which statusUri/tag belongs
                            //to the file download description but we can find the corresponding description by comparing tags.

                            for (Map.Entry<Long, FileDownloadDescription> entry : mDownloadDescriptions.entrySet()) {

                                // Descriptions without a tag never match, since equals on a
                                // non-null string returns false for null.
                                if (tag.equals(entry.getValue().getTag())) {

                                    downloadManager.remove(entry.getKey());
                                    keyStack.add(entry.getKey());
                                }
                            }

                            //Remove all entries from the cancelled batch
                            for (Long key : keyStack){

                                mDownloadDescriptions.remove(key);
                            }
                        }
                    }
                } else if (action.equals(ACTION_CANCEL_ALL)) {

                    // Cancels every tracked download in the DownloadManager; as with the other
                    // cancels, status rows are left unchanged.
                    Iterator<Map.Entry<Long, FileDownloadDescription>> iterator = mDownloadDescriptions.entrySet().iterator();

                    while (iterator.hasNext()) {
                        downloadManager.remove(iterator.next().getKey());
                    }

                    // Empties the map so the shutdown check below stops the service.
                    mDownloadDescriptions.clear();
                }
            }
        }

        // Every command checks for shutdown, so a start whose downloads could not be enqueued
        // stops the service as well.
        shutdownIfNeeded();

        return Service.START_STICKY;
    }

    /**
     * Enqueues one download into a new empty temp file in the external cache dir and tracks it by
     * ID. The status row becomes executing on success, or failed if any step throws, in which case
     * nothing is tracked.
     */
    private void startRequest(FileDownloadDescription fileDownloadDescription) {

        ContentValues values = new ContentValues();

        try {

            // The null suffix gives the default .tmp ending, and the random UUID prefix keeps
            // names distinct.
            File destinationFile = File.createTempFile(UUID.randomUUID().toString(), null, getExternalCacheDir());
            DownloadManager.Request request = new DownloadManager.Request(fileDownloadDescription.getDownloadUri());
            // Hidden notifications need the DOWNLOAD_WITHOUT_NOTIFICATION permission; without it,
            // enqueue throws and the row is marked failed.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setDestinationUri(Uri.fromFile(destinationFile));

            // Each entry of BaseManager.getHeaders is sent with the download.
            for (Map.Entry<String, String> entry : BaseManager.getHeaders().entrySet()) {
                request.addRequestHeader(entry.getKey(), entry.getValue());
            }

            // Enqueue the request
            DownloadManager manager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
            Long id = manager.enqueue(request);
            fileDownloadDescription.setDownloadId(id);
            // Stored only after enqueue returns, so a failed enqueue leaves the map unchanged.
            mDownloadDescriptions.put(id, fileDownloadDescription);

            values.put(StatusContract.STATUS, StatusContract.STATUS_EXECUTING);

        } catch (Exception e) {

            e.printStackTrace();
            values.put(StatusContract.STATUS, StatusContract.STATUS_FAILED);
        }

        getContentResolver().update(fileDownloadDescription.getStatusUri(), values, null, null);
    }

    /**
     * Runs the onFileDownloaded hook first; only if it returns normally is the row marked
     * completed, with progress 100 and the reason as status code. IDs not in the map, such as
     * cancelled ones, are only logged.
     */
    private void downloadSuccess(Uri fileUri, Long downloadId, int result) {

        FileDownloadDescription fileDownloadDescription = mDownloadDescriptions.get(downloadId);

        if (fileDownloadDescription != null) {

            Uri statusUri = fileDownloadDescription.getStatusUri();

            try {

                onFileDownloaded(fileUri, fileDownloadDescription);
            } catch (Exception e) {

                if (BaseManager.apiDebug()) {
                    e.printStackTrace();
                }
                // downloadFailed updates the row, removes the download and checks for shutdown, so
                // returning here avoids doing that twice.
                downloadFailed(downloadId, FILE_DOWNLOAD_SERVICE_ON_FILE_DOWNLOADED_ERROR_CODE);
                return;
            }

            if (BaseManager.apiDebug()) {
                Log.d(TAG, "Finished file download for url: " + fileDownloadDescription.getDownloadUrl());
            }

            ContentValues values = new ContentValues();
            values.put(StatusContract.STATUS, StatusContract.STATUS_COMPLETED);
            values.put(StatusContract.STATUSCODE, result);
            values.put(StatusContract.PROGRESS, 100);
            getContentResolver().update(statusUri, values, null, null);

            // Remove this download from the download manager and the local downloading list
            removeDownload(downloadId);

            // Stops the service if this was the last tracked download.
            shutdownIfNeeded();

        } else {

            if (BaseManager.apiDebug()) {
                Log.d(TAG, "Download success missing download description");
            }
        }
    }

    /**
     * Marks the row failed with result as STATUSCODE, which is either the DownloadManager reason
     * or a negative ErrorCodes value; progress keeps its last polled value.
     */
    private void downloadFailed(Long downloadId, int result) {

        FileDownloadDescription fileDownloadDescription = mDownloadDescriptions.get(downloadId);

        if (fileDownloadDescription != null) {

            Uri statusUri = fileDownloadDescription.getStatusUri();

            if (BaseManager.apiDebug()) {
                Log.e(TAG, "File download failed for url: " + fileDownloadDescription.getDownloadUrl() + " reason: " + result);
            }

            ContentValues values = new ContentValues();
            values.put(StatusContract.STATUS, StatusContract.STATUS_FAILED);
            values.put(StatusContract.STATUSCODE, result);
            getContentResolver().update(statusUri, values, null, null);

            // Remove this download from the download manager and the local downloading list
            removeDownload(downloadId);

            shutdownIfNeeded();

        } else {

            if (BaseManager.apiDebug()) {
                Log.d(TAG, "Download failed missing download description");
            }
        }
    }

    /**
     * Hook for subclasses, called on the main thread with the local file URI before the row is
     * marked completed and before the file is removed. Throwing turns the download into a failure
     * with FILE_DOWNLOAD_SERVICE_ON_FILE_DOWNLOADED_ERROR_CODE. Empty here.
     */
    protected void onFileDownloaded (Uri fileUri, FileDownloadDescription fileDownloadDescription) throws Exception {

    }

    /**
     * Any caller whose change leaves the map empty stops the service here.
     */
    private void shutdownIfNeeded() {

        if (mDownloadDescriptions.size() == 0) {

            stopSelf();
        }
    }

    /**
     * Also removes the download from the DownloadManager, which deletes its downloaded file, so a
     * completed file must be used or copied in onFileDownloaded before this runs.
     */
    private void removeDownload(Long downloadId) {

        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.remove(downloadId);

        if (mDownloadDescriptions.containsKey(downloadId)) {

            mDownloadDescriptions.remove(downloadId);
        }
    }

}
