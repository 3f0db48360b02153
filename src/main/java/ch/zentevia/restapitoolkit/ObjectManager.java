package ch.zentevia.restapitoolkit;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import ch.zentevia.restapitoolkit.base.AppContext;
import ch.zentevia.restapitoolkit.models.ErrorCodes;
import ch.zentevia.restapitoolkit.models.StatusContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The ObjectManager is used to manage requests on endpoints, such as /object or objects/100 etc.
 */
public class ObjectManager extends BaseManager implements ErrorCodes {

    private static final String TAG = ObjectManager.class.getSimpleName();

    /**
     * The instance of our {@link ObjectManager}
     */
    private static ObjectManager sInstance;

    /**
     * The OkHttpClient used for performing our requests
     */
    private final OkHttpClient client = new OkHttpClient();

    /**
     * The base url to use for requests (eg. https://api.example/api/v1)
     */
    private String mBaseUrl;

    /**
     * build a hash map that maps the path name to the defined endpoint mapping
     */
    private HashMap<String, MappingDescription> mMappingDescriptions = new HashMap<>();

    /**
     * The call map that maps all calls to a specific tag
     */
    private HashMap<String, ArrayList<Call>> mCallMap = new HashMap<>();

    /**
     * Returns the instance of our {@link ObjectManager}
     *
     * @return The instance of {@link ObjectManager}
     */
    public static synchronized ObjectManager getInstance() {
        // Lazy singleton. The method is synchronized, so only one instance is ever created.
        if (sInstance == null) {
            sInstance = new ObjectManager();
        }

        return sInstance;
    }

    /**
     * Constructor
     */
    private ObjectManager() {

    }

