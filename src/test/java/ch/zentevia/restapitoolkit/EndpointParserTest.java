/*
 * Robolectric tests of EndpointParser, which merges a JSON response into a provider table as
 * described by a MappingDescription. The tests cover inserting new rows, updating known ones,
 * deleting rows missing from the response, identifying rows by several columns, narrowing the
 * merge with listeners, and nested objects and arrays that fill a second table. The parse helper
 * always passes the same URL. The field maps link JSON keys to column names, or to a nested
 * description.
 */
package ch.zentevia.restapitoolkit;

import static android.provider.BaseColumns._ID;
import static ch.talvatro.app.TestSupport.rows;
import static ch.talvatro.app.models.EntryContract.PARENTID;
import static ch.talvatro.app.models.EntryContract.PATH;
import static ch.talvatro.app.models.EntryContract.TITLE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import ch.talvatro.app.TestSupport;
import ch.talvatro.app.models.EntryContract;
import ch.talvatro.app.models.PageArchiveContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EndpointParserTest {

    private static final Uri ENTRIES = EntryContract.CONTENT_URI;

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TestSupport.createProviders();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetStatics();
    }

    @Test
    public void insertsNewUpdatesKnownDeletesVanishedAndStampsLastModified() throws Exception {
        // Rows 1 and 2 exist and the response holds 1 and 3: row 1 is updated, row 2 is deleted as
        // vanished and row 3 is inserted.
        insertEntry(1, 1, null, "One");
        insertEntry(2, 1, null, "Two");
        MappingDescription entries = entries();
        // With a last-modified field set, every row the parse writes gets a millisecond timestamp
        // in that column.
        entries.setLastModifiedField(EntryContract.LASTMODIFIED);
        long before = System.currentTimeMillis();

        parse(entries, "[{\"id\":1,\"title\":\"One again\"},{\"id\":3,\"title\":\"Three\"}]", null);

        assertEquals(asList("1|One again", "3|Three"), rows(ENTRIES, _ID, TITLE));
        // Each stamp must fall between the moment before the parse and now, so it is a current
        // wall-clock time.
        for (String stamp : rows(ENTRIES, EntryContract.LASTMODIFIED)) {
            assertTrue(stamp, Long.parseLong(stamp) >= before && Long.parseLong(stamp) <= System.currentTimeMillis());
        }
    }

    @Test
    public void severalIdentificationAttributesIdentifyARow() throws Exception {
        // Both rows have path a, so only the parent and the path together tell them apart.
        insertEntry(1, 1, "a", "old");
        insertEntry(2, 2, "a", "other");
        LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        fields.put("parent", PARENTID);
        fields.put("path", PATH);
        fields.put("title", TITLE);
        MappingDescription description = new MappingDescription(ENTRIES, fields);
        // Rows are matched on parent and path together. (2, a) matches row 2 and updates its
        // title, and (1, b) matches nothing and is inserted. Row (1, a) is missing from the
        // response and is deleted.
        description.setIdentificationAttributes(new ArrayList<>(asList(PARENTID, PATH)));

        parse(description, "[{\"parent\":2,\"path\":\"a\",\"title\":\"new\"},{\"parent\":1,\"path\":\"b\",\"title\":\"b\"}]", null);

        assertEquals(asList("2|a|new", "1|b|b"), rows(ENTRIES, PARENTID, PATH, TITLE));
    }

    @Test
    public void listenersNarrowTheScopeAndKeepRows() throws Exception {
        insertEntry(1, 1, null, "kept title");
        insertEntry(2, 1, null, "kept row");
        insertEntry(3, 1, null, "vanished");
        insertEntry(4, 2, null, "out of scope");
        MappingDescription entries = entries();
        // The scope query takes parent_id from the params, so only rows 1 to 3 take part and row 4
        // is neither updated nor deleted.
        entries.setMappingScopeQueryListener((ctx, description, url, params) -> where(ctx, PARENTID, params.get("parent_id")));
        // The cursor of the update-exclude listener shields row 1 from the update, so its old
        // title stays.
        entries.setMappingScopeUpdateExcludeListener((ctx, description, url, params) -> where(ctx, _ID, "1"));
        // The cursor of the delete-exclude listener shields row 2 from deletion, so of the rows
        // missing from the response only row 3 goes.
        entries.setMappingScopeDeleteExcludeListener((ctx, description, url, params) -> where(ctx, _ID, "2"));

        parse(entries, "[{\"id\":1,\"title\":\"new title\"}]", Collections.singletonMap("parent_id", "1"));

        assertEquals(asList("1|kept title", "2|kept row", "4|out of scope"), rows(ENTRIES, _ID, TITLE));
    }

    @Test
    public void oneObjectResponseWithNestedObjectAndArrayThenSeveralParentsKeepEachOthersChildren() throws Exception {
        LinkedHashMap<String, Object> archiveFields = new LinkedHashMap<>();
        archiveFields.put("id", _ID);
        archiveFields.put("hash", PageArchiveContract.ARCHIVEHASH);
        MappingDescription archives = new MappingDescription(PageArchiveContract.CONTENT_URI, archiveFields);
        MappingDescription entries = entries();
        // A field mapping whose value is another MappingDescription sends that JSON object or
        // array into the second table.
        entries.getFieldMappings().put("archive", archives);
        entries.getFieldMappings().put("archives", archives);

        // A single object at the top level is parsed like a one-element array, and its nested
        // object and array both insert into the archive table.
        parse(entries, "{\"id\":1,\"title\":\"Parent\",\"archive\":{\"id\":7,\"hash\":\"c\"},"
                + "\"archives\":[{\"id\":5,\"hash\":\"a\"},{\"id\":6,\"hash\":\"b\"}]}", null);

        assertEquals(asList("1|Parent"), rows(ENTRIES, _ID, TITLE));
        assertEquals(asList("5|a", "6|b", "7|c"),
                rows(PageArchiveContract.CONTENT_URI, _ID, PageArchiveContract.ARCHIVEHASH));

        // In this second response parent 1's list drops archive 6, which is deleted. Parent 2's
        // empty list removes nothing that belongs to parent 1, so 5, 7 and 8 remain.
        parse(entries, "[{\"id\":1,\"title\":\"A\",\"archive\":{\"id\":7,\"hash\":\"c\"},\"archives\":[{\"id\":5,\"hash\":\"a2\"}]},"
                + "{\"id\":2,\"title\":\"B\",\"archive\":{\"id\":8,\"hash\":\"d\"},\"archives\":[]}]", null);

        assertEquals(asList("5|a2", "7|c", "8|d"),
                rows(PageArchiveContract.CONTENT_URI, _ID, PageArchiveContract.ARCHIVEHASH));
    }

    private void parse(MappingDescription description, String json, Map<String, String> params) throws Exception {
        // The same URL is handed to every parse and passed on to the scope listeners as their url
        // argument.
        new EndpointParser(context, description, json, "http://api.test/pages", params).parse();
    }

    private static MappingDescription entries() {
        LinkedHashMap<String, Object> fields = new LinkedHashMap<>();
        fields.put("id", _ID);
        fields.put("title", TITLE);
        return new MappingDescription(ENTRIES, fields);
    }

    /**
     * The listeners return a cursor of _ID values that EndpointParser uses as the set of rows in
     * scope or excluded.
     */
    private static Cursor where(Context ctx, String column, String value) {
        return ctx.getContentResolver().query(ENTRIES, new String[]{_ID}, column + "=?", new String[]{value}, null);
    }

    private void insertEntry(int id, int parentId, String path, String title) {
        ContentValues values = new ContentValues();
        // The explicit _ID lets the JSON ids in the tests match these rows.
        values.put(_ID, id);
        values.put(PARENTID, parentId);
        values.put(PATH, path);
        values.put(TITLE, title);
        context.getContentResolver().insert(ENTRIES, values);
    }
}
