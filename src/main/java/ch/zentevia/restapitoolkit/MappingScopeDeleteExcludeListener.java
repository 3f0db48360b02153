package ch.zentevia.restapitoolkit;

import android.content.Context;
import android.database.Cursor;

import java.util.Map;

/**
 * The MappingScopeDeleteExcludeListener
 * Will be used to query before mass deletion. Returns a cursor that will be used to exclude elements from deletion and prevent deletion of elements that should still exist
 */
public interface MappingScopeDeleteExcludeListener {
    /**
     * Receives the description, elementHash and request params; rows in the returned Cursor are
     * kept from deletion.
     */
    Cursor query(Context context, MappingDescription description, String elementHash, Map<String, String> params);
}
