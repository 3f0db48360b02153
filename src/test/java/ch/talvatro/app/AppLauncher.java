/*
 * Brings up the app once in the order a device would, then captures its first screen. start runs
 * PagesServer, creates the providers, resolves and builds the launcher activity, then blocks in
 * three TestSupport.waitUntil stages: rows synced, rows laid out, row images drawn. Only after
 * that does it print the title and rows and draw the decor view into a PNG. listImagesShown is the
 * last wait condition, and the server is stopped in a finally block whatever happens.
 */
package ch.talvatro.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import ch.talvatro.stubs.PagesServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, with Robolectric as the host: the pages API stand-in on
 * loopback, the manifest's providers, the Application, then the manifest's launcher activity. It
 * prints the screen's title and list rows once the first sync is done and saves the screen as
 * target/screen.png. Not part of the test suite; the README shows how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // The server must be listening before the activity is built, because the list only gets
        // rows once its first sync has answered.
        PagesServer server = TestSupport.startPagesServer();
        try {
            // This has to run before buildActivity, since the activity's queries reach the
            // database through these providers.
            TestSupport.createProviders();
            // Limiting the intent to this package means queryIntentActivities matches only this
            // app's launcher entry. get(0) throws if the manifest declares none.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
            // Naming the resolved component makes the intent explicit, so the activity gets the
            // same MAIN/LAUNCHER intent a launcher would send.
            launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
            // setup() drives the activity through create, start, resume and visible, which kicks
            // off the first sync.
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();

            final ListView list = activity.findViewById(R.id.fragment_list_view_list_view);
            // The adapter can still be null before the sync fills it, hence the null check ahead
            // of getCount.
            TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            View screen = activity.getWindow().getDecorView();
            // At xhdpi the density is 2, so the configured w360dp-h640dp becomes 360×2 = 720 by
            // 640×2 = 1280 pixels. Measuring and laying out at that size matches the qualifier
            // screen.
            screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 720, 1280);
            // ListView creates child views only during layout. This wait therefore holds only once
            // every adapter row has a laid-out view inside the 1280-pixel height.
            TestSupport.waitUntil(() -> list.getChildCount() == list.getAdapter().getCount());
            // Row images arrive after the text, so the screenshot waits until every visible row
            // has a drawable.
            TestSupport.waitUntil(() -> listImagesShown(list));

            System.out.println("Title: " + activity.getTitle());
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("Row " + (i + 1) + ": " + TestSupport.rowText(list.getChildAt(i)));
            }

            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory, and the target directory
            // must already exist or FileOutputStream throws.
            File file = new File("target/screen.png");
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + file.getAbsolutePath());
        } finally {
            // Stopping the server in finally frees its port even when a wait times out.
            server.stop();
        }
    }

    /**
     * Each row uses either the simple or the extended layout, so the simple image view is tried
     * first and then the extended one. With no rows the loop does not run and the method returns
     * true.
     */
    private static boolean listImagesShown(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            ImageView image = row.findViewById(R.id.row_entry_simple_imageview);
            if (image == null) {
                image = row.findViewById(R.id.row_entry_extended_imageview);
            }
            if (image.getDrawable() == null) {
                return false;
            }
        }
        return true;
    }
}
