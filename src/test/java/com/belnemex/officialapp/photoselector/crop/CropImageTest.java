/*
 * Checks that the crop screen, given a wide PNG, a 1:1 aspect and a 300x300 output, writes a JPEG
 * of exactly that size holding the centred square of the source. The source is black with a green
 * square where the crop should land. Sampling near the output's corners and centre therefore shows
 * whether the crop window was placed and sized right.
 */
package com.belnemex.officialapp.photoselector.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;

import com.belnemex.officialapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CropImageTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void writesTheCentredSquareAtTheAskedSize() throws Exception {
        // 400x200, black but for the centred square a 1:1 crop takes (4/5 of 200 = 160 px)
        Bitmap source = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        canvas.drawColor(Color.BLACK);
        Paint green = new Paint();
        green.setColor(Color.GREEN);
        // Green covers x 120 to 280 and y 20 to 180: 160 px a side, centred on (200, 100), the
        // middle of the 400x200 image.
        canvas.drawRect(120, 20, 280, 180, green);
        File photo = mFolder.newFile("photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        source.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The stream is closed before the activity starts, so the whole PNG is on disk when the
        // crop screen decodes it.
        out.close();
        // Only a path is made here; the test expects the crop screen to write this file through
        // the EXTRA_OUTPUT uri.
        File head = new File(mFolder.getRoot(), "head.jpg");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImage.class);
        intent.setDataAndType(Uri.fromFile(photo), "image/*");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(head));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        CropImage activity = Robolectric.buildActivity(CropImage.class, intent).setup().get();
        activity.findViewById(R.id.confirm_image).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap cropped = BitmapFactory.decodeFile(head.getPath());
        assertEquals(300, cropped.getWidth());
        assertEquals(300, cropped.getHeight());
        // Samples lie 3 px inside two opposite corners and at the centre; if the crop had taken in
        // any black border, a corner sample would show it.
        for (int[] p : new int[][] { { 3, 3 }, { 296, 296 }, { 150, 150 } }) {
            int pixel = cropped.getPixel(p[0], p[1]);
            // Loose thresholds allow for JPEG compression shifting the pure green a little.
            assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 60);
        }
    }
}
