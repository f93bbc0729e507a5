/*
 * Edits a Person contact. onViewCreated takes the Person from mEntity, and initUIComponents fills
 * the form from it. Each text field writes its value back into that same Person when focus
 * changes. Alternate emails and addresses are held in working lists that are redrawn into their
 * containers and handed back to the Person on every redraw. The company and photo pickers are
 * launched with the request codes below, and their results come back through onActivityResult.
 * removeFocusFromViews and onSaveInstanceState push pending edits and photo chooser state into the
 * Person. onStart requests an avatar for a Person that has an ID but no avatar yet.
 */
package com.weldenix.activity.controllers.contacts.edit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.models.Address;
import com.weldenix.activity.models.AlternateEmail;
import com.weldenix.activity.models.Branch;
import com.weldenix.activity.models.Company;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.Person;
import com.weldenix.activity.network.holders.MailingList;
import com.weldenix.activity.network.requests.ImageRequest;
import com.weldenix.activity.presentation.views.PhotoChooserView;
import com.weldenix.activity.presentation.views.PhotoChooserViewImpl;
import com.weldenix.activity.widgets.AddressRemovable;
import com.weldenix.activity.widgets.EditRemovableItemView;
import com.weldenix.activity.widgets.EmailAddressRemovable;
import com.weldenix.activity.widgets.EntityChooserTextView;

import java.util.ArrayList;
import java.util.List;

public class PersonEditDetailsFragment extends ContactBaseEditFragment implements EditFormFragment, PhotoChooserViewImpl.PhotoChooserHost {

    private static final String TAG = "PersonEditDetailsFragment";

    /**
     * onActivityResult dispatches on these codes. The two photo codes reach PhotoChooserView
     * through getRequestCodeCapture and getRequestCodeChoose, and the company code is passed to
     * mCompany.init.
     */
    public static final int REQUEST_CODE_COMPANY = 1;
    public static final int REQUEST_CODE_PHOTO_CAPTURE = 2;
    public static final int REQUEST_CODE_PHOTO_CHOOSE = 3;

    private EditText mFirstName;
    private EditText mLastName;
    private EditText mPrimaryEmail;
    private EditText mWebsite;
    private EditText mMobile;
    private EntityChooserTextView mCompany;

    private LinearLayout alternativeEmailsContainer;
    private TextView alternativeEmailAdd;

    private LinearLayout branchesContainer;
    private TextView branchesAdd;

    private EditRemovableItemView<MailingList> mMailingListView;

    private PhotoChooserView photoChooserView;

    private Person mPerson;
    /**
     * This stays null until initUIComponents first runs. If the view is rebuilt while the fragment
     * survives, the existing list is reused, with its unsaved additions and delete flags, instead
     * of being copied again from the Person.
     */
    private List<AlternateEmail> mAlternateEmails;
    private List<Address> mAddresses;

