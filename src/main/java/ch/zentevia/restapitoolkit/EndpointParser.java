package ch.zentevia.restapitoolkit;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a JSON response into content provider inserts, updates and deletes, following a
 * MappingDescription and any nested mappings. The whole set is applied in one batch.
 */
public class EndpointParser {
    private static final String TAG = EndpointParser.class.getSimpleName();

    private Context mContext;
    private MappingDescription mMappingDescription;
    private String mJsonString;
    private ArrayList<ContentProviderOperation> mContentProviderOperations;
    private String mUrl;
    private Map<String, String> mUrlParams;

    public EndpointParser(Context context, MappingDescription mappingDescription, String jsonResponse, String url, Map<String, String> urlParams) {
        this.mContext = context;
        this.mMappingDescription = mappingDescription;
        this.mJsonString = jsonResponse;
        this.mUrl = url;
        this.mUrlParams = urlParams;

        this.mContentProviderOperations = new ArrayList<>();
    }

    /**
     * Collects the operations for this mapping and all nested ones first, then applies them in a
     * single applyBatch on the mapping's authority. If parsing throws, nothing reaches applyBatch.
     */
    public void parse() throws RemoteException, OperationApplicationException, JSONException, ParseException {
        Object rootNode;

        try {
            rootNode = new JSONArray(mJsonString);
        } catch (JSONException e) {
            rootNode = new JSONObject(mJsonString);
        }

        performParse(rootNode, mMappingDescription);

        mContext.getContentResolver().applyBatch(mMappingDescription.getContentProviderAuthority(), mContentProviderOperations);
    }

