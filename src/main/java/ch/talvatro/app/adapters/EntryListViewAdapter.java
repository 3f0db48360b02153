/*
 * Fills list rows from an entry cursor, choosing between a simple and an extended row layout for
 * each row from its cellType column. getItemViewType turns cellType into an EntryCellType ordinal,
 * and newView inflates the matching layout. bindView sets a bold title, with a thin-face teaser
 * appended on extended rows, then loads the list image through Picasso, either from the remote URL
 * or from a local file depending on connectivity.
 */
package ch.talvatro.app.adapters;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.talvatro.app.R;
import ch.talvatro.app.models.EntryContract;
import ch.talvatro.app.utilities.Constants;
import ch.talvatro.app.utilities.Helper;

import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.TimeZone;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

public class EntryListViewAdapter extends CursorAdapter {

    /**
     * Callers query with URI, SORT_ORDER and PROJECTION to build the cursor this adapter reads.
     * Columns are looked up by name, so cellType, title, teaser, listImageUrl and _id must stay in
     * the projection.
     */
    public static final Uri URI = EntryContract.CONTENT_URI;
    public static final String SORT_ORDER = "path";
    public static final String[] PROJECTION = new String[]{
            "_id",
            "cellType",
            "pageType",
            "parentId",
            "numchild",
            "listImageUrl",
            "url",
            "title",
            "teaser"
    };

    private DateFormat displayDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

    public EntryListViewAdapter(Context context, Cursor c) {
        super(context, c, 0);
        displayDateFormat.setTimeZone(TimeZone.getDefault());
        // Both typeface spans are built once per adapter from asset fonts and reused for every
        // row.
        boldTypefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(context.getAssets(), "fonts/Roboto-Bold.ttf"));
        lightTypefaceSpan = new CalligraphyTypefaceSpan(TypefaceUtils.load(context.getAssets(), "fonts/Roboto-Thin.ttf"));
    }

    @Override
    public int getItemViewType(int position) {
        // Any cellType ending in "simple" gets the simple layout, and every other value gets the
        // extended one. The ordinal doubles as the view type, so it stays below getViewTypeCount.
        Cursor cursor = (Cursor) getItem(position);
        String cellTypeString = cursor.getString(cursor.getColumnIndex("cellType"));
        if (cellTypeString.endsWith("simple")) {
            return Constants.EntryCellType.ENTRY_CELL_TYPE_SIMPLE.ordinal();
        } else {
            return Constants.EntryCellType.ENTRY_CELL_TYPE_EXTENDED.ordinal();
        }
    }

    @Override
    public int getViewTypeCount() {
        // One view type per enum constant gives ListView a separate recycling pool for each, so
        // the view handed to bindView always has the layout matching its row.
        return Constants.EntryCellType.values().length;
    }

    private CalligraphyTypefaceSpan boldTypefaceSpan;
    private CalligraphyTypefaceSpan lightTypefaceSpan;

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The type is recomputed from the cursor's current row, so the view ids looked up here
        // match the layout newView inflated.
        Constants.EntryCellType entryCellType = Constants.EntryCellType.values()[getItemViewType(cursor.getPosition())];
        String title = cursor.getString(cursor.getColumnIndex("title"));
        SpannableStringBuilder titleText = new SpannableStringBuilder(title);
        // The span covers the whole title, and its exclusive bounds stop the bold style from
        // spreading onto text appended afterwards.
        titleText.setSpan(boldTypefaceSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ImageView imageView;
        TextView titleView;
        if (entryCellType == Constants.EntryCellType.ENTRY_CELL_TYPE_SIMPLE) {
            imageView = view.findViewById(R.id.row_entry_simple_imageview);
            titleView = view.findViewById(R.id.row_entry_simple_title_textview);
            titleView.setText(titleText);
        } else {
            imageView = view.findViewById(R.id.row_entry_extended_imageview);
            titleView = view.findViewById(R.id.row_entry_extended_title_textview);
            // For example, title "Tower" with teaser "Open daily" renders as "Tower - Open daily",
            // with everything after the title in the thin face.
            String teaser = " - " + cursor.getString(cursor.getColumnIndex("teaser"));
            SpannableString teaserText = new SpannableString(teaser);
            teaserText.setSpan(lightTypefaceSpan, 0, teaser.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleText.append(teaserText);
            titleView.setText(titleText);
        }

        // Load the remote image when online, otherwise the locally stored copy
        if (Helper.isOnline(context)) {
            String imageUrl = cursor.getString(cursor.getColumnIndex("listImageUrl"));
            Picasso.with(context).load(imageUrl).into(imageView);
        } else {
            // Offline, the image is located through the row's _id via Helper's local file URL
            // instead of the listImageUrl column.
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            String localFileUrl = Helper.getEntryListImageFileUrl(context, id);
            Picasso.with(context).load(localFileUrl).into(imageView);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        Constants.EntryCellType entryCellType = Constants.EntryCellType.values()[getItemViewType(cursor.getPosition())];
        int layoutResource = entryCellType == Constants.EntryCellType.ENTRY_CELL_TYPE_SIMPLE ? R.layout.row_entry_simple : R.layout.row_entry_extended;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the layout_ attributes on the row's root element are not
        // applied.
        return inflater.inflate(layoutResource, null);
    }

}
