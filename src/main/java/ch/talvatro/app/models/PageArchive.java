/*
 * ORMLite entity for one row of page_archives, recording a downloaded page archive. The class
 * annotations give the content provider its default URI and MIME type from PageArchiveContract.
 */
package ch.talvatro.app.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tojc.ormlite.android.annotation.AdditionalAnnotation;

import java.util.Date;

@DatabaseTable(tableName = "page_archives")
@AdditionalAnnotation.DefaultContentUri(authority = PageArchiveContract.AUTHORITY, path = PageArchiveContract.CONTENT_URI_PATH)
@AdditionalAnnotation.DefaultContentMimeTypeVnd(name = PageArchiveContract.MIMETYPE_NAME, type = PageArchiveContract.MIMETYPE_TYPE)
public class PageArchive {
    /**
     * The provider needs a generated "_id"; rows from the API still bring their own id in "_id".
     */
    @DatabaseField(generatedId = true, columnName = PageArchiveContract._ID)
    private Integer id;
    /**
     * Without a columnName, ORMLite uses the field name, so the column is archiveHash, matching
     * PageArchiveContract.ARCHIVEHASH; the same holds for the other three fields.
     */
    @DatabaseField
    private String archiveHash;
    @DatabaseField
    private String archiveUrl;
    /**
     * Stored as a Date, while pageLastModified below is kept as the raw string.
     */
    @DatabaseField
    private Date lastDownload;
    @DatabaseField
    private String pageLastModified;


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getArchiveHash() {
        return archiveHash;
    }

    public void setArchiveHash(String archiveHash) {
        this.archiveHash = archiveHash;
    }

    public String getArchiveUrl() {
        return archiveUrl;
    }

    public void setArchiveUrl(String archiveUrl) {
        this.archiveUrl = archiveUrl;
    }

    public Date getLastDownload() {
        return lastDownload;
    }

    public void setLastDownload(Date lastDownload) {
        this.lastDownload = lastDownload;
    }

    public String getPageLastModified() {
        return pageLastModified;
    }

    public void setPageLastModified(String pageLastModified) {
        this.pageLastModified = pageLastModified;
    }
}