    /**
     * Reconciles one set of JSON nodes with the rows currently in scope. An object whose EntityId
     * is already stored becomes an update, otherwise an insert. Rows in scope that are missing
     * from the response are deleted unless excluded. Nested mappings recurse, and their operations
     * are added to the shared list before this level's own.
     */
    private void performParse(Object data, MappingDescription mappingDescription) throws JSONException, ParseException {
        // Array which will contain ContentProviderOperations
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // Current date for last modified based on GMT (Long)
        Date lastModified = new Date();

        // Convert data to JSONArray
        JSONArray parentNodes;
        // The cast fails for a single JSONObject, so that object is wrapped in a one-element array
        // and handled like a list.
        try {
            parentNodes = (JSONArray) data;
        }
        catch (ClassCastException e) {
            parentNodes = new JSONArray();
            parentNodes.put(data);
        }

        // Array which will contain all mIdentificationValues where the parent is changed (regardless of insert or update)
        ArrayList<EntityId> parsedIds = new ArrayList<>();

        // Array which will contain all mIdentificationValues of the current entities in database
        ArrayList<EntityId> oldIds = new ArrayList<>();

        // Array which will contain all mIdentificationValues which should be excluded from update process by detection listener
        ArrayList<EntityId> excludeUpdateIds = new ArrayList<>();

        // Array which will contain all mIdentificationValues which should be excluded from delete process by detection listener
        ArrayList<EntityId> excludeDeleteIds = new ArrayList<>();

        // Get current entities in database and detect remove candidates
        Cursor cursor = null;

        // Call mapping scope query listener if available
        if (mappingDescription.getMappingScopeQueryListener() != null) {
            // A scope query listener narrows which existing rows count as old. If it returns null,
            // the whole provider URL is queried instead. Only rows found here can be updated or
            // deleted.
            cursor = mappingDescription.getMappingScopeQueryListener().query(mContext, mappingDescription, mUrl, mUrlParams);
        }

        // Else call ContentResolver.query
        if (cursor == null && mappingDescription.getContentProviderUrl() != null) {
            // The projection is exactly the identification attributes, so the column lookups below
            // find them.
            cursor = mContext.getContentResolver().query(mappingDescription.getContentProviderUrl(), mappingDescription.getIdentificationAttributes().toArray(new String[mappingDescription.getIdentificationAttributes().size()]), null, null, null);
        }

        // Extract old mIdentificationValues
        if (cursor != null) {
            // Values are read in the order of getIdentificationAttributes. EntityId equality is
            // positional, so this order must match buildEntityId and buildSelection.
            cursor.moveToFirst();

            while(!cursor.isAfterLast()) {
                // Extract mIdentificationValues for this entity
                ArrayList<String> oldValues = new ArrayList<>();

                for (int i = 0; i < mappingDescription.getIdentificationAttributes().size(); i++) {
                    oldValues.add(cursor.getString(cursor.getColumnIndex(mappingDescription.getIdentificationAttributes().get(i))));
                }

                oldIds.add(new EntityId(oldValues));

                // Move to next object
                cursor.moveToNext();
            }

            cursor.close();
        }

        // Workflow: mapping scope update exclude listener
        // Get a list with all database entities which should not be modified at this step.
        // This is the case when a user wants to get additional data for a certain entity via getById, getByName or similar.
        if (mappingDescription.getMappingScopeUpdateExcludeListener() != null) {
            // Get Ids which are excluded from update step
            Cursor exclusionCursor = mappingDescription.getMappingScopeUpdateExcludeListener().query(mContext, mappingDescription, mUrl, mUrlParams);

            // Build a list with all excluded Ids
            if (exclusionCursor != null) {
                exclusionCursor.moveToFirst();
                while (!exclusionCursor.isAfterLast()) {
                    ArrayList<String> excludedIdentificationValues = new ArrayList<>();

                    for (int i = 0; i < mappingDescription.getIdentificationAttributes().size(); i++) {
                        excludedIdentificationValues.add(exclusionCursor.getString(exclusionCursor.getColumnIndex(mappingDescription.getIdentificationAttributes().get(i))));
                    }

                    // An update-excluded Id is still recorded as parsed when it appears in the
                    // response. That keeps it from deletion, but no insert or update is emitted
                    // for it.
                    excludeUpdateIds.add(new EntityId(excludedIdentificationValues));
                    exclusionCursor.moveToNext();
                }
                exclusionCursor.close();
            }
        }

        // Workflow: mapping scope delete exclude listener
        // Get a list with all database entities which should not be removed at this step.
        // This is the case when we expect child entities as response and the expected child which should remain may have been
        // retrieved previously as single entity and should therefore be ignored from deletion process
        if (mappingDescription.getMappingScopeDeleteExcludeListener() != null) {
            // Get Ids which are excluded from delete step
            Cursor exclusionCursor = mappingDescription.getMappingScopeDeleteExcludeListener().query(mContext, mappingDescription, mUrl, mUrlParams);

            // Build a list with all excluded Ids
            if (exclusionCursor != null) {
                exclusionCursor.moveToFirst();
                while (!exclusionCursor.isAfterLast()) {
                    ArrayList<String> excludedIdentificationValues = new ArrayList<>();

                    for (int i = 0; i < mappingDescription.getIdentificationAttributes().size(); i++) {
                        excludedIdentificationValues.add(exclusionCursor.getString(exclusionCursor.getColumnIndex(mappingDescription.getIdentificationAttributes().get(i))));
                    }

                    // Ids listed here survive even when absent from the response. They are only
                    // kept from deletion, not from updates.
                    excludeDeleteIds.add(new EntityId(excludedIdentificationValues));
                    exclusionCursor.moveToNext();
                }
                exclusionCursor.close();
            }
        }

        // Nested nodes of all parent objects, gathered per nested mapping
        Map<MappingDescription, JSONArray> nestedNodes = new LinkedHashMap<>();

        // Iterate through all elements
        for (int i = 0; i < parentNodes.length(); i++) {
            // Current object (can be element within JSONArray or directly JSONObject)
            JSONObject currentObject = parentNodes.getJSONObject(i);

            // Promote availability of builder outside environment
            ContentProviderOperation.Builder operationBuilder = null;

            // Id of the current entity
            EntityId currentEntityId = null;

            // Go through all field mappings
            for (HashMap.Entry<String, Object> mapEntry : mappingDescription.getFieldMappings().entrySet()) {
                // If mapping is for a value of the current object (SubMapping does not override this value)
                if (mapEntry.getValue() instanceof String) {
                    // Get/Create the builder instance for current field mappings (can be performed once for all mappings, once a suitable builder instance has been created, its reused for all field mappings).
                    if (operationBuilder == null) {
                        // Build EntityId to find out if this entity is already in database
                        currentEntityId = buildEntityId(currentObject, mappingDescription);

                        // Get builder matching to current object structure
                        operationBuilder = getBuilder(currentEntityId, mappingDescription, oldIds);
                    }

                    // Check for essential value for this key
                    if (currentObject.has(mapEntry.getKey())) {
                        // Destination field
                        String destinationField = (String) mapEntry.getValue();

                        // Value of field
                        Object value = currentObject.get(mapEntry.getKey());

                        // Replace JSONObject.NULL with null value
                        if (value.equals(JSONObject.NULL)) {
                            // JSON null is written as a database null instead of the
                            // JSONObject.NULL sentinel.
                            value = null;
                        }

                        // Add value to database operation
                        operationBuilder.withValue(destinationField, value);
                    } else {
                        // A mapped key missing from the object is skipped, so that column is left
                        // out of the insert or update.
                        if (BaseManager.apiDebug()) {
                            Log.e(TAG, "Mapping description: " + mappingDescription.toString() + " contains field " + mapEntry.getKey() + " but JSON response object does not.");
                        }
                    }
                }

                // Parse mapping if contained MappingDescription is (sub) element of this mapping (MappingDescription.mFieldMappings get called recursively)
                else if (mapEntry.getValue() instanceof MappingDescription) {
                    // The nested value is gathered: an array adds its elements and an object
                    // itself. get throws JSONException when the key is absent. Each nested mapping
                    // is parsed once after this loop, so its scope covers all parent objects.
                    Object nestedValue = currentObject.get(mapEntry.getKey());
                    JSONArray gathered = nestedNodes.get(mapEntry.getValue());
                    if (gathered == null) {
                        gathered = new JSONArray();
                        nestedNodes.put((MappingDescription) mapEntry.getValue(), gathered);
                    }
                    if (nestedValue instanceof JSONArray) {
                        JSONArray nestedArray = (JSONArray) nestedValue;
                        for (int j = 0; j < nestedArray.length(); j++) {
                            gathered.put(nestedArray.get(j));
                        }
                    } else {
                        gathered.put(nestedValue);
                    }
                }

                // Something else - throw exception which informs about class mismatch
                else {
                    // Any other mapping value type aborts the whole parse, so no batch is applied.
                    throw new IllegalArgumentException("MappingDescription.mFieldMappings supports objects of type String and MappingDescription");
                }
            }

            // When builder instance is used
            if (operationBuilder != null) {
                // Add current builders identificationValues values to array to keep track which entries need to be deleted in db (see next for loop)
                parsedIds.add(currentEntityId);

                // Add builder instance to operation array if item should not be excluded from update
                if (!excludeUpdateIds.contains(currentEntityId)) {
                    // Add last update time
                    if (mappingDescription.getLastModifiedField() != null && !mappingDescription.getLastModifiedField().equals("")) {
                        // Every entity at this level gets the same timestamp, in milliseconds
                        // since the epoch, taken when this call began.
                        operationBuilder.withValue(mappingDescription.getLastModifiedField(), lastModified.getTime());
                    }

                    ContentProviderOperation operation = operationBuilder.build();

                    if (BaseManager.logMappingOperations()) {
                        Log.i(TAG, "Update operation: " + currentEntityId.toString() + " " + operation.toString());
                    }

                    // Add to array
                    ops.add(operation);
                }
            }
        }

        for (Map.Entry<MappingDescription, JSONArray> nestedEntry : nestedNodes.entrySet()) {
            performParse(nestedEntry.getValue(), nestedEntry.getKey());
        }

        // Process entries to delete from database and which are not included in the exclude list
        for (EntityId oldId : oldIds) {
            // A row is deleted only if it was in scope before parsing, is absent from the response
            // and is not delete-excluded. An empty response therefore deletes every in-scope row
            // except the excluded ones.
            if (!parsedIds.contains(oldId) && !excludeDeleteIds.contains(oldId)) {
                // Build a valid query and matching query argument values
                HashMap<String, Object> preparedBuilderInfo = buildSelection(oldId, mappingDescription);
                String selection = (String) preparedBuilderInfo.get("selection");

                // Convert Object to String[]
                ArrayList<String> selectionArgsList = (ArrayList<String>) preparedBuilderInfo.get("selectionArgs");
                // withSelection takes a String[], so the list is copied into a typed array.
                String[] selectionArgs = Arrays.copyOf(selectionArgsList.toArray(), selectionArgsList.size(), String[].class);

                // Build the operation
                ContentProviderOperation.Builder deleteBuilder = ContentProviderOperation.newDelete(mappingDescription.getContentProviderUrl());
                deleteBuilder.withSelection(selection, selectionArgs);

                ContentProviderOperation operation = deleteBuilder.build();

                if (BaseManager.logMappingOperations()) {
                    Log.i(TAG, "Delete operation: " + oldId.toString() + " " + operation.toString());
                }

                ops.add(operation);
            }
        }

        // Add array with operations to global operation array
        mContentProviderOperations.addAll(ops);
    }

