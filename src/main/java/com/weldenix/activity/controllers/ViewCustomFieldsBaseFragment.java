/*
 * Builds a read-only grid that shows a subclass's custom field values, sorted into titled sections
 * by field group. onCreate loads the fields once through getCustomFields, and onCreateView
 * inflates the grid, adds a placeholder row and forwards scroll positions. onViewCreated then runs
 * populateUI, which fills cfMap and groupNames with every group that matches the entity and the
 * subclass's entry-type bitmask. It sorts each group's fields and appends a title, label/value
 * rows and separators for it. Image fields load through the RoboSpice spiceManager that onStart
 * and onStop start and stop, and file fields become tapped links that queue a DownloadManager
 * download.
 */
package com.weldenix.activity.controllers;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.R;
import com.weldenix.activity.models.CustomField;
import com.weldenix.activity.models.Group;
import com.weldenix.activity.network.BaseUrl;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.Event;
import com.weldenix.activity.network.requests.ImageRequest;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.widgets.TypefaceCache;
import com.weldenix.activity.widgets.WeldenixTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class ViewCustomFieldsBaseFragment extends BaseFragment {
    private static final String TAG = ViewCustomFieldsBaseFragment.class.getSimpleName();
    private GridLayout gridLayout;
    private ProgressBar pbar;
    private Event event;

    /**
     * Maps a group ID to the fields shown in that group; a field that belongs to several matching
     * groups sits in each of their lists.
     */
    private SparseArray<List<CustomField>> cfMap;
    private DownloadManager mDownloadManager;
    private long mDownlaodReference;

    /**
     * Runs the image requests; it is started in onStart and asked to stop in onStop, so requests
     * only run while the fragment is started.
     */
    protected final SpiceManager spiceManager = new SpiceManager(RestService.class);
    private List<CustomField> mCustomFields;
    /**
     * Maps a group ID to the title shown above that group's rows.
     */
    private SparseArray<String> groupNames;
    private ScrollView mScrollView;
    private ViewTreeObserver.OnScrollChangedListener mScrollListener;

    @Override
    public void onStart() {
        super.onStart();
        // The guard keeps a second onStart from starting a manager that is already running.
        if (!spiceManager.isStarted()) {
            spiceManager.start(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cfMap = new SparseArray<List<CustomField>>();
        groupNames = new SparseArray<String>();
        mCustomFields = getCustomFields();
        // Kept for startDownload, which queues file downloads through this service.
        mDownloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        final View rootView = inflater.inflate(R.layout.view_custom_fields, container, false);
        gridLayout = (GridLayout) rootView.findViewById(R.id.gridlayout);
        pbar = (ProgressBar) rootView.findViewById(R.id.pbar);

        // Spanning two columns with FILL makes the placeholder a full-width row at the top of the
        // grid, above every group section.
        GridLayout.Spec rowspec = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.FILL);
        GridLayout.Spec colspec = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.FILL);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(rowspec, colspec);

        gridLayout.addView(getPlaceHolderView(), lp);

        mScrollView = (ScrollView) rootView.findViewById(R.id.gridContainer);
        // On each scroll, passes the ScrollView's vertical offset and this page's view pager index
        // to mScrollTabHolder, when one is set.
        mScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (mScrollTabHolder != null) {
                    mScrollTabHolder
                            .onScroll(null, mScrollView.getScrollY(), 0, 0, getViewPagerIndex());
                }
            }
        };
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(mScrollListener);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (mScrollView != null && mScrollListener != null) {
            ViewTreeObserver observer = mScrollView.getViewTreeObserver();
            // A ViewTreeObserver that is no longer alive throws IllegalStateException on removal,
            // so the listener is removed only while the observer is alive.
            if (observer.isAlive()) {
                observer.removeOnScrollChangedListener(mScrollListener);
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // populateUI runs synchronously, so the progress bar is hidden as soon as the whole grid
        // has been built.
        populateUI();
        pbar.setVisibility(View.GONE);
    }

    /**
     * Bitwise test of the group's type against the entry's type mask; for example, type 5 (binary
     * 101) with mask 4 (100) gives 4 and passes, while mask 2 (010) gives 0 and the group is
     * skipped.
     */
    private boolean shouldGroupAppearInEntryType(int groupType, int entryGroupType) {
        return (groupType & entryGroupType) != 0;
    }

    /**
     * Bitmask of the group types this subclass's entries show; a group appears only if it shares
     * at least one bit with it.
     */
    protected abstract int getEntryGroupType();

    /**
     * Two passes: the first buckets fields into cfMap by group, and the second renders each bucket
     * as a section. SparseArray keeps its keys sorted, so sections appear in ascending group ID
     * order, not in the order the fields arrived.
     */
    private void populateUI() {

        // A null or empty list adds nothing to cfMap, so only the placeholder row stays in the
        // grid.
        if(mCustomFields!=null && mCustomFields.size()>0) {
            for (CustomField customField : mCustomFields) {
                if (customField.getGroups() != null) {
                    for (Group group : customField.getGroups()) {
                        if (group.forEmployee(mEntityId) &&
                                shouldGroupAppearInEntryType(group.getType(), getEntryGroupType())){
                            String groupName = group.getName();
                            int groupId = group.getCustomFieldGroupID();
                            // SparseArray.append replaces the value when the key already exists,
                            // so a group seen through several fields keeps a single name.
                            groupNames.append(groupId, groupName);
                            ArrayList<CustomField> fields = (ArrayList<CustomField>) cfMap.get(groupId);
                            if (fields == null) {
                                fields = new ArrayList<CustomField>();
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
        
        // Runs over every group in cfMap, including groups filled by an earlier pass if the maps
        // were not cleared in onPause.
        for(int j=0; j< cfMap.size(); j++){


            int groupId = cfMap.keyAt(j);
            final ArrayList<CustomField> fields = (ArrayList<CustomField>) cfMap.get(groupId);

            // sort list of cifieldds 
            if(fields != null && fields.size() >1){
                // The order is set again for each group just before its sort, because the same
                // CustomField object can sit in several groups with a different field order in
                // each. Fields without groups fall back to their question order.
                for(CustomField field : fields){
                    if(field.getGroups() != null && field.getGroups().size() > 0){
                        for(Group group : field.getGroups()){
                            if(group.getCustomFieldGroupID() == groupId){
                                field.setFieldOrder(group.getFieldOrder());
                                break;
                            }
                                
                        }
                    } else {
                        field.setFieldOrder(field.getQuestionOrder());
                    }
                }
                
                // Sorts by field order ascending, breaking ties by name ignoring case. For
                // example, A with order 2, "zeta" with order 1 and "Alpha" with order 1 end up as
                // Alpha, zeta, A.
                Collections.sort(fields, new Comparator<CustomField>() {
                    @Override
                    public int compare(CustomField o1, CustomField o2) {
                        if(o1.getFieldOrder() == o2.getFieldOrder()){
                            return o1.getName().compareToIgnoreCase(o2.getName());
                        } else if (o1.getFieldOrder() < o2.getFieldOrder()){
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                });
            }
            

            if(fields != null) {
                for (int i = 0; i < fields.size(); i++) {
                    CustomField field = fields.get(i);
                    // The section title and a thin separator are added only before the group's
                    // first field, so each group gets one heading.
                    if (i == 0) {
                        addTitle(gridLayout, groupNames.get(groupId));
                        addSeparator(gridLayout, false);
                    }
                    String value = field.getValue();

                    String label;
                    // The question text is the preferred label; the field name is used only when
                    // the field has no question.
                    if (field.getQuestion() != null) {
                        label = field.getQuestion();
                    } else {
                        label = field.getName();
                    }

                    // A non-empty image value is fetched asynchronously and drawn into a new
                    // ImageView once the request succeeds. The cache expiry is 1000*60*60*24*7 =
                    // 604,800,000 ms, one week.
                    if (field.getType() == CustomField.TYPE_UPLOAD_IMAGE) {
                        if(!TextUtils.isEmpty(field.getValue())) {
                            ImageView imageview = new ImageView(getActivity());
                            ImageRequest request = new ImageRequest(field.getValue());
                            spiceManager.execute(request, request.getCacheKey(), 1000 * 60 * 60 * 24 * 7, new ImageRequestListener(imageview));
                            addValues(gridLayout, label, imageview);
                        } else {
                            addValues(gridLayout, label, value);
                        }
                    } else if (field.getType() == CustomField.TYPE_UPLOAD_FILE) {
                        // value is "documentId|fileName"
                        if(value != null && value.contains("|")){
                            // Splitting "123|report.pdf" gives ["123", "report.pdf"], so the
                            // document ID is part 0 and the file name part 1. A value such as
                            // "123|" splits to one part, and a value with two bars gives three
                            // parts; in both cases no row at all is added.
                            String[] fileNameAndDocLink = value.split("\\|");
                            if(fileNameAndDocLink.length == 2) {
                                addFileValue(gridLayout, label, fileNameAndDocLink[1], fileNameAndDocLink[0]);
                            }
                        } else {
                            addValues(gridLayout, label, value);
                        }
                        
                    } else {
                        // Date and date-time values are reformatted from their UTC string before
                        // display; every other type is shown as stored.
                        if (field.getType() == CustomField.TYPE_DATE_TIME_PICKER) {
                            value = DateTimeUtils2.formatDateTimeFromUtcString(getActivity(), value, DateTimeUtils2.FORMAT_DATE_TIME);
                        } else if (field.getType() == CustomField.TYPE_DATE_PICKER) {
                            value = DateTimeUtils2.formatDateTimeFromUtcString(getActivity(), value, DateTimeUtils2.FORMAT_DATE_ONLY);
                        }
                        addValues(gridLayout, label, value);
                    }

                    if (j == cfMap.size() - 1) {
                    }

                    // The last field of a group gets the thin line plus the thicker strip, which
                    // closes the section. Every other field gets only the thin line.
                    if (i == fields.size() - 1) {
                        addSeparator(gridLayout, true);
                    } else {
                        addSeparator(gridLayout, false);
                    }
                }
            }
        }
    }
    
    @Override
    public void onPause (){
        super.onPause();
        // Clearing both maps lets a later populateUI start from empty maps instead of appending
        // each field to its group a second time.
        cfMap.clear();
        groupNames.clear();
    }

    /**
     * Adds the upper-cased group name as a bold, padded, full-width row across both grid columns.
     */
    private void addTitle(GridLayout gridLayout, final String title) {
        WeldenixTextView tv = new WeldenixTextView(getActivity());
        tv.setText(title.toUpperCase());
        tv.setTextColor(getActivity().getResources().getColor(R.color.dimgray_darker));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        Typeface typeface = TypefaceCache.getTypeface(getActivity(), Typeface.BOLD, 3);
        tv.setTypeface(typeface);
        tv.setBackgroundColor(getActivity().getResources().getColor(R.color.whitewashed_primary));
        tv.setPadding(20, 20, 20, 20);
        GridLayout.Spec rowspec = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.FILL);
        GridLayout.Spec colspec = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.FILL);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(rowspec, colspec);
        gridLayout.addView(tv, lp);
    }

    private void addSeparator(GridLayout gridLayout, boolean hasBody) {
        View sep = new View(getActivity());
        GridLayout.Spec rowSpec1 = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.CENTER);
        GridLayout.Spec colSpec1 = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.CENTER);
        GridLayout.LayoutParams sepLP = new GridLayout.LayoutParams(rowSpec1, colSpec1);

        sep.setBackgroundColor(getActivity().getResources().getColor(R.color.gray_darker));
        sepLP.height = 1;
        gridLayout.addView(sep,sepLP);

        if(hasBody){
            View sep2 = new View(getActivity());
            GridLayout.LayoutParams bodyLP = new GridLayout.LayoutParams(rowSpec1, colSpec1);
            sep2.setBackgroundColor(getActivity().getResources().getColor(R.color.whitewashed_darker));
            bodyLP.height = 4;
            gridLayout.addView(sep2, bodyLP);
        }
    }

    /**
     * Shows the label and, when the file name is not empty, the name as a tapped link. The link's
     * download URL is built only when it is tapped, so it uses the domain preference current at
     * that moment.
     */
    private void addFileValue(GridLayout gridLayout, final String label, final String fileName, final String documentId){
        GridLayout.Spec rowspec = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.FILL);
        GridLayout.Spec colspec = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.FILL);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(rowspec, colspec);
        lp.setGravity(Gravity.FILL);

        WeldenixTextView labelTV = new WeldenixTextView(getActivity());
        labelTV.setText(label.toUpperCase());
        labelTV.setTextAppearance(getActivity(), R.style.EditFormLabel);
        labelTV.setTypeface(TypefaceCache.getTypeface(getActivity(), Typeface.NORMAL, 3));
        // With no value row beneath it, the label gets extra bottom padding (30 instead of 10) to
        // keep the spacing that the value row would give.
        if(TextUtils.isEmpty(fileName)){
            labelTV.setPadding(30,10,10,30);
        } else {
            labelTV.setPadding(30,10,10,10);
        }
        gridLayout.addView(labelTV, new GridLayout.LayoutParams(lp));

        if (!TextUtils.isEmpty(fileName)) {
            SpannableString spannableString = new SpannableString(fileName);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The URL is the base URL built from the stored domain plus "/?SendFile=" and
                    // the document ID; for document ID 123 the suffix is "/?SendFile=123".
                    String domain = PreferenceManager.getDefaultSharedPreferences(getActivity())
                            .getString("prefs_domain", "");
                    BaseUrl baseUrl = new BaseUrl(domain);
                    String url = baseUrl.getUrl();
                    String fullDocumentUrl = url + "/?SendFile="+documentId;
                    
                    startDownload(fullDocumentUrl, fileName);

                }
            };
            spannableString.setSpan(clickableSpan, 0, fileName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            WeldenixTextView valueTV = new WeldenixTextView(getActivity());
            valueTV.setText(spannableString);
            valueTV.setGravity(Gravity.LEFT);
            valueTV.setPadding(30, 10, 10, 10);
            valueTV.setTextColor(getActivity().getResources().getColor(R.color.dimgray_darker));
            valueTV.setTextSize(16f);
            Linkify.addLinks(valueTV, Linkify.WEB_URLS);
            // LinkMovementMethod is what sends taps on the text to the ClickableSpan; without it
            // the onClick above never runs.
            valueTV.setMovementMethod(LinkMovementMethod.getInstance());
            gridLayout.addView(valueTV, new GridLayout.LayoutParams(lp));
        }
    }

    /**
     * Shows a toast, then queues a download titled with the file name. The system notification
     * stays visible while it runs and after it completes.
     */
    private void startDownload(String fileUrl, String fileName){
        Toast.makeText(getActivity(), "Downloading "+fileName, Toast.LENGTH_SHORT).show();

        Uri uri = Uri.parse(fileUrl);
        DownloadManager.Request request = new DownloadManager.Request(uri);

        request.setTitle(fileName);
        request.setDescription("Downloading");
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        if(!Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).exists()){
          Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        }
        
        // The file is saved under the app's own external files directory, in its Downloads
        // subfolder, named after the file name.
        request.setDestinationInExternalFilesDir(getActivity(), Environment.DIRECTORY_DOWNLOADS, fileName);
        // enqueue returns the download's ID, which is kept in this field.
        mDownlaodReference = mDownloadManager.enqueue(request);
        
    }

    /**
     * Adds an upper-cased label row and, only when the value is not empty, a value row below it.
     * Web URLs in the value are turned into links.
     */
    private void addValues(GridLayout gridLayout, final String label, final String value) {
        GridLayout.Spec rowspec = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.FILL);
        GridLayout.Spec colspec = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.FILL);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(rowspec, colspec);
        lp.setGravity(Gravity.FILL);

        WeldenixTextView labelTV = new WeldenixTextView(getActivity());
        labelTV.setTextAppearance(getActivity(), R.style.EditFormLabel);
        labelTV.setTypeface(TypefaceCache.getTypeface(getActivity(), Typeface.NORMAL, 3));
        labelTV.setText(label.toUpperCase());
        if(TextUtils.isEmpty(value)){
            labelTV.setPadding(30,10,10,30);
        } else {
            labelTV.setPadding(30,10,10,10);
        }
        gridLayout.addView(labelTV, new GridLayout.LayoutParams(lp));


        if(!TextUtils.isEmpty(value)) {
            WeldenixTextView valueTV = new WeldenixTextView(getActivity());
            valueTV.setText(value);
            valueTV.setGravity(Gravity.LEFT);
            valueTV.setPadding(30, 10, 10, 10);
            valueTV.setTextColor(getActivity().getResources().getColor(R.color.dimgray_darker));
            valueTV.setTextSize(16f);
            Linkify.addLinks(valueTV, Linkify.WEB_URLS);
            gridLayout.addView(valueTV, new GridLayout.LayoutParams(lp));
        }
    }

    /**
     * Adds the label row and then the image row. Unlike the text rows, this label keeps its case
     * and its bottom padding does not change.
     */
    private void addValues(GridLayout gridLayout, final String label, ImageView imageview) {
        WeldenixTextView labelTV = new WeldenixTextView(getActivity());
        labelTV.setText(label);
        labelTV.setTextAppearance(getActivity(), R.style.EditFormLabel);
        labelTV.setTypeface(TypefaceCache.getTypeface(getActivity(), Typeface.NORMAL, 3));
        labelTV.setPadding(30,10,10,10);

        // With adjustViewBounds, the 300 px width and height caps keep the bitmap's aspect ratio
        // while it shrinks.
        imageview.setAdjustViewBounds(true);
        imageview.setMaxWidth(300);
        imageview.setMaxHeight(300);
        imageview.setPadding(10,10,10,10);

        GridLayout.Spec rowspec = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.FILL);
        GridLayout.Spec colspec = GridLayout.spec(GridLayout.UNDEFINED, 2, GridLayout.FILL);
        GridLayout.LayoutParams lp = new GridLayout.LayoutParams(rowspec, colspec);
        lp.setGravity(Gravity.FILL);
        gridLayout.addView(labelTV, new GridLayout.LayoutParams(lp));

        // TOP row alignment pins the image to the top of its cell rather than stretching it like
        // the text rows.
        GridLayout.Spec imageRowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, GridLayout.TOP);
        GridLayout.LayoutParams imageLP = new GridLayout.LayoutParams(imageRowSpec, colspec);

        gridLayout.addView(imageview,new GridLayout.LayoutParams(imageLP));
    }

    /**
     * Called once in onCreate; its result is the only field data this fragment renders.
     */
    protected abstract List<CustomField> getCustomFields();

    /**
     * Sets a loaded bitmap on its ImageView only when the bitmap is not null, and ignores
     * failures.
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
            if(bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Receives the result of the request started for one image field and draws the bitmap into
     * that field's ImageView; failures leave the view empty.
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
}
