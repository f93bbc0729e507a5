/*
 * Builds an editable form of custom fields inside a GridLayout and writes each edit back to the
 * matching CustomField in mCustomFields, looked up by field id. Subclasses supply the field list,
 * ids, group mask and field type; when no list is supplied, onStart fetches one through the
 * SpiceManager, and the response redraws the grid. Fields are bucketed by group, sorted by their
 * order in the group, and drawn as a label plus a type-specific editor. Pickers, selection
 * activities and photo or file choosers report back through dialog callbacks or onActivityResult,
 * with mFieldId or an "echo" extra naming the field. File and image uploads are sent as Base64
 * Document requests when mId is non-zero and queued on a HostDocumentUploader activity otherwise;
 * the host also keeps the upload details, so onStart can rejoin an upload still running.
 */
package com.weldenix.activity.controllers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.selectors.AttachedToSelectionActivity;
import com.weldenix.activity.controllers.selectors.EntitySelectionActivity;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.EEntityFlags;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.Group;
import com.weldenix.activity.models.LabelItem;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.Document;
import com.weldenix.activity.network.requests.CustomFieldsRequest;
import com.weldenix.activity.network.requests.EntityRequest;
import com.weldenix.activity.network.requests.EntryRequest;
import com.weldenix.activity.network.requests.ImageRequest;
import com.weldenix.activity.network.requests.SetDocumentRequest;
import com.weldenix.activity.presentation.models.NamedBitmap;
import com.weldenix.activity.presentation.views.PhotoChooserViewImpl;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.DevLogger;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.util.FileUtils;
import com.weldenix.activity.util.ImageUtils;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.DatePickerFragment;
import com.weldenix.activity.widgets.ImagePickerDialog;
import com.weldenix.activity.widgets.MultiChoiceDialogFragment;
import com.weldenix.activity.widgets.SingleChoiceDialogFragment;
import com.weldenix.activity.widgets.TimePickerFragment;
import com.weldenix.activity.widgets.TypefaceCache;
import com.weldenix.activity.widgets.WeldenixEditText;
import com.weldenix.activity.widgets.WeldenixTextView;
import com.weldenix.activity.widgets.dialogs.ProgressDialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Abstract base for edit screens that show custom fields; it acts as PhotoChooserHost, so image
 * fields can route camera and gallery results back through this fragment's onActivityResult.
 */
