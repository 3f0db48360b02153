/*
 * Content provider for the REST toolkit's Status records, registered under this app's own
 * authority.
 */
package ch.talvatro.app.provider;

import ch.zentevia.restapitoolkit.models.Status;
import ch.zentevia.restapitoolkit.models.StatusContract;

import com.tojc.ormlite.android.framework.MatcherController;
import com.tojc.ormlite.android.framework.MimeTypeVnd;

public class RestApiProvider extends ch.zentevia.restapitoolkit.provider.RestApiProvider {
    /**
     * The static StatusContract fields are set first because the matcher setup below reads them.
     * Being static, the new values also apply to any other code in the process that uses
     * StatusContract.
     */
    @Override
    public boolean onCreate() {
        // Set this app's own authority and mime type name.
        StatusContract.AUTHORITY = "ch.talvatro.app.provider.rest_api_database";
        StatusContract.MIMETYPE_NAME = "ch.talvatro.provider.rest_api_database";

        MatcherController matcherController = new MatcherController();
        matcherController.add(Status.class);

        // These defaults apply to the two patterns added next, which follow the Status class
        // registered above.
        matcherController.setDefaultContentUri(StatusContract.AUTHORITY, StatusContract.CONTENT_URI_PATH);
        matcherController.setDefaultContentMimeTypeVnd(StatusContract.MIMETYPE_NAME, StatusContract.MIMETYPE_TYPE);
        matcherController.add(MimeTypeVnd.SubType.DIRECTORY, "", StatusContract.CONTENT_URI_PATTERN_MANY);
        matcherController.add(MimeTypeVnd.SubType.ITEM, "#", StatusContract.CONTENT_URI_PATTERN_ONE);

        setMatcherController(matcherController);
        return true;
    }
}
