/*
 * Collects feedback text and an optional photo: the layout supplies three text fields and a photo
 * chooser, and the host reads them back through the public getters. The chooser is given this
 * fragment as its host, so it can take the capture and choose request codes and the child fragment
 * manager from here. Photo results come back through onActivityResult, which hands them to the
 * chooser to display. getAttachment later turns the chosen bitmap into a Base64 Document, and
 * returns null when no photo is set.
 */
package com.weldenix.activity.controllers.feedback;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.network.holders.Document;
import com.weldenix.activity.presentation.models.NamedBitmap;
import com.weldenix.activity.presentation.views.PhotoChooserView;
import com.weldenix.activity.presentation.views.PhotoChooserViewImpl;
import com.weldenix.activity.util.FileUtils;
import com.weldenix.activity.util.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class FeedbackFragment extends Fragment implements PhotoChooserViewImpl.PhotoChooserHost {

    private static final String TAG = FeedbackFragment.class.getSimpleName();

    public static final String ARGS_KEY_FIELDS = "proposal-fields";

    /**
     * Codes 1 to 3 are declared but not checked anywhere here; only 4 and 5 are matched in
     * onActivityResult.
     */
    public static final int REQUEST_CODE_DESCRIPTION = 1;
    public static final int REQUEST_CODE_FROM = 2;
    public static final int REQUEST_CODE_ATTACHED_TO = 3;
    public static final int REQUEST_CODE_PHOTO_CAPTURE = 4;
    public static final int REQUEST_CODE_PHOTO_CHOOSE = 5;

    private ArrayList<CustomField> mFields;

    private TextView mBanner;
    private TextView mDescription;
    private TextView mSuggestion;
    private TextView mOthers;

    private PhotoChooserView photoChooserView;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ((getArguments() != null)) {
            // The list stays null when the fragment has no arguments.
            mFields = getArguments().getParcelableArrayList(ARGS_KEY_FIELDS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feedback, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mBanner = (TextView)view.findViewById(R.id.banner);
        setStyledBannerText();

        mDescription = (TextView)view.findViewById(R.id.description);
        mSuggestion = (TextView)view.findViewById(R.id.suggestion);
        mOthers = (TextView)view.findViewById(R.id.others);

        photoChooserView = (PhotoChooserView)getView().findViewById(R.id.photo_chooser);
        // Must run after photoChooserView is found, because the chooser asks this host for request
        // codes and a fragment manager.
        photoChooserView.setPhotoChooserHost(this);
    }

    private void setStyledBannerText() {
        String heading = "Help us make it better!";
        String subheading = "Reporting issues and suggesting ideas really help us make this a better product:";

        String bannerText = heading + "\n\n" + subheading;
        SpannableString spanned = new SpannableString(bannerText);
        // Both spans cover only the heading, characters 0 to 22 ("Help us make it better!" is 23
        // characters), so the subheading keeps the plain style. EXCLUSIVE_EXCLUSIVE keeps text
        // inserted at either edge outside the span.
        spanned.setSpan(new StyleSpan(Typeface.BOLD), 0, heading.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanned.setSpan(new RelativeSizeSpan(1.2f), 0, heading.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mBanner.setText(spanned);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so the chooser keeps whatever it was already
        // showing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PHOTO_CAPTURE) {
                // A capture result is displayed without reading the Intent, while a gallery pick
                // passes the chosen content Uri from data.
                photoChooserView.displayCapturedImage();
            } else if (requestCode == REQUEST_CODE_PHOTO_CHOOSE) {
                photoChooserView.displayChosenImage(data.getData());
            }
        }
    }

    public String getFeedbackDescription() {
        return mDescription.getText().toString();
    }

    public String getFeedbackSuggestion() {
        return mSuggestion.getText().toString();
    }

    public String getFeedbackOthers() {
        return mOthers.getText().toString();
    }

    /**
     * Compresses the bitmap with ImageUtils and Base64-encodes the compressed bytes. The size
     * given to Document is the compressed byte count, not the length of the encoded string.
     */
    public Document getAttachment() {
        Document doc = null;

        if ((photoChooserView.getNamedBitmap()!= null) && (photoChooserView.getNamedBitmap().getBitmap() != null)) {
            NamedBitmap namedBitmap = photoChooserView.getNamedBitmap();
            ByteArrayOutputStream binaryStream = ImageUtils.compress(namedBitmap.getBitmap());
            String encodedString = FileUtils.base64Encode(binaryStream);
            doc = new Document(namedBitmap.getName(), encodedString, binaryStream.size());
        }

        return doc;
    }

    /**
     * Photo Chooser Host Methods
     */
    @Override
    public int getRequestCodeCapture() {
        return REQUEST_CODE_PHOTO_CAPTURE;
    }

    @Override
    public int getRequestCodeChoose() {
        return REQUEST_CODE_PHOTO_CHOOSE;
    }

    @Override
    public FragmentManager getFragmentManagerForChooser() {
        // The child manager scopes any dialogs the chooser opens to this fragment's lifecycle.
        return getChildFragmentManager();
    }
}
