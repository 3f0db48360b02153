/*
 * Runs HTTP POST uploads, url-encoded or multipart, in an Android started service and reports
 * their progress and outcome by updating one content Uri per request. onStartCommand reads the
 * intent action. A start action builds an OkHttp request from the serialized
 * UploadRequestDescription and enqueue hands it to the shared client; cancel actions cancel one or
 * all calls and then stop the service if none remain. mCalls maps each request's tag to its
 * running Call and is shared between the main thread and OkHttp callback threads, which remove
 * entries as they write a final status. Progress callbacks write a percentage, and updateStatus
 * writes the status code, success or failure, and progress 100.
 */
package ch.zentevia.restapitoolkit.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import ch.zentevia.restapitoolkit.BaseManager;
import ch.zentevia.restapitoolkit.MultipartUploadRequestDescription;
import ch.zentevia.restapitoolkit.UploadManager;
import ch.zentevia.restapitoolkit.UploadRequestDescription;
import ch.zentevia.restapitoolkit.models.ErrorCodes;
import ch.zentevia.restapitoolkit.models.StatusContract;

import cn.edu.zafu.coreprogress.helper.ProgressHelper;
import cn.edu.zafu.coreprogress.listener.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Implements ErrorCodes so its constants, such as OKHTTP_ON_FAILURE_ERROR_CODE, can be used
 * without qualification.
 */
public class UploadService extends Service implements ErrorCodes {

    /**
     * Actions read by onStartCommand; any other action takes the cancel branch, matches neither
     * cancel test and only triggers shutdownIfNeeded.
     */
    public static final String ACTION_START_REQUEST = "START_REQUEST";

    public static final String ACTION_CANCEL_REQUEST = "ACTION_CANCEL_REQUEST";
    public static final String ACTION_CANCEL_ALL = "ACTION_CANCEL_ALL";

    /**
     * Start intents carry the description as a Serializable extra; cancel intents carry the status
     * Uri as a string extra.
     */
    public static final String EXTRA_UPLOAD_REQUEST_DESCRIPTION = "EXTRA_UPLOAD_REQUEST_DESCRIPTION";
    public static final String EXTRA_STATUS_URI = "EXTRA_STATUS_URI";

    private static final String TAG = UploadService.class.getSimpleName();

    /**
     * Running calls keyed by the request description's tag. A concurrent map is used because
     * OkHttp callbacks remove entries from other threads while onStartCommand adds, cancels and
     * clears entries on the main thread.
     */
    private ConcurrentHashMap<String, Call> mCalls;
    /**
     * One client serves every upload, so all calls share its connection pool and timeouts.
     */
    private OkHttpClient mClient;

