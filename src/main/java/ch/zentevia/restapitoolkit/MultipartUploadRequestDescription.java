package ch.zentevia.restapitoolkit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A multipart upload request description that extends the base UploadRequestDescription
 */
public class MultipartUploadRequestDescription extends UploadRequestDescription implements Serializable {

    /**
     * The serial version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * The files to upload
     */
    protected ArrayList<HashMap<String, String>> mFiles;

    /**
     * Create a new MultipartUploadRequestDescription object
     *
     * @param url The url where to upload this request
     */
    public MultipartUploadRequestDescription(String url) {
        // The base class keeps the url; this class only adds the list of file parts.
        super(url);

        mFiles = new ArrayList<>();
    }

    /**
     * Adds a new file part to be uploaded
     *
     * @param name     The identifying name of the file part (needed by the server on the backend to read this file part)
     * @param fileName The filename inside the file part
     * @param filePath The absolute path on device
     */
    public void addFilePart(String name, String fileName, String filePath) {
        // Each part is a map with the keys "name", "fileName" and "filePath", and code reading
        // getFiles has to use these exact keys.
        HashMap<String, String> file = new HashMap<>();
        file.put(NAME, name);
        file.put(FILE_NAME, fileName);
        file.put(FILE_PATH, filePath);

        // Parts are kept in the order they are added, and the same name can be added more than
        // once.
        mFiles.add(file);
    }

    /**
     * @return The list of file parts
     */
    public ArrayList<HashMap<String, String>> getFiles() {
        // The live list is returned, not a copy.
        return mFiles;
    }
}
