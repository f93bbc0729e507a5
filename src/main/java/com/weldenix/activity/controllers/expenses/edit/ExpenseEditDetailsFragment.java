/*
 * Edits the main details of an expense held in the inherited mDisbursement model. initUIComponents
 * fills choosers, spinners, inputs and the photo chooser from the model once the view exists.
 * Chooser screens report back through onActivityResult, which writes each selection to the model
 * and rebinds the matching view. Typed values (date, price, unit, quantity, flags) reach the model
 * only when removeFocusFromViews runs. The photo choice is copied back by
 * savePhotoChooserViewToModel, both there and when instance state is saved.
 */
package com.weldenix.activity.controllers.expenses.edit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.data.network.EEntryUnit;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.presentation.models.BillingMode;
import com.weldenix.activity.presentation.models.TrackSupplierPaymentMode;
import com.weldenix.activity.presentation.presenters.DateTimeViewManager;
import com.weldenix.activity.presentation.views.PhotoChooserView;
import com.weldenix.activity.presentation.views.PhotoChooserViewImpl;
import com.weldenix.activity.widgets.CurrencyInput;
import com.weldenix.activity.widgets.DateChooserTextView;
import com.weldenix.activity.widgets.EntityChooserTextView;
import com.weldenix.activity.widgets.EntryChooserTextView;
import com.weldenix.activity.widgets.LeadChooserTextView;
import com.weldenix.activity.widgets.NetworkSpinner;
import com.weldenix.activity.widgets.TimeChooserTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Edit disbursement main screen.
 * <p>
 * Inflates a layout which contains choosers, spinners and a photo chooser, and
 * handles the activity results delivered by the chooser screens.
 * </p>
 */
