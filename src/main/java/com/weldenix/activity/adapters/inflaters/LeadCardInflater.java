/*
 * Binds a LeadResponse to a list card: it builds or reuses the card view, fills in the name, owner
 * avatar, value, sales stage, age and priority, and wires two expandable rows for the lead's
 * discussions and attached documents. inflate builds the view tree once and keeps a ViewHolder in
 * the view's tag. It then calls initUI for the static content and initExpand for each row.
 * initExpand takes counts from lists already stored on the lead or, failing that, from requests
 * run through the SpiceManager. Fetched lists are written back onto the lead, so later binds and
 * expand clicks reuse them. mBoundLeads and the image view's tag let late network results check
 * that a recycled view still shows the same lead before touching it.
 */
package com.weldenix.activity.adapters.inflaters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.ViewInflaterAdapter;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.BaseUrl;
import com.weldenix.activity.network.holders.CalendarViewRequestHolder;
import com.weldenix.activity.network.holders.NotationRequestHolder;
import com.weldenix.activity.network.requests.CalendarViewEntryRequest;
import com.weldenix.activity.network.requests.ImageRequest;
import com.weldenix.activity.network.requests.NotationListRequest;
import com.weldenix.activity.util.DateTimeUtils2;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.DescriptionView;
import com.weldenix.activity.widgets.InitiateExpandView;
import com.weldenix.activity.widgets.WeldenixTextView;

import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

public class LeadCardInflater implements ViewInflaterAdapter.ViewInflater<LeadResponse> {
    public static final String TAG = LeadCardInflater.class.getSimpleName();

    /**
     * Type codes passed to initExpand and createView. They choose which list on the lead a row
     * reads, which result type its request returns and which icon its sub-rows get.
     */
    public static final int TYPE_DISC = 3;
    public static final int TYPE_ATTACHMENT = 4;

    /**
     * When true, initUI shows the detail label and value blocks and the description and hides the
     * expand row. When false, the divider follows the sales process's visibility.
     */
    private Boolean isDetailed;
    private CardListener mListener;
    /**
     * Stays null when the card was built with willConnectToNetwork false, and initUI then skips
     * the avatar request.
     */
    private SpiceManager spiceManager;
    private CardInflater.AttachmentClickListener mAttachmentClickListener;

    // The lead each expand view was last bound to.
    private final Map<InitiateExpandView, LeadResponse> mBoundLeads = new WeakHashMap<InitiateExpandView, LeadResponse>();

    /**
     * The SpiceManager argument is kept only when network use is requested. isDetailed is fixed
     * for the life of the inflater, so every card it binds uses the same layout mode.
     */
    public LeadCardInflater(boolean willConnectToNetwork, boolean isDetailed, SpiceManager spiceManager) {
        if (willConnectToNetwork) {
            this.spiceManager = spiceManager;
        }
        this.isDetailed = isDetailed;
    }

    public void setCardListener(CardListener listener) {
        this.mListener = listener;
    }

    /**
     * Binds a lead to a view built elsewhere, running only initUI. No holder is cached in the
     * view's tag, and the expand rows and edit/add buttons are not wired.
     */
    public void initView(LeadResponse lead, View rootView, Context context) {
        ViewHolder holder = initViewHolder(rootView);

        initUI(lead, holder, context);
    }

