/*
 * At process start this sets Calligraphy's default font, switches off the REST toolkit's debug
 * mode and logging, sets the API base URL, and registers two mapping descriptions that tie API
 * paths to content provider tables. Each description maps response keys to column names, for
 * example "cell_type" to cellType. The entry mapping also installs a scope query, so that an
 * operation for one parent looks only at that parent's stored children.
 */
package ch.talvatro.app.base;

import android.content.Context;
import android.database.Cursor;

import ch.zentevia.restapitoolkit.BaseManager;
import ch.zentevia.restapitoolkit.MappingDescription;
import ch.zentevia.restapitoolkit.MappingScopeQueryListener;
import ch.zentevia.restapitoolkit.ObjectManager;
import ch.zentevia.restapitoolkit.base.BaseApplication;
import ch.talvatro.app.R;
import ch.talvatro.app.models.EntryContract;
import ch.talvatro.app.models.PageArchiveContract;
import ch.talvatro.app.network.UrlGenerator;
import ch.talvatro.app.utilities.Constants;

import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MuensterApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        // Makes Roboto-Bold the app-wide default font, while layouts can choose another through
        // the fontPath attribute.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Roboto-Bold.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        BaseManager.setApiDebug(false);
        BaseManager.setLogResponses(false);
        BaseManager.setLogMappingOperations(false);

        ObjectManager.getInstance().setBaseUrl(UrlGenerator.getApiBaseUrl());

        setupEntryMapping();
        setupPageArchiveMapping();
    }

    /**
     * Registers how entries from the page path are stored in EntryContract's table. Each key is a
     * response field and each value the column it fills, so "parent_id" lands in parentId, the
     * column read by both the scope query and the list adapter.
     */
    private void setupEntryMapping() {
        ObjectManager objectManager = ObjectManager.getInstance();
        LinkedHashMap<String, Object> attributeMappings = new LinkedHashMap<>();
        attributeMappings.put("id", "_id");
        attributeMappings.put("cell_type", "cellType");
        attributeMappings.put("depth", "depth");
        attributeMappings.put("last_modified", "lastModified");
        attributeMappings.put("latitude", "latitude");
        attributeMappings.put("list_image_url", "listImageUrl");
        attributeMappings.put("longitude", "longitude");
        attributeMappings.put("numchild", "numchild");
        attributeMappings.put("page_type", "pageType");
        attributeMappings.put("parent_id", "parentId");
        attributeMappings.put("path", "path");
        attributeMappings.put("teaser", "teaser");
        attributeMappings.put("title", "title");
        attributeMappings.put("url", "url");

        MappingDescription mappingDescription = new MappingDescription(
                EntryContract.CONTENT_URI,
                attributeMappings
        );

        // Returns a cursor over the stored entries, limited to the identification attribute
        // columns and, when a parent id is given, to that parent's children.
        mappingDescription.setMappingScopeQueryListener(new MappingScopeQueryListener() {

            @Override
            public Cursor query(Context context, MappingDescription description, String objectPathParam, Map<String, String> scopeParameters) {
                String[] projection = description.getIdentificationAttributes().toArray(
                        new String[description.getIdentificationAttributes().size()]
                );

                // Restrict the scope to the children of the given parent, if any
                String selection = null;
                String[] selectionArgs = null;
                // With null scope parameters or no parent id key, the selection stays null and
                // every row is returned. For example, Constants.URL_PARAMETER_PARENT_ID mapped to
                // "7" gives the selection "parentId=?" with the argument "7".
                if (scopeParameters != null && scopeParameters.containsKey(Constants.URL_PARAMETER_PARENT_ID)) {
                    selection = "parentId=?";
                    selectionArgs = new String[]{scopeParameters.get(Constants.URL_PARAMETER_PARENT_ID)};
                }
                // The null sort order leaves the row order to the content provider's default.
                return context.getContentResolver().query(
                        description.getContentProviderUrl(),
                        projection,
                        selection,
                        selectionArgs,
                        null
                );
            }

        });

        objectManager.registerMappingDescriptionForPath(UrlGenerator.getPagePath(), mappingDescription);
    }

    /**
     * Maps page archive records from the archive path into PageArchiveContract's table, covering
     * id to _id plus the archive hash, the archive URL and the page's last-modified value. No
     * scope listener is set for this path.
     */
    private void setupPageArchiveMapping() {
        ObjectManager objectManager = ObjectManager.getInstance();
        LinkedHashMap<String, Object> attributeMappings = new LinkedHashMap<>();
        attributeMappings.put("id", "_id");
        attributeMappings.put("archive_hash", "archiveHash");
        attributeMappings.put("archive_url", "archiveUrl");
        attributeMappings.put("page_last_modified", "pageLastModified");

        MappingDescription mappingDescription = new MappingDescription(
                PageArchiveContract.CONTENT_URI,
                attributeMappings
        );

        objectManager.registerMappingDescriptionForPath(UrlGenerator.getPageArchivePath(), mappingDescription);
    }

}
