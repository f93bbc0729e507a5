/*
 * Bitmap and file helpers for photos: creating temp files in a directory, decoding a content URI
 * into a downsampled Bitmap, rotating, JPEG-compressing and Base64-encoding bitmaps, and reading a
 * stream's image MIME type. getImageBitmapFromUri opens the URI twice, once to read only the
 * dimensions and once to decode with the chosen sample size. rotateBitmap recycles its input when
 * it returns a new bitmap, so callers must not use the source afterwards.
 */
package com.weldenix.activity.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils
{
    /**
     * Gets a temporary file with the specified name in the specified directory.
     */
    public static File createTempImageFile(String imageName, File directoryFile) throws IOException
    {
        // File.createTempFile puts a generated number between the name and .jpg, so repeated calls
        // with one name give distinct files.
        return createTempFile(imageName, directoryFile, ".jpg");
    }

    public static File createTempFile(String fileName, File directoryFile, String extension) throws IOException
    {
        // mkdir creates only the last directory level; if a parent is missing it fails and the
        // IOException below is thrown.
        boolean directoryExist = directoryFile.exists();

        if (!directoryExist)
        {
            directoryExist = directoryFile.mkdir();
        }

        if (!directoryExist)
        {
            throw new IOException("No such directory: " + directoryFile.getAbsolutePath());
        }

        // File.createTempFile throws IllegalArgumentException when the prefix is shorter than
        // three characters.
        File imageFile = File.createTempFile(fileName, extension, directoryFile);

        return imageFile;
    }

    /**
     * Gets a bitmap for the image file based on a given bound.
     *
     * @throws java.io.FileNotFoundException
     */
    public static Bitmap getImageBitmapFromUri(Uri imageUri, ContentResolver contentResolver, int targetImageWidth, int targetImageHeight) throws FileNotFoundException
    {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // In this pass only outWidth and outHeight are filled; no pixels are allocated and
        // decodeStream returns null.
        bmOptions.inJustDecodeBounds = true;

        InputStream inputStream = contentResolver.openInputStream(imageUri);
        try
        {
            BitmapFactory.decodeStream(inputStream, null, bmOptions);
        }
        finally
        {
            closeQuietly(inputStream);
        }

        int photoWidth = bmOptions.outWidth;
        int photoHeight = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = 1;
        // Doubles the sample size while halving once more still keeps both sides at or above the
        // target. Example: a 4000x3000 photo with target 800x600: 2000/1500 pass so scale 2,
        // 1000/750 pass so scale 4, then 500 is below 800 and the loop stops at 4, decoding to
        // about 1000x750.
        while (photoWidth / scaleFactor / 2 >= targetImageWidth && photoHeight / scaleFactor / 2 >= targetImageHeight)
        {
            scaleFactor *= 2;
        }

        // Decode the image file into a Bitmap sized to fill the
        // bounded space to save memory
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        // The first stream was consumed by the bounds pass, so a fresh one is opened for the real
        // decode.
        inputStream = contentResolver.openInputStream(imageUri);

        try
        {
            return BitmapFactory.decodeStream(inputStream, null, bmOptions);
        }
        finally
        {
            closeQuietly(inputStream);
        }
    }

    /**
     * Swallows close failures so they cannot replace the decode result or an exception already on
     * its way out.
     */
    private static void closeQuietly(InputStream stream)
    {
        if (stream == null)
        {
            return;
        }

        try
        {
            stream.close();
        }
        catch (IOException e)
        {
            // Nothing more can be done once the stream has been read.
        }
    }

    public static Bitmap rotateBitmap(Bitmap sourceBitmap, int rotationInDegrees)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationInDegrees);

        // filter=true smooths the rotated pixels. createBitmap may hand back the same instance
        // when the matrix changes nothing, for example 0 degrees, which is why recycling is
        // guarded.
        Bitmap rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(),
                sourceBitmap.getHeight(), matrix, true);

        if (sourceBitmap != rotatedBitmap)
        {
            sourceBitmap.recycle();
        }

        return rotatedBitmap;
    }

    public static String encodeBitmap(Bitmap bitmap)
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // JPEG at quality 80, the same settings as compress, so both give the same bytes for one
        // bitmap.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);

        String encodeBitmap = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);

        return encodeBitmap;

    }

    public static ByteArrayOutputStream compress(Bitmap bitmap)
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);

        return byteArrayOutputStream;
    }

    /**
     * The bounds-only decode reads just the header; outMimeType is null when the stream is not a
     * decodable image. The stream is consumed and left open.
     */
    public static String getMimeType(InputStream is) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, opt);
        return opt.outMimeType;
    }
}
