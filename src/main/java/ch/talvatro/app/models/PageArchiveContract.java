/*
 * Names the page_archives table, its content URI, its URI match codes and its column names for the
 * shared database provider.
 */
package ch.talvatro.app.models;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class PageArchiveContract implements BaseColumns {

    public static final String TABLE_NAME = "page_archives";

    public static final String MIMETYPE_NAME = "ch.talvatro.provider.database";
    public static final String MIMETYPE_TYPE = "page_archives";
    public static final String AUTHORITY = "ch.talvatro.app.provider.database";
    public static final String CONTENT_URI_PATH = "page_archives";

    public static final Uri CONTENT_URI = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY)
            .appendPath(CONTENT_URI_PATH)
            .build();

    /**
     * DatabaseProvider matches 1 for the whole table and 2 for a single row.
     */
    public static final int CONTENT_URI_PATTERN_MANY = 1;
    public static final int CONTENT_URI_PATTERN_ONE = 2;


    /**
     * These equal PageArchive's field names, which ORMLite uses as the column names.
     */
    public static final String ARCHIVEHASH = "archiveHash";
    public static final String ARCHIVEURL = "archiveUrl";
    public static final String LASTDOWNLOAD = "lastDownload";
    public static final String PAGELASTMODIFIED = "pageLastModified";

    private PageArchiveContract() {}
}
