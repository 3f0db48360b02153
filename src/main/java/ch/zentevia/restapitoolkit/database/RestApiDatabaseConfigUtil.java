/*
 * Command-line tool that rewrites the ORMLite table config file in src/main/res/raw. Its paths
 * resolve against the working directory, so it must run from the module root.
 */
package ch.zentevia.restapitoolkit.database;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.File;

public class RestApiDatabaseConfigUtil extends OrmLiteConfigUtil {
    public static void main(String[] args) throws Exception {
        String filepath = System.getProperty("user.dir") + "/src/main/res/raw/restapi_ormlite_config.txt";
        File file = new File(filepath);
        if (file.exists()) {
            file.delete();
            file = new File(filepath);
        }
        // Creates the raw directory when it is missing.
        file.getParentFile().mkdirs();
        // The model classes are found among the toolkit's own sources.
        writeConfigFile(file, new File(System.getProperty("user.dir"), "src/main/java/ch/zentevia/restapitoolkit"));
    }
}
