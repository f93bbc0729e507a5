/*
 * Edits a company contact in place: the Company handed over by the base class fills the name,
 * primary email, website, photo, alternate email and branch views, and edits are written back into
 * that same object. Text fields copy their text into the company on each focus change. The email
 * and branch lists are held by the fragment, fully redrawn on every add or remove, and reassigned
 * to the company after each redraw. Removing a row only flags its item as deleted, so the item
 * stays in the list. The photo chooser's state is copied into the company when instance state is
 * saved and when focus is cleared, and on start a stored avatar is downloaded for a company with a
 * non-zero ID and no avatar yet.
 */
package com.weldenix.activity.controllers.contacts.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.models.Address;
import com.weldenix.activity.models.AlternateEmail;
import com.weldenix.activity.models.Branch;
import com.weldenix.activity.models.Company;
import com.weldenix.activity.network.requests.ImageRequest;
import com.weldenix.activity.presentation.views.PhotoChooserView;
import com.weldenix.activity.presentation.views.PhotoChooserViewImpl;
import com.weldenix.activity.widgets.BranchRemovable;
import com.weldenix.activity.widgets.EmailAddressRemovable;

import java.util.ArrayList;
import java.util.List;

public class CompanyEditDetailsFragment extends ContactBaseEditFragment
        implements EditFormFragment, EmailAddressRemovable.RemovableItemViewListener, PhotoChooserViewImpl.PhotoChooserHost {
    private static final String TAG = "CompanyEditDetailsFragment";

    /**
     * Request codes handed to the photo chooser through the host callbacks and matched again in
     * onActivityResult; the two values must differ so a capture result is never handled as a
     * chosen picture.
     */
    public final static int REQUEST_CODE_PHOTO_CAPTURE = 1;
    public final static int REQUEST_CODE_PHOTO_CHOOSE = 2;

    private PhotoChooserView photoChooserView;

    private Company mCompany;
    private EditText mName;
    private EditText mPrimaryEmail;

    private LinearLayout alternativeEmailsContainer;
    private TextView alternativeEmailAdd;

    private LinearLayout branchesContainer;
    private TextView branchesAdd;

    /**
     * Working copies of the company's lists; null means not yet seeded, so when only the view is
     * rebuilt, pending additions and deletion flags are kept instead of being reloaded from the
     * company.
     */
    private List<AlternateEmail> mAlternateEmails;
    private List<Branch> mBranches;

    private EditText mWebsite;

    public void onStart() {
        super.onStart();

        // Only a non-zero ID with no avatar loaded triggers a 128x128 download; once the listener
        // stores the bitmap on the company, later starts skip the request.
        if(mCompany.getEntityID() != 0 && mCompany.getAvatar() == null) {
            ImageRequest request = new ImageRequest(mCompany.getEntityID(), 128, 128);
            if(getSpiceManagerFromActivity() != null) {
                // The request's own cache key is used, and the result arrives in
                // ImageRequestListener; with no spice manager from the activity nothing is
                // fetched.
                getSpiceManagerFromActivity().execute(request, request.getCacheKey(), -1L, new ImageRequestListener());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.company_edit_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // mEntity was read from the arguments in the base class's onCreate; the cast assumes a
        // Company was passed, and it must run before initUIComponents, which reads mCompany
        // throughout.
        mCompany = (Company) mEntity;

        initUIComponents();
    }

    private void initUIComponents() {
        mName = (EditText) getView().findViewById(R.id.name);
        mName.setText(mCompany.getName());
        // The name reaches the company only when focus changes, so text still being typed is
        // stored once removeFocusFromViews clears focus.
        mName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextView tv = (TextView) v;
                mCompany.setName(tv.getText().toString());
            }
        });


        int avatarSize = getResources().getDimensionPixelSize(R.dimen.avatar_size_large);
        photoChooserView = (PhotoChooserView) getView().findViewById(R.id.photo_chooser);
        photoChooserView.setPhotoChooserHost(this);
        photoChooserView.setTargetWidth(avatarSize);
        photoChooserView.setTargetHeight(avatarSize);

        // Mode 1 restores a captured bitmap and mode 2 a picked photo URI, each only when that
        // value was kept; displayImage then shows whatever the chooser holds.
        if(mCompany.getChooseMode() == 1 && mCompany.getCapturedImage() != null) {
            photoChooserView.setCapturedImage(mCompany.getCapturedImage());
        }

        if(mCompany.getChooseMode() == 2 && mCompany.getPhotoUri() != null) {
            photoChooserView.setPhotoUri(mCompany.getPhotoUri());
        }

        photoChooserView.displayImage();

        mPrimaryEmail = (EditText) getView().findViewById(R.id.primary_email);
        mPrimaryEmail.setText(mCompany.getEmail());
        mPrimaryEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextView tv = (TextView) v;
                mCompany.setEmail(tv.getText().toString());
            }
        });

        alternativeEmailsContainer = (LinearLayout) getView().findViewById(R.id.alternative_emails_container);
        alternativeEmailAdd = (TextView) getView().findViewById(R.id.alternative_emails_add);

        alternativeEmailAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank email is appended and the whole list redrawn, which also hands the grown
                // list back to the company.
                AlternateEmail alternateEmail = new AlternateEmail();
                mAlternateEmails.add(alternateEmail);
                refreshAlternateEmails();
            }
        });

        // The first build copies the company's emails into a new list; later builds redraw the
        // existing list so unsaved additions and deletion flags survive.
        if(mAlternateEmails == null) {
            mAlternateEmails = new ArrayList<AlternateEmail>();

            // A null or empty list from the company skips the redraw, leaving the container as
            // inflated.
            if (mCompany.getAlternateEmails() != null && mCompany.getAlternateEmails().size() > 0) {
                mAlternateEmails.addAll(mCompany.getAlternateEmails());
                refreshAlternateEmails();
            }
        } else {
            refreshAlternateEmails();
        }

        branchesContainer = (LinearLayout) getView().findViewById(R.id.branches_container);
        branchesAdd = (TextView) getView().findViewById(R.id.branches_add);

        branchesAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Branch branch = new Branch();
                // The new branch's address is what the row's address fields edit.
                branch.setAddresses(new ArrayList<Address>());
                branch.getAddresses().add(new Address());
                mBranches.add(branch);
                refreshBranches();
            }
        });

        // Same seeding rule as the alternate emails: copy from the company once, then keep
        // redrawing the working list.
        if(mBranches == null) {
            mBranches = new ArrayList<Branch>();
            if(mCompany.getBranches() != null && mCompany.getBranches().size() > 0) {
                mBranches.addAll(mCompany.getBranches());
                refreshBranches();
            }
        } else {
            refreshBranches();
        }

        mWebsite = (EditText) getView().findViewById(R.id.website);
        mWebsite.setText(mCompany.getWebsite());
        mWebsite.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextView tv = (TextView) v;
                mCompany.setWebsite(tv.getText().toString());
            }
        });
    }

    /**
     * Redraws every alternate email row from mAlternateEmails, skipping flagged items. Each row
     * gets its position in the full list, deleted items included, so indexes can skip: with three
     * emails where the second is deleted, the rows get 0 and 2.
     */
    private void refreshAlternateEmails() {

        alternativeEmailsContainer.removeAllViews();
        for(int i = 0; i < mAlternateEmails.size(); i++) {
            AlternateEmail alternateEmail = mAlternateEmails.get(i);
            if(alternateEmail.isDelete())
                continue;

            EmailAddressRemovable view = new EmailAddressRemovable(getActivity(), i, alternateEmail);
            view.setRemovableItemViewListener(this);
            alternativeEmailsContainer.addView(view);
        }

        // Flagged items stay in the list handed to the company, so a deletion shows up there only
        // as a flag.
        mCompany.setAlternateEmails(mAlternateEmails);
    }

    @Override
    public void removeIconClicked(AlternateEmail alternateEmail) {
        alternateEmail.setDelete(true);
        refreshAlternateEmails();
    }

    /**
     * Branch rows also receive the country list from the arguments; removal goes through an
     * anonymous listener because the fragment itself implements only the email row listener.
     */
    private void refreshBranches() {
        branchesContainer.removeAllViews();
        for(int i = 0; i < mBranches.size(); i++) {
            final Branch branch = mBranches.get(i);
            if(branch.isDelete()) continue;

            BranchRemovable view = new BranchRemovable(getActivity(), i, branch, mCountries);
            view.setRemovableItemViewListener(new BranchRemovable.RemovableItemViewListener() {
                @Override
                public void removeIconClicked(Branch removedBranch) {
                    removedBranch.setDelete(true);
                    refreshBranches();
                }
            });
            branchesContainer.addView(view);
        }

        mCompany.setBranches(mBranches);
    }

    @Override
    public void removeFocusFromViews() {
        mName.clearFocus();
        mWebsite.clearFocus();
        mPrimaryEmail.clearFocus();

        mCompany.initFromPhotoChooserView(photoChooserView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The chooser state is copied into the company before the base save, and initUIComponents
        // reads the choose mode, captured image and URI back from the company.
        mCompany.initFromPhotoChooserView(photoChooserView);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored; a capture is shown from the chooser's own state
        // without reading the intent, while a chosen photo's URI comes from the returned intent.
        if(resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PHOTO_CAPTURE) {
                photoChooserView.displayCapturedImage();
            } else if (requestCode == REQUEST_CODE_PHOTO_CHOOSE) {
                photoChooserView.displayChosenImage(data.getData());
            }
        }
    }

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
        // Fragments the chooser opens are attached under this fragment rather than the activity.
        return getChildFragmentManager();
    }


    /**
     * Failure is ignored, leaving whatever the chooser already showed; success both displays the
     * bitmap and stores it on the company, which stops onStart from requesting it again.
     */
    private class ImageRequestListener implements RequestListener<Bitmap> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
        }

        @Override
        public void onRequestSuccess(Bitmap bitmap) {
            photoChooserView.displayImage(bitmap);
            mCompany.setAvatar(bitmap);
        }
    }
}
