/*
 * Negative codes the toolkit stores as status codes for its own failures.
 */
package ch.zentevia.restapitoolkit.models;

public interface ErrorCodes {

    int OKHTTP_ON_FAILURE_ERROR_CODE = -1;
    int FILE_DOWNLOAD_SERVICE_ON_FILE_DOWNLOADED_ERROR_CODE = -100;
    int FILE_DOWNLOAD_SERVICE_UNKNOWN_STATUS_ERROR_CODE = -101;

}
