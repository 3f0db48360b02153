package ch.talvatro.app.network;

import android.net.Uri;

public class UrlGenerator {

    // String constants
    private static final String TAG = UrlGenerator.class.getSimpleName();
    public static final String API_VERSION = "1.0";
    // Server types
    public static final String PRODUCTION_SERVER = "PRODUCTION_SERVER";
    public static final String TEST_SERVER = "TEST_SERVER";
    public static final String DEV_BOX = "DEV_BOX";
    public static final String EMULATOR = "EMULATOR";

    public static final String SERVER = PRODUCTION_SERVER;

    public static final String BASE_URL_PROPERTY = "talvatro.baseUrl";


    public static String getApiBaseUrl() {

        String apiBasePath = "api/{api_version}/";

        apiBasePath = apiBasePath.replace("{api_version}", API_VERSION);

        Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
        // appendEncodedPath keeps the slashes in the path instead of escaping them.
        builder.appendEncodedPath(apiBasePath);

        return builder.build().toString();
    }

    /**
     * id must not be null, as id.toString() would throw.
     */
    public static String getPageServeUrl(Integer id) {

        String pageServePath = "page_serve/{entry_id}/";
        pageServePath = pageServePath.replace("{entry_id}", id.toString());

        Uri.Builder builder = Uri.parse(getApiBaseUrl()).buildUpon();
        builder.appendEncodedPath(pageServePath);

        return builder.build().toString();
    }


    // points to server

    public static String getBaseUrl() {
        // The trailing slash lets paths be appended after it. WebViewBaseFragment compares link
        // hosts against this host.
        // The system property points the app at another server, such as one on this machine.
        return System.getProperty(BASE_URL_PROPERTY, "https://pages-backend.example/");
    }


    public static String getPagePath() {
        return "pages";
    }

    public static String getPageArchivePath() {
        return "page_archive";
    }


}