    /**
     * Builds an AND-joined equality selection over all identification attributes, with the values
     * bound as arguments. Example: attributes [lang, id] with values [en, 543] give "lang = ? AND
     * id = ?" and args [en, 543].
     */
    private HashMap<String, Object> buildSelection(EntityId currentId, MappingDescription mappingDescription) {
        // Build selection query
        ArrayList<String> selectionArgsList = new ArrayList<>();
        String selection = "";

        for (int i = 0; i < mappingDescription.getIdentificationAttributes().size(); i++) {
            if (i > 0) {
                selection += " AND ";
            }

            selection += mappingDescription.getIdentificationAttributes().get(i);
            selection += " = ?";

            // Add selection value
            selectionArgsList.add(currentId.getIdentificationValues().get(i));
        }

        // Logging
        if (BaseManager.logMappingOperations()) {
            Log.i(TAG, "Building selection: " + selection + " args: " + selectionArgsList.toString());
        }

        // Store results in a map
        HashMap<String, Object> preparedBuilderInfo = new HashMap<>();
        preparedBuilderInfo.put("selection", selection);
        preparedBuilderInfo.put("selectionArgs", selectionArgsList);

        return preparedBuilderInfo;
    }

    /**
     * Matches against ids read before parsing, not against operations already built. An entity
     * repeated in the response therefore produces two updates, or two inserts if it is new.
     */
    private ContentProviderOperation.Builder getBuilder(EntityId currentId, MappingDescription mappingDescription, ArrayList<EntityId> dbValues) throws JSONException {
        ContentProviderOperation.Builder operationBuilder;

        // If identificationValues does not match any entry in db -> INSERT. Else -> UPDATE
        if (dbValues.contains(currentId)) {
            operationBuilder = ContentProviderOperation.newUpdate(mappingDescription.getContentProviderUrl());

            // Build a valid query and matching query argument values
            HashMap<String, Object> preparedBuilderInfo = buildSelection(currentId, mappingDescription);
            String selection = (String) preparedBuilderInfo.get("selection");

            // Convert Object to String[]
            ArrayList<String> selectionArgsList = (ArrayList<String>) preparedBuilderInfo.get("selectionArgs");
            String[] selectionArgs = Arrays.copyOf(selectionArgsList.toArray(), selectionArgsList.size(), String[].class);

            // Create SQL statement matching to current object identificationValues for updating fields in database
            operationBuilder.withSelection(selection, selectionArgs);
        } else {
            operationBuilder = ContentProviderOperation.newInsert(mappingDescription.getContentProviderUrl());
        }

        return operationBuilder;
    }

    /**
     * Identification attributes are destination columns, so each one is mapped back to its JSON
     * key through the field mappings. The value is read as a string so it compares with the
     * strings read from the cursor.
     */
    private EntityId buildEntityId(JSONObject currentObject, MappingDescription mappingDescription) throws JSONException {
        // Contains values which uniquely identify entities in database
        ArrayList<String> currentValues = new ArrayList<>();

        for (int i = 0; i < mappingDescription.getIdentificationAttributes().size(); i++) {
            currentValues.add(currentObject.getString(getKeyByValue(mappingDescription.getFieldMappings(), mappingDescription.getIdentificationAttributes().get(i))));
        }

        // Return current EntityId object
        return new EntityId(currentValues);
    }

    /**
     * Get key by map value
     * @param map HashMap
     * @param value Value
     * @param <T> Key type
     * @param <E> Value type
     * @return Returns the keys value or null if no match could be found
     */
    private <T, E> T getKeyByValue(Map<T, E> map, E value) {
        // Returns the first match found. If two JSON keys map to the same column, which one wins
        // depends on HashMap iteration order.
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }

        return null;
    }
}
