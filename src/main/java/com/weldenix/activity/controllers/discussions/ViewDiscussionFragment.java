/*
 * Shows one discussion thread by its notation id and lets the user reply to it, edit it, or
 * redirect one of its replies. Each onStart marks the notation read and then either loads the
 * thread through the SpiceManager or redraws the kept response. A loaded response goes first to
 * displayDiscussion, which fetches any included employees not already in the root's To list. When
 * those fetches finish, it calls displayData, which builds the root view, one swipeable row per
 * live reply, and a reply box at the end. Results from the editor, entity picker and edit screen
 * come back through onActivityResult. A successful save reloads the whole thread.
 */
package com.weldenix.activity.controllers.discussions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.swipe.SwipeLayout;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.BaseFragment;
import com.weldenix.activity.controllers.notes.NotesFragment;
import com.weldenix.activity.controllers.selectors.EntitySelectionActivity;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.models.EEntityFlags;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.NotationRecipient;
import com.weldenix.activity.network.NotationThreadResponse;
import com.weldenix.activity.network.RestService;
import com.weldenix.activity.network.holders.MarkReadRequest;
import com.weldenix.activity.network.holders.MarkReadRequestHolder;
import com.weldenix.activity.network.holders.RedirectNotationRequest;
import com.weldenix.activity.network.holders.RedirectNotationRequestHolder;
import com.weldenix.activity.network.holders.ResponseHolder;
import com.weldenix.activity.network.requests.EmployeeRequest;
import com.weldenix.activity.network.requests.NotationThreadRequest;
import com.weldenix.activity.network.requests.SetNotationRequest;
import com.weldenix.activity.presentation.RichtextEditorActivity;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.DiscussionReplyView;
import com.weldenix.activity.widgets.DiscussionThreadChild;
import com.weldenix.activity.widgets.DiscussionThreadMain;
import com.weldenix.activity.widgets.dialogs.ProgressDialogFragment;
import com.weldenix.activity.widgets.dialogs.ReplyBoxDialogFragment;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ViewDiscussionFragment extends BaseFragment {

    /**
     * Request codes that tell onActivityResult which started activity returned: the redirect
     * target picker, the rich-text body editor, the include picker for the reply box, and the edit
     * screen.
     */
    public static final int REQUEST_CODE_ENTITY = 1;
    public static final int REQUEST_CODE_BODY = 2;
    public static final int REQUEST_CODE_INCLUDES = 3;
    public static final int REQUEST_EDIT = 4;
    /**
     * Argument keys read in initData; newInstance only puts ARG_ID, so ARG_COULD_BE_NOTE reads as
     * false unless the caller adds it.
     */
    public static final String ARG_ID = "entry_id";
    public static final String ARG_COULD_BE_NOTE = "item_could_be_discussion_or_note";
    private static final String TAG = ViewDiscussionFragment.class.getSimpleName();
    /**
     * Every network call in this class goes through this manager; onStart starts it and onStop
     * asks it to stop.
     */
    protected SpiceManager spiceManager = new SpiceManager(RestService.class);
    protected GridView addActivityGrid;

    private LinearLayout mThreadContainer;
    private ProgressBar pbar;
    /**
     * Notation id of the thread: it is marked read, loaded, and passed to the edit screen.
     */
    private int mId;
    /**
     * Counts outstanding employee lookups; displayData runs once it reaches zero.
     */
    private CountDownLatch latch;
    /**
     * Forces a full reload on the next performRequests; set in onCreate and after an edit returns
     * OK.
     */
    private boolean mShouldReload;
    /**
     * When true, a thread response with no root sends the user to the notes list once instead of
     * the discussions list.
     */
    private boolean mCouldBeANote;
    /**
     * Draft reply to the root notation; the reply box edits its body and recipients.
     */
    private Discussion2 mDiscussion;
    private DiscussionReplyView mReplyBox;
    private NotationThreadRequest notationThreadRequest;
    /**
     * Recipients of the root notation plus any employees fetched in displayDiscussion; it is reset
     * on each initData.
     */
    private List<NotationRecipient> mIncludes;

    private ProgressDialogFragment mProgressDialogFragment;
    private ReplyBoxDialogFragment replyBoxDialogFragment;

    /**
     * Last successful thread response; it is redrawn without a new request when no reload is
     * needed.
     */
    private NotationThreadResponse mNotationResponse;

    /**
     * Only entryId is stored in the arguments.
     */
    public static ViewDiscussionFragment newInstance(int entryId, CalendarView view) {
        ViewDiscussionFragment fragment = new ViewDiscussionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, entryId);
        fragment.setArguments(args);
        return fragment;
    }

    private int getTitleResId() {
        return R.string.discussion;
    }

    private int getIconResId() {
        return R.drawable.ic_menu_discussion;
    }

    private int getColorResId() {
        return R.color.bluelight_primary;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        initData();
        mShouldReload = true;
        mCouldBeANote = false;
    }

    /**
     * Builds a fresh draft reply, owned by mEntityId and flagged as a discussion post, when
     * arguments exist. It also resets the recipient list, so a reload does not add to what an
     * earlier load left behind.
     */
    private void initData() {
        mDiscussion = new Discussion2();
        if (getArguments() != null) {
            Employee owner = new Employee(mEntityId);
            mDiscussion.setOwner(owner);
            mDiscussion.setFlags(Discussion2.NOTATION_FLAG_DISCUSSION_POST);

            mId = getArguments().getInt(ARG_ID);
            mCouldBeANote = getArguments().getBoolean(ARG_COULD_BE_NOTE);
        }
        mIncludes = new ArrayList<NotationRecipient>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.module_details_discussion, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mThreadContainer = (LinearLayout) view.findViewById(R.id.thread);
        pbar = (ProgressBar) view.findViewById(R.id.pbar);

        int color = R.color.bluelight_darker;
        setStatusBarColor(color);
    }

    /**
     * Makes a new reply box each time, so it can be added to the cleared container again. Its body
     * is filled from the draft's note.
     */
    private void initReplyBox() {
        mReplyBox = new DiscussionReplyView(getActivity());
        mReplyBox.setBody(mDiscussion.getNote());
        mReplyBox.setClickListener(new DiscussionReplyView.ClickListener() {
            @Override
            public void onReplyClicked() {
                performReplyRequest(mDiscussion);
            }

            @Override
            public void onBodyClicked(TextView tv) {
                // The current body text is sent to the editor, which returns the edited HTML under
                // the same key with REQUEST_CODE_BODY.
                Intent i = new Intent(getActivity(), RichtextEditorActivity.class);
                i.putExtra("edit_description", tv.getText().toString());
                startActivityForResult(i, REQUEST_CODE_BODY);
            }

            @Override
            public void onCancelClicked() {
            }
        });
        // The reply box starts the include picker itself; its result returns here with
        // REQUEST_CODE_INCLUDES.
        mReplyBox.setupEntityChooser(REQUEST_CODE_INCLUDES, this);
    }

    @Override
    public void onStart() {
        // The manager must be running before performRequests executes anything on it.
        if (!spiceManager.isStarted()) {
            spiceManager.start(getActivity());
        }
        super.onStart();
        super.initActionBar(getTitleResId(), getColorResId(), getIconResId());
        // Runs on every start, so returning from another screen either reloads the thread or
        // redraws it.
        performRequests();
    }

    private void performRequests() {
        // Marks the thread read on every call; MarkReadRequestListener ignores the result.
        MarkReadRequestHolder holder = new MarkReadRequestHolder();
        holder.addNotationId(mId);
        MarkReadRequest request = new MarkReadRequest(holder);
        spiceManager.execute(request, new MarkReadRequestListener());


        // A full reload happens on the first start, after an edit returns, when
        // notationThreadRequest was cleared, or while no thread response has been kept yet.
        // Otherwise the cached response is redrawn without a new request.
        if (notationThreadRequest == null || mShouldReload || mNotationResponse == null) {
            mShouldReload = false;
            initActionBar(getTitleResId(), getColorResId(), getIconResId());
            initData();
            initReplyBox();
            // Clears the previous request before building a new one for mId.
            notationThreadRequest = null;
            mThreadContainer.removeAllViews();
            // The progress bar stays visible until displayData hides it.
            pbar.setVisibility(View.VISIBLE);
            notationThreadRequest = new NotationThreadRequest(mId);
            spiceManager.execute(notationThreadRequest,
                    new NotationThreadRequestListener());

        } else {
            if (mNotationResponse != null) {
                mThreadContainer.removeAllViews();
                displayData(mNotationResponse);
            }
        }
    }

    /**
     * Renders a thread response into mThreadContainer, which callers clear first. It also copies
     * the root's parent, root id, name and attach target into the draft, so a reply from the
     * bottom box is posted under the root.
     */
    private void displayData(NotationThreadResponse notationResponse) {
        pbar.setVisibility(View.GONE);
        mThreadContainer.setVisibility(View.VISIBLE);
        initReplyBox();

        if (notationResponse != null) {
            DiscussionThreadMain threadMain =
                    new DiscussionThreadMain(getActivity(), spiceManager);
            Discussion2 rootNotation = notationResponse.getRootNotation();


            // apply formatting of root Notation
            mDiscussion.setNotationIDParent(rootNotation.getNotationID());
            mDiscussion.setNotationIDRoot(rootNotation.getNotationIDRoot());
            mDiscussion.setName(rootNotation.getName());

            if (rootNotation.getAttachTo() != null)
                mDiscussion.setAttachTo(rootNotation.getAttachTo().extractAttachTo());

            // Only recipients with a person are copied, so the root view and the draft do not
            // share recipient objects with mIncludes.
            final ArrayList<NotationRecipient> includesCopy =
                    new ArrayList<NotationRecipient>();
            for (NotationRecipient nr : mIncludes) {
                if (nr.getPerson() != null)
                    includesCopy.add(nr.makeCopy());
            }

            threadMain.bind(rootNotation, includesCopy);
            // The recipients are kept if the draft already has a To list. After a cached redraw,
            // the list chosen in the include picker therefore survives, while initData's fresh
            // draft takes the copies.
            if (mDiscussion.getTo() == null) {
                mDiscussion.setTo(includesCopy);
            }

            mReplyBox.setInclude(mDiscussion.getTo());
            mThreadContainer.addView(threadMain);

            // Maps each notation id to its depth, with the root at 1. SparseIntArray.get returns 0
            // for an id it does not hold.
            final SparseIntArray discussionDepth = new SparseIntArray();
            discussionDepth.put(rootNotation.getNotationID(), 1);

            if (notationResponse.getResults() != null &&
                    notationResponse.getResults().size() > 0) {
                // compute the nesting depth of each reply from its parent
                for (int i = 0; i < notationResponse.getResults().size(); i++) {
                    Discussion2 discussion = notationResponse.getResults().get(i);
                    int depth = discussionDepth.get(discussion.getNotationIDParent());
                    discussionDepth.put(discussion.getNotationID(), depth + 1);
                }

                // The second pass uses the finished depth map, so margins and actions depend on
                // each reply's parent depth.
                for (int i = 0; i < notationResponse.getResults().size(); i++) {
                    final Discussion2 discussion = notationResponse.getResults().get(i);

                    // skip deleted replies
                    if (discussion.getDateDeleted() == null) {

                        DiscussionThreadChild threadChild =
                                new DiscussionThreadChild(getActivity(), spiceManager);
                        threadChild.bind(discussion);

                        SwipeLayout swipeLayout = new SwipeLayout(getActivity());

                        // Contextual actions sit under the row and are revealed by dragging from
                        // the right edge.
                        View childContextualActions =
                                LayoutInflater.from(getActivity()).inflate(R.layout.card_discussion_contextual_actions, mThreadContainer, false);


                        childContextualActions.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(getActivity(), DiscussionAddEditActivity.class);
                                // The edit screen is opened for this reply's own id, not the
                                // thread id.
                                i.putExtra("primary_key", discussion.getNotationID());
                                startActivityForResult(i, REQUEST_EDIT);
                            }
                        });


                        View redirectView = childContextualActions.findViewById(R.id.redirect);
                        View replyView = childContextualActions.findViewById(R.id.reply);
                        // Redirect and reply are shown only when the parent depth is below 2,
                        // which covers direct replies to the root and replies whose parent is
                        // unknown. Otherwise they keep their inflated visibility.
                        if (discussionDepth.get(discussion.getNotationIDParent()) < 2) {
                            redirectView.setVisibility(View.VISIBLE);
                            replyView.setVisibility(View.VISIBLE);
                        }

                        redirectView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String[] titles =
                                        new String[]{EEntityFlags.Employee.repr(),
                                                EEntityFlags.Workgroup.repr()};

                                int[] types =
                                        new int[]{EEntityFlags.Employee.value(),
                                                EEntityFlags.Workgroup.value()};
                                // Selection mode 1 with an empty preselection. The reply's id
                                // travels as the echo extra, so onActivityResult knows which
                                // notation to redirect.
                                launchEntitySelection(titles, types,
                                        1,
                                        new ArrayList<Entity>(), REQUEST_CODE_ENTITY,
                                        discussion.getNotationID());
                            }
                        });

                        replyView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Builds a separate draft whose parent is this reply and whose
                                // root is this reply's root. Owner, flags and name come from the
                                // main draft, so the bottom reply box is left untouched.
                                Discussion2 replyToChildDiscussion =
                                        new Discussion2();

                                // apply formatting of discussion
                                replyToChildDiscussion.setOwner(mDiscussion.getOwner());
                                replyToChildDiscussion.setFlags(mDiscussion.getFlags());
                                replyToChildDiscussion.setName(mDiscussion.getName());
                                if (discussion.getAttachTo() != null)
                                    replyToChildDiscussion.setAttachTo(discussion.getAttachTo().extractAttachTo());

                                // set non-default members of discussion
                                replyToChildDiscussion.setNotationIDParent(
                                        discussion.getNotationID());
                                replyToChildDiscussion.setNotationIDRoot(
                                        discussion.getNotationIDRoot());

                                final ArrayList<NotationRecipient> includesCopy =
                                        new ArrayList<NotationRecipient>();
                                for (NotationRecipient nr : mIncludes) {
                                    if (nr.getPerson() != null)
                                        includesCopy.add(nr.makeCopy());
                                }
                                // Each tap takes fresh copies of the current recipients, so edits
                                // in the dialog do not change mIncludes.
                                replyToChildDiscussion.setTo(includesCopy);

                                replyBoxDialogFragment =
                                        ReplyBoxDialogFragment.newInstance(replyToChildDiscussion);
                                replyBoxDialogFragment.show(getFragmentManager(),
                                        "reply-box-dialog-frag");
                                // The listener sends the dialog's draft through the same save path
                                // as the bottom reply box. SetNotationRequestListener dismisses
                                // the dialog afterwards.
                                replyBoxDialogFragment.setListener(new ReplyBoxDialogFragment.ReplyListener() {
                                    @Override
                                    public void onReplyClick(Discussion2 discussion) {
                                        performReplyRequest( discussion);
                                    }
                                });

                            }
                        });

                        swipeLayout.addView(childContextualActions);
                        swipeLayout.addView(threadChild);
                        swipeLayout.setDragEdge(SwipeLayout.DragEdge.Right);
                        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);


                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        // The left margin is the parent's depth times space_large. Example: a
                        // reply to the root (parent depth 1) is indented once, and its child
                        // (parent depth 2) is indented twice.
                        int marginLeft = (int) getResources().getDimension(R.dimen.space_large);
                        int marginVertical = (int) getResources().getDimension(R.dimen.space_small);
                        lp.setMargins(discussionDepth.get(discussion.getNotationIDParent()) * marginLeft,
                                marginVertical, 0, 0);
                        mThreadContainer.addView(swipeLayout, lp);
                    }
                }
            }
            // The reply box is always added after all reply rows.
            mThreadContainer.addView(mReplyBox);
        }
    }

    /**
     * Before sending, clears the created date and any deleted recipients from the draft, then
     * shows a blocking progress dialog. SetNotationRequestListener dismisses it and, on success,
     * reloads the thread.
     */
    private void performReplyRequest(Discussion2 discussion) {
        discussion.prepareForServerTransfer();
        discussion.setDateCreated(null);
        discussion.clearDeletedTos();

        mProgressDialogFragment = ProgressDialogFragment.newInstance("Loading",
                "Saving data to server");
        mProgressDialogFragment.show(getActivity().getSupportFragmentManager(),
                "progress-dialog");

        SetNotationRequest request = new SetNotationRequest(discussion);
        spiceManager.execute(request, new SetNotationRequestListener("Reply posted"));
    }

    @Override
    public void onStop() {
        // Stopping here matches the start in onStart, so a later onStart starts the manager again.
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home replaces the content frame with the discussions list and keeps this screen
                // on the back stack.
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(R.id.content_frame, new DiscussionsFragment())
                        .addToBackStack(null).commit();
                break;
            case R.id.add:
                // Toggles the grid between gone and visible.
                if (addActivityGrid.getVisibility() == View.GONE)
                    addActivityGrid.setVisibility(View.VISIBLE);
                else
                    addActivityGrid.setVisibility(View.GONE);
                break;
            case R.id.edit:
                Intent i = new Intent(getActivity(), DiscussionAddEditActivity.class);
                // Edits the whole thread by its id; an OK result sets mShouldReload.
                i.putExtra("primary_key", mId);
                startActivityForResult(i, REQUEST_EDIT);
                break;
            default:
                wasHandled = super.onOptionsItemSelected(item);
                break;
        }

        return wasHandled;
    }

    /**
     * Collects the thread's recipients before drawing. For each included employee id that is not
     * among the root's recipients, it fetches the employee and adds it to mIncludes; displayData
     * runs at once or after the last fetch.
     */
    private void displayDiscussion(NotationThreadResponse notationResponse) {
        int[] allEmployeesIncluded =
                notationResponse.getAllEmployeesIncluded();

        // A null id list is treated as empty, so every flag stays unset and no lookups are made.
        if (allEmployeesIncluded == null)
            allEmployeesIncluded = new int[0];

        boolean[] allEmployeesIncludedInTo =
                initEmployesIncludedInTo(allEmployeesIncluded);

        // Reads mNotationResponse, which the success listener assigns to this same response just
        // before calling here.
        mIncludes.addAll(mNotationResponse.getRootNotation().getTo());

        for (NotationRecipient nr : mIncludes) {
            nr.resetAttachedToNotation();

            if (nr.getPerson() != null)
                markPersonTrueInAllEmployeesIncluded(
                        nr.getPerson().getEntityID(),
                        allEmployeesIncluded,
                        allEmployeesIncludedInTo);
        }

        int countOfEmployeeRequests = 0;
        // Example: ids [5,7,9] with 7 in the To list leave two unmarked entries, so two lookups
        // run with a latch of 2.
        for (int i = 0; i < allEmployeesIncludedInTo.length; i++) {
            if (allEmployeesIncludedInTo[i] == false) {
                countOfEmployeeRequests++;
            }
        }

        if (countOfEmployeeRequests == 0) {
            ViewDiscussionFragment.this.displayData(mNotationResponse);
        } else {
            // A new latch is created for each load; each listener callback counts it down on
            // success or failure.
            latch = new CountDownLatch(countOfEmployeeRequests);

            for (int i = 0; i < allEmployeesIncludedInTo.length; i++) {
                if (allEmployeesIncludedInTo[i] == false) {
                    EmployeeRequest employeeRequest =
                            new EmployeeRequest(allEmployeesIncluded[i]);
                    // The cache key and duration let repeated loads reuse stored employees instead
                    // of fetching them again.
                    spiceManager.execute(employeeRequest,
                            employeeRequest.getCacheKey(),
                            employeeRequest.getCacheDuration(),
                            new EmployeeRequestListener());
                }
            }
        }
    }

    /**
     * Java already fills new boolean arrays with false; the loop only states it outright.
     */
    private boolean[] initEmployesIncludedInTo(int[] allEmployeesIncluded) {
        boolean[] allEmployeesIncludedInTo =
                new boolean[allEmployeesIncluded.length];
        for (int i = 0; i < allEmployeesIncludedInTo.length; i++) {
            allEmployeesIncludedInTo[i] = false;
        }
        return allEmployeesIncludedInTo;
    }

    /**
     * Marks only the first matching index. If the same id appears twice, the second copy stays
     * false and still triggers a lookup.
     */
    private void markPersonTrueInAllEmployeesIncluded(int entityID,
                                                      int[] allEmployeesIncluded,
                                                      boolean[] allEmployeesIncludedInTo) {
        for (int i = 0; i < allEmployeesIncluded.length; i++) {
            if (entityID == allEmployeesIncluded[i]) {
                allEmployeesIncludedInTo[i] = true;
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_ENTITY) {
                @SuppressWarnings("unchecked")
                List<Entity> selectedEntities =
                        data.getParcelableArrayListExtra("selection");
                // Only the first selected entity is used as the redirect target.
                if (selectedEntities.size() > 0) {
                    // The echo extra carries the reply id set in launchEntitySelection; it
                    // defaults to 0 when the extra is missing.
                    int discussionId = data.getIntExtra("echo", 0);
                    Entity entity = selectedEntities.get(0);

                    RedirectNotationRequestHolder holder =
                            new RedirectNotationRequestHolder(
                                    discussionId, entity.getEntityID());
                    RedirectNotationRequest request =
                            new RedirectNotationRequest(holder);
                    spiceManager.execute(request, new RedirectNotationListener());

                } else {
                    Toast.makeText(getActivity(), "Must choose a contact to redirect to",
                            Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == REQUEST_CODE_BODY) {
                String resultHtml = data.getStringExtra("edit_description");
                // Updates both the visible box and the draft that performReplyRequest sends.
                mReplyBox.setBody(resultHtml);
                mDiscussion.setNote(resultHtml);

            } else if (requestCode == REQUEST_CODE_INCLUDES) {
                @SuppressWarnings("unchecked")
                ArrayList<Entity> selectedEntities =
                        data.getParcelableArrayListExtra("selection");
                // The reply box turns the picked entities into recipients, and they become the
                // draft's To list.
                ArrayList<NotationRecipient> notationRecipients =
                        mReplyBox.updateIncludes(selectedEntities);
                mDiscussion.setTo(notationRecipients);

            } else if (requestCode == REQUEST_EDIT) {
                // No request is made here; the next performRequests sees the flag and reloads.
                mShouldReload = true;
            }
        }
    }

    /**
     * Opens the entity picker with the given tabs and preselection; entryId is returned unchanged
     * as the echo extra.
     */
    public void launchEntitySelection(String[] titles, int[] types,
                                      int selectionMode,
                                      ArrayList<Entity> selectedEntities,
                                      int requestCode, int entryId) {

        Intent i = new Intent(getActivity(), EntitySelectionActivity.class);
        i.putExtra("titles", titles);
        i.putExtra("types", types);
        i.putExtra("selection_mode", selectionMode);
        i.putExtra("echo", entryId);
        i.putParcelableArrayListExtra("selection", selectedEntities);
        startActivityForResult(i, requestCode);
    }


    /**
     * Handles one employee lookup from displayDiscussion; every instance shares the outer latch.
     */
    private class EmployeeRequestListener
            extends BasePendingRequestListener<Employee> {

        public EmployeeRequestListener() {
            super(ViewDiscussionFragment.this.getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // A failure still counts down, so the thread is drawn even when some lookups fail,
            // just without those employees.
            latch.countDown();
            if (latch.getCount() == 0) {
                ViewDiscussionFragment.this.displayData(mNotationResponse);
            }
        }

        @Override
        public void onRequestSuccess(Employee employee) {
            // Each fetched employee becomes a recipient that displayData later copies into the
            // draft.
            NotationRecipient nr =
                    new NotationRecipient(1,
                            employee);
            mIncludes.add(nr);
            latch.countDown();
            if (latch.getCount() == 0) {
                ViewDiscussionFragment.this.displayData(mNotationResponse);
            }

        }
    }

    /**
     * Reports the redirect result as a toast only; the thread is not reloaded.
     */
    private class RedirectNotationListener extends
            BasePendingRequestListener<ResponseHolder> {

        public RedirectNotationListener() {
            super(ViewDiscussionFragment.this.getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            Toast.makeText(getActivity(), "Failed to Redirect",
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onRequestSuccess(ResponseHolder responseHolder) {
            Toast.makeText(getActivity(), "Redirected", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Receives the thread load started in performRequests.
     */
    private class NotationThreadRequestListener
            extends BasePendingRequestListener<NotationThreadResponse> {

        public NotationThreadRequestListener() {
            super(ViewDiscussionFragment.this.getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // A missing connection shows the network dialog and stays on this screen; other errors
            // are treated as a missing entry and return to the list.
            if (networkError.getType() == NetworkError.TYPE_NO_CONNECTION) {
                DialogUtil.showNetworkErrorDialog(networkError, getActivity());
            } else {
                Toast.makeText(getActivity(), R.string.error_entry_does_not_exist,
                        Toast.LENGTH_SHORT).show();
                ViewHelper.redirectFragment(getActivity(), new DiscussionsFragment());
            }
        }

        @Override
        public void onRequestSuccess(NotationThreadResponse notationResponse) {
            // A response without a root means there is no discussion with this id.
            if (notationResponse.getRootNotation() != null) {
                mNotationResponse = notationResponse;
                displayDiscussion(notationResponse);
            } else if (mCouldBeANote) {
                // The flag is cleared after redirecting, so a later empty response goes to the
                // discussions list.
                ViewHelper.redirectFragment(getActivity(), new NotesFragment());
                mCouldBeANote = false;
            } else {
                Toast.makeText(getActivity(), R.string.error_entry_does_not_exist,
                        Toast.LENGTH_SHORT).show();
                ViewHelper.redirectFragment(getActivity(), new DiscussionsFragment());
            }
        }
    }

    /**
     * Handles saves from both the bottom reply box and the reply dialog; the message is kept but
     * not shown.
     */
    private class SetNotationRequestListener
            extends BasePendingRequestListener<Discussion2> {
        private String mMessage;

        public SetNotationRequestListener(String message) {
            super(ViewDiscussionFragment.this.getActivity());
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // Either dialog may be null or already closed depending on where the reply started, so
            // each is checked separately.
            if (mProgressDialogFragment != null) {
                mProgressDialogFragment.dismiss();
            }
            if (replyBoxDialogFragment != null) {
                replyBoxDialogFragment.dismiss();
            }

            Crouton.makeText(getActivity(),
                    "Unable to save discussion, there might be a problem with your internet connection. Please try again.",
                    Style.ALERT).show();
        }

        @Override
        public void onRequestSuccess(Discussion2 note) {
            if (mProgressDialogFragment != null) {
                mProgressDialogFragment.dismiss();
            }
            if (replyBoxDialogFragment != null) {
                replyBoxDialogFragment.dismiss();
            }

            // Resets the draft and view state, then clears notationThreadRequest so
            // performRequests takes the full reload path and marks the thread read again.
            ViewDiscussionFragment.this.initActionBar(getTitleResId(), getColorResId(), getIconResId());

            initData();
            initReplyBox();
            notationThreadRequest = null;
            mThreadContainer.removeAllViews();
            pbar.setVisibility(View.VISIBLE);
            performRequests();
        }
    }

    /**
     * Mark-read results are ignored on both success and failure.
     */
    private class MarkReadRequestListener implements RequestListener<ResponseHolder> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
        }

        @Override
        public void onRequestSuccess(ResponseHolder responseHolder) {
            // no-op
        }
    }
}
