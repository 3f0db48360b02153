package ch.zentevia.restapitoolkit;

import android.content.Context;
import android.database.Cursor;

import java.util.Map;

/**
 * The MappingScopeUpdateExcludeListener
 * Will be used to query for records before updating the rows inside the db
 * to prevent updates for elements that are cached locally and that should not be overwritten
 */
public interface MappingScopeUpdateExcludeListener {
    /**
     * Receives the description, elementHash and request params; records in the returned Cursor
     * keep their local values.
     */
    Cursor query(Context context, MappingDescription description, String elementHash, Map<String, String> params);
}
