package ch.zentevia.restapitoolkit;

import android.content.Context;
import android.database.Cursor;

import java.util.Map;

/**
 * The MappingScopeQueryListener
 * Will be used to query for records before inserting or updating records inside the db
 * to prevent duplicate inserts or outdated updates   Goes along with the ExcludeListener, this will check whether a record should be inserted or updated
 */
public interface MappingScopeQueryListener {
    /**
     * Receives the description, elementHash and request params; the returned Cursor holds existing
     * records for the insert or update decision.
     */
    Cursor query(Context context, MappingDescription description, String elementHash, Map<String, String> params);
}
