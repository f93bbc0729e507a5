/*
 * Creates an empty image file in an "images" folder under the app's internal files directory,
 * named from a fixed prefix and the current timestamp. The file is exposed as a path, a file name
 * and a FileProvider content URI that other apps can be given.
 */
package com.weldenix.activity.core;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.weldenix.activity.util.ImageUtils;
import com.weldenix.activity.util.MiscUtils;

import java.io.File;
import java.io.IOException;

public class ShareableImage {
    private static final String IMAGES_DIR_NAME = "images";
    private static final String IMAGES_NAME_PREFIX = "WELDENIX_JPEG_";

    private Context context;
    private File imageFile;
    private String imageName;

    public static ShareableImage create(Context context) throws IOException {
        String name = IMAGES_NAME_PREFIX + MiscUtils.getCurrentTimestamp() + "_";
        File storageDir = new File(context.getFilesDir(), IMAGES_DIR_NAME);
        // Any IOException from creating the file propagates to the caller of create.
        File imageFile = ImageUtils.createTempImageFile(name, storageDir);
        return new ShareableImage(context, imageFile, name);
    }

    private ShareableImage(Context context, File imageFile, String imageName) {
        this.context = context;
        this.imageFile = imageFile;
        this.imageName = imageName;
    }

    public Uri getUri() {
        // getUriForFile throws IllegalArgumentException unless the paths of the provider with this
        // authority cover the images folder.
        return FileProvider.getUriForFile(context, "com.weldenix.activity.fileprovider", imageFile);
    }

    public String getAbsolutePath() {
        return imageFile.getAbsolutePath();
    }

    public String getImageName() {
        return imageFile.getName();
    }
}