public abstract class EditCustomFieldsBaseFragment extends BaseFragment implements EditFormFragment,
        PhotoChooserViewImpl.PhotoChooserHost {

    private static final String TAG = EditCustomFieldsBaseFragment.class.getSimpleName();
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; codes 3 and 4 are
     * handed to PhotoChooserViewImpl through getRequestCodeCapture and getRequestCodeChoose, so
     * photo results come back here.
     */
    public static final int REQUEST_CODE_TEXT = 1;
    public static final int REQUEST_IMAGE_CAPTURE = 2;
    public static final int REQUEST_CODE_PHOTO_CAPTURE = 3;
    public static final int REQUEST_CODE_PHOTO_CHOOSE = 4;
    public static final int REQUEST_CONTACT = 5;
    public static final int REQUEST_OBJECT = 6;
    public static final int REQUEST_FILE_UPLOAD = 7;

    /**
     * Set in onViewCreated; value views are tagged with their field id, so later callbacks find
     * them with findViewWithTag on this grid.
     */
    protected GridLayout gridLayout;
    /**
     * Every edit handler writes into the CustomField objects of this list, found by id;
     * CustomFieldRequestListener replaces the whole list when the server answers.
     */
    protected List<CustomField> mCustomFields;

    /**
     * Zero makes onCreate fall back to getEntityId for mId, and makes CustomFieldRequestListener
     * move each fetched field id into FieldID_CopiedFrom and set the id to 0.
     */
    protected abstract int getEntryId();

    protected abstract int getEntityId();

    /**
     * Bit mask ANDed with each group's type in shouldGroupAppearInEntryType; a group is shown only
     * if the two masks share at least one bit.
     */
    protected abstract int getEntryGroupType();

    /**
     * Group id to the fields drawn under that group; a field whose groups match more than once is
     * added to each of those lists. Emptied in onPause.
     */
    private SparseArray<List<CustomField>> cfMap;
    /**
     * Group id to the title drawn above that group's fields; filled alongside cfMap and cleared
     * with it.
     */
    private SparseArray<String> groupNames;
    /**
     * Field id to the photo chooser of an image field; the map object comes from the subclass and
     * is filled by the image overload of addValues.
     */
    private SparseArray<PhotoChooserViewImpl> bitmapPathReference;

    /**
     * Called once, in onCreate; the returned map is used directly as bitmapPathReference rather
     * than being copied.
     */
    protected abstract SparseArray<PhotoChooserViewImpl> getBitmapPathReferenceObject();

    /**
     * Passed to CustomFieldsRequest when this fragment has to fetch the field definitions itself.
     */
    protected abstract String getCustomFieldType();

    /**
     * A null result makes onStart request the field list from the server; a non-null list is drawn
     * as given.
     */
    protected abstract List<CustomField> getCustomFields();

    /**
     * Hook run after a server response has been stored in mCustomFields and before the grid is
     * redrawn from it.
     */
    protected abstract void setEntryCustomField();

    /**
     * Id of the field whose file or photo chooser was opened last; set on click and read in
     * onActivityResult, because those results carry no field id.
     */
    private int mFieldId;
    /**
     * Entry id when non-zero, otherwise entity id; used as the owner id of uploaded documents, and
     * zero means uploads are queued on the host instead of sent.
     */
    private int mId;

    /**
     * Contact field id to the Entity objects loaded so far for that field, filled by
     * GetEntityRequestListener.
     */
    private SparseArray<ArrayList<Entity>> mFieldToContactsList;
    /**
     * Contact field id to the number of entity responses still expected; starts at the count of
     * ids in the field value and drops by one per response.
     */
    private SparseIntArray mFieldToContactsSizeCount;
    /**
     * Progress dialog shown during an upload; may be null after the fragment is recreated, in
     * which case dismissUploadDialog looks it up by tag.
     */
    private ProgressDialogFragment mProgressDialogFragment;
    /**
     * One RoboSpice manager for all requests of this fragment; it is started in onStart and asked
     * to stop in onStop.
     */
    protected final SpiceManager spiceManager = new SpiceManager(RestService.class);
    private ImagePickerDialog mImagePickerDialog;

    /**
     * Prefix of the cache key of every upload request; the same prefix is used to rejoin a pending
     * upload in onStart and to read a finished one in removeFocusFromViews.
     */
    private static final String FILE_UPLOAD_CACHE_KEY = "upload-file-request";

    @Override
    public void onStart() {
        super.onStart();
        // The manager may still be running from an earlier start, so it is only started when
        // isStarted reports false.
        if (!spiceManager.isStarted()) {
            spiceManager.start(getActivity());
        }
        // The host activity stores the field, entry, name and length of the last upload;
        // rebuilding the cache key from them lets a new listener attach to that upload if it is
        // still pending after the fragment was recreated.
        if (getActivity() instanceof HostDocumentUploader) {
            HostDocumentUploader parentActivity = (HostDocumentUploader) getActivity();
            String docCacheKey = Document
                    .getCacheKeyFromFields(parentActivity.getDocEntryId(), parentActivity.getFieldId(), parentActivity.getDocName(), parentActivity.getDocLength());
            DevLogger.d(TAG, "docCacheKey " + docCacheKey);
            // A zero field id means the host has no recorded upload, and a zero mId means nothing
            // was sent (uploads with mId 0 are queued), so there is nothing to rejoin in either
            // case.
            if (parentActivity.getFieldId() != 0 && mId != 0) {
                spiceManager.addListenerIfPending(Document.class, FILE_UPLOAD_CACHE_KEY + docCacheKey,
                        new SetDocumentRequestListener(parentActivity.getFieldId(), parentActivity.getDocumentRequestType(), true));
            }
        }
        // Runs on every start, but only sends a request while mCustomFields is still null.
        requestPossibleFieldsFromServerIfNewEntry();
    }

    /**
     * Requests the custom field definitions for getCustomFieldType, using the request's own cache
     * key and duration, so a repeat within that time can be served from the cache;
     * CustomFieldRequestListener stores and draws the result.
     */
    private void requestPossibleFieldsFromServerIfNewEntry() {
        if (mCustomFields == null) {
            CustomFieldsRequest cfRequest = new CustomFieldsRequest(getCustomFieldType());
            spiceManager.execute(cfRequest, cfRequest.getCacheKey(), cfRequest.getCacheDuration(), new CustomFieldRequestListener());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the start in onStart; shouldStop lets the manager stop, and pending results
        // are not delivered to this fragment while it is stopped.
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onViewCreated runs, because loadCustomFieldsToGrid fills these maps.
        cfMap = new SparseArray<>();
        groupNames = new SparseArray<>();
        bitmapPathReference = getBitmapPathReferenceObject();
        // May be null; onStart then fetches the list, and the first drawing of the grid shows
        // nothing.
        mCustomFields = getCustomFields();

        // Example: entry id 0 and entity id 42 give mId 42; entry id 17 gives mId 17 whatever the
        // entity id is.
        mId = getEntryId() != 0 ? getEntryId() : getEntityId();
        mFieldToContactsSizeCount = new SparseIntArray();
        mFieldToContactsList = new SparseArray<>();
        DevLogger.d(TAG, "onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_customfields, container, false);
    }

    /**
     * Runs after onCreate, so mCustomFields already holds whatever getCustomFields returned, and
     * the grid is drawn from it at once.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        gridLayout = (GridLayout) view.findViewById(R.id.gridlayout);
        loadCustomFieldsToGrid();
    }

    /**
     * Checks the bit mask of a custom field group against the group type of this entry.
     * @param groupType the type of the custom field group
     * @param entryGroupType the group type returned by {@link #getEntryGroupType()}
     * @return true if the group applies to this entry type
     */
    private boolean shouldGroupAppearInEntryType(int groupType, int entryGroupType) {
        // Example: group type 6 (binary 110) and entry group type 2 (binary 010) give 2, so the
        // group is shown; with entry group type 1 the result is 0 and it is hidden.
        return (groupType & entryGroupType) != 0;
    }

    /**
     * Rebuilds the whole form: clears the grid, buckets fields by their matching groups into
     * cfMap, sorts each bucket, then adds a title, the label/value pairs and separators for each
     * group in turn.
     */
    private void loadCustomFieldsToGrid() {
        // Only the views are removed here; cfMap and groupNames are emptied in onPause, not in
        // this method.
        gridLayout.removeAllViews();
        if (mCustomFields != null && mCustomFields.size() > 0) {
            for (CustomField customField : mCustomFields) {
                if (customField.getGroups() != null) {
                    for (Group group : customField.getGroups()) {
                        // A group counts only if forEmployee accepts mEntityId and its type bits
                        // overlap getEntryGroupType; a field listed in two such groups is drawn
                        // twice, once under each title.
                        if (group.forEmployee(mEntityId) && shouldGroupAppearInEntryType(group.getType(), getEntryGroupType())) {
                            String groupName = group.getName();
                            int groupId = group.getCustomFieldGroupID();
                            groupNames.append(groupId, groupName);

                            // The cast holds because every list stored in cfMap is an ArrayList
                            // created just below.
                            ArrayList<CustomField> fields = (ArrayList<CustomField>) cfMap.get(groupId);
                            if (fields == null) {
                                fields = new ArrayList<>();
                                fields.add(customField);
                                cfMap.put(groupId, fields);
                            } else {
                                fields.add(customField);
                            }
                        }
                    }
                }
            }
        }
        // SparseArray keeps its keys in ascending order, so groups are drawn in ascending group id
        // order, not in the order they were found.
        for (int j = 0; j < cfMap.size(); j++) {
            int id = cfMap.keyAt(j);
            ArrayList<CustomField> fields = (ArrayList<CustomField>) cfMap.get(id);
            // A group with a single field needs no ordering, so the order copy and sort run only
            // for two or more fields.
            if (fields != null && fields.size() > 1) {
                for (CustomField field : fields) {
                    if (field.getGroups() != null && field.getGroups().size() > 0) {
                        for (Group group : field.getGroups()) {
                            // A field's order differs per group, so the order is taken from the
                            // group entry whose id matches the bucket being sorted, and the loop
                            // stops at the first match.
                            if (group.getCustomFieldGroupID() == id) {
                                field.setFieldOrder(group.getFieldOrder());
                                break;
                            }
                        }
                    } else {
                        field.setFieldOrder(field.getQuestionOrder());
                    }
                }
                // Ascending by fieldOrder; example: orders 5, 1, 3 give the field sequence 1, 3,
                // 5. Equal orders compare as 0, and Collections.sort is stable, so such fields
                // keep their bucket order.
                Collections.sort(fields, new Comparator<CustomField>() {
                    @Override
                    public int compare(CustomField o1, CustomField o2) {
                        return o1.getFieldOrder() == o2.getFieldOrder() ? 0 : (o1.getFieldOrder() < o2.getFieldOrder() ? -1 : 1);
                    }
                });
            }

            if (fields != null) {
                for (int i = 0; i < fields.size(); i++) {
                    CustomField field = fields.get(i);
                    // The first field of a group also gets the group title and a thin rule above
                    // its label, so each group starts with a header.
                    if (i == 0) {
                        // add title
                        addTitle(gridLayout, groupNames.get(id));
                        addSeparator(gridLayout, false);
                        // add body
                        addValues(gridLayout, field);
                    } else {
                        addValues(gridLayout, field);
                    }

                    if (j == cfMap.size() - 1) {
                    }

                    // A rule follows every field; after the last field of the group the extra
                    // 4-pixel band is also added, which separates this group from the next.
                    if (i == fields.size() - 1) {
                        addSeparator(gridLayout, true);
                    } else {
                        addSeparator(gridLayout, false);
                    }
                }
            }
        }
    }

    /**
     * Builds the small uppercase gray label; its width is held between 50 and 80 dp, converted to
     * pixels for the current screen.
     */
    private TextView createLabel(String labelName) {
        WeldenixTextView labelTV = new WeldenixTextView(getActivity());
        labelTV.setTypeface(TypefaceCache.getTypeface(getActivity(), Typeface.NORMAL, 3));
        labelTV.setText(labelName);
        labelTV.setTextColor(getActivity().getResources().getColor(R.color.gray_text_label));
        labelTV.setGravity(Gravity.LEFT);
        labelTV.setTextSize(10);
        labelTV.setAllCaps(true);
        labelTV.setPadding(ViewHelper.dpToPixels(getActivity(), 8), ViewHelper.dpToPixels(getActivity(), 8),
                ViewHelper.dpToPixels(getActivity(), 8), ViewHelper.dpToPixels(getActivity(), 8));
        labelTV.setMaxWidth(ViewHelper.dpToPixels(getActivity(), 80));
        labelTV.setMinWidth(ViewHelper.dpToPixels(getActivity(), 50));
        return labelTV;
    }

    /**
     * Builds a clickable-tile text view for read-only or picker values; an empty or null value
     * leaves the text unset rather than showing "null".
     */
    private TextView createValue(String value) {
        TextView valueTV = new WeldenixTextView(getActivity());
        if (!TextUtils.isEmpty(value)) {
            valueTV.setText(value);
        }
        valueTV.setTypeface(TypefaceCache.getTypeface(getActivity(), Typeface.NORMAL, 1));
        valueTV.setPadding(ViewHelper.dpToPixels(getActivity(), 8), ViewHelper.dpToPixels(getActivity(), 8),
                ViewHelper.dpToPixels(getActivity(), 8), ViewHelper.dpToPixels(getActivity(), 8));
        valueTV.setTextColor(getActivity().getResources().getColor(R.color.dimgray_darker));
        valueTV.setTextSize(16);
        valueTV.setBackgroundResource(R.drawable.clickable_tile);
        // A width of zero stops the text length from setting the view's own width; the FILL
        // gravity in the layout params then stretches it to its cell.
        valueTV.setWidth(0);
        valueTV.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
        return valueTV;
    }

    /**
     * Builds an edit text for free-text fields; id is the CustomField id that the entered text is
     * stored under.
     */
    private EditText createEditableValue(String value, final int id, int type) {
        final EditText editText = new WeldenixEditText(getActivity());
        if (!TextUtils.isEmpty(value)) {
            editText.setText(value);
        }
        editText.setTypeface(TypefaceCache.getTypeface(getActivity(), Typeface.NORMAL, 1));
        // The bottom padding is 12 dp against 8 dp on the other sides.
        editText.setPadding(ViewHelper.dpToPixels(getActivity(), 8), ViewHelper.dpToPixels(getActivity(), 8),
                ViewHelper.dpToPixels(getActivity(), 8), ViewHelper.dpToPixels(getActivity(), 12));
        editText.setTextColor(getActivity().getResources().getColor(R.color.dimgray_darker));
        editText.setTextSize(16);
        editText.setWidth(0);
        editText.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);

        // Multi-line fields get at least five lines; every other type is single-line, with an
        // email, number or URL keyboard for those three types and the default input type
        // otherwise.
        if (type == CustomField.TYPE_MULTI_LINE) {//Notes
            editText.setSingleLine(false);
            editText.setMinLines(5);
        } else {
            editText.setSingleLine(true);
            editText.setMinLines(1);

            if (type == CustomField.TYPE_EMAIL) { // Email
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else if (type == CustomField.TYPE_NUMBER) { //Number
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (type == CustomField.TYPE_WEBSITE_URL) { //Website URL
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            }
        }
        // The typed text reaches the model only when the view loses focus, so text still being
        // edited while focused is not yet stored in the CustomField.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    CustomField cf = getCustomFieldById(mCustomFields, id);
                    if (cf != null) {
                        cf.setValue(editText.getText().toString());
                    }
                }
            }
        });
        return editText;
    }

    /**
     * Adds one field as a label followed by a value view chosen by field type; both go into the
     * grid with the same row and column specs.
     */
    private void addValues(final GridLayout gridLayout, final CustomField field) {
        GridLayout.Spec rowspec = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.FILL);
        GridLayout.Spec colspec = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.FILL);
        // Each view spans two grid columns; a new LayoutParams copy is made for every addView, so
        // no two views share one params object.
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(rowspec, colspec);
        lp.setGravity(Gravity.FILL);
        lp.setMargins(0, ViewHelper.dpToPixels(getActivity(), 3), 0, ViewHelper.dpToPixels(getActivity(), 3));
        gridLayout.addView(createLabel(field.getName()), new GridLayout.LayoutParams(lp));

        View valueView = null;
        // Any type not listed below falls to default and becomes a plain editable text view.
        switch (field.getType()) {
            default:
                valueView = createEditableValue(field.getValue(), field.getFieldID(), field.getType());
                break;
            case CustomField.TYPE_DATE_PICKER: // date
                valueView = setValueAndCreateDatePicker(field);
                break;
            case CustomField.TYPE_DATE_TIME_PICKER: // datetime
                // Date and time are shown side by side, each with weight 0.5 in a horizontal
                // LinearLayout; both parse the same stored field value.
                LinearLayout pickerContainer = new LinearLayout(getActivity());
                LinearLayout.LayoutParams linearLP = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                View dateView = setValueAndCreateDatePicker(field);
                pickerContainer.addView(dateView, linearLP);
                View timeView = setValueAndCreateTimePicker(field);
                pickerContainer.addView(timeView, linearLP);
                valueView = pickerContainer;
                break;
            case CustomField.TYPE_DROPDOWN: // dropdowns
                if (field.isMultiSelect()) {
                    TextView valueTV = createMultiChoiceField(field);
                    valueView = valueTV;
                } else {
                    Spinner spinner = new Spinner(getActivity());
                    final int spinnerPadding = getResources().getDimensionPixelOffset(R.dimen.space_1);
                    spinner.setPadding(spinnerPadding, spinnerPadding, spinnerPadding, spinnerPadding);
                    final ArrayAdapter<String> dropdownAdapter = new ArrayAdapter<>(getActivity(),
                            R.layout.weldenix_spinner_item, R.id.text);
                    dropdownAdapter.setDropDownViewResource(R.layout.weldenix_spinner_dropdown_item);
                    // Options are newline-separated. Example: "Low\nHigh" with value "high"
                    // selects index 1, since matching ignores case.
                    String[] options = field.getOptions().split("\n");
                    int selectedIndex = 0;
                    boolean addBlankDefault = false;
                    // An optional field with no value gets a blank first entry, so nothing real is
                    // preselected; every later index then shifts by one, which the i + 1 below
                    // accounts for.
                    if (!field.isRequired() && TextUtils.isEmpty(field.getValue())) {
                        dropdownAdapter.add("");
                        addBlankDefault = true;
                    }
                    for (int i = 0; i < options.length; i++) {
                        dropdownAdapter.add(options[i]);
                        if (options[i].equalsIgnoreCase(field.getValue())) {
                            if (addBlankDefault) {
                                selectedIndex = i + 1;
                            } else {
                                selectedIndex = i;
                            }
                        }
                    }
                    spinner.setAdapter(dropdownAdapter);
                    // The initial selection is set before the listener is attached; the listener
                    // stores the chosen item's text, and the blank entry stores an empty string.
                    spinner.setSelection(selectedIndex);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            String value = dropdownAdapter.getItem(position);
                            CustomField cf = getCustomFieldById(mCustomFields, field.getFieldID());
                            if (cf != null) {
                                cf.setValue(value);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    valueView = spinner;
                }
                break;
            case CustomField.TYPE_CONTACT: //Contact picker
                // Contact fields hold comma-separated entity ids. Example: "12,7" records a count
                // of 2 and sends two EntityRequests, each cached for one minute; the names replace
                // the text once both have arrived.
                TextView valueTV = createValue(field.getValue());
                valueTV.setTag(field.getFieldID());
                // The click handler that opens the contact selector is attached in
                // GetEntityRequestListener after the last entity arrives, so an empty value gets
                // no handler here.
                if (!TextUtils.isEmpty(field.getValue())) {
                    String[] entityIds = field.getValue().split(",");
                    ArrayList<Entity> entities = new ArrayList<>(entityIds.length);
                    mFieldToContactsSizeCount.append(field.getFieldID(), entityIds.length);
                    mFieldToContactsList.append(field.getFieldID(), entities);

                    for (String s : entityIds) {
                        int entityIdInt = Integer.parseInt(s);
                        EntityRequest entityRequest = new EntityRequest(entityIdInt);
                        spiceManager.execute(entityRequest, entityRequest.getCacheKey(), DateUtils.MINUTE_IN_MILLIS,
                                new GetEntityRequestListener(field.getFieldID()));
                    }
                }
                valueView = valueTV;
                break;
            // Multiple choice over label items; the stored value is the chosen label texts joined
            // by commas, and the tag lets activity results find this view.
            case CustomField.TYPE_SELECTION: // multiple choice
                TextView valueTVs = createValue(field.getValue());
                valueTVs.setTag(field.getFieldID());
                final TextView finalValueTV = valueTVs;
                valueTVs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The value is split on commas and each option whose text equals a part
                        // exactly is preselected by its index in optionList.
                        final List<LabelItem> optionList = field.getLabelItems();
                        ArrayList<Integer> mSelectedItems = new ArrayList<>();
                        if (optionList != null && field.getValue() != null) {
                            String[] items = field.getValue().split(",");
                            for (int i = 0; i < optionList.size(); i++) {
                                for (String item : items) {
                                    if (item.equals(optionList.get(i).getText())) {
                                        mSelectedItems.add(i);
                                        break;
                                    }
                                }
                            }
                        }
                        // A null label list is replaced by an empty list, so the dialog always
                        // receives a list.
                        MultiChoiceDialogFragment<LabelItem> multiChoiceFragment = MultiChoiceDialogFragment.newInstance("Select Tags", mSelectedItems);
                        if (optionList == null) {
                            multiChoiceFragment.setSelectionItems(new ArrayList<LabelItem>());
                        } else {
                            multiChoiceFragment.setSelectionItems(optionList);
                        }
                        multiChoiceFragment.setOnMultiChoiceDialogListener(new MultiChoiceDialogFragment.MultiChoiceDialogListener<LabelItem>() {
                            @Override
                            public void onOkay(ArrayList<Integer> selectedIndices) {
                                CustomField cf = getCustomFieldById(mCustomFields, field.getFieldID());
                                if (cf != null) {
                                    StringBuilder builder = new StringBuilder();
                                    int counter = 0;
                                    if (optionList != null) {
                                        for (int i = 0; i < optionList.size(); i++) {
                                            if (selectedIndices.contains(i)) {
                                                builder.append(optionList.get(i).getText());
                                                if (counter != selectedIndices.size() - 1) {
                                                    builder.append(",");
                                                }
                                                counter++;
                                            }
                                        }
                                    }
                                    finalValueTV.setText(builder.toString());
                                    cf.setValue(builder.toString());
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        multiChoiceFragment.show(getFragmentManager(), "MultiChoiceDialogFragment");
                    }
                });
                valueView = valueTVs;
                break;
            // Single choice over newline-separated options; the dialog opens on the last option
            // equal to the stored value, or on index 0 when none matches or the value is null.
            case CustomField.TYPE_SINGLE_CHOICE: // single choice
                final TextView valueTVss = createValue(field.getValue());
                valueTVss.setTag(field.getFieldID());
                valueTVss.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        valueTVss.setFocusable(true);
                        final String[] options = field.getOptions().split("\n");
                        List<String> optionList = new ArrayList<>();
                        int selectedItem = 0;
                        for (int i = 0; i < options.length; i++) {
                            optionList.add(options[i]);
                            if (field.getValue() != null) {
                                if (options[i].equals(field.getValue())) {
                                    selectedItem = i;
                                }
                            }
                        }

                        SingleChoiceDialogFragment<String> singleChoiceFragment = SingleChoiceDialogFragment.newInstance("Select Tags", selectedItem);
                        singleChoiceFragment.setSelectionItems(optionList);
                        singleChoiceFragment.setOnMultiChoiceDialogListener(new SingleChoiceDialogFragment.SingleChoiceDialogListener<String>() {
                            @Override
                            public void onOkay(int selectedIndex) {
                                final CustomField cf = getCustomFieldById(mCustomFields, field.getFieldID());
                                // The index is range-checked against options before use, so an
                                // out-of-range or negative result changes nothing.
                                if (cf != null && selectedIndex >= 0 && selectedIndex < options.length) {
                                    valueTVss.setText(options[selectedIndex]);
                                    cf.setValue(options[selectedIndex]);
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                        singleChoiceFragment.show(getFragmentManager(), "singlechoice-fragment-dialog");
                    }
                });
                valueView = valueTVss;
                break;
            // The switch is on only when the stored value equals "yes" ignoring case; an empty
            // value shows off but is not written until the user toggles.
            case CustomField.TYPE_YES_NO: // yes/no toggle
                Switch yesNoSwitch = new Switch(getActivity());
                if (!TextUtils.isEmpty(field.getValue())) {
                    yesNoSwitch.setChecked(field.getValue().equalsIgnoreCase("yes"));
                } else {
                    yesNoSwitch.setChecked(false);
                }
                yesNoSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        CustomField cf = getCustomFieldById(mCustomFields, field.getFieldID());
                        // Toggling always stores the capitalised strings "Yes" or "No".
                        cf.setValue(isChecked ? "Yes" : "No");
                    }
                });
                valueView = yesNoSwitch;
                break;
            // The value is a single entry id; the entry is fetched under the cache key "entity-"
            // plus that id, and GetEntryRequestListener shows its name and adds the click handler.
            case CustomField.TYPE_LINK_TO_OBJECT: // link to object
                TextView valueTVLink = createValue(field.getValue());
                valueTVLink.setTag(field.getFieldID());
                if (!TextUtils.isEmpty(field.getValue())) {
                    int entryId = Integer.parseInt(field.getValue());
                    EntryRequest entryRequest = new EntryRequest(entryId, false);
                    spiceManager.execute(entryRequest, "entity-" + entryId, -1L,
                            new GetEntryRequestListener(field.getFieldID()));
                }
                valueView = valueTVLink;
                break;
            // File fields store "guid|name", as written in SetDocumentRequestListener; only the
            // part after the first "|" is shown. Example: "abc|report.pdf" displays "report.pdf".
            case CustomField.TYPE_UPLOAD_FILE: // file attachment, like to upload a file
                String fileName = "";
                if (!TextUtils.isEmpty(field.getValue())) {
                    fileName = field.getValue().split("\\|")[1];
                }
                valueView = createValue(fileName);
                valueView.setTag(field.getFieldID());
                valueView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        // Any MIME type is accepted; the chosen content comes back to
                        // onActivityResult under REQUEST_FILE_UPLOAD.
                        intent.setType("*/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);

                        startActivityForResult(Intent.createChooser(intent, "Choose File to Upload"), REQUEST_FILE_UPLOAD);
                        // Records which field opened the chooser; the result handler reads it,
                        // because the returned intent does not carry the field id.
                        mFieldId = field.getFieldID();
                    }
                });
                break;
            case CustomField.TYPE_UPLOAD_IMAGE: // image
                // The image view goes into a FrameLayout tagged with the field id; photo results
                // look up that frame and take its first child as the image view.
                ImageView iv = loadImage(field);
                valueView = addValues(gridLayout, field.getName(), iv, field.getFieldID());
                valueView.setMinimumHeight(getResources().getDimensionPixelOffset(R.dimen.space_3));
                valueView.setTag(field.getFieldID());
                break;
        }

        // Placeholder so the label always has a value cell after it in the grid.
        if (valueView == null) {
            TextView tv = new WeldenixTextView(getActivity());
            tv.setWidth(0);
            tv.setGravity(Gravity.LEFT | Gravity.FILL_HORIZONTAL);
            valueView = tv;
        }
        gridLayout.addView(valueView, new GridLayout.LayoutParams(lp));
    }

    @NonNull
    private TextView createMultiChoiceField(final CustomField field) {
        TextView valueTV = createValue(field.getValue());
        valueTV.setTag(field.getFieldID());
        final TextView finalValueTV = valueTV;
        valueTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiChoiceDialogFragment<String> multiChoiceFragment = new MultiChoiceDialogFragment<String>();
                final String[] options = field.getOptions().split("\n");
                List<String> optionList = new ArrayList<String>();
                for (String option : options) {
                    optionList.add(option);
                }
                ArrayList<Integer> mSelectedItems = new ArrayList<>();
                // A null value gives an empty array, so nothing is preselected.
                String[] items = field.getValue() != null ? field.getValue().split(",") : new String[0];
                for (int i = 0; i < options.length; i++) {
                    for (String item : items) {
                        if (item.equals(options[i])) {
                            mSelectedItems.add(i);
                            break;
                        }
                    }
                }
                multiChoiceFragment = MultiChoiceDialogFragment.newInstance("Select Tags", mSelectedItems);
                multiChoiceFragment.setSelectionItems(optionList);
                multiChoiceFragment.setOnMultiChoiceDialogListener(new MultiChoiceDialogFragment.MultiChoiceDialogListener<String>() {
                    @Override
                    public void onOkay(ArrayList<Integer> selectedIndices) {
                        CustomField cf = getCustomFieldById(mCustomFields, field.getFieldID());
                        if (cf != null) {
                            StringBuilder builder = new StringBuilder();
                            int counter = 0;
                            for (int i = 0; i < options.length; i++) {
                                if (selectedIndices.contains(i)) {
                                    builder.append(options[i]);
                                    if (counter != selectedIndices.size() - 1) {
                                        builder.append(",");
                                    }
                                    counter++;
                                }
                            }
                            finalValueTV.setText(builder.toString());
                            cf.setValue(builder.toString());
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                multiChoiceFragment.show(getFragmentManager(), "MultiChoiceDialogFragment");
            }
        });
        return valueTV;
    }

    /**
     * Shows and edits the time part of a stored server date; changes are written back in the
     * server transfer format.
     */
    private View setValueAndCreateTimePicker(final CustomField field) {
        // With no parsable value, date is null: the picker opens without an initial time and
        // onTimeSet changes nothing.
        final Date date = DateTimeUtils2.serverToDate(field.getValue());
        String value = "";
        if (date != null) {
            value = DateTimeUtils2.formatDateTime(getActivity(), date.getTime(), DateTimeUtils2.FORMAT_TIME);
        }
        TextView timeView = createValue(value);
        final TextView finalTimeView = timeView;
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerFragment frag = new TimePickerFragment();
                frag.setTimePickerListener(new TimePickerFragment.TimePickerListener() {
                    @Override
                    public void onTimeSet(int hour, int minutes) {
                        if (date != null) {
                            // The captured Date is changed in place, so a second pick in the same
                            // view starts from the first pick's result while keeping the stored
                            // day.
                            date.setHours(hour);
                            date.setMinutes(minutes);
                            String output = DateTimeUtils2.formatDateTime(getActivity(), date.getTime(), DateTimeUtils2.FORMAT_TIME);
                            finalTimeView.setText(output);
                            CustomField cf = getCustomFieldById(mCustomFields, field.getFieldID());
                            if (cf != null) {
                                cf.setValue(DateTimeUtils2.formatDateTime(getActivity(), date.getTime(), DateTimeUtils2.FORMAT_SERVER_TRANSFER));
                            }
                        }
                    }
                });
                Bundle bundle = new Bundle();
                if (date != null) {
                    // The picker gets the current value as its starting point only when one was
                    // parsed; otherwise the bundle is empty.
                    bundle.putLong("initial_date", date.getTime());
                }
                frag.setArguments(bundle);
                frag.show(getFragmentManager(), "datepicker");
            }
        });
        return timeView;
    }

    /**
     * Helper method to load date picker, takes in the field that we must use to
     * update values
     */
    private View setValueAndCreateDatePicker(final CustomField field) {
        // A null date shows an empty cell; unlike the time picker, a date can still be picked
        // because onDateSet builds its own Date.
        final Date date = DateTimeUtils2.serverToDate(field.getValue());
        String value = "";
        if (date != null) {
            value = DateTimeUtils2.formatDateTime(getActivity(), date.getTime(), DateTimeUtils2.FORMAT_DATE_DASHES);
        }
        TextView dateView = createValue(value);
        final TextView finalValueView = dateView;
        dateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                DatePickerFragment frag = new DatePickerFragment();
                frag.setDatePickerListener(new DatePickerFragment.DatePickerListener() {

                    @Override
                    public void onDateSet(int year, int month, int day) {
                        // Calendar.getInstance starts at the current moment and set changes only
                        // year, month and day, so the stored value carries the current time of
                        // day.
                        Calendar cal = Calendar.getInstance();
                        cal.set(year, month, day);
                        Date date = cal.getTime();
                        String output = DateTimeUtils2.formatDateTime(getActivity(), date.getTime(), DateTimeUtils2.FORMAT_DATE_DASHES);
                        finalValueView.setText(output);

                        CustomField cf = getCustomFieldById(mCustomFields, field.getFieldID());
                        if (cf != null) {
                            cf.setValue(DateTimeUtils2.formatDateTime(getActivity(), date.getTime(), DateTimeUtils2.FORMAT_SERVER_TRANSFER));
                        }
                    }
                });
                Bundle bundle = new Bundle();
                if (date != null) {
                    bundle.putLong("initial_date", date.getTime());
                }
                frag.setArguments(bundle);
                frag.show(getFragmentManager(), "datepicker");
            }
        });
        return dateView;
    }

    /**
     * Helper method to walk through the customfields and test for an id match on the field Return null if it is not
     * found
     */
    private CustomField getCustomFieldById(List<CustomField> customFields, int fieldID) {
        // Linear scan returning the first field with the id, so on duplicate ids the earliest one
        // in the list wins.
        if (customFields != null && customFields.size() > 0) {
            for (CustomField field : customFields) {
                if (field.getFieldID() == fieldID) {
                    return field;
                }
            }
        }
        return null;
    }

    /**
     * Prefers an image the field's photo chooser can still show, such as one picked but not yet
     * uploaded; only if none is shown is the image fetched by the stored value and cached for a
     * week.
     */
    private ImageView loadImage(final CustomField field) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        ImageView imageview = new ImageView(getActivity());
        imageview.setPadding(10, 0, 10, 0);
        boolean uriSet = false;
        if (bitmapPathReference != null) {
            int fieldId = field.getFieldID();
            PhotoChooserViewImpl photoChooser = bitmapPathReference.get(fieldId);
            if (photoChooser != null) {
                photoChooser.setImageView(imageview);
                uriSet = photoChooser.displayImage(getActivity());
            }
        }
        if (!uriSet) {
            if (!TextUtils.isEmpty(field.getValue())) {  //Only load images if not already provided
                ImageRequest request = new ImageRequest(field.getValue());
                spiceManager.execute(request, request.getCacheKey(), DateUtils.WEEK_IN_MILLIS, new ImageRequestListener(imageview));
            }
        }
        return imageview;
    }

    /**
     * Receives the field definitions requested when none were supplied, stores them and redraws
     * the grid.
     */
    private class CustomFieldRequestListener extends BasePendingRequestListener<CustomField.Results> {

        public CustomFieldRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            DialogUtil.showNetworkErrorToast(networkError, getActivity());
        }

        @Override
        public void onRequestSuccess(CustomField.Results customFields) {
            mCustomFields = customFields;
            // For a new entry the server ids describe template fields, so each is kept in
            // FieldID_CopiedFrom and the field id is set to 0.
            if (getEntryId() == 0 && customFields != null) {
                for (CustomField cf : customFields) {
                    cf.setFieldID_CopiedFrom(cf.getFieldID());
                    cf.setFieldID(0);
                }
            }
            // Must run after mCustomFields is replaced and before the redraw, so the subclass sees
            // the new list first.
            setEntryCustomField();
            loadCustomFieldsToGrid();
        }
    }

    /**
     * Puts a downloaded image into the view it was requested for; a failure leaves the view as it
     * was.
     */
    private class ImageRequestListener implements RequestListener<Bitmap> {

        private ImageView imageView;

        public ImageRequestListener(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestSuccess(Bitmap bitmap) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Same as ImageRequestListener except that a null bitmap leaves the view unchanged.
     */
    private class AvatarRequestListener implements RequestListener<Bitmap> {

        private ImageView imageView;

        public AvatarRequestListener(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestSuccess(Bitmap bitmap) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing here keeps the next loadCustomFieldsToGrid from adding fields to lists left
        // over from the last drawing.
        cfMap.clear();
        groupNames.clear();
    }

    /**
     * Adds the uppercase group title as a full-width row with a light background; paddings here
     * are raw pixels, not dp.
     */
    private void addTitle(GridLayout gridLayout, String title) {
        WeldenixTextView tv = new WeldenixTextView(getActivity());
        tv.setText(title.toUpperCase());
        tv.setTextColor(getActivity().getResources().getColor(android.R.color.black));
        tv.setTextSize(12);
        Typeface typeface = TypefaceCache.getTypeface(getActivity(), Typeface.BOLD, 3);
        tv.setTypeface(typeface);
        tv.setBackgroundColor(getActivity().getResources().getColor(R.color.white_darker));
        tv.setPadding(20, 20, 20, 20);

        GridLayout.Spec rowspec = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.FILL);
        GridLayout.Spec colspec = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.FILL);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(rowspec, colspec);
        lp.setMargins(0, 0, 0, 0);
        gridLayout.addView(tv, lp);
    }

    /**
     * Adds a 1-pixel rule spanning two columns; hasBody adds a 4-pixel band under it, used after
     * the last field of a group.
     */
    private void addSeparator(GridLayout gridLayout, boolean hasBody) {
        View sep = new View(getActivity());

        final GridLayout.Spec rowSpec1 = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.CENTER);
        final GridLayout.Spec colSpec1 = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.CENTER);
        final GridLayout.LayoutParams sepLP = new GridLayout.LayoutParams(rowSpec1, colSpec1);

        sep.setBackgroundColor(getActivity().getResources().getColor(R.color.gray_darker));
        sepLP.height = 1;
        sepLP.setMargins(0, 0, 0, 0);
        gridLayout.addView(sep, sepLP);

        if (hasBody) {
            View sep2 = new View(getActivity());
            GridLayout.LayoutParams bodyLP = new GridLayout.LayoutParams(rowSpec1, colSpec1);
            sep2.setBackgroundColor(getActivity().getResources().getColor(R.color.whitewashed_darker));
            bodyLP.height = 4;
            bodyLP.setMargins(0, 0, 0, 0);
            gridLayout.addView(sep2, bodyLP);
        }
    }


    private void addValues(GridLayout gridLayout, String label, String value, int type) {
    }

    /**
     * Wraps the image view in a clickable frame and binds the field's photo chooser to it, reusing
     * the chooser kept in bitmapPathReference so a picked image survives a redraw.
     */
    private View addValues(GridLayout gridLayout, String label, ImageView imageview, final int fieldId) {

        GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
        lp.setGravity(Gravity.FILL);
        imageview.setMaxWidth(300);
        imageview.setMaxHeight(300);
        imageview.setPadding(10, 20, 10, 10);

        FrameLayout frame = new FrameLayout(getActivity());
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, 1);

        frame.setBackgroundResource(R.drawable.clickable_tile);
        frame.addView(imageview, lp2);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        // An existing chooser is pointed at the new image view instead of being replaced, so its
        // chosen image and state are kept.
        PhotoChooserViewImpl photoChooser = bitmapPathReference.get(fieldId);
        if (photoChooser == null) {
            photoChooser = new PhotoChooserViewImpl(imageview, width);
        } else {
            photoChooser.setImageView(imageview);
        }
        photoChooser.setPhotoChooserHost(this);
        DevLogger.d(TAG, "new instance of photoChooser " + photoChooser);
        bitmapPathReference.put(fieldId, photoChooser);


        // Records the field before opening the chooser, because the photo result handlers read
        // mFieldId to find the frame and chooser.
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFieldId = fieldId;
                PhotoChooserViewImpl photoChooser = bitmapPathReference.get(fieldId);
                if (photoChooser != null) {
                    // Inside the listener, this is the anonymous class, so getCurrentFragment
                    // supplies the fragment as host.
                    photoChooser.setPhotoChooserHost(getCurrentFragment());
                    photoChooser.selectPhoto();
                }
                DevLogger.d(TAG, "selected this photoChooser " + photoChooser);
            }
        });
        return frame;
    }

    /**
     * Returns this fragment; used from anonymous listeners, where this names the listener.
     */
    public EditCustomFieldsBaseFragment getCurrentFragment() {
        return this;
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
        // Chooser dialogs are shown in the child fragment manager, so they belong to this fragment
        // rather than to the activity.
        return getChildFragmentManager();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; a cancelled or failed result is dropped for every
        // request code, including those passed to super.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_TEXT) {
                // Text results carry the field id in "fieldid"; -1 means none, and the result is
                // then ignored.
                int fieldId = data.getIntExtra("fieldid", -1);
                if (fieldId != -1) {
                    final View view = gridLayout.findViewWithTag(fieldId);
                    if (view != null && view instanceof TextView) {
                        String result = data.getStringExtra("result");
                        ((TextView) view).setText(result);
                        CustomField cf = getCustomFieldById(mCustomFields, fieldId);
                        if (cf != null) {
                            cf.setValue(result);
                        }
                    }
                }
            } else if (requestCode == REQUEST_CONTACT) {
                // Selection screens return the field id in "echo", as set by
                // launchEntitySelection, and the chosen entities in "selection".
                List<Entity> selectedEntities = data.getParcelableArrayListExtra("selection");
                int fieldId = data.getIntExtra("echo", 0);
                if (fieldId != 0) {
                    CustomField cf = getCustomFieldById(mCustomFields, fieldId);
                    if (cf != null) {
                        if (selectedEntities.size() > 0) {
                            // Joins the chosen entity ids in the comma format that the contact
                            // case of addValues parses. Example: ids 12 and 7 give "12,7"; an
                            // empty selection stores "".
                            StringBuilder builder = new StringBuilder();
                            for (int i = 0; i < selectedEntities.size(); i++) {
                                Entity contact = selectedEntities.get(i);
                                builder.append(contact.getEntityID());
                                if (i < selectedEntities.size() - 1) {
                                    builder.append(",");
                                }
                            }
                            cf.setValue(builder.toString());
                        } else {
                            cf.setValue("");
                        }
                    }
                }
            } else if (requestCode == REQUEST_OBJECT) {
                // The object selector returns one entry under "selection"; its id is stored as a
                // string, the format parsed by the link-to-object case.
                EntrySearchResponse entry = data.getParcelableExtra("selection");
                List<EntrySearchResponse> selectedEntries = data.getParcelableArrayListExtra("selection");
                int fieldId = data.getIntExtra("echo", 0);
                if (fieldId != 0) {
                    CustomField cf = getCustomFieldById(mCustomFields, fieldId);
                    if (cf != null) {
                        if (entry != null) {
                            cf.setValue(String.valueOf(entry.getEntryID()));
                        } else {
                            cf.setValue("");
                        }
                    }
                }
            } else if (requestCode == REQUEST_FILE_UPLOAD) { //File Upload
                // The whole file is read into memory in 8 KB chunks and Base64-encoded before any
                // request is made.
                Uri uri = data.getData();
                InputStream inputStream = null;
                try {
                    ContentResolver resolver = getActivity().getContentResolver();
                    inputStream = resolver.openInputStream(uri);

                    int nRead;
                    byte[] buffer = new byte[8192];
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try {
                        while ((nRead = inputStream.read(buffer)) != -1) {
                            output.write(buffer, 0, nRead);
                        }

                        byte[] bytes = output.toByteArray();
                        String encodedString = Base64.encodeToString(bytes, Base64.DEFAULT);
                        String fileName = "";
                        // The name comes from the last path segment for file URIs or from
                        // DISPLAY_NAME for content URIs; any other scheme leaves the name empty,
                        // and the file is then not uploaded or queued.
                        if ("file".equals(uri.getScheme())) {
                            String filePath = uri.getPath();
                            try {
                                fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                            } catch (StringIndexOutOfBoundsException e) {
                                Toast.makeText(getActivity(), "File not supported", Toast.LENGTH_SHORT).show();
                            }
                        } else if ("content".equals(uri.getScheme())) {
                            Cursor returnCursor = resolver.query(uri, null, null, null, null);
                            if (returnCursor != null) {
                                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                                // The name is read from the first row of the query result.
                                returnCursor.moveToFirst();
                                fileName = returnCursor.getString(nameIndex);
                                String fileSize = Long.toString(returnCursor.getLong(sizeIndex));
                                returnCursor.close();
                            } else {
                                Toast.makeText(getActivity(), "File not supported", Toast.LENGTH_SHORT).show();
                            }
                        }
                        if (!TextUtils.isEmpty(fileName)) {
                            final HostDocumentUploader hostActivity;
                            if (getActivity() instanceof HostDocumentUploader) {
                                hostActivity = (HostDocumentUploader) getActivity();
                            } else {
                                hostActivity = null;
                            }
                            // The document is built with mFieldId, the field whose chooser was
                            // opened, and the byte count of the read file, not of the Base64 text.
                            final Document doc = new Document(mId, mFieldId, output.size(), fileName, encodedString);
                            doc.setDocType(Document.DocumentRequestType.File);
                            // With an id the file is sent now; the host records the same field,
                            // entry, name and length that onStart uses to rebuild the cache key.
                            if (mId != 0) {
                                mProgressDialogFragment = DialogUtil.showProgressDialog(getActivity(), "Uploading File", "Uploading File");
                                if (hostActivity != null) {
                                    hostActivity.setFieldId(mFieldId);
                                    hostActivity.setDocumentType(Document.DocumentRequestType.File);
                                    hostActivity.setDocEntryId(mId);
                                    hostActivity.setDocName(fileName);
                                    hostActivity.setDocLength(output.size());
                                }
                                final SetDocumentRequest request = new SetDocumentRequest(doc);
                                // Results are cached for an hour under the upload prefix plus the
                                // document's key, so a recreated fragment can rejoin or read the
                                // result.
                                spiceManager.execute(request, FILE_UPLOAD_CACHE_KEY + doc.getCacheKey(), DateUtils.HOUR_IN_MILLIS, new SetDocumentRequestListener(mFieldId, Document.DocumentRequestType.File, false));
                            } else {
                                // Without an id the document is handed to the host activity's
                                // queue; no request is sent from here.
                                if (hostActivity != null) {
                                    hostActivity.queueDoc(doc);
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "File not supported", Toast.LENGTH_SHORT).show();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "File not supported", Toast.LENGTH_SHORT).show();
                } finally {
                    // Closes the stream on every path, including the read failures handled above.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (requestCode == REQUEST_CODE_PHOTO_CAPTURE) { //Image Upload
                // The image frame is found by the field recorded when it was clicked; the handler
                // goes on only if the frame's first child is the ImageView.
                View view = gridLayout.findViewWithTag(mFieldId);
                if (view instanceof FrameLayout) {
                    FrameLayout frameLayout = (FrameLayout) view;
                    if (frameLayout.getChildCount() > 0 && frameLayout.getChildAt(0) instanceof ImageView) {
                        ImageView imageView = (ImageView) frameLayout.getChildAt(0);
                        if (imageView != null) {
                            if (bitmapPathReference != null) {
                                PhotoChooserViewImpl photoChooser = bitmapPathReference.get(mFieldId);
                                if (photoChooser != null) {
                                    DevLogger.d(TAG, "REQUEST_CODE_PHOTO_CAPTURE " + photoChooser + " imageView: " + imageView);
                                    DevLogger.d(TAG, "photoChooserImageView " + photoChooser.getImageView());
                                    // The captured image is shown and its bitmap is uploaded or
                                    // queued by uploadCustomFieldImage.
                                    photoChooser.displayCapturedImage();
                                    uploadCustomFieldImage(mId, mFieldId, photoChooser.getNamedBitmap(getActivity()));
                                }
                            }
                        }
                    }
                }

            } else if (requestCode == REQUEST_CODE_PHOTO_CHOOSE) {
                DevLogger.d(TAG, "REQUEST_CODE_PHOTO_CHOOSE");
                View view = gridLayout.findViewWithTag(mFieldId);
                if (view instanceof FrameLayout) {
                    FrameLayout frameLayout = (FrameLayout) view;
                    if (frameLayout.getChildCount() > 0 && frameLayout.getChildAt(0) instanceof ImageView) {
                        ImageView imageView = (ImageView) frameLayout.getChildAt(0);
                        if (imageView != null) {
                            if (bitmapPathReference != null) {
                                PhotoChooserViewImpl photoChooser = bitmapPathReference.get(mFieldId);
                                // The field is marked dirty before the upload starts;
                                // uploadCustomFieldImage marks it again and records the name and
                                // length.
                                CustomField cf = getCustomFieldById(mCustomFields, mFieldId);
                                if (cf != null) {
                                    cf.setDirty();
                                }
                                if (photoChooser != null) {
                                    DevLogger.d(TAG, "REQUEST_CODE_PHOTO_CAPTURE " + photoChooser + " imageView: " + imageView);
                                    DevLogger.d(TAG, "photoChooserImageView " + photoChooser.getImageView());
                                    // The gallery result's URI is passed to the chooser, which
                                    // shows the picture before its bitmap is uploaded.
                                    photoChooser.displayChosenImage(getActivity(), data.getData());

                                    uploadCustomFieldImage(mId, mFieldId, photoChooser.getNamedBitmap(getActivity()));
                                }
                            }
                        }
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }

        }
    }

    /**
     * Opens the entity selector; "echo" carries fieldId out and back, so the REQUEST_CONTACT
     * result can name its field, and the current entities go in as the starting selection.
     */
    public void launchEntitySelection(String[] titles, int[] values, int selectionMode, ArrayList<Entity> entities,
                                      int requestCode, int fieldId) {
        Intent i = new Intent(getActivity(), EntitySelectionActivity.class);
        i.putExtra("titles", titles);
        i.putExtra("types", values);
        i.putExtra("selection_mode", selectionMode);
        i.putExtra("echo", fieldId);
        i.putParcelableArrayListExtra("selection", entities);
        startActivityForResult(i, requestCode);
    }

    /**
     * Opens the attached-to selector with the current entry as its selection; fieldId travels in
     * "echo" for the REQUEST_OBJECT result.
     */
    private void launchAttachedToSelection(String[] titles, int[] values, EntrySearchResponse attachedTo,
                                           int requestCode, int fieldId) {
        Intent i = new Intent(getActivity(), AttachedToSelectionActivity.class);
        i.putExtra("titles", titles);
        i.putExtra("types", values);

        i.putExtra("selection", attachedTo);
        i.putExtra("echo", fieldId);
        startActivityForResult(i, requestCode);
    }

    /**
     * Collects the entities of one contact field as each request returns, and shows them once the
     * expected count is reached.
     */
    private class GetEntityRequestListener extends BasePendingRequestListener<Entity> {
        private int fieldId;

        public GetEntityRequestListener(int fieldId) {
            super(getActivity());
            this.fieldId = fieldId;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            DialogUtil.showNetworkErrorToast(networkError, getActivity());
        }

        @Override
        public void onRequestSuccess(Entity entity) {
            if (entity != null) {
                // The count is read before the decrement. Example: two ids store 2; the first
                // reply reads 2 and stores 1; the second reads 1, stores 0 and, since it read 1,
                // fills in the names. A null entity changes nothing.
                int entitiesLeftToRequest = mFieldToContactsSizeCount.get(fieldId);
                mFieldToContactsSizeCount.put(fieldId, entitiesLeftToRequest - 1);
                if (entitiesLeftToRequest > 0) {
                    ArrayList<Entity> contacts = mFieldToContactsList.get(fieldId);
                    contacts.add(entity);
                    mFieldToContactsList.put(fieldId, contacts);
                    if (entitiesLeftToRequest == 1) {
                        View view = gridLayout.findViewWithTag(fieldId);
                        if (view != null && view instanceof TextView) {
                            TextView tv = (TextView) view;
                            final ArrayList<Entity> entities = mFieldToContactsList.get(fieldId);
                            StringBuilder builder = new StringBuilder();
                            // Names are joined with ", " in arrival order, which may differ from
                            // the order of the ids in the value.
                            for (int i = 0; i < entities.size(); i++) {
                                Entity contact = entities.get(i);
                                builder.append(contact.getName());
                                if (i < entities.size() - 1) {
                                    builder.append(", ");
                                }
                            }
                            tv.setText(builder.toString());

                            tv.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The selector tabs list the entity kinds and their flag
                                    // values in matching order; the current entities are passed as
                                    // the starting selection.
                                    String[] titles = new String[]{EEntityFlags.All.repr(),
                                            EEntityFlags.Company.repr(), EEntityFlags.Person.repr(),
                                            EEntityFlags.Employee.repr(), EEntityFlags.Workgroup.repr()};

                                    int[] values = new int[]{EEntityFlags.All.value(),
                                            EEntityFlags.Company.value(), EEntityFlags.Person.value(),
                                            EEntityFlags.Employee.value(), EEntityFlags.Workgroup.value()};
                                    launchEntitySelection(titles, values, 2, entities, REQUEST_CONTACT, fieldId);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * After recreation the field may be null, so the dialog is looked up by tag in the activity's
     * fragment manager before being dismissed.
     */
    private void dismissUploadDialog() {
        if (mProgressDialogFragment == null) {
            Fragment fragment = getActivity().getSupportFragmentManager().
                    findFragmentByTag("dialog-network-save");
            if (fragment != null) {
                mProgressDialogFragment = (ProgressDialogFragment) fragment;
            }
        }
        if (mProgressDialogFragment != null) {
            mProgressDialogFragment.dismiss();
        }
    }

    /**
     * Shows the name of a linked entry in its field's view and attaches the handler that opens the
     * attached-to selector.
     */
    private class GetEntryRequestListener extends BasePendingRequestListener<EntrySearchResponse> {
        private int fieldId;

        public GetEntryRequestListener(int fieldID) {
            super(getActivity());
            this.fieldId = fieldID;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            DialogUtil.showNetworkErrorToast(networkError, getActivity());
        }

        @Override
        public void onRequestSuccess(final EntrySearchResponse entrySearchResponse) {
            if (entrySearchResponse != null) {
                View view = gridLayout.findViewWithTag(fieldId);
                if (view != null && view instanceof TextView) {
                    TextView tv = (TextView) view;
                    tv.setText(entrySearchResponse.getName());
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Titles and flag values are listed in the same order, so each tab
                            // title lines up with its entry flag.
                            String[] titles = new String[]{EEntryFlags.None.repr(),
                                    EEntryFlags.Project.repr(), EEntryFlags.SupportCase.repr(),
                                    EEntryFlags.ToDo.repr(), EEntryFlags.Event.repr(),
                                    EEntryFlags.Product.repr(), EEntryFlags.Subscription.repr(),
                                    EEntryFlags.Invoiced.repr()};

                            int[] values = new int[]{
                                    EEntryFlags.None.value(),
                                    EEntryFlags.Project.value(),
                                    EEntryFlags.SupportCase.value(),
                                    EEntryFlags.ToDo.value(),
                                    EEntryFlags.Event.value(),
                                    EEntryFlags.Product.value(),
                                    EEntryFlags.Subscription.value(), EEntryFlags.Invoiced.value()
                            };
                            launchAttachedToSelection(titles, values, entrySearchResponse, REQUEST_OBJECT, fieldId);
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles the outcome of a document upload; listenToPending marks listeners attached in
     * onStart to an upload that may no longer exist.
     */
    private class SetDocumentRequestListener implements PendingRequestListener<Document> {
        private int fieldId;
        private Document.DocumentRequestType type;
        private boolean listenToPending;

        public SetDocumentRequestListener(int fieldId, Document.DocumentRequestType type, boolean listenToPending) {
            DevLogger.d(TAG, "SetDocumentRequestListener constructor");
            this.fieldId = fieldId;
            this.type = type;
            this.listenToPending = listenToPending;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            DevLogger.d(TAG, "onRequestFailure");
            dismissUploadDialog();
            Toast.makeText(getActivity(), "Could not upload file / image", Toast.LENGTH_SHORT).show();

            // On failure the field's upload state is reset and its photo chooser dropped, so a
            // later loadImage falls back to the stored server value.
            if (fieldId != 0) {
                CustomField cf = getCustomFieldById(mCustomFields, fieldId);
                if (cf != null) {
                    cf.resetState();
                }
                bitmapPathReference.remove(fieldId);
            }
        }

        @Override
        public void onRequestSuccess(Document document) {
            DevLogger.d(TAG, "onRequestSuccess " + document + ", " + mProgressDialogFragment + ", " + fieldId);
            dismissUploadDialog();
            if (document != null && fieldId != 0) {
                Toast.makeText(getActivity(), "Uploaded", Toast.LENGTH_SHORT).show();
                CustomField cf = getCustomFieldById(mCustomFields, fieldId);
                if (cf != null) {
                    // Files store "guid|name", the format split by the file case of addValues;
                    // images store only the guid.
                    if (type == Document.DocumentRequestType.File) {
                        cf.setValue(document.getGuid() + "|" + document.getName());
                    } else if (type == Document.DocumentRequestType.Image) {
                        cf.setValue(document.getGuid());
                    }
                    cf.resetState();
                }
                // Only file fields use a tagged TextView, so for an image field the tag finds the
                // frame and the text is left alone.
                View view = gridLayout.findViewWithTag(fieldId);
                if (view != null && view instanceof TextView) {
                    ((TextView) view).setText(document.getName());
                }
            }
        }

        @Override
        public void onRequestNotFound() {
            DevLogger.d(TAG, "onRequestNotFound()");
            // When a listener attached in onStart finds no pending upload, it closes any progress
            // dialog left over; a fresh upload's listener leaves the dialog open.
            if (listenToPending) {
                dismissUploadDialog();
            }
        }
    }

    /**
     * Takes in a named bitmap and uploads it to entryID, or queues it on the host
     * activity when the entry has no id yet
     */
    private void uploadCustomFieldImage(int entryId, int fieldId, NamedBitmap namedBitmap) {
        DevLogger.d(TAG, "uploadCustomFieldImage()");
        // The dirty name and length recorded on the field are what removeFocusFromViews uses to
        // rebuild the cache key of this upload.
        ByteArrayOutputStream binaryStream = ImageUtils.compress(namedBitmap.getBitmap());
        String encodedString = FileUtils.base64Encode(binaryStream);
        CustomField cf = getCustomFieldById(mCustomFields, fieldId);
        if (cf != null) {
            cf.setDirty();
            cf.setDirtyFileName(namedBitmap.getName());
            cf.setDirtyLength(binaryStream.size());
        }
        Document doc = new Document(entryId, fieldId, binaryStream.size(), namedBitmap.getName(), encodedString);
        doc.setDocType(Document.DocumentRequestType.Image);

        HostDocumentUploader hostActivity;
        if (getActivity() instanceof HostDocumentUploader) {
            hostActivity = (HostDocumentUploader) getActivity();
        } else {
            hostActivity = null;
        }

        // With an id the image is sent at once with an hour's cache, and the host records field,
        // entry, name and length for onStart; without an id the document is queued on the host.
        if (entryId != 0) {
            SetDocumentRequest request = new SetDocumentRequest(doc);
            DevLogger.d(TAG, doc.getCacheKey());
            spiceManager.execute(request, FILE_UPLOAD_CACHE_KEY + doc.getCacheKey(), DateUtils.HOUR_IN_MILLIS, new SetDocumentRequestListener(fieldId, Document.DocumentRequestType.Image, false));
            if (hostActivity != null) {
                hostActivity.setFieldId(fieldId);
                hostActivity.setDocumentType(Document.DocumentRequestType.Image);
                hostActivity.setDocEntryId(mId);
                hostActivity.setDocName(namedBitmap.getName());
                hostActivity.setDocLength(binaryStream.size());
            }
            mProgressDialogFragment = DialogUtil.showProgressDialog(getActivity(),
                    "Uploading Image", "Uploading Image");
        } else {
            if (hostActivity != null) {
                hostActivity.queueDoc(doc);
            }
        }

    }

    /**
     * For each upload field still marked dirty, reads any cached upload result under the key
     * rebuilt from mId, the field id and the recorded name and length.
     */
    @Override
    public void removeFocusFromViews() {
        if (mCustomFields != null && mCustomFields.size() > 0) {
            for (CustomField cf : mCustomFields) {
                DevLogger.d(TAG, "CF:" + cf.getName() + ", isDirty: " + cf.isDirty());
                if (cf.isUploadField() && cf.isDirty()) {
                    DevLogger.d(TAG, "removeFocusFromViews getFromCache()");
                    // Field type picks the document type, which decides whether the listener
                    // stores "guid|name" or just the guid.
                    Document.DocumentRequestType type = cf.getType() == CustomField.TYPE_UPLOAD_FILE ? Document.DocumentRequestType.File : Document.DocumentRequestType.Image;
                    spiceManager.getFromCache(Document.class, FILE_UPLOAD_CACHE_KEY + Document.getCacheKeyFromFields(mId, cf.getFieldID(), cf.getDirtyFileName(), cf.getDirtyLength()), DateUtils.HOUR_IN_MILLIS, new SetDocumentRequestListener(cf.getFieldID(), type, false));
                }
            }
        }
    }
}
