/*
 * Names the entries table, its content URI, its URI match codes and its column names for use with
 * the shared database provider.
 */
package ch.talvatro.app.models;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class EntryContract implements BaseColumns {
    public static final String TABLE_NAME = "entries";

    public static final String MIMETYPE_NAME = "ch.talvatro.provider.database";
    public static final String MIMETYPE_TYPE = "entries";
    public static final String AUTHORITY = "ch.talvatro.app.provider.database";
    public static final String CONTENT_URI_PATH = "entries";

    public static final Uri CONTENT_URI = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY)
            .appendPath(CONTENT_URI_PATH)
            .build();


    /**
     * DatabaseProvider registers 3 for the whole table and 4 for a single row. They must not clash
     * with PageArchiveContract's 1 and 2, because both tables share one authority.
     */
    public static final int CONTENT_URI_PATTERN_MANY = 3;
    public static final int CONTENT_URI_PATTERN_ONE = 4;

    /**
     * Column names used in provider queries and projections on the entries table.
     */
    public static final String PARENTID = "parentId";
    public static final String PATH = "path";
    public static final String URL = "url";
    public static final String DEPTH = "depth";
    public static final String NUMCHILD = "numchild";
    public static final String TITLE = "title";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String CELLTYPE = "cellType";
    public static final String PAGETYPE = "pageType";
    public static final String LASTMODIFIED = "lastModified";
    public static final String TEASER = "teaser";
    public static final String LISTIMAGEURL = "listImageUrl";

    private EntryContract() {}
}
