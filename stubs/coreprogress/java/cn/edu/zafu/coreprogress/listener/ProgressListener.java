// Stand-in for the coreprogress upload-progress helper that UploadService uses; it is not
// available from Maven Central.
package cn.edu.zafu.coreprogress.listener;

/** Told how many bytes of a request body have been written so far. */
public interface ProgressListener {
    void onProgress(long currentBytes, long contentLength, boolean done);
}