    @Override
    public void onStart() {
        super.onStart();

        // mPerson is set in onViewCreated, which runs before onStart. The request is made only for
        // a non-zero entity ID with no avatar, and only when the activity provides a SpiceManager.
        if (mPerson.getEntityID() != 0  && mPerson.getAvatar() == null) {
            ImageRequest avatarRequest = new ImageRequest(mPerson.getEntityID(),128 , 128);
            if (getSpiceManagerFromActivity() != null) {

                SpiceManager spiceManager = getSpiceManagerFromActivity();
                // The bitmap arrives in ImageRequestListener, which stores it on the Person.
                spiceManager.execute(avatarRequest, avatarRequest.getCacheKey(), -1L, new ImageRequestListener());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.person_or_employee_edit_details, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every listener below and onStart read mPerson, so this assignment must happen before
        // anything else in the view.
        mPerson = (Person) mEntity;

        initUIComponents();
    }

    private void initUIComponents() {
        mFirstName = (EditText) getView().findViewById(R.id.firstname);
        mFirstName.setText(mPerson.getFirstName());
        // The first name is written only when the field loses focus. Text typed while it still has
        // focus reaches the Person only after a focus change, such as the one triggered by
        // removeFocusFromViews.
        mFirstName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    final TextView tv = (TextView) v;
                    mPerson.setFirstName(tv.getText().toString());
                }
            }
        });

        mLastName = (EditText) getView().findViewById(R.id.lastname);
        mLastName.setText(mPerson.getSurname());
        mLastName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    final TextView tv = (TextView) v;
                    mPerson.setSurname(tv.getText().toString());
                }
            }
        });

        int avatarSize = getResources().getDimensionPixelSize(R.dimen.avatar_size_large);
        photoChooserView = (PhotoChooserView) getView().findViewById(R.id.photo_chooser);
        photoChooserView.setPhotoChooserHost(this);
        photoChooserView.setTargetWidth(avatarSize);
        photoChooserView.setTargetHeight(avatarSize);
        // Mode 1 reapplies a captured image and mode 2 a chosen photo URI, each only when that
        // value is non-null. displayImage is then called in every case.
        if (mPerson.getChooseMode() == 1 && mPerson.getCapturedImage() != null) {
            photoChooserView.setCapturedImage(mPerson.getCapturedImage());
        }
        if (mPerson.getChooseMode() == 2 && mPerson.getPhotoUri() != null) {
            photoChooserView.setPhotoUri(mPerson.getPhotoUri());
        }
        photoChooserView.displayImage();

        mCompany = (EntityChooserTextView) getView().findViewById(R.id.company_chooser);
        // The chooser is preset from the first related branch's entity ID and company name. A null
        // or empty branch list leaves it unset.
        if(mPerson.getRelatedBranches()!=null&& mPerson.getRelatedBranches().size()>0) {
            mCompany.init(new Company(mPerson.getRelatedBranches().get(0).getEntityID(), mPerson.getRelatedBranches().get(0).getCompanyName()), EntityChooserTextView.Type.COMPANY, REQUEST_CODE_COMPANY, 1, this, getSpiceManagerFromActivity());
        }else{
            mCompany.init(null, EntityChooserTextView.Type.COMPANY, REQUEST_CODE_COMPANY, 1, this, getSpiceManagerFromActivity());
        }

        mPrimaryEmail = (EditText) getView().findViewById(R.id.primary_email);
        mPrimaryEmail.setText(mPerson.getEmail());
        // Unlike the name fields, this writes on every focus change, both gaining and losing
        // focus.
        mPrimaryEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final TextView tv = (TextView) v;
                mPerson.setEmail(tv.getText().toString());
            }
        });

        alternativeEmailsContainer = (LinearLayout) getView().findViewById(R.id.alternative_emails_container);

        alternativeEmailAdd = (TextView) getView().findViewById(R.id.alternative_emails_add);
        // A click appends a blank AlternateEmail and redraws. The list is guaranteed non-null by
        // the block below before any click can happen.
        alternativeEmailAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlternateEmail alternateEmail = new AlternateEmail();
                mAlternateEmails.add(alternateEmail);
                refreshAlternateEmails();
            }
        });
        // When the Person has no alternate emails, no refresh runs, so the Person's own list is
        // not replaced until the first add.
        if (mAlternateEmails == null) {
            mAlternateEmails = new ArrayList<AlternateEmail>();
            if (mPerson.getAlternateEmails() != null && mPerson.getAlternateEmails().size() > 0) {
                mAlternateEmails.addAll(mPerson.getAlternateEmails());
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
                Address addr = new Address();
                mAddresses.add(addr);
                refreshBranches();
            }
        });
        if (mAddresses == null) {
            mAddresses = new ArrayList<Address>();
            if (mPerson.getAddresses() != null && mPerson.getAddresses().size() > 0) {
                mAddresses.addAll(mPerson.getAddresses());
                refreshBranches();
            }
        } else {
            refreshBranches();
        }

        mWebsite = (EditText) getView().findViewById(R.id.website);
        mWebsite.setText(mPerson.getWebsite());
        mWebsite.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final TextView tv = (TextView) v;
                mPerson.setWebsite(tv.getText().toString());
            }
        });

        mMobile = (EditText) getView().findViewById(R.id.mobile);
        mMobile.setText(mPerson.getMobile());
        mMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    final TextView tv = (TextView) v;
                    mPerson.setMobile(tv.getText().toString());
                }
            }
        });
        // The formatter rewrites the number as it is typed. The result is stored only when focus
        // leaves the field.
        mMobile.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        mMailingListView = (EditRemovableItemView<MailingList>) getView().findViewById(R.id.mailing_list_view);
        // Offers mSystemMailingLists from the base fragment against the Person's current lists.
        // Every add or remove replaces the Person's lists with the widget's new list.
        mMailingListView.bind(mPerson.getRelatedMailingLists(), mSystemMailingLists);
        mMailingListView.setRemovableItemUpdateListener(new EditRemovableItemView.RemovableItemUpdateListener() {
            @Override
            public void onTagsUpdated(List newItems) {
                mPerson.setRelatedMailingLists((ArrayList<MailingList>) newItems);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored, including a cancelled picker.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_COMPANY) {
                List<? extends Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                // An empty selection clears the related branches but does not rebind mCompany, so
                // the chooser keeps showing the previous company.
                if (selectedEntities.size() > 0) {
                    List<Branch> relatedBranches = new ArrayList<Branch>();
                    relatedBranches.add(new Branch(selectedEntities.get(0).getEntityID(), selectedEntities.get(0).getName()));

                    mPerson.setRelatedBranches(relatedBranches);
                    mCompany.bind(selectedEntities.get(0));
                } else {
                    mPerson.setRelatedBranches(null);
                }
            } else if (requestCode == REQUEST_CODE_PHOTO_CAPTURE) {
                // No intent data is read here; the chooser shows the image it captured itself.
                photoChooserView.displayCapturedImage();
            } else if (requestCode == REQUEST_CODE_PHOTO_CHOOSE) {
                photoChooserView.displayChosenImage(data.getData());
            }
        }
    }

    @Override
    public void removeFocusFromViews() {
        // Clearing focus fires the focus listeners above, so text still being edited is written
        // into mPerson. The photo chooser state is then copied in as well.
        mFirstName.clearFocus();
        mLastName.clearFocus();
        mPrimaryEmail.clearFocus();
        mWebsite.clearFocus();
        mMobile.clearFocus();

        mPerson.initFromPhotoChooserView(photoChooserView);
    }

    /**
     * Rebuilds the container from scratch each time. Entries flagged for deletion get no row but
     * stay in the list, so the index passed to each row is its position in the full list. For
     * example, with three emails where the second is deleted, the rows get indices 0 and 2.
     */
    private void refreshAlternateEmails() {
        alternativeEmailsContainer.removeAllViews();

        for (int i = 0; i < mAlternateEmails.size(); i++) {
            AlternateEmail alternateEmail = mAlternateEmails.get(i);
            if (!alternateEmail.isDelete()) {
                EmailAddressRemovable removable = new EmailAddressRemovable(getActivity(), i, alternateEmail);
                removable.setRemovableItemViewListener(new EmailAddressRemovable.RemovableItemViewListener() {
                    @Override
                    public void removeIconClicked(AlternateEmail alternateEmail) {
                        // The entry is flagged rather than removed, so the list given to the
                        // Person still carries it with its delete flag set.
                        alternateEmail.setDelete(true);
                        refreshAlternateEmails();
                    }
                });
                alternativeEmailsContainer.addView(removable);
            }
        }
        mPerson.setAlternateEmails(mAlternateEmails);
    }

    private void refreshBranches() {
        branchesContainer.removeAllViews();

        for (int i = 0; i < mAddresses.size(); i++) {
            final Address addr = mAddresses.get(i);
            if (!addr.isDelete()) {
                // Each row receives mCountries from the base fragment along with the address it
                // edits.
                AddressRemovable removable = new AddressRemovable(getActivity(), i, addr, mCountries);
                removable.setRemovableItemViewListener(new AddressRemovable.RemovableItemViewListener() {
                    @Override
                    public void removeIconClicked(Address addr) {
                        addr.setDelete(true);
                        refreshBranches();
                    }
                });
                branchesContainer.addView(removable);
            }
        }
        // The Person is handed the full list, including entries flagged for deletion.
        mPerson.setAddresses(mAddresses);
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
        return getChildFragmentManager();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the chooser's current photo state into the Person before the base class saves its
        // state.
        mPerson.initFromPhotoChooserView(photoChooserView);
        super.onSaveInstanceState(outState);
    }

    /**
     * A failed request is ignored, and the avatar stays null. On success, the photo chooser state
     * is copied into the Person first, and then the downloaded bitmap is stored as the avatar.
     */
    private class ImageRequestListener implements RequestListener<Bitmap> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestSuccess(Bitmap bitmap) {
            mPerson.initFromPhotoChooserView(photoChooserView);
            mPerson.setAvatar(bitmap);
        }
    }
}
