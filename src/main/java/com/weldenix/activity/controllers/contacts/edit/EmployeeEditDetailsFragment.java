/*
 * Edits an employee contact. The fragment inflates a form, fills each field from the Employee
 * taken from `mEntity`, and writes changes back into that same object. Changes are written when a
 * text field loses focus, when an email or address row is added or removed, when the mailing-list
 * items change, or when the company chooser or photo screens return a result. `onViewCreated` must
 * run before `onStart`, because `onStart` reads `mEmployee`. Alternate emails and addresses are
 * held in fragment lists that are redrawn and reassigned to the employee on every refresh.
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

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.models.Address;
import com.weldenix.activity.models.AlternateEmail;
import com.weldenix.activity.models.Branch;
import com.weldenix.activity.models.Company;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.Entity;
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

/**
 * Hosts the photo chooser and is the fragment that receives the results the chooser screens send
 * back.
 */
public class EmployeeEditDetailsFragment extends ContactBaseEditFragment implements EditFormFragment, PhotoChooserViewImpl.PhotoChooserHost {
    /**
     * These three codes are distinct so `onActivityResult` can tell a company selection, a camera
     * capture and a gallery pick apart.
     */
    public static final int REQUEST_CODE_COMPANY = 1;
    public static final int REQUEST_CODE_PHOTO_CAPTURE = 2;
    public static final int REQUEST_CODE_PHOTO_CHOOSE = 3;
    private static final String TAG = "PersonEditDetailsFragment";
    /**
     * The same object as `mEntity`, cast once, so every edit made here lands on the entity the
     * base class holds.
     */
    private Employee mEmployee;
    private EditText mFirstName;
    private EditText mLastName;
    private EntityChooserTextView mCompany;
    private EditText mPrimaryEmail;
    private LinearLayout alternativeEmailsContainer;
    private PhotoChooserView photoChooserView;
    private TextView alternativeEmailAdd;
    /**
     * Stays null until `initUIComponents` first runs; after that it is reused whenever the view is
     * rebuilt on this fragment instance.
     */
    private List<AlternateEmail> mAlternateEmails;
    private TextView branchesAdd;
    private LinearLayout branchesContainer;
    private List<Address> mAddresses;
    private EditText mWebsite;
    private EditText mMobile;
    private EditRemovableItemView<MailingList> mMailingListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // `attachToRoot` is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.person_or_employee_edit_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Throws ClassCastException if the base class supplied an entity that is not an Employee.
        mEmployee = (Employee) mEntity;
        initUIComponents();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Fetches an avatar only for an employee with a nonzero ID and no avatar yet, so once a
        // fetch succeeds a later `onStart` does not fetch again.
        if (mEmployee.getEntityID() != 0 && mEmployee.getAvatar() == null) {
            ImageRequest avatarRequest = new ImageRequest(
                    mEmployee.getEntityID(),
                    128,
                    128);
            // With no spice manager the avatar request is skipped and the chooser keeps whatever
            // `initUIComponents` displayed.
            if (getSpiceManagerFromActivity() != null) {
                SpiceManager spiceManager = getSpiceManagerFromActivity();
                // Passes the request's own cache key so repeated requests for this employee and
                // size share one cache entry.
                spiceManager.execute(avatarRequest, avatarRequest.getCacheKey(), -1L, new ImageRequestListener());
            }
        }
    }

    private class ImageRequestListener implements RequestListener<Bitmap> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestSuccess(Bitmap bitmap) {
            // Stores the bitmap on the employee as well as showing it, which makes the avatar
            // check in `onStart` false from then on.
            photoChooserView.displayImage(bitmap);
            mEmployee.setAvatar(bitmap);
        }
    }

    /**
     * Needs `getView()` to be non-null, so it may only run once the view exists, as it does from
     * `onViewCreated`.
     */
    private void initUIComponents() {
        mFirstName = (EditText) getView().findViewById(R.id.firstname);
        mFirstName.setText(mEmployee.getFirstName());
        // Text is copied into the employee only when the field loses focus; `removeFocusFromViews`
        // clears focus so the last edited field is also committed.
        mFirstName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    TextView tv = (TextView) v;
                    mEmployee.setFirstName(tv.getText().toString());
                }
            }
        });

        mLastName = (EditText) getView().findViewById(R.id.lastname);
        mLastName.setText(mEmployee.getSurname());
        mLastName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    TextView tv = (TextView) v;
                    mEmployee.setSurname(tv.getText().toString());
                }
            }
        });

        // The same pixel size is used for width and height, giving a square target for the chosen
        // or captured photo.
        int avatarSize = getResources().getDimensionPixelSize(R.dimen.avatar_size_large);
        photoChooserView = (PhotoChooserView) getView().findViewById(R.id.photo_chooser);
        photoChooserView.setPhotoChooserHost(this);
        photoChooserView.setTargetWidth(avatarSize);
        photoChooserView.setTargetHeight(avatarSize);

        // Choose mode 1: captured with the camera
        if (mEmployee.getChooseMode() == 1
                && mEmployee.getCapturedImage() != null) {
            photoChooserView.setCapturedImage(mEmployee.getCapturedImage());
        }

        // Choose mode 2: picked from the gallery
        if (mEmployee.getChooseMode() == 2
                && mEmployee.getPhotoUri() != null) {
            photoChooserView.setPhotoUri(mEmployee.getPhotoUri());
        }
        // Called whatever the choose mode is, so it also runs when neither branch above set a
        // captured image or a URI.
        photoChooserView.displayImage();

        mCompany = (EntityChooserTextView) getView().findViewById(R.id.company_chooser);
        // The company shown is taken from the first related branch, using its entity ID and
        // company name; with no branches the chooser starts empty.
        if (mEmployee.getRelatedBranches() != null && mEmployee.getRelatedBranches().size() > 0) {
            mCompany.init(
                    new Company(mEmployee.getRelatedBranches().get(0).getEntityID(),
                                mEmployee.getRelatedBranches().get(0).getCompanyName()),
                    EntityChooserTextView.Type.COMPANY,
                    REQUEST_CODE_COMPANY,
                    1,
                    this,
                    getSpiceManagerFromActivity());
        } else {
            mCompany.init(
                    null,
                    EntityChooserTextView.Type.COMPANY,
                    REQUEST_CODE_COMPANY,
                    1,
                    this,
                    getSpiceManagerFromActivity());
        }

        mPrimaryEmail = (EditText) getView().findViewById(R.id.primary_email);
        mPrimaryEmail.setText(mEmployee.getEmail());
        mPrimaryEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    TextView tv = (TextView) v;
                    mEmployee.setEmail(tv.getText().toString());
                }
            }
        });
        alternativeEmailsContainer = (LinearLayout) getView().findViewById(R.id.alternative_emails_container);
        alternativeEmailAdd = (TextView) getView().findViewById(R.id.alternative_emails_add);
        alternativeEmailAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlternateEmail alternateEmail = new AlternateEmail();
                // Appends a blank entry, then redraws, which adds an empty row for the user to
                // fill and reassigns the list to the employee.
                mAlternateEmails.add(alternateEmail);
                refreshAlternateEmails();
            }
        });
        // Copies the employee's emails into a separate list only on first build; a non-null list
        // means the view was rebuilt, so pending rows are redrawn as they are.
        if (mAlternateEmails == null) {
            mAlternateEmails = new ArrayList<>();
            if (mEmployee.getAlternateEmails() != null && mEmployee.getAlternateEmails().size() > 0) {
                mAlternateEmails.addAll(mEmployee.getAlternateEmails());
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
        // Addresses follow the same first-build rule as the alternate emails above.
        if (mAddresses == null) {
            mAddresses = new ArrayList<>();
            if (mEmployee.getAddresses() != null && mEmployee.getAddresses().size() > 0) {
                mAddresses.addAll(mEmployee.getAddresses());
                refreshBranches();
            }
        } else {
            refreshBranches();
        }

        mWebsite = (EditText) getView().findViewById(R.id.website);
        mWebsite.setText(mEmployee.getWebsite());
        mWebsite.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    TextView tv = (TextView) v;
                    mEmployee.setWebsite(tv.getText().toString());
                }
            }
        });
        mMobile = (EditText) getView().findViewById(R.id.mobile);
        mMobile.setText(mEmployee.getMobile());
        mMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    TextView tv = (TextView) v;
                    mEmployee.setMobile(tv.getText().toString());
                }
            }
        });
        mMailingListView =
                (EditRemovableItemView<MailingList>) getView().findViewById(R.id.mailing_list_view);
        // Binds the employee's current mailing lists against `mSystemMailingLists` from the base
        // class.
        mMailingListView.bind(mEmployee.getRelatedMailingLists(), mSystemMailingLists);
        mMailingListView.setRemovableItemUpdateListener(
                new EditRemovableItemView.RemovableItemUpdateListener() {
                    @Override
                    public void onTagsUpdated(List newItems) {
                        // The cast requires the listener to pass an ArrayList; any other List type
                        // throws ClassCastException.
                        mEmployee.setRelatedMailingLists((ArrayList<MailingList>) newItems);
                    }
                });
    }

    /**
     * Rebuilds the address rows from scratch and shows only entries not flagged as deleted. Each
     * row gets its index in the full list, so for [A deleted, B] the single row for B gets index
     * 1. Flagged entries stay in the list and are reassigned to the employee, so they still reach
     * the employee marked for deletion.
     */
    private void refreshBranches() {
        branchesContainer.removeAllViews();
        for (int i = 0; i < mAddresses.size(); i++) {
            final Address addr = mAddresses.get(i);
            if (!addr.isDelete()) {
                AddressRemovable removable = new AddressRemovable(getActivity(), i, addr, mCountries);
                removable.setRemovableItemViewListener(new AddressRemovable.RemovableItemViewListener() {
                    @Override
                    public void removeIconClicked(Address addr) {
                        // Flags the address instead of removing it from the list, so the indexes
                        // given to rows stay stable and the deletion stays recorded on the
                        // employee.
                        addr.setDelete(true);
                        refreshBranches();
                    }
                });
                branchesContainer.addView(removable);
            }
        }
        mEmployee.setAddresses(mAddresses);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for all three request codes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_COMPANY) {
                List<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                Company company;
                // Only the first selected entity is used; an empty selection gives a null company.
                if (selectedEntities.size() > 0) {
                    ArrayList<Company> companies = new ArrayList<>();
                    company = new Company(selectedEntities.get(0).getEntityID(),
                                            selectedEntities.get(0).getName());
                } else {
                    company = null;
                }
                // An existing first branch is changed in place; a null company leaves it
                // untouched, so clearing the selection does not remove the current company.
                if (mEmployee.getRelatedBranches() != null && mEmployee.getRelatedBranches().size() > 0) {
                    Branch mainBranch = mEmployee.getRelatedBranches().get(0);
                    if (company != null) {
                        mainBranch.setEntityID(company.getEntityID());
                        mainBranch.setCompanyName(company.getName());
                    }
                } else if (company != null) {
                    // With no branches yet, a selected company becomes a new one-element branch
                    // list.
                    Branch mainBranch = new Branch(company.getEntityID(), company.getName());
                    List<Branch> branches = new ArrayList<>();
                    branches.add(mainBranch);
                    mEmployee.setRelatedBranches(branches);
                }

            } else if (requestCode == REQUEST_CODE_PHOTO_CAPTURE) {
                photoChooserView.displayCapturedImage();
            } else if (requestCode == REQUEST_CODE_PHOTO_CHOOSE) {
                // The gallery result's data URI is what the chooser loads.
                photoChooserView.displayChosenImage(data.getData());
            }
        }
    }

    /**
     * Clearing focus runs each text field's focus listener with `hasFocus` false, which commits
     * its text before the photo state is copied into the employee.
     */
    @Override
    public void removeFocusFromViews() {
        mFirstName.clearFocus();
        mLastName.clearFocus();
        mWebsite.clearFocus();
        mMobile.clearFocus();
        mPrimaryEmail.clearFocus();
        mEmployee.initFromPhotoChooserView(photoChooserView);
    }

    /**
     * Works like `refreshBranches`: every row is rebuilt, only entries not flagged as deleted get
     * a row, and the whole list, deleted entries included, is reassigned to the employee.
     */
    private void refreshAlternateEmails() {
        alternativeEmailsContainer.removeAllViews();

        for (int i = 0; i < mAlternateEmails.size(); i++) {
            final AlternateEmail alternateEmail = mAlternateEmails.get(i);
            if (!alternateEmail.isDelete()) {
                EmailAddressRemovable removable = new EmailAddressRemovable(getActivity(), i, alternateEmail);
                removable.setRemovableItemViewListener(new EmailAddressRemovable.RemovableItemViewListener() {
                    @Override
                    public void removeIconClicked(AlternateEmail alternateEmail) {
                        alternateEmail.setDelete(true);
                        // Besides flagging it, the removed entry's address is set to an empty
                        // string.
                        alternateEmail.setEmail("");
                        refreshAlternateEmails();
                    }
                });
                alternativeEmailsContainer.addView(removable);
            }
        }
        mEmployee.setAlternateEmails(mAlternateEmails);
    }

    /**
     * The chooser starts the camera with this code, and `onActivityResult` matches the result
     * against the same constant.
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
        // Uses the child fragment manager, so any fragments the chooser shows are nested under
        // this fragment.
        return getChildFragmentManager();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Copies the chooser's current photo state into the employee before the base class saves
        // state, so `initUIComponents` can restore it by choose mode.
        mEmployee.initFromPhotoChooserView(photoChooserView);
        super.onSaveInstanceState(outState);
    }
}
