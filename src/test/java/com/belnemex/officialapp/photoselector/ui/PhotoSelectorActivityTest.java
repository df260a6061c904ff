/*
 * Tests the photo picker against a content provider registered under the media store authority,
 * which lists four image paths. Only three of those files exist. Robolectric creates the provider
 * itself and it cannot reach test instance fields, so it reads the static path list that setUp
 * fills. One test picks photos under a count limit and checks the returned paths and their order.
 * The other checks that crop mode starts the crop screen for the tapped photo and returns the
 * crop's output path.
 */
package com.belnemex.officialapp.photoselector.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.photoselector.crop.CropImage;
import com.belnemex.officialapp.photoselector.model.PhotoModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoSelectorActivityTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    /**
     * Static and cleared in each setUp, so the provider sees only the current test's paths.
     */
    private static final List<String> sPaths = new ArrayList<String>();

    /** The device's media store: the images' paths, newest first. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The query ignores uri, projection, selection and order: every query gets one DATA
            // column with one row per path, in list order.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            for (String path : sPaths) {
                cursor.addRow(new Object[] { path });
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    @Before
    public void setUp() throws Exception {
        sPaths.clear();
        for (String name : new String[] { "a.jpg", "b.jpg", "c.jpg" }) {
            sPaths.add(mFolder.newFile(name).getPath());
        }
        // Listed but never written, so the picker gets an entry whose file is missing; the grid
        // count of 3 in the first test expects that entry to be left out.
        sPaths.add(mFolder.getRoot() + "/deleted.jpg");
        // Registering under MediaStore.AUTHORITY routes the activity's media queries to
        // MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // The loader is a process-wide singleton that keeps its state between tests, so it is
        // initialised only the first time.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        }
    }

    private Activity start(Intent intent) {
        // setClass points the intent at the picker while keeping the extras each test put on it.
        intent.setClass(RuntimeEnvironment.getApplication(), PhotoSelectorActivity.class);
        return Robolectric.buildActivity(PhotoSelectorActivity.class, intent).setup().get();
    }

    private static List<String> returnedPaths(Activity activity) {
        // Fails the test if the picker did not finish with RESULT_OK, before the photos extra is
        // read.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        @SuppressWarnings("unchecked")
        List<PhotoModel> photos = (List<PhotoModel>) shadowOf(activity).getResultIntent()
                .getSerializableExtra("photos");
        List<String> paths = new ArrayList<String>();
        for (PhotoModel photo : photos) {
            paths.add(photo.getOriginalPath());
        }
        return paths;
    }

    @Test
    public void picksUpToMaxCountAndReturnsThePaths() {
        Activity activity = start(new Intent().putExtra("maxCount", 2).putExtra("single", false));
        GridView grid = (GridView) activity.findViewById(R.id.gv_photos_ar);
        assertEquals(3, grid.getAdapter().getCount());
        // The taps go: position 2 picked, 1 picked, 1 again unpicked, 0 picked, which fills the
        // two allowed.
        grid.performItemClick(null, 2, 2);
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 0, 0);
        // a third one is refused
        grid.performItemClick(null, 1, 1);
        activity.findViewById(R.id.confirm_button).performClick();
        // The expected order follows the picks, not the grid: position 2's path first, then
        // position 0's, with position 1 absent although it was tapped last.
        assertEquals(Arrays.asList(sPaths.get(2), sPaths.get(0)), returnedPaths(activity));
    }

    @Test
    public void cropModeReturnsTheCroppedImage() {
        Activity activity = start(new Intent().putExtra("single", true).putExtra("crop", true)
                .putExtra("outputX", 300).putExtra("outputY", 300));
        ((GridView) activity.findViewById(R.id.gv_photos_ar)).performItemClick(null, 1, 1);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        // The crop intent carries the tapped photo as a file uri, and grid position 1 maps to the
        // second listed path.
        assertEquals(Uri.fromFile(new java.io.File(sPaths.get(1))), crop.getData());
        assertEquals(300, crop.getIntExtra("outputX", 0));
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A null result intent is enough: the assertion below expects the picker to return the
        // path of the EXTRA_OUTPUT uri it chose itself.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(output.getPath()), returnedPaths(activity));
    }
}