public class ExpenseEditDetailsFragment extends ExpenseBaseEditFragment
		implements EditFormFragment, PhotoChooserViewImpl.PhotoChooserHost {
	private static final String TAG = "ExpenseEditDetailsFragment";

	// Activity results
	public static final int REQUEST_CODE_OWNER = 0;
	/**
	 * Request codes tell onActivityResult which chooser a result came from, so each code must stay
	 * distinct from the others, including the photo codes below.
	 */
	public static final int REQUEST_CODE_LEAD = 1;
	private static final int REQUEST_CODE_CONTACT = 2;
	private static final int REQUEST_CODE_ATTACHED_TO = 3;
	private static final int REQUEST_CODE_PURCHASED_FROM = 4;

	// Image capture when the user wants to take a photo
	public static final int REQUEST_CODE_PHOTO_CAPTURE = 5;
	/**
	 * The photo codes are handed to PhotoChooserView through getRequestCodeCapture and
	 * getRequestCodeChoose, and onActivityResult routes their results back to that view.
	 */
	public static final int REQUEST_CODE_PHOTO_CHOOSE = 6;

	/**
	 * View fields are looked up in initUIComponents and stay null until onViewCreated has run.
	 */
	private EntityChooserTextView mCreatedBy;
	private LeadChooserTextView mLeadText;
	private EntityChooserTextView mContact;
	private EntryChooserTextView mAttachedTo;
	private DateTimeViewManager mDateTimeViewManagerCreated;
	private CurrencyInput mUnitPrice;
	private NetworkSpinner mUnitValueSpinner;
	private EditText mQty;
	private EntityChooserTextView mPurchasedFrom;
	private NetworkSpinner mBillingModeSpinner;
	private NetworkSpinner mSupplierSpinner;

	/**
	 * Keeps the current photo choice between requests; savePhotoChooserViewToModel reads its mode,
	 * URI, captured image and named bitmap.
	 */
	private PhotoChooserView photoChooserView;

	/**
	 * System call for inflating the fragment. Loads the layout xml.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.expense_edit_details, container, false);
	}

	/**
	 * Event bound to the completion of the onCreateView() method, following
	 * inflation of the layout.
	 *
	 * Call initUIComponents.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// getView() is non-null only after onCreateView has returned, so the lookups in
		// initUIComponents must run here and not earlier.
		initUIComponents();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The photo state is pushed onto the model before the base class saves its state.
		savePhotoChooserViewToModel();

		super.onSaveInstanceState(outState);
	}

	/**
	 * Sets up the UI components and populates them from the disbursement.
	 */
	private void initUIComponents() {
		// Each entity chooser is given the model's current value, a chooser type and its request
		// code, and onActivityResult sends the selection back to the chooser's bind method.
		mCreatedBy = (EntityChooserTextView) getView().findViewById(R.id.createdby_chooser);
		mCreatedBy.init(mDisbursement.getOwner(), EntityChooserTextView.Type.INTERNAL,
				1,
				REQUEST_CODE_OWNER, this, getSpiceManagerFromActivity());

		// Unlike the entity choosers, no request code is passed in this call.
		mLeadText = (LeadChooserTextView) getView().findViewById(R.id.lead_chooser);
		mLeadText.init(mDisbursement.getLeadObject(), 1,
				this);

		mContact = (EntityChooserTextView) getView().findViewById(R.id.contact_chooser);
		mContact.init(mDisbursement.getRelation(), EntityChooserTextView.Type.EXTERNAL,
				1,
				REQUEST_CODE_CONTACT, this, getSpiceManagerFromActivity());

		mAttachedTo = (EntryChooserTextView) getView().findViewById(R.id.attached_chooser);
		mAttachedTo.init(mDisbursement.getParentEntry(), REQUEST_CODE_ATTACHED_TO, this);
		DateChooserTextView dateView = (DateChooserTextView) getView().findViewById(
				R.id.created_date);
		TimeChooserTextView timeView = (TimeChooserTextView) getView().findViewById(
				R.id.created_time);
		// The manager pairs the date and time views, starting from the model's created date
		// string; removeFocusFromViews reads it back with getServerDateDisplay.
		mDateTimeViewManagerCreated = new DateTimeViewManager(dateView, timeView,
				mDisbursement.getDateCreatedString(), this);

		mUnitPrice = (CurrencyInput) getView().findViewById(R.id.amount_unit_price);
		mUnitPrice.setValue(mDisbursement.getPrice());

		mUnitValueSpinner = (NetworkSpinner) getView().findViewById(R.id.amount_unit_value);
		// Every EEntryUnit value is offered, with the model's unit preselected.
		mUnitValueSpinner.bind(mDisbursement.getUnit(), Arrays.asList(EEntryUnit.values()));

		mQty = (EditText) getView().findViewById(R.id.amount_qty);
		// The quantity is shown as text and parsed back to an int in removeFocusFromViews.
		mQty.setText(String.valueOf(mDisbursement.getQty()));

		mPurchasedFrom = (EntityChooserTextView) getView().findViewById(
				R.id.purchasedfrom_chooser);
		mPurchasedFrom.init(mDisbursement.getSupplier(),
				EntityChooserTextView.Type.ALL,
				1,
				REQUEST_CODE_PURCHASED_FROM, this, getSpiceManagerFromActivity());

		mBillingModeSpinner = (NetworkSpinner) getView().findViewById(R.id.billing_mode_spinner);
		// Two modes are offered: id 0 for off and the Billable flag type for on.
		// removeFocusFromViews unsets the flag for id 0 and sets the selected id otherwise.
		List<BillingMode> billingModes = new ArrayList<BillingMode>();
		billingModes.add(new BillingMode(0, getString(R.string.billing_mode_off)));
		billingModes.add(new BillingMode(EEntryFlags.Billable.getType(), getString(R.string.billing_mode_on)));
		mBillingModeSpinner.bind(mDisbursement.mirrorIfFlagSet(EEntryFlags.Billable.getType()), billingModes);

		mSupplierSpinner = (NetworkSpinner) getView().findViewById(R.id.supplier_spinner);
		// Same two-item off/on scheme as billing, keyed on the TrackSupplierPayments flag type.
		List<TrackSupplierPaymentMode> trackSupplierPaymentModes = new ArrayList<TrackSupplierPaymentMode>();
		trackSupplierPaymentModes.add(new TrackSupplierPaymentMode(0,
				getString(R.string.supplier_track_payment_off)));
		trackSupplierPaymentModes.add(new TrackSupplierPaymentMode(
				EEntryFlags.TrackSupplierPayments.getType(),
				getString(R.string.supplier_track_payment_on)));
		mSupplierSpinner.bind(
				mDisbursement.mirrorIfFlagSet(EEntryFlags.TrackSupplierPayments.getType()),
				trackSupplierPaymentModes);

		photoChooserView = (PhotoChooserView) getView().findViewById(R.id.photo_chooser);
		// The host supplies the view with its request codes and the fragment manager for its
		// chooser.
		photoChooserView.setPhotoChooserHost(this);

		// Choose mode 1: captured image
		if (mDisbursement.getChooseMode() == 1
				&& mDisbursement.getCapturedImage() != null) {
			photoChooserView.setCapturedImage(mDisbursement.getCapturedImage());
		}

		// Choose mode 2: image picked by uri
		if (mDisbursement.getChooseMode() == 2
				&& mDisbursement.getPhotoUri() != null) {
			photoChooserView.setPhotoUri(mDisbursement.getPhotoUri());
		}

		// Shows whichever image was restored above; if neither branch matched, no image is set on
		// the view first.
		photoChooserView.displayImage();
	}

	/**
	 * Receives the selections made in the chooser screens and the photo
	 * capture or pick results, and updates the model and the views.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results leave both the model and the views untouched.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		if (requestCode == REQUEST_CODE_LEAD) {
			// The model's lead is cleared before the selection is applied, so a null extra leaves
			// no lead object and a lead ID of 0.
			LeadResponse leadResponse = data.getParcelableExtra("selection");

			mDisbursement.setLeadID(0);
			mDisbursement.setLeadObject(null);

			if (leadResponse != null) {
				mDisbursement.setLeadObject(leadResponse);
				mDisbursement.setLeadID(leadResponse.getLeadID());
			}

			// The view is rebound even when the selection is null, so a cleared lead is also
			// cleared on screen.
			mLeadText.bind(leadResponse);
		} else
			if (requestCode == REQUEST_CODE_OWNER) {
			// Handle result of 'created by' entity.
			List<Entity> selectedEntities = data
					.getParcelableArrayListExtra("selection");

			// Only the first selected entity is kept; for example, with two selected only index 0
			// becomes the owner, and an empty list clears it.
			if (selectedEntities.size() > 0) {
				mDisbursement.setOwner(selectedEntities.get(0));
			} else {
				mDisbursement.setOwner(null);
			}

			mCreatedBy.bind(mDisbursement.getOwner());
		} else
			if (requestCode == REQUEST_CODE_CONTACT) {
			// Handle result of 'contact' entity.
			List<Entity> selectedEntities = data
					.getParcelableArrayListExtra("selection");

			if (selectedEntities.size() > 0) {
				mDisbursement.setRelation(selectedEntities.get(0));
			} else {
				mDisbursement.setRelation(null);
			}

			mContact.bind(mDisbursement.getRelation());
		} else
			if (requestCode == REQUEST_CODE_PURCHASED_FROM) {
			List<Entity> selectedEntities = data
					.getParcelableArrayListExtra("selection");

			if (selectedEntities.size() > 0) {
				mDisbursement.setSupplier(selectedEntities.get(0));
			} else {
				mDisbursement.setSupplier(null);
			}

			mPurchasedFrom.bind(mDisbursement.getSupplier());
		} else
			if (requestCode == REQUEST_CODE_ATTACHED_TO) {
			EntrySearchResponse entry = data
					.getParcelableExtra("selection");

			// Like the lead, a null entry clears the model's parent, with ID 0 standing for no
			// parent.
			mDisbursement.setEntryID_Parent(0);
			mDisbursement.setParentEntry(null);

			if (entry != null) {
				mDisbursement.setEntryID_Parent(entry.EntryID);
				mDisbursement.setParentEntry(entry);
			}

			mAttachedTo.bind(entry);
		} else
			if (requestCode == REQUEST_CODE_PHOTO_CAPTURE) {
			// The captured image is shown by the view itself; no data is read from the result
			// intent.
			photoChooserView.displayCapturedImage();
		} else
			if (requestCode == REQUEST_CODE_PHOTO_CHOOSE) {
			// The picked image's URI is the intent's data.
			photoChooserView.displayChosenImage(data.getData());
		}
	}

	/**
	 * Copies the values shown in the views onto the disbursement model.
	 */
	@Override
	public void removeFocusFromViews() {
		// Ensure the information is set on the model
		mDisbursement.setDateCreated(mDateTimeViewManagerCreated.getServerDateDisplay());
		// The price is stored as the currency input's numeric value, and the unit as the id of the
		// spinner's selected item.
		mDisbursement.setPrice(mUnitPrice.getNumericValue());
		mDisbursement.setUnit(mUnitValueSpinner.getIdentifiableId());
		// Quantity text must parse as an int; empty or non-numeric text keeps the model's current
		// quantity.
		try {
			// For example, "12" sets the quantity to 12, while "3.5" throws and leaves it
			// unchanged.
			mDisbursement.setQty(Integer.parseInt(mQty.getText().toString()));
		} catch (NumberFormatException e) {
			// Keep the quantity already held by the model.
		}
		// With the list built in initUIComponents, id 0 unsets Billable, and the other item's id
		// is the Billable type, which is passed to setFlag.
		if (mBillingModeSpinner.getIdentifiableId() == 0) {
			mDisbursement.unsetFlag(EEntryFlags.Billable.getType());
		} else {
			mDisbursement.setFlag(mBillingModeSpinner.getIdentifiableId());
		}
		if (mSupplierSpinner.getIdentifiableId() == 0) {
			mDisbursement.unsetFlag(EEntryFlags.TrackSupplierPayments.getType());
		} else {
			mDisbursement.setFlag(mSupplierSpinner.getIdentifiableId());
		}

		// The photo choice is saved here as well, so the model is complete when the form is
		// submitted and not only on state save.
		savePhotoChooserViewToModel();
	}

	/**
	 * Copies the chooser's mode onto the model. Mode 2 stores the URI and mode 1 the captured
	 * image; any other mode stores neither. The named bitmap is copied in every mode.
	 */
	private void savePhotoChooserViewToModel() {
		mDisbursement.setChooseMode(photoChooserView.getChooseMode());

		if (photoChooserView.getChooseMode() == 2) {
			mDisbursement.setPhotoUri(photoChooserView.getPhotoUri());
		} else if (photoChooserView.getChooseMode() == 1) {
			mDisbursement.setCapturedImage(photoChooserView.getCapturedImage());
		}

		mDisbursement.setNamedBitmap(photoChooserView.getNamedBitmap());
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
		// The child fragment manager keeps the photo chooser's fragments nested inside this
		// fragment.
		return getChildFragmentManager();
	}
}
