/*
 * Builds one expense record in memory, lets the user fill it in through form widgets and child
 * activities, and sends it to the server. onCreate creates the record with an owner, a quantity of
 * 1 and the disbursement flag. onViewCreated fills each widget from that record and wires edits
 * back into it; onActivityResult does the same for results from the pickers and the rich-text
 * editor, routed by request code. saveItem checks that a title is present and sends the record. If
 * a photo was picked, the success handler then uploads it as a document against the saved entry
 * before the screen closes.
 */
package com.weldenix.activity.controllers.quickadd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.controllers.BaseQuickaddFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.network.holders.Disbursement;
import com.weldenix.activity.network.holders.Document;
import com.weldenix.activity.network.requests.SetDisbursementRequest;
import com.weldenix.activity.network.requests.SetDocumentRequest;
import com.weldenix.activity.presentation.RichtextEditorActivity;
import com.weldenix.activity.presentation.models.NamedBitmap;
import com.weldenix.activity.presentation.views.PhotoChooserView;
import com.weldenix.activity.presentation.views.PhotoChooserViewDefault;
import com.weldenix.activity.presentation.views.PhotoChooserViewImpl;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.widgets.CurrencyInput;
import com.weldenix.activity.widgets.EntityChooserTextView;
import com.weldenix.activity.widgets.EntryChooserTextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

public class ExpenseQuickAdd extends BaseQuickaddFragment implements PhotoChooserViewImpl.PhotoChooserHost {

    @SuppressWarnings("unused")
    private static final String TAG = "ExpenseQuickAdd";

    /**
     * Request codes tell the results apart in onActivityResult, so each must be unique within this
     * fragment. Codes 1 and 2 go to the chooser widgets and code 3 goes to the description editor.
     */
    public static final int REQUEST_CODE_CLIENT = 1;
    public static final int REQUEST_CODE_ATTACHED_TO = 2;
    public static final int REQUEST_CODE_DESCRIPTION = 3;

    /**
     * The photo chooser reads these codes through getRequestCodeCapture and getRequestCodeChoose,
     * so its results come back here under these values.
     */
    public static final int REQUEST_CODE_PHOTO_CAPTURE = 4;
    public static final int REQUEST_CODE_PHOTO_CHOOSE = 5;

    private TextView mTitle;
    private TextView mDescription;

    private CurrencyInput mAmount;

    private EntityChooserTextView mClientChooser;
    private EntryChooserTextView mAttachedTo;

    private PhotoChooserView photoChooserView;

    /**
     * The one record shared by every handler below. Widgets are filled from it in onViewCreated,
     * and their changes are copied back into it.
     */
    private Disbursement mExpense;

    @Override
    protected int getTitleResId() {
        return R.string.expense_new;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_expenses;
    }

    @Override
    protected int getColorResId() {
        return R.color.finances_primary;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.quickadd_expense;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The record is created here, before onViewCreated runs, so the views can be filled from
        // it. savedInstanceState is not read, so a recreated fragment starts with a fresh record.
        mExpense = new Disbursement();
        mExpense.setOwner(new Employee(mEntityId));
        mExpense.setQty(1);
        mExpense.setFlag(EEntryFlags.Disbursement.getType());
    }

    @Override
    protected void saveItem() {
        // Clearing focus fires the title's focus listener, which copies the typed text into the
        // record's name. This way the check below sees the latest text even if the field still had
        // focus.
        mTitle.clearFocus();
        if (validateForm()) {
            saveToServer("Expense Saved");
        }else{
            // When the check fails, only an alert is shown and nothing is sent.
            Crouton.makeText(getActivity(), "Title is required", Style.ALERT).show();
        }
    }

    private void saveToServer(String message) {
        mExpense.prepareForServerTransfer();
        mExpense.setDateCreated(null);
        // The amount is not tracked while the user types. It is read from the widget only here, at
        // save time.
        mExpense.setPrice(mAmount.getNumericValue());
        // The dialog is kept in the base-class field so that either success listener can dismiss
        // it later.
        mProgressDialogFragment = DialogUtil.showProgressDialog(getActivity());
        SetDisbursementRequest request = new SetDisbursementRequest(mExpense);
        // The message travels with the listener so it can still be shown after an optional second
        // photo request.
        spiceManager.execute(request, new SetDisbursementRequestListener(message));
    }

