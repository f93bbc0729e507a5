/*
 * Checks ImageUtils helpers on real files and Robolectric bitmaps. They decode a file URI with a
 * halving sample size, encode a bitmap as base64 JPEG, rotate a bitmap and recycle the source, and
 * create a camera temp file in a given folder. Test images are written and read with
 * javax.imageio, and files live in a TemporaryFolder that is removed after each test.
 */
package com.weldenix.activity.util;

import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The photo rules the add grid, the photo choosers and the uploads rest on. */
@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aPictureIsDecodedHalvedWhileBothSidesStayAtOrAboveTheTarget() throws Exception {
        File photo = folder.newFile("photo.jpg");
        ImageIO.write(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "jpg", photo);

        // Target 800x600. Halving 4000x3000 gives 2000x1500 and then 1000x750; a third halving to
        // 500x375 would drop below the target, so decoding stops at a sample size of 4.
        Bitmap bitmap = ImageUtils.getImageBitmapFromUri(Uri.fromFile(photo), RuntimeEnvironment.getApplication().getContentResolver(), 800, 600);

        assertEquals(1000, bitmap.getWidth());
        assertEquals(750, bitmap.getHeight());
    }

    @Test
    public void aBitmapIsEncodedAsABase64Jpeg() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);

        // The MIME decoder tolerates any line breaks in the encoded text.
        byte[] jpeg = Base64.getMimeDecoder().decode(ImageUtils.encodeBitmap(bitmap));

        // FF D8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(40, decoded.getWidth());
        assertEquals(30, decoded.getHeight());
    }

    @Test
    public void aRotationTurnsTheSidesAndRecyclesTheSource() {
        Bitmap source = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);

        Bitmap rotated = ImageUtils.rotateBitmap(source, 90);

        // A 90-degree turn swaps the sides, 40x30 becoming 30x40.
        assertEquals(30, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
        assertTrue(source.isRecycled());
    }

    @Test
    public void aCameraFileIsMadeInItsFolderWhichIsCreatedOnlyIfItsParentExists() throws Exception {
        File images = new File(folder.getRoot(), "images");

        // The images folder does not exist yet, but its parent does, so the call creates it and
        // places the file inside with the prefix and a .jpg ending.
        File made = ImageUtils.createTempImageFile("WELDENIX_JPEG_1_", images);

        assertEquals(images, made.getParentFile());
        assertTrue(made.getName().startsWith("WELDENIX_JPEG_1_") && made.getName().endsWith(".jpg"));
        try {
            // Here the parent of the requested folder does not exist either, so the folder is not
            // created and an IOException beginning "No such directory" is thrown.
            ImageUtils.createTempImageFile("WELDENIX_JPEG_2_", new File(folder.getRoot(), "missing/images"));
            fail("a folder whose parent is missing is not made");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("No such directory"));
        }
    }
}
