/*
 * Runs the config generator's main and checks the ORMLite config it writes under src/main/res/raw:
 * Status maps to the status table, id is a generated key in the _ID column, and each status column
 * appears as a field name.
 */
package ch.zentevia.restapitoolkit.database;

import static org.junit.Assert.assertTrue;

import ch.zentevia.restapitoolkit.models.StatusContract;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class RestApiDatabaseConfigUtilTest {

    @Test
    public void mainWritesTheStatusTableConfigIntoTheRawResources() throws Exception {
        RestApiDatabaseConfigUtil.main(new String[0]);

        // The path is relative, so the test must run with the module folder as working directory.
        String config = new String(Files.readAllBytes(Paths.get("src/main/res/raw/restapi_ormlite_config.txt")), "UTF-8");
        assertTrue(config, config.contains("dataClass=ch.zentevia.restapitoolkit.models.Status\ntableName=" + StatusContract.TABLE_NAME + "\n"));
        assertTrue(config, config.contains("fieldName=id\ncolumnName=" + StatusContract._ID + "\ngeneratedId=true\n"));
        for (String column : new String[]{StatusContract.TAG, StatusContract.STATUS, StatusContract.STATUSCODE,
                StatusContract.PROGRESS, StatusContract.REQUESTCOUNT, StatusContract.SUCCESSFULREQUESTS,
                StatusContract.FAILEDREQUESTS, StatusContract.MESSAGE}) {
            assertTrue(column, config.contains("fieldName=" + column + "\n"));
        }
    }
}
