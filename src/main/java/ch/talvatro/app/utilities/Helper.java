/*
 * Builds paths under the app's private files directory, where downloaded page archives are stored,
 * and turns them into file URLs; it also checks connectivity and provides a shared date format.
 * The paths nest as page_archive, then one directory per entry id, then index.html or list_image
 * inside it. Each builder parses the previous method's result and appends one segment. The path
 * methods return plain path strings, while the FileUrl variants wrap them with Uri.fromFile.
 */
package ch.talvatro.app.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import ch.talvatro.app.models.Entry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Helper {
    /**
     * Created on the first call to downloadDateFormat() and shared by every later caller.
     */
    private static SimpleDateFormat downloadDateFormat;

    public static String getPageArchiveDirectory(Context context) {
        // appendEncodedPath adds the segment without percent-encoding it, so the result stays a
        // usable file-system path such as <filesDir>/page_archive.
        Uri.Builder builder = Uri.parse(context.getFilesDir().getAbsolutePath()).buildUpon();
        builder.appendEncodedPath("page_archive");
        Uri pageArchiveUri = builder.build();
        return pageArchiveUri.toString();
    }

    public static String getEntryDirectory(Context context, Integer entryId) {
        String pageArchiveDirectoryUrlString = Helper.getPageArchiveDirectory(context);
        Uri.Builder builder = Uri.parse(pageArchiveDirectoryUrlString).buildUpon();
        // An id of 42 gives <filesDir>/page_archive/42; a null id throws NullPointerException at
        // toString.
        builder.appendEncodedPath(entryId.toString());
        Uri entryDirectoryUri = builder.build();
        return entryDirectoryUri.toString();
    }

    public static String getEntryDirectory(Context context, Entry entry) {
        return getEntryDirectory(context, entry.getId());
    }

    public static String getEntryIndexHtmlPath(Context context, Entry entry) {
        String entryDirectoryUrlString = Helper.getEntryDirectory(context, entry);
        Uri.Builder builder = Uri.parse(entryDirectoryUrlString).buildUpon();
        builder.appendEncodedPath("index.html");
        Uri indexHtmlUri = builder.build();
        return indexHtmlUri.toString();
    }

    public static String getEntryIndexHtmlFileUrl(Context context, Entry entry) {
        String indexHtmlPath = Helper.getEntryIndexHtmlPath(context, entry);
        // Uri.fromFile turns the plain path into a file: URI that ends in
        // page_archive/<id>/index.html.
        Uri indexHtmlFileUri = Uri.fromFile(new File(indexHtmlPath));
        return indexHtmlFileUri.toString();
    }

    public static String getEntryListImagePath(Context context, Integer entryId) {
        String entryDirectoryUrlString = Helper.getEntryDirectory(context, entryId);
        Uri.Builder builder = Uri.parse(entryDirectoryUrlString).buildUpon();
        // The image file is stored without an extension, so callers must not rely on the name to
        // know its type.
        builder.appendEncodedPath("list_image");
        Uri listImageUri = builder.build();
        return listImageUri.toString();
    }

    public static String getEntryListImageFileUrl(Context context, Integer entryId) {
        String listImagePath = Helper.getEntryListImagePath(context, entryId);
        Uri imageFileUri = Uri.fromFile(new File(listImagePath));
        return imageFileUri.toString();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null result means there is no active network, which counts as offline just like a
        // network that is not connected.
        return (networkInfo != null && networkInfo.isConnected());
    }

    public static SimpleDateFormat downloadDateFormat() {
        if (downloadDateFormat == null) {
            // The German locale with this pattern gives a day.month.two-digit-year date followed
            // by 24-hour time.
            downloadDateFormat = new SimpleDateFormat("dd.MM.yy, HH:mm", Locale.GERMAN);
        }
        return downloadDateFormat;
    }
}