    /**
     * Builds the request Url based on the endpoint and id
     *
     * @param endpoint   The path to the endpoint or nested path (eg. /object or /object/subobject)
     * @param args       The arguments to pass to the api
     * @param customBase A custom base url
     * @return The url
     */
    private String getUrlForPath(String endpoint, Map<String, String> args, String customBase) {
        // A non-null customBase replaces the base url for this call only; the stored base url is
        // left unchanged.
        Uri.Builder builder = Uri.parse(customBase == null ? getBaseUrl() : customBase).buildUpon();
        // appendEncodedPath takes the endpoint as already encoded, so slashes inside it stay path
        // separators. Reserved characters must be encoded before the path is passed in.
        builder.appendEncodedPath(endpoint);

        // add the arguments to the url
        if (args != null) {
            for (Map.Entry<String, String> entry : args.entrySet()) {
                // Keys and values are encoded by appendQueryParameter, and their order in the url
                // follows the map's iteration order.
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }

        return builder.build().toString();
    }

    /**
     * Adds a new call to the call map
     *
     * @param tag  The unique identifier for a request
     * @param call The call to register
     */
    private synchronized void addCallMapEntry(String tag, Call call) {
        // One tag can hold several calls, because all paths of a getPaths call share its tag.
        if (!mCallMap.containsKey(tag)) {
            mCallMap.put(tag, new ArrayList<Call>());
        }

        mCallMap.get(tag).add(call);
    }

    /**
     * Clears all calls for a specific tag from the call map on the UI thread
     *
     * @param tag The unique identifier for a request
     */
    private synchronized void clearCallMapEntry(final String tag) {
        // The removal is posted to the main looper, so the entry disappears when that task runs,
        // not when this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallMap.remove(tag);
            }
        });
    }

    /**
     * Stores the status for a single request
     *
     * @param statusUri  The status Uri for a single request
     * @param successful Whether this request was successful or not
     * @param statusCode The Http status code
     * @param message    A message to store with this status (in case of failure)
     */
    private void persistStatus(Uri statusUri, boolean successful, int statusCode, String message) {
        // This is a read, modify and write of shared counters. The lock keeps concurrent callbacks
        // from reading the same counts and losing an increment.
        synchronized (this) {
            String[] statusProjection = new String[]{
                    StatusContract.STATUS,
                    StatusContract.REQUESTCOUNT,
                    StatusContract.SUCCESSFULREQUESTS,
                    StatusContract.FAILEDREQUESTS,
                    StatusContract.TAG
            };

            int successfulRequests;
            int failedRequests;

            Cursor c = sContext.getContentResolver().query(statusUri, statusProjection, null, null, null);
            if (c != null) {
                c.moveToFirst();

                int requestCount = c.getInt(c.getColumnIndex(StatusContract.REQUESTCOUNT));
                successfulRequests = c.getInt(c.getColumnIndex(StatusContract.SUCCESSFULREQUESTS));
                failedRequests = c.getInt(c.getColumnIndex(StatusContract.FAILEDREQUESTS));

                String tag = c.getString(c.getColumnIndex(StatusContract.TAG));

                c.close();

                if (successful) {
                    successfulRequests++;
                } else {
                    failedRequests++;
                }

                int totalRequests = successfulRequests + failedRequests;

                ContentValues values = new ContentValues();
                // The double division keeps partial progress. For example, 1 of 4 done gives 25,
                // and 1 of 3 gives (int)33.33 = 33.
                values.put(StatusContract.PROGRESS, (int)(totalRequests / (double) requestCount * 100));
                values.put(StatusContract.SUCCESSFULREQUESTS, successfulRequests);
                values.put(StatusContract.FAILEDREQUESTS, failedRequests);
                // Every completion overwrites the code, so the row ends with the code of whichever
                // request finished last, success or failure.
                values.put(StatusContract.STATUSCODE, statusCode);
                // An empty message is not written, so a later success does not erase the message
                // of an earlier failure.
                if (!TextUtils.isEmpty(message)) {
                    values.put(StatusContract.MESSAGE, message);
                }

                // The row becomes terminal once every request is counted, and any failure marks
                // the whole entry failed. Only then is the tag dropped from the call map.
                if (totalRequests == requestCount) {
                    if (failedRequests > 0) {
                        values.put(StatusContract.STATUS, StatusContract.STATUS_FAILED);
                    } else {
                        values.put(StatusContract.STATUS, StatusContract.STATUS_COMPLETED);
                    }

                    // clear this tag from the call map
                    clearCallMapEntry(tag);
                }

                sContext.getContentResolver().update(statusUri, values, null, null);
            } else {
                // Outside debug mode, an unreadable status row is skipped and no counter changes.
                if (sApiDebug) {
                    throw new IllegalArgumentException("Cannot query status at: " + statusUri.toString());
                }
            }
        }
    }

    /**
     * Builds a whole path, depending on the given arguments
     *
     * @param statusUri  The status Uri for this request
     * @param tag        The unique tag for this request or a batch of requests
     * @param path       The path to access (eg /object or /object/1234)
     * @param args       Argument values that should be appended to the request url (eg page=1&size=50)
     * @param customBase A custom base url as a replacement for the base url to use when querying for this path only
     * @return The status Uri for this request
     */
    private Uri doGetPath(final Uri statusUri, final String tag, final String path, final HashMap<String, String> args, String customBase) {
        // Descriptions are looked up by the exact path string, so a path must be requested exactly
        // as it was registered.
        if (!mMappingDescriptions.containsKey(path)) {
            throw new IllegalArgumentException("There is no endpoint description registered for path " + path);
        }

        // assemble the endpoint url
        final String endpointUrl = getUrlForPath(path, args, customBase);

        Request.Builder builder = new Request.Builder();
        builder.url(endpointUrl);

        // add required headers
        for (Map.Entry<String, String> entry : getHeaders().entrySet()) {
            // The headers from getHeaders are added to every request; addHeader appends, so
            // repeated names are all sent.
            builder.addHeader(entry.getKey(), entry.getValue());
        }

        final Request request = builder.build();

        // execute the request
        Call call = client.newCall(request);
        // The call is registered before it is enqueued, so cancel can reach it even before it
        // starts.
        addCallMapEntry(tag, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (sApiDebug) {
                    e.printStackTrace();
                }

                // There is no HTTP response here, so OKHTTP_ON_FAILURE_ERROR_CODE is stored as the
                // status code along with the exception message.
                String message = e != null ? e.getLocalizedMessage() : null;

                // update the status at the given status url, that this request failed
                persistStatus(statusUri, false, OKHTTP_ON_FAILURE_ERROR_CODE, message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                boolean hasSucceeded = false;
                int responseCode = response.code();

                // A response that arrives after the call was cancelled is not parsed and counts as
                // a failure with its HTTP code.
                if (response.isSuccessful() && !call.isCanceled()) {
                    try {
                        // An OkHttp body can be read only once, so its string is kept and handed
                        // to the parser.
                        String jsonData = response.body().string();
                        response.body().close();

                        if (sLogResponses) {
                            Log.i(TAG, jsonData);
                        }

                        // Parsing runs on the OkHttp callback thread, not on the main thread.
                        new EndpointParser(AppContext.getContext(), mMappingDescriptions.get(path), jsonData, endpointUrl, args).parse();

                        // This is set only after parsing returns without an exception, so a parse
                        // error counts as a failure even on a 2xx response.
                        hasSucceeded = true;
                    } catch (final Exception e) {
                        if (apiDebug()) {
                            // Toasts are posted to the main looper because this callback runs on a
                            // background thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(AppContext.getContext(), e.toString(), Toast.LENGTH_LONG).show();
                                }
                            });

                            e.printStackTrace();
                        }
                    }
                } else if (!response.isSuccessful() && apiDebug()) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AppContext.getContext(), response.toString(), Toast.LENGTH_LONG).show();
                        }
                    });

                    Log.d(TAG, response.toString());
                }

                // The body is released in every case, so the connection can be used again.
                response.close();

                // update the status at the given status url
                persistStatus(statusUri, hasSucceeded, responseCode, null);
            }
        });

        return statusUri;
    }

    /**
     * @return A content values object that contains the default status values for an object type request
     */
    private ContentValues getStatusValues() {
        // REQUESTCOUNT is left for the caller to set, and each call creates a new random tag.
        ContentValues statusValues = new ContentValues();
        statusValues.put(StatusContract.STATUS, StatusContract.STATUS_EXECUTING);
        statusValues.put(StatusContract.SUCCESSFULREQUESTS, 0);
        statusValues.put(StatusContract.FAILEDREQUESTS, 0);
        statusValues.put(StatusContract.TAG, UUID.randomUUID().toString());

        return statusValues;
    }

    /**
     * Retrieves a single path
     *
     * @param path     The path to access (eg /object or /object/1234)
     * @param args     Argument values that should be appended to the request url (eg page=1&size=50)
     * @param customBase A custom base url as a replacement for the base url to use when querying for this path only
     * @return The status Uri of this request
     */
    public Uri getPath(String path, HashMap<String, String> args, String customBase) {
        ContentValues statusValues = getStatusValues();
        statusValues.put(StatusContract.REQUESTCOUNT, 1);
        // The tag is read back so the calls are registered under the same tag as the status row.
        String tag = statusValues.getAsString(StatusContract.TAG);

        Uri statusUri = sContext.getContentResolver().insert(StatusContract.getContentUri(), statusValues);

        // fetch the requested data
        return doGetPath(statusUri, tag, path, args, customBase);
    }

    /**
     * Retrieves multiple paths
     *
     * @param paths    A list of paths and their arguments
     * @param customBase A custom base url as a replacement for the base url to use when querying for this path only
     * @return The status Uri of this request
     */
    public Uri getPaths(HashMap<String, HashMap<String, String>> paths, String customBase) {
        ContentValues statusValues = getStatusValues();
        // One status row counts all paths, and since the map is keyed by path, each path is
        // requested once. An empty map sends no requests and leaves the row executing.
        statusValues.put(StatusContract.REQUESTCOUNT, paths.size());
        String tag = statusValues.getAsString(StatusContract.TAG);

        // the status is identified by a unique uri, to identify the status table and this specific entry
        Uri statusUri = sContext.getContentResolver().insert(StatusContract.getContentUri(), statusValues);

        // fetch the data for all paths
        for (Map.Entry<String, HashMap<String, String>> entry : paths.entrySet()) {
            // All paths share the row and tag, so cancel stops them together and the row completes
            // only after the last one reports.
            doGetPath(statusUri, tag, entry.getKey(), entry.getValue(), customBase);
        }

        // Returns at once; the requests finish asynchronously.
        return statusUri;
    }

    /**
     * Cancels all requests with a specific status Uri
     */
    public void cancel(Uri statusUri) {
        String[] statusProjection = new String[]{
                StatusContract.TAG
        };

        // The tag stored in the status row links it to its calls in mCallMap.
        Cursor c = sContext.getContentResolver().query(statusUri, statusProjection, null, null, null);
        if (c != null) {
            c.moveToFirst();

            String tag = c.getString(c.getColumnIndex(StatusContract.TAG));
            // Nothing is cancelled once the tag has been cleared after completion.
            if (mCallMap.containsKey(tag) && mCallMap.get(tag) != null) {
                for (Call call : mCallMap.get(tag)) {
                    call.cancel();
                }

                // the map will be cleared as soon as each call is canceled and the status is updated at the status uri
            }

            c.close();
        }
    }

    /**
     * Register new {@link MappingDescription} objects for the returned json data, so it can be mapped accordingly
     *
     * @param path the path that this description describes (eg /object or /object/subobject or /object/*)
     * @param mappingDescription      The {@link MappingDescription} for this call
     */
    public void registerMappingDescriptionForPath(String path, MappingDescription mappingDescription) {
        // A later registration for the same path replaces the earlier one.
        mMappingDescriptions.put(path, mappingDescription);
    }

    /**
     * @return Returns the current base url for this api
     */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * This is the base url from where requests will be sent (eg. https://api.example/api/v1)
     *
     * @param url The base url
     */
    public void setBaseUrl(String url) {
        // This url is used for every request whose customBase is null.
        mBaseUrl = url;
    }
}