    /**
     * This clears focus itself, so it also sees the current title when it is called on its own
     * rather than from saveItem.
     */
    public boolean validateForm() {
        mTitle.clearFocus();
        return !TextUtils.isEmpty(mExpense.getName());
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
        // A child fragment manager ties any fragments the photo chooser shows to this fragment's
        // lifecycle.
        return getChildFragmentManager();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setStatusBarColor(R.color.finances_darker);

        mTitle = (EditText) getView().findViewById(R.id.title);
        mTitle.setText(mExpense.getName());
        // This is the only place the title reaches the record: every focus change copies the text
        // into the name. Leaving the field empty also sets a required-field error.
        mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && TextUtils.isEmpty(mTitle.getText())) {
                    mTitle.setError(getResources().getString(R.string.required_field));
                }
                mExpense.setName(mTitle.getText().toString());
            }
        });
        // This only clears the error once text is present. It does not update the record's name.
        mTitle.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(mTitle.getText())) {
                    mTitle.setError(null);
                }
            }
        });

        mClientChooser = (EntityChooserTextView) getView().findViewById(R.id.client_chooser);
        // The chooser starts from the record's current relation and reports back under
        // REQUEST_CODE_CLIENT through this fragment.
        mClientChooser.init(mExpense.getRelation(), EntityChooserTextView.Type.EXTERNAL, 1, REQUEST_CODE_CLIENT, this, spiceManager);

        mAttachedTo = (EntryChooserTextView) getView().findViewById(R.id.attached_chooser);
        mAttachedTo.init(mExpense.getParentEntry(), REQUEST_CODE_ATTACHED_TO, this);

        mAmount = (CurrencyInput) getView().findViewById(R.id.amount);
        mAmount.setValue(mExpense.getPrice());

        mDescription = (TextView) getView().findViewById(R.id.description);
        // The description is stored as HTML and shown rendered. Tapping it opens the editor with
        // the current HTML under "edit_description", and the edited HTML comes back under the same
        // key.
        mDescription.setText(Html.fromHtml(mExpense.getDescriptionHtml()));
        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ExpenseQuickAdd.this.getActivity(), RichtextEditorActivity.class);
                i.putExtra("edit_description", mExpense.getDescriptionHtml());
                startActivityForResult(i, REQUEST_CODE_DESCRIPTION);
            }
        });

        // The view is given this fragment as its host so it can fetch the photo request codes and
        // the fragment manager.
        photoChooserView = (PhotoChooserViewDefault) getView().findViewById(R.id.photo_chooser);
        photoChooserView.setPhotoChooserHost(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not OK, such as a cancelled picker, are ignored, so the earlier values
        // stay in place.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_CLIENT) {
                // Only the first selected entity is kept. For example, picking [A, B] sets the
                // relation to A, and an empty list clears it.
                List<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                if (selectedEntities.size() > 0) {
                    mExpense.setRelation(selectedEntities.get(0));
                } else {
                    mExpense.setRelation(null);
                }
                mClientChooser.bind(mExpense.getRelation());
            } else if (requestCode == REQUEST_CODE_ATTACHED_TO) {
                EntrySearchResponse entry = data.getParcelableExtra("selection");
                // A null entry leaves the earlier parent unchanged. Otherwise both the ID and the
                // object are set, and the chooser displays the object.
                if (entry != null) {
                    mExpense.setEntryID_Parent(entry.EntryID);
                    mExpense.setParentEntry(entry);
                }
                mAttachedTo.bind(mExpense.getParentEntry());
            } else if (requestCode == REQUEST_CODE_DESCRIPTION) {
                String resultHtml = data.getStringExtra("edit_description");
                mExpense.setDescriptionHtml(resultHtml);
                mDescription.setText(Html.fromHtml(mExpense.getDescriptionHtml()));
            } else if (requestCode == REQUEST_CODE_PHOTO_CAPTURE) {
                // No data is read from the intent for a capture. The photo view shows the captured
                // image itself.
                photoChooserView.displayCapturedImage();
            } else if (requestCode == REQUEST_CODE_PHOTO_CHOOSE) {
                // For a chosen photo, the image URI comes from the result intent.
                photoChooserView.displayChosenImage(data.getData());
            }
        }
    }

    /**
     * Handles the second step, the photo upload. On success it closes the screen with the message
     * from the first step.
     */
    private class SetDocumentRequestListener extends BasePendingRequestListener<Document> {
        private String mMessage;

        public SetDocumentRequestListener(String message) {
            super(getActivity());
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            ExpenseQuickAdd.this.handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Document document) {
            dismissProgressDialog();
            finishScreenAndNotify(mMessage);
        }
    }

    /**
     * Handles the first step, the expense save. Its success path decides whether a photo upload
     * follows.
     */
    private class SetDisbursementRequestListener extends BasePendingRequestListener<Disbursement> {
        private String mMessage;

        public SetDisbursementRequestListener(String message) {
            super(getActivity());
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            ExpenseQuickAdd.this.handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Disbursement disbursement) {
            //if a photo was selected, send another request that saves the attached photo.
            NamedBitmap namedBitmap = photoChooserView.getNamedBitmap();
            // The document needs the entry ID returned by the server, so the upload can only start
            // here. The progress dialog stays open until the document listener finishes.
            if (namedBitmap != null && namedBitmap.getBitmap() != null) {

                photoChooserView.toggleImageVisibility(View.VISIBLE);
                SetDocumentRequest request = SetDocumentRequest.createFromNamedBitmap(namedBitmap, disbursement.getEntryID());
                spiceManager.execute(request, new SetDocumentRequestListener(mMessage));
            } else {
                // With no photo picked, the save is complete, so the screen closes right away.
                dismissProgressDialog();
                finishScreenAndNotify(mMessage);
            }
        }
    }
}