    @Override
    public void onCreate() {
        super.onCreate();

        // With connection retries off, a connection failure goes to onFailure instead of being
        // resent by the client; the three timeouts come from BaseManager in seconds.
        mClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .connectTimeout(BaseManager.getUploadConnectTimeout(), TimeUnit.SECONDS)
                .readTimeout(BaseManager.getUploadReadTimeout(), TimeUnit.SECONDS)
                .writeTimeout(BaseManager.getUploadWriteTimeout(), TimeUnit.SECONDS)
                .build();

        // Created here, so it exists before the first onStartCommand, which the system calls only
        // after onCreate.
        mCalls = new ConcurrentHashMap<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Dispatches on the intent's action and returns START_STICKY, so the system may restart the
     * service after killing it and then call this with a null intent, which the first check
     * ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if(action != null) {
                if(action.equals(ACTION_START_REQUEST)) {
                    //start request
                    if(intent.hasExtra(EXTRA_UPLOAD_REQUEST_DESCRIPTION)) {
                        final UploadRequestDescription uploadRequestDescription = (UploadRequestDescription) intent.getSerializableExtra(EXTRA_UPLOAD_REQUEST_DESCRIPTION);
                        // A null description is skipped, and no status is written for it.
                        if(uploadRequestDescription != null) {
                            // The multipart subtype is tested first, so descriptions with files
                            // take the multipart path and all others are sent as url-encoded
                            // forms.
                            if(uploadRequestDescription instanceof MultipartUploadRequestDescription) {
                                startMultipartRequest((MultipartUploadRequestDescription) uploadRequestDescription);
                            } else {
                                startRequest(uploadRequestDescription);
                            }
                        }
                    }
                } else {
                    if(action.equals(ACTION_CANCEL_REQUEST)) {
                        //cancel request
                        if(intent.hasExtra(EXTRA_STATUS_URI)) {
                            // The Uri string is turned back into the request's tag through
                            // UploadManager; with no matching tag or no running call, nothing is
                            // cancelled.
                            Uri statusUri = Uri.parse(intent.getStringExtra(EXTRA_STATUS_URI));
                            String tag = UploadManager.getInstance().getTag(statusUri);
                            if(tag != null) {
                                Call call = mCalls.get(tag);
                                if(call != null) {
                                    // Cancelling makes OkHttp report the call through onFailure,
                                    // so its status is still written, as failed with
                                    // OKHTTP_ON_FAILURE_ERROR_CODE.
                                    call.cancel();
                                    mCalls.remove(tag);
                                }
                            }
                        }
                    } else if(action.equals(ACTION_CANCEL_ALL)) {
                        //cancel all requests
                        for (HashMap.Entry<String, Call> pair : mCalls.entrySet()) {
                            // Every call is cancelled before the map is cleared; callbacks
                            // removing their own tags meanwhile do not break the loop, because
                            // ConcurrentHashMap iterators tolerate concurrent changes.
                            Call call = pair.getValue();
                            call.cancel();
                        }
                        mCalls.clear();
                    }

                    // Runs after any non-start action; the start branch never stops the service.
                    shutdownIfNeeded();
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is driven only through start intents.
        return null;
    }

    /**
     * Builds a url-encoded form POST from the description's name/value pairs and the BaseManager
     * headers, wraps the body so upload progress is reported, and enqueues it.
     */
    private void startRequest(final UploadRequestDescription requestDescription) {
        ProgressListener progressListener = new ProgressListener() {

            @Override
            public void onProgress(long currentBytes, long contentLength, boolean done) {
                Uri statusUri = requestDescription.getStatusUri();
                ContentValues cv = new ContentValues();
                // Truncated integer percentage, computed in long: 1023 of 2048 bytes gives 102300
                // / 2048 = 49.
                long progress = currentBytes * 100 / contentLength;
                if(BaseManager.apiDebug()) {
                    Log.d(TAG, "Upload progress: " + progress);
                }
                cv.put(StatusContract.PROGRESS, progress);
                // Each progress step writes only the PROGRESS column of the request's status Uri;
                // the final status is left to updateStatus.
                getContentResolver().update(statusUri, cv, null, null);
            }
        };

        FormBody.Builder formBuilder = new FormBody.Builder();
        // Each list entry is a map holding one field under the NAME and VALUE keys, and entries
        // keep their list order in the body.
        for(ListIterator<HashMap<String, String>> iter = requestDescription.getData().listIterator(); iter.hasNext();){
            HashMap<String, String> dataPair = iter.next();
            formBuilder.add(dataPair.get(UploadRequestDescription.NAME), dataPair.get(UploadRequestDescription.VALUE));
        }

        RequestBody requestBody = formBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(requestDescription.getUrl()).post(ProgressHelper.addProgressRequestListener(requestBody, progressListener));

        // addHeader appends, so a header name already present gets a second value instead of being
        // replaced.
        for(HashMap.Entry<String, String> entry : BaseManager.getHeaders().entrySet()) {
            requestBuilder.addHeader(entry.getKey(), entry.getValue());
        }

        Request request = requestBuilder.build();

        // Registers the call under its tag before sending it.
        enqueue(request, requestDescription);
    }

    /**
     * Builds a multipart/form-data POST with the text fields first and then one part per file,
     * reporting progress and adding headers as startRequest does.
     */
    private void startMultipartRequest(final MultipartUploadRequestDescription requestDescription) {
        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onProgress(long currentBytes, long contentLength, boolean done) {
            Uri statusUri = requestDescription.getStatusUri();
            ContentValues cv = new ContentValues();
            // Same truncated percentage as in startRequest, here over text fields and file bytes
            // together.
            long progress = currentBytes * 100 / contentLength;
            if(BaseManager.apiDebug()) {
                Log.d(TAG, "Upload progress: " + progress);
            }
            cv.put(StatusContract.PROGRESS, progress);
            getContentResolver().update(statusUri, cv, null, null);
            }
        };

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for(ListIterator<HashMap<String, String>> iter = requestDescription.getData().listIterator(); iter.hasNext();){
            HashMap<String, String> dataPair = iter.next();
            multipartBuilder.addFormDataPart(dataPair.get(UploadRequestDescription.NAME), dataPair.get(UploadRequestDescription.VALUE));
        }

        for(ListIterator<HashMap<String, String>> iter = requestDescription.getFiles().listIterator(); iter.hasNext();){
            HashMap<String, String> dataPair = iter.next();

            // Each file entry gives the form field name, the file name sent to the server and the
            // local path read for the body.
            String filePath = dataPair.get(UploadRequestDescription.FILE_PATH);

            // The MIME type comes from the file extension only. For example, "a/b.png" gives "png"
            // and then "image/png". File contents are never inspected. A file with no known type
            // gets no Content-Type.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(filePath));
            MediaType mediaType = mimeType != null ? MediaType.parse(mimeType) : null;
            // A File body is read from disk while the request is written, so a missing or
            // unreadable file surfaces later, through onFailure, not here.
            multipartBuilder.addFormDataPart(dataPair.get(UploadRequestDescription.NAME), dataPair.get(UploadRequestDescription.FILE_NAME), RequestBody.create(mediaType, new File(filePath)));
        }

        RequestBody requestBody = multipartBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(requestDescription.getUrl()).post(ProgressHelper.addProgressRequestListener(requestBody, progressListener));

        for(HashMap.Entry<String, String> entry : BaseManager.getHeaders().entrySet()) {
            requestBuilder.addHeader(entry.getKey(), entry.getValue());
        }

        Request request = requestBuilder.build();

        enqueue(request, requestDescription);
    }

    /**
     * Registers the call in mCalls under the description's tag, then sends it on OkHttp's own
     * threads. A second request with the same tag replaces the earlier entry; the earlier call
     * keeps running but can no longer be cancelled through the map.
     */
    private void enqueue(final Request request, final UploadRequestDescription requestDescription) {
        Call call = mClient.newCall(request);
        mCalls.put(requestDescription.getTag(), call);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if(BaseManager.apiDebug()) {
                    Log.d(TAG, "Upload failure: " + call.request().url());
                    e.printStackTrace();
                }

                // The exception's message is passed on, and updateStatus writes it only when it is
                // not empty.
                String message = e != null ? e.getLocalizedMessage() : null;

                // OKHTTP_ON_FAILURE_ERROR_CODE marks a transport failure with no HTTP status, unlike
                // the real codes written from onResponse.
                updateStatus(requestDescription, false, OKHTTP_ON_FAILURE_ERROR_CODE, message);
                // Here the failure hook runs after the status is written, the reverse of the order
                // in onResponse.
                onRequestFailure(requestDescription);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                try {
                    if(BaseManager.apiDebug() && BaseManager.logResponses()) {
                        Log.d(TAG, response.toString());
                        // The body can be read only once. It is consumed here just when response
                        // logging is on.
                        Log.d(TAG, response.body().string());
                        response.body().close();
                    }
                } catch (Exception ignored) {
                }

                if(response.isSuccessful()) {
                    // The hooks run before response.close, so an override can still read the body
                    // unless response logging has already consumed it.
                    onRequestSuccess(response, requestDescription);
                } else {
                    try {
                        if(BaseManager.apiDebug()) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(UploadService.this, response.toString(), Toast.LENGTH_LONG).show();
                            }
                        });
                        }
                    } catch (Exception ignored) {
                    }

                    onRequestFailure(requestDescription);
                }

                // The body is released in every case, so the connection can be used again.
                response.close();

                // Uses code and isSuccessful, which stay readable after close; this write also
                // drops the tag from mCalls.
                updateStatus(requestDescription, response.isSuccessful(), response.code(), null);
            }
        });
    }

    /**
     * Writes the final values for one request and forgets its call. It is synchronized because
     * callbacks for different uploads can arrive together on OkHttp threads. Progress is set to
     * 100 for failures too; for example, a 404 response writes STATUSCODE 404, STATUS_FAILED and
     * FAILEDREQUESTS 1, with no message.
     */
    private synchronized void updateStatus(UploadRequestDescription requestDescription, boolean success, Integer statusCode, String message) {
        Uri statusUri = requestDescription.getStatusUri();
        ContentValues cv = new ContentValues();
        cv.put(StatusContract.PROGRESS, 100);
        cv.put(StatusContract.STATUSCODE, statusCode);

        if(success) {
            cv.put(StatusContract.STATUS, StatusContract.STATUS_COMPLETED);
            cv.put(StatusContract.SUCCESSFULREQUESTS, 1);
        } else {
            cv.put(StatusContract.STATUS, StatusContract.STATUS_FAILED);
            cv.put(StatusContract.FAILEDREQUESTS, 1);

            // Only the onFailure path passes a message; onResponse passes null, so HTTP error
            // codes leave MESSAGE unwritten.
            if(!TextUtils.isEmpty(message)) {
                cv.put(StatusContract.MESSAGE, message);
            }
        }

        getContentResolver().update(statusUri, cv, null, null);

        String tag = requestDescription.getTag();
        // Removing the tag lets shutdownIfNeeded see an empty map once every call has finished.
        if(mCalls.containsKey(tag)) {
            mCalls.remove(tag);
        }
    }

    /**
     * Empty hooks a subclass may override; they run on the OkHttp callback thread and hold the
     * same lock as updateStatus.
     */
    protected synchronized void onRequestSuccess(Response response, UploadRequestDescription requestDescription) {

    }

    protected synchronized void onRequestFailure(UploadRequestDescription requestDescription) {

    }

    /**
     * Stops the service once no calls are registered; it is called only from onStartCommand's
     * non-start branch.
     */
    private void shutdownIfNeeded() {
        if(mCalls.size() == 0) {
            stopSelf();
        }
    }
}
