/*
 * Shows a grid of record types for creating a new item under an optional parent: an entry, a lead,
 * an entity or a mix of these, passed in the fragment arguments. Most cells dismiss the grid and
 * start the matching add/edit screen with the parents as extras. The timesheet cell first asks for
 * manual or timer through a choice dialog, and the photo cell opens an image picker as a child
 * dialog. Photo results come back to onActivityResult, where the image is read from disk,
 * JPEG-compressed, Base64-encoded and sent as a document request on the SpiceManager started in
 * onStart. A progress dialog covers the upload until the listener ends it with a toast or an error
 * dialog.
 */
package com.weldenix.activity.widgets;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.ActivityIconAdapter;
import com.weldenix.activity.controllers.NoteAddEditActivity;
import com.weldenix.activity.controllers.cases.edit.CaseAddEditActivity;
import com.weldenix.activity.controllers.discussions.DiscussionAddEditActivity;
import com.weldenix.activity.controllers.events.edit.EventAddEditActivity;
import com.weldenix.activity.controllers.expenses.edit.ExpenseAddEditActivity;
import com.weldenix.activity.controllers.leads.edit.LeadAddEditActivity;
import com.weldenix.activity.controllers.projects.edit.ProjectAddEditActivity;
import com.weldenix.activity.controllers.tasks.edit.TaskAddEditActivity;
import com.weldenix.activity.controllers.timesheets.edit.TimesheetAddEditActivity;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.Document;
import com.weldenix.activity.network.requests.SetDocumentRequest;
import com.weldenix.activity.presentation.dialogs.ErrorDialogFragment;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.dialogs.ProgressDialogFragment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class GridViewDialogFragment extends DialogFragment {
    public static final String ARGS_FRAG_PARENT_ID = "parentid";
    /**
     * The click handler compares the ITEM_* values with the grid position, so they must follow the
     * order in which ActivityIconAdapter lists its cells.
     */
    private static final int ITEM_DISCUSSION  = 0;
    private static final int ITEM_NOTE = 1;
    private static final int ITEM_PHOTO = 2;
    private static final int ITEM_EVENT = 3;
    private static final int ITEM_LEAD = 4;
    private static final int ITEM_PROJECT = 5;
    private static final int ITEM_CASE = 6;
    private static final int ITEM_TASK = 7;
    private static final int ITEM_TIMESHEET = 8;
    private static final int ITEM_EXPENSE = 9;
    private static final String TAG = "GridViewDialogFragment";
    /**
     * These request codes are handed to ImagePickerDialog, which starts its activities through its
     * parent fragment, so results with these codes arrive in this class's onActivityResult.
     */
    public static final int REQUEST_CODE_PHOTO_CAPTURE = 10;
    public static final int REQUEST_CODE_PHOTO_CHOOSE = 11;
    /**
     * These are the indexes of the two timesheet choices, which the click handler adds manual
     * first and timer second; the listener maps them to timesheet-type extras 1 and 2.
     */
    public static final int   TIMESHEET_MANUAL      = 0;
    public static final int   TIMESHEET_AUTO        = 1;

    /**
     * The parent objects are read back from the arguments in onCreateView, and any of them may be
     * null. They decide the extras of launched screens and which parent an uploaded photo is
     * attached to.
     */
    private EntrySearchResponse mEntry;
    private LeadResponse        mParentLead;
    private Entity              mEntity;
    /**
     * Holds the path of the last captured or chosen photo and is set just before that photo is
     * uploaded.
     */
    private String mCurrentPhotoPath;
    /**
     * Kept so onActivityResult can ask the picker for the file the camera wrote into; it is null
     * until the photo cell is tapped.
     */
    private ImagePickerDialog mImagePickerDialog;
    /**
     * Created with the fragment, started in onStart and stopped in onStop; photo uploads are
     * executed through it.
     */
    private SpiceManager                mSpiceManager = new SpiceManager(RestService.class);
    private ErrorDialogFragment         mErrorDialogFragment;
    private ProgressDialogFragment                    mProgressDialogFragment;
    /**
     * Set on the timesheet choice dialog, and set again in onCreateView on one recreated with the
     * activity, which cannot keep it.
     */
    private final ImmediateChoiceDialogFragment.OnItemClickListener<String> mTimesheetTypeListener =
            new ImmediateChoiceDialogFragment.OnItemClickListener<String>() {

                @Override
                public void OnItemSelected(int index) {
                    Intent addTimesheetIntent = new Intent(
                            GridViewDialogFragment.this.getActivity(),
                            TimesheetAddEditActivity.class);

                    // Index 0 adds timesheet-type 1 and index 1 adds 2; any other index launches
                    // the screen without that extra.
                    switch (index) {
                        case TIMESHEET_MANUAL:
                            addTimesheetIntent.putExtra(
                                    "timesheet-type",
                                    1);
                            break;
                        case TIMESHEET_AUTO:
                            addTimesheetIntent.putExtra(
                                    "timesheet-type",
                                    2);
                            break;
                    }

                    // The launch goes through this fragment's startActivityForResult, so the
                    // result returns to this fragment rather than to the activity.
                    prepareAndLaunchIntent(addTimesheetIntent);
                }
            };
    /**
     * Each factory stores only the parents it is given, under the keys read in onCreateView, so
     * the other fields stay null; this no-argument form sets no arguments at all.
     */
    public static GridViewDialogFragment newInstance() {
        return new GridViewDialogFragment();
    }

    public static GridViewDialogFragment newInstance(EntrySearchResponse entry) {
        GridViewDialogFragment fragment = new GridViewDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("parent_entry", entry);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static GridViewDialogFragment newInstance(LeadResponse lead) {
        GridViewDialogFragment fragment = new GridViewDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("args_lead_parent", lead);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static GridViewDialogFragment newInstance(EntrySearchResponse entry,
                                                     Entity entity) {
        GridViewDialogFragment fragment = new GridViewDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("args_parent_entity", entity);
        bundle.putParcelable("parent_entry", entry);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static GridViewDialogFragment newInstance(Entity entity) {
        GridViewDialogFragment fragment = new GridViewDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("args_parent_entity", entity);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static GridViewDialogFragment newInstance(EntrySearchResponse entry,
                                                     LeadResponse lead) {
        GridViewDialogFragment fragment = new GridViewDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("parent_entry", entry);
        bundle.putParcelable("args_lead_parent", lead);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static GridViewDialogFragment newInstance(EntrySearchResponse entry,
                                                     LeadResponse lead,
                                                     Entity entity) {
        GridViewDialogFragment fragment = new GridViewDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("parent_entry", entry);
        bundle.putParcelable("args_lead_parent", lead);
        bundle.putParcelable("args_parent_entity", entity);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onStart() {
        if(!mSpiceManager.isStarted()) {
            mSpiceManager.start(getActivity());
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if(mSpiceManager.isStarted()) {
            mSpiceManager.shouldStop();
        }
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parents are reloaded from the arguments on every view creation, and the arguments
        // survive recreation, so the fields are filled again after the activity is rebuilt.
        if (getArguments() != null) {
            mEntry = (EntrySearchResponse) getArguments().getParcelable("parent_entry");
            mParentLead = (LeadResponse) getArguments().getParcelable("args_lead_parent");
            mEntity = (Entity) getArguments().getParcelable("args_parent_entity");
        }
        // A timesheet choice dialog restored by the system has lost its listener, because the
        // listener is not saved in its state. Finding it by the tag used in show() and reattaching
        // mTimesheetTypeListener keeps a pick working after recreation.
        Fragment choice = getActivity().getSupportFragmentManager().findFragmentByTag("singlechoice-fragment-dialog");
        if (choice instanceof ImmediateChoiceDialogFragment) {
            ((ImmediateChoiceDialogFragment<String>) choice).setOnItemClickListener(mTimesheetTypeListener);
        }
        // request a window without the title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.add_activity, container, false);
        GridView grid = (GridView) rootView.findViewById(R.id.add_entry);
        ActivityIconAdapter adapter = new ActivityIconAdapter(getActivity());
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new GridView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = null;
                // Discussion, note, event, project, case, task, lead and expense set an intent;
                // timesheet and photo open a second dialog and leave the intent null.
                switch (position) {

                    case ITEM_DISCUSSION:
                        intent = new Intent(GridViewDialogFragment.this.getActivity(), DiscussionAddEditActivity.class);
                        break;

                    case ITEM_NOTE:
                        intent = new Intent(GridViewDialogFragment.this.getActivity(), NoteAddEditActivity.class);
                        break;

                    case ITEM_EVENT:
                        intent = new Intent(GridViewDialogFragment.this.getActivity(), EventAddEditActivity.class);
                        break;

                    case ITEM_PROJECT:
                        intent = new Intent(GridViewDialogFragment.this.getActivity(), ProjectAddEditActivity.class);
                        break;

                    case ITEM_CASE:
                        intent = new Intent(GridViewDialogFragment.this.getActivity(), CaseAddEditActivity.class);
                        break;

                    case ITEM_TASK:
                        intent = new Intent(GridViewDialogFragment.this.getActivity(), TaskAddEditActivity.class);
                        break;

                    case ITEM_LEAD:
                        intent = new Intent(GridViewDialogFragment.this.getActivity(), LeadAddEditActivity.class);
                        break;

                    case ITEM_TIMESHEET:

                        // The choice dialog is shown on the activity's fragment manager under the
                        // tag onCreateView looks for. Its list order, manual then timer, fixes
                        // which index means which timesheet type.
                        ImmediateChoiceDialogFragment<String> immediateChoiceFrag =
                                ImmediateChoiceDialogFragment.newInstance("Select Tags");
                        List<String> timesheetQuickadd = new ArrayList<String>();
                        timesheetQuickadd.add(getString(R.string.new_timesheet_type_manual));
                        timesheetQuickadd.add(getString(R.string.new_timesheet_type_timer));
                        immediateChoiceFrag.setSelectionItems(timesheetQuickadd);
                        immediateChoiceFrag.setOnItemClickListener(mTimesheetTypeListener);
                        immediateChoiceFrag.show(getActivity().getSupportFragmentManager(), "singlechoice-fragment-dialog");
                        break;

                    case ITEM_PHOTO:
                        // The picker goes on the child fragment manager so that its
                        // getParentFragment() is this fragment; the picker starts the camera or
                        // gallery from there, so the results arrive here.
                        mImagePickerDialog = ImagePickerDialog.newInstance(REQUEST_CODE_PHOTO_CAPTURE, REQUEST_CODE_PHOTO_CHOOSE);
                        mImagePickerDialog.show(getChildFragmentManager(), "photo-chooser");
                        break;

                    case ITEM_EXPENSE:
                        intent = new Intent(GridViewDialogFragment.this.getActivity(), ExpenseAddEditActivity.class);
                        break;

                }

                // Only the cells that launch a screen directly dismiss the grid; for timesheet and
                // photo the grid stays open while the second dialog is used.
                if (intent != null) {
                    dismiss();
                    prepareAndLaunchIntent(intent);
                }
            }
        });

        return rootView;
    }

    /**
     * Every launch passes primary key 0 and all three parents, nulls included, under the same keys
     * as the arguments, with request code Constants.REQUEST_EDIT_ITEM.
     */
    private void prepareAndLaunchIntent(Intent addIntent) {
        addIntent.putExtra("primary_key", 0);
        addIntent.putExtra("parent_entry", mEntry);
        addIntent.putExtra("args_lead_parent", mParentLead);
        addIntent.putExtra("args_parent_entity", mEntity);
        startActivityForResult(addIntent, Constants.REQUEST_EDIT_ITEM);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // When the activity has an action bar, the window's vertical offset is set to its height,
        // which moves the dialog down by that amount; otherwise the attributes are written back
        // unchanged.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        if (getActivity() != null && getActivity().getActionBar() != null) {
            params.y = getActivity().getActionBar().getHeight();
        }
        window.setAttributes(params);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled camera or gallery flow does nothing.
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == REQUEST_CODE_PHOTO_CAPTURE) {

                // The camera writes into the file the picker created, so the path comes from the
                // picker and not from the result intent; with no picker kept, the result is
                // ignored.
                if (mImagePickerDialog != null) {
                    mCurrentPhotoPath = mImagePickerDialog.getPhotoPath();
                    // A small 64×64 decode checks that the file holds a readable image before it
                    // is added to the gallery; the upload runs either way and decodes the file
                    // again itself.
                    Bitmap bitmap = ViewHelper.getImageBitmap(mCurrentPhotoPath, 64, 64);
                    if (bitmap != null) {
                        ViewHelper.addImageToGallery(mCurrentPhotoPath, getActivity());
                    }
                    savePhotoToServer(mCurrentPhotoPath);
                }

            } else if (requestCode == REQUEST_CODE_PHOTO_CHOOSE) {

                // The gallery returns a content URI, and its MediaStore DATA column gives the file
                // path that the upload needs.
                Uri imageUri = data.getData();
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                Cursor cursor =
                        getActivity().getContentResolver().query(imageUri, filePathColumn, null, null, null);
                boolean found = false;
                try {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    // found stays false when the query has no first row or lacks the DATA column,
                    // and then nothing is uploaded; the cursor is closed in either case.
                    if (cursor.moveToFirst() && columnIndex >= 0) {
                        mCurrentPhotoPath = cursor.getString(columnIndex);
                        found = true;
                    }
                } finally {
                    cursor.close();
                }
                if (found) {
                    savePhotoToServer(mCurrentPhotoPath);
                }
            }
        }
    }

    private void savePhotoToServer(String imagePath) {
        // The image is decoded at a requested 720×720 and compressed to JPEG at quality 80; the
        // size sent is the compressed byte count, not the length of the Base64 text.
        Bitmap bitmap = ViewHelper.getImageBitmap(imagePath, 720, 720);
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            byte[] byte_arr = stream.toByteArray();
            String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
            // The file name is the last path segment; for example, "/storage/DCIM/img_1.jpg" gives
            // "img_1.jpg".
            String[] imageNameSplit = imagePath.split("/");
            String imageName = imageNameSplit[imageNameSplit.length -1];
            Document doc = null;
            int eId = 0;
            int leadID = 0;

            // Parents are tried in the order entry, lead, entity. The lead is read only when
            // mEntry is null, so an entry with ID 0 plus a lead leaves both IDs at 0 and falls
            // through to the entity, or to the toast when there is no entity.
            if (mEntry != null) {
                 eId = mEntry.getEntryID();
            } else if (mParentLead != null) {
                leadID = mParentLead.getLeadID();
            }

            if (eId != 0) {
                doc = new Document(mEntry.getEntryID(),
                        stream.size(), imageName, image_str);
            } else if (leadID != 0) {
                // A lead or entity document carries entry ID 0 and is tied to its parent through
                // setLeadID or setRelation instead.
                doc = new Document(0,
                        stream.size(), imageName, image_str);
                doc.setLeadID(leadID);
            } else if (mEntity != null) {
                doc = new Document(0,
                        stream.size(), imageName, image_str);
                doc.setRelation(mEntity);
            }

            if (doc != null) {
                SetDocumentRequest  request = new SetDocumentRequest(doc);
                mSpiceManager.execute(request, new SetDocumentRequestListener("Photo Uploaded"));
                // The progress dialog is shown after the request is queued and is stored so the
                // listener can dismiss it when the request ends.
                mProgressDialogFragment = DialogUtil.showProgressDialog(getActivity());
            } else {
                Toast.makeText(getActivity(), "Unable to attach selected photo", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Passes request outcomes back to the enclosing fragment; the message given here is shown as a
     * toast on success.
     */
    private class SetDocumentRequestListener extends BasePendingRequestListener<Document> {
        private String mMessage;

        public SetDocumentRequestListener(String msg) {
            super(GridViewDialogFragment.this.getActivity());
            mMessage = msg;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            GridViewDialogFragment.this.handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Document doc) {
            GridViewDialogFragment.this.dismissProgressDialog();
            GridViewDialogFragment.this.finishScreenAndNotify(mMessage);
        }
    }

    /**
     * Closes the progress dialog and replaces any error dialog still showing with one for this
     * error. It then cancels all pending requests on the manager.
     */
    protected void handleRequestFailure(NetworkError networkError) {

        dismissProgressDialog();

        if (mErrorDialogFragment != null) {
            mErrorDialogFragment.dismiss();
        }

        mErrorDialogFragment = DialogUtil.showNetworkErrorDialog(networkError, getActivity());

        mSpiceManager.cancelAllRequests();

    }

    protected void dismissProgressDialog() {
        if (mProgressDialogFragment != null) {
            mProgressDialogFragment.dismiss();
        }
    }

    /**
     * Pops the top entry of the activity's back stack and then shows the message as a toast.
     */
    protected void finishScreenAndNotify(String message) {
        getActivity().getSupportFragmentManager().popBackStack();
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

}
