/*
 * Offers two choices, taking a photo or picking one from the gallery, and starts the matching
 * activity through its parent fragment with the request codes given to newInstance, so results
 * land in the parent's onActivityResult. For the camera it first creates a ShareableImage and
 * passes that image's URI as the output target; the parent later reads the file path back through
 * getPhotoPath. The dialog must be shown from a fragment's child fragment manager, because
 * getParentFragment() is used to start both activities.
 */
package com.weldenix.activity.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.weldenix.activity.R;
import com.weldenix.activity.core.ShareableImage;

import java.io.IOException;

public class ImagePickerDialog extends DialogFragment {
    private static final String TAG = ImagePickerDialog.class.getSimpleName();
    private static final String ARGS_KEY_CAPTURE = "capture-photo";
    private static final String ARGS_KEY_CHOOSE = "choose-photo";
    private int mRequestCodeCapture;
    private int mRequestCodeChoose;
    /**
     * The list order fixes the indexes compared in onClick: 0 is take photo and 1 is choose
     * picture.
     */
    final CharSequence[] items = {"Take Photo",  "Choose Picture" };
    private static final int ITEM_INDEX_TAKE_PHOTO = 0;
    private static final int ITEM_INDEX_CHOOSE_PHOTO = 1;
    /**
     * Holds the file the camera writes into; it is set each time take photo is chosen and read by
     * the getters after the result arrives.
     */
    private ShareableImage shareableImage;

    public static ImagePickerDialog newInstance(int rqCodeCapturePhoto, int rqCodeChoosePhoto) {
        ImagePickerDialog f = new ImagePickerDialog();
        Bundle args = new Bundle();
        args.putInt(ARGS_KEY_CAPTURE, rqCodeCapturePhoto);
        args.putInt(ARGS_KEY_CHOOSE, rqCodeChoosePhoto);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if (getArguments() != null) {
            // The codes are read back from the arguments each time the dialog is created, so they
            // survive recreation; with no arguments both stay 0.
            mRequestCodeCapture = getArguments().getInt(ARGS_KEY_CAPTURE);
            mRequestCodeChoose = getArguments().getInt(ARGS_KEY_CHOOSE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == ITEM_INDEX_TAKE_PHOTO) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri uri = null;
                    try {
                        // On IOException a toast is shown, and the camera is started only if
                        // shareableImage is non-null afterwards.
                        shareableImage = ShareableImage.create(getActivity());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), R.string.error_capture_image, Toast.LENGTH_LONG).show();
                    }
                    if (shareableImage != null) {
                        try {
                            uri = shareableImage.getUri();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), R.string.error_capture_image, Toast.LENGTH_LONG).show();
                        }

                        if (uri != null) {
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            // resolveActivity returns null when no app handles the intent;
                            // checking it avoids the exception startActivityForResult would throw
                            // and shows a toast instead.
                            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                getParentFragment().startActivityForResult(takePictureIntent, mRequestCodeCapture);

                            } else {
                                Toast.makeText(getActivity(),
                                        R.string.error_failed_intent,
                                        Toast.LENGTH_LONG).show();
                            }
                        }

                    }
                }  else if (item == ITEM_INDEX_CHOOSE_PHOTO) {
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // setDataAndType keeps the URI while adding the MIME type; calling setType
                    // alone would clear the data set by the constructor.
                    pickPhoto.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    if (pickPhoto.resolveActivity(getActivity().getPackageManager()) != null) {
                        getParentFragment().startActivityForResult(pickPhoto , mRequestCodeChoose);
                    } else {
                        Toast.makeText(getActivity(),
                                R.string.error_failed_intent,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        return builder.create();
    }

    public ShareableImage getCapturedImage() {
        return shareableImage;
    }

    /**
     * Returns null until take photo has created an image.
     */
    public String getPhotoPath() {
        return shareableImage != null ? shareableImage.getAbsolutePath() : null;
    }

    public Uri getPhotoUri() {
        return shareableImage != null ? shareableImage.getUri() : null;
    }

}
