package ch.talvatro.app.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

/**
 * One page of the pages API. The provider derives this table's content URI and MIME type from
 * these annotations; the values come from EntryContract so both stay in step. Without columnName
 * the field name is the column name, so each must equal its EntryContract constant.
 */
@DatabaseTable(tableName = "entries")
@AdditionalAnnotation.DefaultContentUri(authority = EntryContract.AUTHORITY, path = EntryContract.CONTENT_URI_PATH)
@AdditionalAnnotation.DefaultContentMimeTypeVnd(name = EntryContract.MIMETYPE_NAME, type = EntryContract.MIMETYPE_TYPE)
public class Entry {
    @DatabaseField(generatedId = true, columnName = EntryContract._ID)
    private Integer id;
    @DatabaseField
    private Integer parentId;
    @DatabaseField
    private String path;
    @DatabaseField
    private String url;
    @DatabaseField
    private Integer depth;
    @DatabaseField
    private Integer numchild;
    @DatabaseField
    private String title;
    /**
     * Coordinates are kept as the API sends them, as strings.
     */
    @DatabaseField
    private String latitude;
    @DatabaseField
    private String longitude;
    @DatabaseField
    private String cellType;
    @DatabaseField
    private String pageType;
    @DatabaseField
    private String lastModified;
    @DatabaseField
    private String teaser;
    @DatabaseField
    private String listImageUrl;


    public Integer getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getPageType() {
        return pageType;
    }
}