    @Override
    public View inflate(ViewInflaterAdapter<LeadResponse> adapter, int position, View convertView,
                        ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no recycled card to reuse. The swipe layout gets the
        // contextual actions and the main card as children, and the lead's inner layout is
        // inserted at index 0 of the card so it sits above the card's own children. The holder is
        // then stored in the tag so later reuse skips every findViewById lookup.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) adapter.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater
                    .inflate(R.layout.card_swipe_layout, parent, false);
            inflater.inflate(R.layout.card_project_contextual_actions, (ViewGroup) convertView);
            inflater.inflate(R.layout.card_main, (ViewGroup) convertView);
            LinearLayout cardMain = (LinearLayout) convertView.findViewById(R.id.card);
            View cardProjectInner = inflater.inflate(R.layout.card_lead_inner, null);
            cardMain.addView(cardProjectInner, 0);
            holder = initViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final LeadResponse lead = adapter.getItem(position);
        initUI(lead, holder, adapter.getContext());

        // Discussion request: root-level notations of this lead with filter "ALL", sorted by
        // newest replies first. It is built on every bind, but initExpand only executes it when
        // the lead has no stored discussion list yet.
        NotationRequestHolder subDiscussionsRequestHolder = new NotationRequestHolder();
        subDiscussionsRequestHolder.setLeadId(lead.getLeadID());
        subDiscussionsRequestHolder.setFilter("ALL");
        subDiscussionsRequestHolder.setSort("Replies_Newest_First");
        subDiscussionsRequestHolder.setRootOnly(true);

        final NotationRequestHolder subDiscussionsFinalRequestHolder = subDiscussionsRequestHolder;
        final NotationListRequest subDiscussionsRequest
                = new NotationListRequest(subDiscussionsFinalRequestHolder);
        subDiscussionsRequest.setPriority(0);

        // The cache key carries the lead id, so each lead's discussion result is cached apart from
        // the others. For example, lead 42 uses "subDiscussions-42".
        initExpand(TYPE_DISC, lead.getSubDiscs(), lead, holder.expandDiscussions,
                "subDiscussions-" + lead.getLeadID(), subDiscussionsRequest, holder.expandContainer,
                adapter.getContext(), holder.expandedList);

        // Document request: calendar entries of the Document type whose parent entry is this lead,
        // cached under "subDocs-" plus the lead id.
        CalendarViewRequestHolder subDocsRequestHolder = new CalendarViewRequestHolder();
        subDocsRequestHolder.setEntryIDParent(lead.getLeadID());
        subDocsRequestHolder.setTypes(ECalendarDataType.Document.getType());
        final CalendarViewRequestHolder subDocsFinalRequestHolder = subDocsRequestHolder;
        final CalendarViewEntryRequest subDocsRequest
                = new CalendarViewEntryRequest(subDocsFinalRequestHolder);
        subDocsRequest.setPriority(0);

        initExpand(TYPE_ATTACHMENT, lead.getSubDocs(), lead, holder.expandAttachments,
                "subDocs-" + lead.getLeadID(), subDocsRequest, holder.expandContainer,
                adapter.getContext(), holder.expandedList);

        // These listeners capture the final lead of this bind. They are replaced on each bind so a
        // recycled card acts on the lead it now shows.
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onEditClicked(lead.getLeadID());
            }
        });
        holder.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onAddClicked(lead.getLeadID(), lead);
            }
        });

        return convertView;
    }

    /**
     * Every branch sets text and visibility explicitly because the holder may come from a recycled
     * view that last showed another lead.
     */
    private void initUI(final LeadResponse lead,
                        ViewHolder holder, Context context) {
        String name;
        if (lead.isUnnamed()) {
            name = lead.getUnnamedString();
        } else {
            name = lead.getName();
        }
        holder.name.setText(name);
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onTitleClicked(lead.getLeadID());
                }
            }
        });

        // Clearing the tag and image first means a pending avatar request from the previous lead
        // sees a different tag and drops its bitmap. The new listener is then stored as the tag,
        // so only its own result is shown.
        holder.ownerImage.setTag(null);
        holder.ownerImage.setImageDrawable(null);
        if (lead.getOwner() != null && spiceManager != null) {
            AvatarRequestListener listener = new AvatarRequestListener(holder.ownerImage);
            holder.ownerImage.setTag(listener);
            // The avatar is requested at 64 by 64 for the owner's entity id and cached under the
            // request's own key and duration.
            ImageRequest aRequest = new ImageRequest(
                    lead.getOwner().getEntityID(),
                    64,
                    64
            );
            spiceManager.execute(aRequest,
                    aRequest.getCacheKey(), aRequest.getCacheDuration(), listener);
        }

        holder.amount.setText(ViewHelper.formatCurrencyString(lead.getValue(), true));


        // The stage line appears only when there is a sales process and its stage has a non-empty
        // label. When the stage's colour string is non-empty, the text and its left compound
        // drawable are tinted with getColor().
        if (lead.getSalesProcessObject() != null) {
            holder.salesProcess.setText(lead.getSalesProcessObject().getGroupName());
            if (lead.getStageObject() == null || TextUtils.isEmpty(lead.getStageObject().getLabel())) {
                holder.stage.setVisibility(View.GONE);
            } else {
                holder.stage.setText(lead.getStageObject().getLabel());
                holder.stage.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(lead.getStageObject().getColour())) {
                    int color = lead.getStageObject().getColor();
                    holder.stage.setTextColor(color);
                    // getCompoundDrawables returns left, top, right and bottom in that order, so
                    // index 0 is the icon to the left of the stage text.
                    final Drawable d = holder.stage.getCompoundDrawables()[0];
                    if (d != null) {
                        // mutate() gives this drawable its own state, so the SRC_IN tint does not
                        // spread to other views that share the same drawable resource.
                        d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
            holder.salesProcess.setVisibility(View.VISIBLE);
            // The divider is only changed in non-detailed mode; in detailed mode it keeps whatever
            // visibility the layout or an earlier bind left.
            if (!isDetailed) {
                holder.divider.setVisibility(View.VISIBLE);
            }
        } else {
            holder.stage.setVisibility(View.GONE);
            holder.salesProcess.setVisibility(View.GONE);
            if (!isDetailed) {
                holder.divider.setVisibility(View.GONE);
            }
        }

        // When serverToDate returns null, both the relative time and the age stay empty strings.
        // This clears text left by a previously bound lead instead of keeping it.
        Date dateCreated = DateTimeUtils2.serverToDate(lead.getDateCreated());

        String dateCreatedWithRespectToNow = "";
        String ageStr = "";
        if (dateCreated != null) {
            dateCreatedWithRespectToNow = DateTimeUtils2.formatRelativeToNow(
                    context, dateCreated.getTime()
            );
            ageStr = DateTimeUtils2.formatDurationRelativeToNow(
                    dateCreated.getTime()
            );
        }
        holder.timeFromLastModified.setText(dateCreatedWithRespectToNow);

        // Detailed mode hides the expand row and shows the label and value blocks with the age.
        // The description is bound only here; non-detailed cards hide it.
        if (isDetailed) {
            holder.expandContainer.setVisibility(View.GONE);
            holder.detailLabels.setVisibility(View.VISIBLE);
            holder.detailValues.setVisibility(View.VISIBLE);
            holder.ageElapsed.setText(ageStr);
            holder.descriptionView.bind(lead.getDescriptionHtml());
        } else {
            holder.descriptionView.setVisibility(View.GONE);
        }



        // A missing priority or a priority value of 0 hides the flag. Any other value shows it
        // tinted with the priority's colour using MULTIPLY.
        if (lead.getPriorityObject() != null) {
            if (lead.getPriorityObject().getValue() == 0) {
                holder.priorityFlag.setVisibility(View.GONE);
            } else {
                holder.priorityFlag.setVisibility(View.VISIBLE);
                holder.priorityFlag.setColorFilter(lead.getPriorityObject().getColor(),
                        PorterDuff.Mode.MULTIPLY);
            }
        } else {
            holder.priorityFlag.setVisibility(View.GONE);
        }

    }

    /**
     * Looks up every view the binders use. initView also calls it on arbitrary root views, so an
     * id missing from that layout leaves its field null.
     */
    public ViewHolder initViewHolder(View convertView) {
        final ViewHolder holder = new ViewHolder();
        holder.name = (TextView) convertView.findViewById(R.id.project_name);
        holder.amount = (TextView) convertView.findViewById(R.id.amount);
        holder.divider = convertView.findViewById(R.id.divider);
        holder.salesProcess = (TextView) convertView.findViewById(R.id.sales_process_name);
        holder.stage = (TextView) convertView.findViewById(R.id.stage);
        holder.descriptionView = (DescriptionView) convertView.findViewById(R.id.description_view);
        holder.timeFromLastModified = (TextView) convertView.findViewById(R.id.project_time_elapsed);
        holder.moreHide = (TextView) convertView.findViewById(R.id.more_hide_text);
        holder.expandContainer = (LinearLayout) convertView.findViewById(R.id.expand_container);
        holder.expandDiscussions = (InitiateExpandView)
                convertView.findViewById(R.id.expand_discussions);
        holder.expandAttachments = (InitiateExpandView)
                convertView.findViewById(R.id.expand_attachments);
        holder.expandedList = (LinearLayout) convertView.findViewById(R.id.expanded_list_container);
        holder.detailLabels = (RelativeLayout) convertView.findViewById(R.id.proj_detail_labels);
        holder.detailValues = (RelativeLayout) convertView.findViewById(R.id.proj_detail_values);
        holder.ageElapsed = (TextView) convertView.findViewById(R.id.age_elapsed);
        holder.deadline = (TextView) convertView.findViewById(R.id.proj_deadline);
        holder.priorityFlag = (ImageView) convertView.findViewById(R.id.priority_flag);
        holder.ownerImage = (ImageView) convertView.findViewById(R.id.owner_image);
        holder.edit = (TextView) convertView.findViewById(R.id.edit);
        holder.add = (TextView) convertView.findViewById(R.id.add);
        return holder;
    }

    /**
     * Sets one expand row's count and click behaviour. If the lead already holds the list (subs
     * non-null), its size is shown and no request is made. Otherwise the row is reset with init()
     * and the request runs with the given cache key and -1L as duration. On success the results
     * become a SparseArray keyed by id and are stored on the lead. Failures are ignored, leaving
     * the row as init() set it.
     */
    private void initExpand(
            final int type, SparseArray<String> subs, final LeadResponse lead,
            final InitiateExpandView expandView, String cacheKey,
            SpiceRequest newRequest, final LinearLayout expandContainer, final Context context,
            final LinearLayout expandedListContainer) {
        // Records which lead this expand view now shows. Callbacks compare it with their captured
        // lead so a result that arrives after the view was rebound to another lead cannot
        // overwrite that lead's count. Weak keys let discarded views drop out of the map.
        mBoundLeads.put(expandView, lead);
        if (subs != null) {
            expandView.setCount(subs.size());
        } else {
            expandView.init();

            // Separate listeners per type, since the result types differ
            if (type == TYPE_ATTACHMENT) {
                spiceManager.execute(newRequest, cacheKey, -1L,
                        new RequestListener<CalendarView.Results>() {
                            @Override
                            public void onRequestFailure(SpiceException spiceException) {

                            }

                            @Override
                            public void onRequestSuccess(CalendarView.Results calendarViews) {
                                // For attachments, each value is stored as editUrl + "|||" + name
                                // so createView can split it into a click URL and a display name.
                                // For example, edit URL "/doc/7" and name "plan.pdf" become
                                // "/doc/7|||plan.pdf".
                                SparseArray<String> list = new SparseArray<String>();
                                for (CalendarView entry : calendarViews) {
                                    String value = entry.getName();
                                    if (type == TYPE_ATTACHMENT) {
                                        value = entry.getEditUrl() + "|||" + value;
                                    }
                                    list.put(entry.getPrimaryKey(), value);
                                }
                                // Identity comparison: the count is only updated if this expand
                                // view is still bound to the very lead object that made the
                                // request.
                                if (mBoundLeads.get(expandView) == lead) {
                                    expandView.setCount(list.size());
                                }
                                if (type == TYPE_ATTACHMENT) {
                                    // The list is stored on the lead even when the view has moved
                                    // on. The next bind of this lead then takes the subs != null
                                    // path and makes no request.
                                    lead.setSubDocs(list);
                                }
                            }
                        });
            } else if (type == TYPE_DISC) {
                spiceManager.execute(newRequest, cacheKey, -1L,
                        new RequestListener<Discussion2.Results>() {
                            @Override
                            public void onRequestFailure(SpiceException spiceException) {

                            }

                            @Override
                            public void onRequestSuccess(Discussion2.Results notations) {
                                SparseArray<String> list = new SparseArray<String>();
                                for (Discussion2 aDiscussion : notations) {
                                    list.put(aDiscussion.getNotationID(), aDiscussion.getName());
                                }
                                if (mBoundLeads.get(expandView) == lead) {
                                    expandView.setCount(list.size());
                                }
                                // Stored unconditionally, like the document list, so later binds
                                // and expand clicks for this lead read it directly.
                                lead.setSubDiscs(list);
                            }
                        });
            }
        }
        // Each bind collapses the row and empties the shared list container, since a recycled card
        // may have been left expanded for its previous lead. The tag holds the row's expanded
        // state as a Boolean, which the click listener reads.
        expandView.setTag(false);
        expandView.setExpanded(false);
        expandedListContainer.setVisibility(View.GONE);
        expandedListContainer.removeAllViews();
        expandView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag holds this row's state before the click. setExpandCollapse collapses
                // every expand view in the container and resets their tags to false, then expands
                // this one if it was collapsed, so at most one row is open. Both rows share
                // expandedListContainer, so opening one replaces the other's sub-rows. If the
                // lead's list has not arrived yet (null), the container opens empty.
                Boolean isExpanded = (Boolean) expandView.getTag();
                setExpandCollapse(!isExpanded, context, expandView, expandContainer);
                if (isExpanded) {
                    expandedListContainer.setVisibility(View.GONE);
                    expandedListContainer.removeAllViews();
                } else {
                    expandedListContainer.setVisibility(View.VISIBLE);
                    expandedListContainer.removeAllViews();
                    SparseArray<String> dataList = null;
                    if (type == TYPE_DISC) {
                        dataList = lead.getSubDiscs();
                    }
                    if (type == TYPE_ATTACHMENT) {
                        dataList = lead.getSubDocs();
                    }
                    if (dataList != null) {
                        for (int i = 0; i < dataList.size(); i++) {
                            String name = dataList.valueAt(i);
                            int id = dataList.keyAt(i);
                            View subList = null;
                            if (type == TYPE_DISC) {
                                subList = createView(
                                        name,
                                        R.drawable.ic_discussions,
                                        context, id, type);
                            } else if (type == TYPE_ATTACHMENT) {
                                subList = createView(name, R.drawable.ic_attach, context, id, type);
                            }

                            if (subList != null) {
                                expandedListContainer.addView(subList);
                            }
                        }
                    }
                }

                // Written after setExpandCollapse has reset all tags to false, so only the clicked
                // row can end up marked expanded.
                expandView.setTag(!isExpanded);
            }
        });
    }

    /**
     * Builds one clickable sub-row with the icon on the left, 8dp padding on all sides and
     * single-line text. The text is the part after "|||". For example, "/doc/7|||plan.pdf" gives
     * delimeterIdx 6 and filename "plan.pdf".
     */
    private View createView(final String name, int resId, final Context context,
                            final int id, final int type) {
        TextView textView = new WeldenixTextView(context);
        final int delimeterIdx = name.indexOf("|||");
        // Discussion rows have no "|||" and show their name whole.
        final String filename = delimeterIdx == -1 ? name : name.substring(delimeterIdx + 3);
        textView.setText(filename);
        Drawable d = context.getResources().getDrawable(resId);
        // setCompoundDrawables uses the drawable's current bounds, so the bounds are set to its
        // intrinsic size first or the icon would not be sized.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        textView.setCompoundDrawables(d, null, null, null);
        int paddingSize = ViewHelper.dpToPixels(context, 8);
        textView.setCompoundDrawablePadding(paddingSize);
        textView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
        textView.setSingleLine();
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only attachment rows react to a click, and only when an attachment listener is
                // set. The base URL comes from the "prefs_domain" preference through BaseUrl. It
                // is joined with the edit URL before the delimiter, as in url + "/doc/7", and
                // handed over with the display name.
                if (type == TYPE_ATTACHMENT && mAttachmentClickListener != null) {
                    String domain = PreferenceManager.getDefaultSharedPreferences(context)
                            .getString("prefs_domain", "");
                    BaseUrl baseUrl = new BaseUrl(domain);
                    String url = baseUrl.getUrl();
                    String editUrl = name.substring(0, delimeterIdx);
                    mAttachmentClickListener.onAttachmentClicked(url + editUrl, filename);
                }
            }
        });
        return textView;
    }

    public void setAttachmentClickListener(CardInflater.AttachmentClickListener listener) {
        mAttachmentClickListener = listener;
    }

    /**
     * Only direct children of expandContainer that are InitiateExpandView are reset; the collapse
     * happens before the clicked view is expanded, so passing true leaves exactly that view open.
     */
    private void setExpandCollapse(Boolean isExpanded, Context context,
                                   InitiateExpandView clickedInitiateExpandView,
                                   LinearLayout expandContainer
    ) {
        final int len = expandContainer.getChildCount();
        for (int i = 0; i < len; i++) {
            if (expandContainer.getChildAt(i) instanceof InitiateExpandView) {
                ((InitiateExpandView) expandContainer.getChildAt(i)).setExpanded(false);
                expandContainer.getChildAt(i).setTag(false);
            }
        }
        if (isExpanded) {
            clickedInitiateExpandView.setExpanded(true);
        }

    }

    /**
     * Puts the fetched avatar into the image view captured at bind time, unless that view has
     * been bound again since. Failures are ignored and the view keeps its current image.
     */
    private class AvatarRequestListener implements RequestListener<Bitmap> {
        private ImageView mImageView;

        public AvatarRequestListener(ImageView ownerImage) {
            mImageView = ownerImage;
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {

        }

        @Override
        public void onRequestSuccess(Bitmap bitmap) {
            if (mImageView.getTag() == this) {
                mImageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * View references for one lead card. initViewHolder fills them, and inflate keeps the holder
     * in the root view's tag.
     */
    static class ViewHolder {
        TextView name;
        TextView salesProcess;
        TextView amount;
        TextView deadline;
        TextView stage;
        DescriptionView descriptionView;
        TextView edit;
        TextView add;

        TextView timeFromLastModified;
        TextView ageElapsed;
        TextView moreHide;
        LinearLayout expandContainer;
        InitiateExpandView expandDiscussions;
        InitiateExpandView expandAttachments;
        RelativeLayout detailLabels;
        RelativeLayout detailValues;
        LinearLayout expandedList;

        ImageView priorityFlag;
        ImageView ownerImage;

        View divider;
    }
    /**
     * Callbacks raised from a lead card's title, edit and add controls. Each gets the lead id, and
     * onAddClicked also gets the lead itself. The title click is skipped while no listener is set.
     */
    public static interface CardListener {
        public void onEditClicked(int leadId);
        public void onAddClicked(int leadId, LeadResponse lead);
        public void onTitleClicked(int leadId);
    }
}
