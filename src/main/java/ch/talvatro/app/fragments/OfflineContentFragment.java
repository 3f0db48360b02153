/*
 * Downloads offline content in two stages and shows their progress and outcome. The download
 * button checks write-storage permission. startDownload then asks ObjectManager for the
 * page-archive and page data, and a CursorLoader watches the returned status row. When that row
 * completes, startZipFileDownload fetches the newest PageArchive's archive file through
 * FileDownloadManager and switches the watched URI to its row. Completion of that row shows
 * success and stamps the archive's last download date. Status, URI and both ids survive
 * recreation, and onCreateView picks the matching UI from the restored status.
 */
package ch.talvatro.app.fragments;

import android.Manifest;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ch.zentevia.restapitoolkit.FileDownloadDescription;
import ch.zentevia.restapitoolkit.FileDownloadManager;
import ch.zentevia.restapitoolkit.ObjectManager;
import ch.zentevia.restapitoolkit.models.StatusContract;
import ch.talvatro.app.R;
import ch.talvatro.app.databinding.FragmentOfflineContentBinding;
import ch.talvatro.app.models.PageArchive;
import ch.talvatro.app.network.UrlGenerator;
import ch.talvatro.app.services.ZipFileDownloadService;
import ch.talvatro.app.utilities.Helper;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class OfflineContentFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Keys for the saved instance state; the "PDFFILE" key holds the zip download id.
     */
    private static String DATA_DOWNLOAD_ID_BUNDLE_KEY = "DATA_DOWNLOAD_ID_BUNDLE_KEY";
    private static String PDFFILE_DOWNLOAD_ID_BUNDLE_KEY = "PDFFILE_DOWNLOAD_ID_BUNDLE_KEY";
    private static String DOWNLOADFRAGMENT_DOWNLOADPROGRESSURI_KEY = "DOWNLOADFRAGMENT_DOWNLOADPROGRESSURI_KEY";
    private static String DOWNLOADFRAGMENT_DOWNLOADSTATUSCODE_KEY = "DOWNLOADFRAGMENT_DOWNLOADSTATUSCODE_KEY";
    private static String DOWNLOADFRAGMENT_DOWNLOADSTATUSMESSAGE_KEY = "DOWNLOADFRAGMENT_DOWNLOADSTATUSMESSAGE_KEY";
    private static String DOWNLOADFRAGMENT_DOWNLOADSTATUS_KEY = "DOWNLOADFRAGMENT_DOWNLOADSTATUS_KEY";
    /**
     * Request code that onRequestPermissionsResult matches for the storage permission answer.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 2;

    /**
     * Content URI of the status row currently watched; it ends in that download's row id, which
     * ContentUris.parseId reads.
     */
    protected Uri downloadProgressUri;
    /**
     * Starts as "" so the equals checks in onCreateView pick the start UI on first creation.
     */
    protected String downloadStatus = "";
    protected int downloadStatusCode;
    protected String downloadStatusMessage;

    /**
     * Row ids of the two stages. onLoadFinished compares the loaded row's _ID with dataDownloadId
     * to tell which stage reported.
     */
    private int zipFileDownloadId;
    private int dataDownloadId;


    private FragmentOfflineContentBinding mBinding;
    /**
     * Created in onCreateView, so the setup UI methods only work after the view exists.
     */
    private CalligraphyTypefaceSpan lightTypefaceSpan;
    private CalligraphyTypefaceSpan boldTypefaceSpan;
    /**
     * Text shown by the failed UI. setupLoadingUI resets it to the failure text and
     * cancelDownloads sets the cancelled text.
     */
    private String completionMessage;



    public OfflineContentFragment() {}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only restored on recreation. downloadStatusMessage is saved only when non-empty, so it
        // may come back null.
        if (savedInstanceState != null) {
            String downloadProgressUriString = savedInstanceState.getString(DOWNLOADFRAGMENT_DOWNLOADPROGRESSURI_KEY);
            if (downloadProgressUriString != null) {
                downloadProgressUri = Uri.parse(downloadProgressUriString);
            }
            downloadStatus = savedInstanceState.getString(DOWNLOADFRAGMENT_DOWNLOADSTATUS_KEY);
            downloadStatusCode = savedInstanceState.getInt(DOWNLOADFRAGMENT_DOWNLOADSTATUSCODE_KEY);
            downloadStatusMessage = savedInstanceState.getString(DOWNLOADFRAGMENT_DOWNLOADSTATUSMESSAGE_KEY);
            dataDownloadId = savedInstanceState.getInt(DATA_DOWNLOAD_ID_BUNDLE_KEY);
            zipFileDownloadId = savedInstanceState.getInt(PDFFILE_DOWNLOAD_ID_BUNDLE_KEY);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as a string and parsed back in onCreate; if nothing was being watched, the key is
        // absent and the URI stays null.
        if (downloadProgressUri != null) {
            outState.putString(DOWNLOADFRAGMENT_DOWNLOADPROGRESSURI_KEY, downloadProgressUri.toString());
        }
        if (!TextUtils.isEmpty(downloadStatusMessage)) {
            outState.putString(DOWNLOADFRAGMENT_DOWNLOADSTATUSMESSAGE_KEY, downloadStatusMessage);
        }

        outState.putString(DOWNLOADFRAGMENT_DOWNLOADSTATUS_KEY, downloadStatus);
        outState.putInt(DOWNLOADFRAGMENT_DOWNLOADSTATUSCODE_KEY, downloadStatusCode);
        outState.putInt(DATA_DOWNLOAD_ID_BUNDLE_KEY, dataDownloadId);
        outState.putInt(PDFFILE_DOWNLOAD_ID_BUNDLE_KEY, zipFileDownloadId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_offline_content, container, false);
        // Bold is used for headline text and thin for secondary text in the setup UI methods.
        boldTypefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getActivity().getAssets(), "fonts/Roboto-Bold.ttf"));
        lightTypefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(getActivity().getAssets(), "fonts/Roboto-Thin.ttf"));
        mBinding.fragmentOfflineContentDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkWritePermission();
            }
        });
        mBinding.fragmentOfflineCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelDownloads();
            }
        });
        // Rebuilds the UI from the restored status; any other value, including the initial "",
        // shows the start UI.
        if(downloadStatus.equals(StatusContract.STATUS_EXECUTING)){
            setupLoadingUI();
        } else if(downloadStatus.equals(StatusContract.STATUS_COMPLETED)){
            setupDownloadSuccessUI();
        } else if(downloadStatus.equals(StatusContract.STATUS_FAILED)){
            setupDownloadFailedUI();
        } else {
            setupStartUI();
        }
        return mBinding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // downloadProgressUri is non-null from a download's start until its success. restartLoader creates
        // a CursorLoader for the current URI again.
        if(downloadProgressUri != null){
            getLoaderManager().restartLoader(uniqueIntegerIdentifier, null, this);
        }
    }

    private void startDownload(){
        setupLoadingUI();

        // Requests both remote paths with null parameter maps. The returned status URI's last
        // segment is the request id, which is narrowed from long to int.
        final HashMap<String, HashMap<String, String>> remoteSubSetParamsMap = new HashMap<>();
        remoteSubSetParamsMap.put(UrlGenerator.getPageArchivePath(), null);
        remoteSubSetParamsMap.put(UrlGenerator.getPagePath(), null);
        downloadProgressUri = ObjectManager.getInstance().getPaths(remoteSubSetParamsMap, null);
        dataDownloadId = (int) ContentUris.parseId(downloadProgressUri);
        // restartLoader, unlike initLoader, replaces an existing loader with this id, so the
        // cursor follows the new URI.
        getLoaderManager().restartLoader(uniqueIntegerIdentifier, null, this);
    }

    /**
     * Newest archive by pageLastModified, descending. The result is null when the table is empty
     * or the query throws, in which case the exception is only printed.
     */
    private PageArchive getPageArchive(){
        QueryBuilder<PageArchive, Integer> qb = getDatabaseHelper().getPageArchiveDao().queryBuilder();
        qb.orderBy("pageLastModified", false);
        PageArchive pageArchive = null;
        try {
            pageArchive = qb.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return pageArchive;
    }

    private void startZipFileDownload(){
        PageArchive pageArchive = getPageArchive();
        // With no archive row there is nothing to fetch, so the failed UI is shown.
        if(pageArchive == null){
            setupDownloadFailedUI();
        } else {
            FileDownloadDescription fd = new FileDownloadDescription(pageArchive.getArchiveUrl());
            // The watched URI switches from the data row to the zip row. Its id differs from
            // dataDownloadId, so completion of this row takes the success branch in
            // onLoadFinished.
            downloadProgressUri = FileDownloadManager.getInstance().downloadFile(ZipFileDownloadService.class, fd);
            zipFileDownloadId = (int) ContentUris.parseId(downloadProgressUri);
            getLoaderManager().restartLoader(uniqueIntegerIdentifier, null, this);
        }
    }

    /**
     * ObjectManager is given the currently watched URI, and every request of
     * ZipFileDownloadService is cancelled whatever stage is running.
     */
    private void cancelDownloads() {
        if (downloadProgressUri != null) {
            ObjectManager.getInstance().cancel(downloadProgressUri);
        }
        FileDownloadManager.getInstance().cancelAllRequests(ZipFileDownloadService.class);
        // The cancelled calls end the status row as failed; the failed UI then shows this text.
        completionMessage = getString(R.string.fragment_offline_content_download_cancelled_message);
        setupDownloadCancelledUI();
    }

    private void setupStartUI() {
        String fragmentOfflineContentStartMessage = getString(R.string.fragment_offline_content_start_message);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(fragmentOfflineContentStartMessage);
        // The span covers the whole string, and SPAN_EXCLUSIVE_EXCLUSIVE keeps it from spreading
        // to the appended text, which carries its own thin span.
        spannableStringBuilder.setSpan(boldTypefaceSpan, 0, fragmentOfflineContentStartMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        PageArchive pageArchive = getPageArchive();
        if(pageArchive != null && pageArchive.getLastDownload() != null){

            String lastDownloadMessageExpression = getString(R.string.fragment_offline_content_last_download_message);
            // Puts the formatted last download date into the message's format placeholder, using
            // the German locale.
            String lastDownloadMessage = String.format(Locale.GERMAN, lastDownloadMessageExpression, Helper.downloadDateFormat().format(pageArchive.getLastDownload()));
            SpannableString lastDownloadMessageSpan = new SpannableString(lastDownloadMessage);
            lastDownloadMessageSpan.setSpan(lightTypefaceSpan, 0, lastDownloadMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append(lastDownloadMessageSpan);
        }
        mBinding.fragmentOfflineContentTextview.setText(spannableStringBuilder);
        mBinding.fragmentOfflineContentDownloadButton.setEnabled(true);
        mBinding.fragmentOfflineCancelButton.setVisibility(View.INVISIBLE);
        mBinding.fragmentOfflineContentProgressTextview.setVisibility(View.INVISIBLE);
    }

    private void setupLoadingUI() {
        // The failure text is reset so that a cancelled message from an earlier run does not
        // reappear after a later failure.
        mBinding.fragmentDownloadProgressbar.setProgress(0);
        completionMessage = getString(R.string.fragment_offline_content_download_failed_message);
        String fragmentOfflineContentCancelMessage = getString(R.string.fragment_offline_content_cancel_message);
        SpannableString cancelSpannableString = new SpannableString(fragmentOfflineContentCancelMessage);
        cancelSpannableString.setSpan(boldTypefaceSpan, 0, fragmentOfflineContentCancelMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mBinding.fragmentOfflineContentTextview.setText(cancelSpannableString);
        mBinding.fragmentOfflineContentDownloadButton.setEnabled(false);
        mBinding.fragmentOfflineCancelButton.setVisibility(View.VISIBLE);
        mBinding.fragmentOfflineContentProgressTextview.setVisibility(View.VISIBLE);
    }

    /**
     * Bold headline followed by a thin explanatory line.
     */
    private void setupDownloadSuccessUI() {
        String boldMessage = getString(R.string.fragment_offline_content_download_success_bold_message);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(boldMessage);
        spannableStringBuilder.setSpan(boldTypefaceSpan, 0, boldMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        String lightMessage = getString(R.string.fragment_offline_content_download_success_light_message);
        SpannableString messageSpan = new SpannableString(lightMessage);
        messageSpan.setSpan(lightTypefaceSpan, 0, lightMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append(messageSpan);

        mBinding.fragmentOfflineContentTextview.setText(spannableStringBuilder);
        mBinding.fragmentOfflineContentDownloadButton.setEnabled(true);
        mBinding.fragmentOfflineCancelButton.setVisibility(View.INVISIBLE);
        mBinding.fragmentOfflineContentProgressTextview.setVisibility(View.INVISIBLE);
    }

    private void setupDownloadFailedUI() {
        // The message is not kept across recreation, so fall back to the default failure text
        if (completionMessage == null) {
            completionMessage = getString(R.string.fragment_offline_content_download_failed_message);
        }
        SpannableString spannableString = new SpannableString(completionMessage);
        spannableString.setSpan(boldTypefaceSpan, 0, completionMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mBinding.fragmentOfflineContentTextview.setText(spannableString);
        mBinding.fragmentOfflineContentDownloadButton.setEnabled(true);
        mBinding.fragmentOfflineCancelButton.setVisibility(View.INVISIBLE);
        mBinding.fragmentOfflineContentProgressTextview.setVisibility(View.INVISIBLE);
    }

    private void setupDownloadCancelledUI() {
        String cancelledMessage = getString(R.string.fragment_offline_content_download_cancelled_message);
        SpannableString cancelledSpan = new SpannableString(cancelledMessage);
        cancelledSpan.setSpan(boldTypefaceSpan, 0, cancelledMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mBinding.fragmentOfflineContentTextview.setText(cancelledSpan);
        mBinding.fragmentOfflineContentDownloadButton.setEnabled(true);
        mBinding.fragmentOfflineCancelButton.setVisibility(View.INVISIBLE);
        mBinding.fragmentOfflineContentProgressTextview.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION:
                // An empty grantResults, from an interrupted request, counts as a denial.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startDownload();
                } else {
                    Toast.makeText(getActivity(), R.string.permission_external_storage_denied_message, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Same permission flow as the location request; the download starts only once write access is
     * granted.
     */
    private void checkWritePermission(){
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.permission_external_storage_request_message)
                        .setPositiveButton(R.string.button_ok_title, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION);
                            }
                        })
                        .setNegativeButton(R.string.button_cancel_title, null)
                        .show();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION);
            }
        } else {
            startDownload();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only this fragment's loader id is served. It queries downloadProgressUri with no
        // projection or selection, so every column of the status row is returned.
        if (id == uniqueIntegerIdentifier) {
            return new CursorLoader(getActivity(), downloadProgressUri, null, null, null, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only a single-row result is read; an empty or larger cursor is ignored.
        if(loader.getId() == uniqueIntegerIdentifier && data != null && data.getCount() == 1) {
            data.moveToFirst();
            downloadStatus = data.getString(data.getColumnIndex(StatusContract.STATUS));
            Integer downloadIdDownloaded = data.getInt(data.getColumnIndex(BaseColumns._ID));
            Integer progress = data.getInt(data.getColumnIndex(StatusContract.PROGRESS));
            downloadStatusCode = data.getInt(data.getColumnIndex(StatusContract.STATUSCODE));
            downloadStatusMessage = data.getString(data.getColumnIndex(StatusContract.MESSAGE));

            progress = (downloadIdDownloaded == dataDownloadId) ? 0 : progress; //Data Loading has always a progress of 0 (we dont have a together progress)
            // With dataDownloadId 5 and zipFileDownloadId 6, row 5 always shows 0 while row 6
            // reporting 40 shows 40.
            mBinding.fragmentDownloadProgressbar.setProgress(progress);
            // Executing only updates the bar. A completed data row starts the zip stage, a
            // completed zip row means success, and any other status shows the failed UI.
            if(!downloadStatus.equals(StatusContract.STATUS_EXECUTING)){
                if(downloadStatus.equals(StatusContract.STATUS_COMPLETED)){
                    // downloadIdDownloaded is an Integer and dataDownloadId an int, so == unboxes
                    // and compares the numbers.
                    if(downloadIdDownloaded == dataDownloadId){
                        startZipFileDownload();
                    } else {
                        // The finished download is no longer followed, so a resume does not
                        // run this branch again.
                        downloadProgressUri = null;
                        setupDownloadSuccessUI();
                        PageArchive pageArchive = getPageArchive();
                        if(pageArchive != null){
                            // The stamp is what setupStartUI later shows as the last download
                            // date.
                            pageArchive.setLastDownload(new Date());
                            getDatabaseHelper().getPageArchiveDao().update(pageArchive);
                        }
                    }
                } else {
                    setupDownloadFailedUI();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}


}
