package ch.zentevia.restapitoolkit;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Describes a mapping, to give the library the required information to correctly parse an endpoint response and
 * to store it in a content provider.
 */
public class MappingDescription {

    /**
     * The field mappings that map the json fields to columns within the content provider
     */
    private LinkedHashMap<String, Object> mFieldMappings;

    /**
     * The content provider url where to store the mapped data
     */
    private Uri mContentProviderUrl;

    /**
     * The content provider authority separately provided to the mapping description
     */
    private String mContentProviderAuthority;

    /**
     * The last modified field describes the name of the field that holds the last modified date
     * of a record within the api (may be null)
     */
    private String mLastModifiedField;

    /**
     * The MappingScopeQueryListener
     * Will be used to query for records before inserting or updating records inside the db
     * to prevent duplicate inserts or outdated updates
     */
    private MappingScopeQueryListener mMappingScopeQueryListener;

    /**
     * The MappingScopeUpdateExcludeListener
     * Will be used to query for records before updating the rows inside the db
     * to prevent updates for elements that are cached locally and that should not be overwritten
     */
    private MappingScopeUpdateExcludeListener mMappingScopeUpdateExcludeListener;

    /**
     * The MappingScopeDeleteExcludeListener
     * Will be used to query before mass deletion
     * to prevent deletion of elements that should still exist
     */
    private MappingScopeDeleteExcludeListener mMappingScopeDeleteExcludeListener;

    /**
     * The identification attributes that uniquely identify a mapped element
     * Default is one element, the "_id" column of the content provider
     */
    private ArrayList<String> mIdentificationAttributes;

    /**
     * Defines the content provider url where to store the mapped data. LinkedHashMap is used in order
     * to keep the insert order for field mappings
     *
     * @param contentProviderUrl The content provider url to use
     * @param fieldMappings      The field mappings that describe how the data will be stored in the database
     */
    public MappingDescription(Uri contentProviderUrl, LinkedHashMap<String, Object> fieldMappings) {
        // The Uri may be null, as long as an authority is set separately; see
        // getContentProviderAuthority.
        mContentProviderUrl = contentProviderUrl;
        // The map is stored without copying, so later changes by the caller are visible here.
        mFieldMappings = fieldMappings;

        // By default an element is identified by the _id column alone. The double brace
        // initializer creates an anonymous ArrayList subclass holding that one entry.
        mIdentificationAttributes = new ArrayList<String>() {{
            add(BaseColumns._ID);
        }};
    }

    /**
     * @return The field mappings of this {@link MappingDescription}
     */
    public LinkedHashMap<String, Object> getFieldMappings() {
        return mFieldMappings;
    }

    /**
     * @param mFieldMappings The field mappings of this {@link MappingDescription}
     */
    @SuppressWarnings("unused")
    public void setFieldMappings(LinkedHashMap<String, Object> mFieldMappings) {
        this.mFieldMappings = mFieldMappings;
    }

    /**
     * @return The content provider url where the mapped data will be stored
     */
    public Uri getContentProviderUrl() {
        return mContentProviderUrl;
    }

    /**
     * @param mContentProviderUrl The content provider url
     */
    @SuppressWarnings("unused")
    public void setContentProviderUrl(Uri mContentProviderUrl) {
        this.mContentProviderUrl = mContentProviderUrl;
    }

    /**
     * Set this if you need to verify, if a record already exists inside the database, before inserting a duplicate element
     *
     * @return The MappingScopeQueryListener used
     */
    public MappingScopeQueryListener getMappingScopeQueryListener() {
        return mMappingScopeQueryListener;
    }

    /**
     * @param mappingScopeQueryListener The MappingScopeQueryListener to use
     */
    @SuppressWarnings("unused")
    public void setMappingScopeQueryListener(MappingScopeQueryListener mappingScopeQueryListener) {
        mMappingScopeQueryListener = mappingScopeQueryListener;
    }

    /**
     * Set this if you need to verify that a record should not be updated
     *
     * @return The currently used MappingScopeUpdateExcludeListener
     */
    public MappingScopeUpdateExcludeListener getMappingScopeUpdateExcludeListener() {
        return mMappingScopeUpdateExcludeListener;
    }

    /**
     * @param mappingScopeUpdateExcludeListener The MappingScopeUpdateExcludeListener to use
     */
    public void setMappingScopeUpdateExcludeListener(MappingScopeUpdateExcludeListener mappingScopeUpdateExcludeListener) {
        mMappingScopeUpdateExcludeListener = mappingScopeUpdateExcludeListener;
    }

    /**
     * Set this if you need to prevent the deletion of certain records
     *
     * @return The currently used MappingScopeDeleteExcludeListener
     */
    public MappingScopeDeleteExcludeListener getMappingScopeDeleteExcludeListener() {
        return mMappingScopeDeleteExcludeListener;
    }

    /**
     * @param mappingScopeDeleteExcludeListener The MappingScopeDeleteExcludeListener to use
     */
    public void setMappingScopeDeleteExcludeListener(MappingScopeDeleteExcludeListener mappingScopeDeleteExcludeListener) {
        mMappingScopeDeleteExcludeListener = mappingScopeDeleteExcludeListener;
    }

    /**
     * @return The identification attributes that uniquely identify an element
     */
    public ArrayList<String> getIdentificationAttributes() {
        // The live list is returned, so adding to it changes how elements are identified for this
        // description.
        return mIdentificationAttributes;
    }

    /**
     * @param attribute An identification attribute of an element
     */
    public void setIdentificationAttributes(ArrayList<String> attribute) {
        // Replaces the list instead of merging into it, so _id is dropped unless the new list
        // contains it.
        mIdentificationAttributes = attribute;
    }

    /**
     * @return The content provider authority
     */
    public String getContentProviderAuthority() {
        String authority;
        // The Uri takes precedence: a separately set authority is used only when no content
        // provider Uri is set.
        if (mContentProviderUrl != null) {
            authority = mContentProviderUrl.getAuthority();
        } else {
            if (mContentProviderAuthority != null) {
                authority = mContentProviderAuthority;
            } else {
                // With neither a Uri nor an authority set, there is no authority to return.
                throw new IllegalArgumentException("If the descriptions contentProviderUrl is not set, the contentProviderAuthority has to be set.");
            }
        }

        return authority;
    }

    /**
     * @param mContentProviderAuthority The content provider authority
     */
    @SuppressWarnings("unused")
    public void setContentProviderAuthority(String mContentProviderAuthority) {
        // This value is ignored by getContentProviderAuthority while a content provider Uri is
        // set.
        this.mContentProviderAuthority = mContentProviderAuthority;
    }

    /**
     * @return The field specified as the last modified field
     */
    public String getLastModifiedField() {
        return mLastModifiedField;
    }

    /**
     * @param mLastModifiedField The field that identifies the last modification date of an element within the api
     */
    public void setLastModifiedField(String mLastModifiedField) {
        this.mLastModifiedField = mLastModifiedField;
    }

    /**
     * @return This mapping description in String representation
     */
    @Override
    public String toString() {
        // Field mappings, listeners and identification attributes are left out of this text.
        return "Mapping description: content provider url: " + mContentProviderUrl + " content provider authority: " + mContentProviderAuthority;
    }
}
