/*
 * Builds a tree of a project's open subprojects and to-dos from a single paged calendar-view
 * request and shows it in a list. onActivityCreated creates the root item from project once and
 * attaches the adapter. onStart starts spiceManager if it is not running and sends the request
 * only while request is still null. On success, each result is hung under the item whose id
 * matches its parent id, and the adapter is told to redraw. List scrolling is forwarded to
 * mScrollTabHolder, and rescroll sends the current position again when asked.
 */
package com.weldenix.activity.controllers.projects.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.ProjectTreeAdapter;
import com.weldenix.activity.controllers.projects.ViewDetailsBase;
import com.weldenix.activity.core.ListContentHolderScroll;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.EFlags;
import com.weldenix.activity.models.ESort;
import com.weldenix.activity.models.ProjectTreeItem;
import com.weldenix.activity.network.PagedCalendarViewResponse;
import com.weldenix.activity.network.holders.CalendarViewRequestHolder;
import com.weldenix.activity.network.requests.CalendarViewsPagedRequest;
import com.weldenix.activity.util.ViewHelper;

/**
 * Tab listing open subprojects and to-dos under project as an expandable tree, rooted at the
 * project itself.
 */
public class ProjectDetailsProjectTree extends ViewDetailsBase implements ProjectTreeAdapter.ProjectTreeItemListener, AbsListView.OnScrollListener, ListContentHolderScroll {
    private static final String TAG = "ProjectDetailsProjectTree";

    private ListView treeView;
    private ProjectTreeItem rootNode;
    private ProjectTreeAdapter adapter;
    private boolean isLoading;

    private CalendarViewRequestHolder request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.project_details_project_tree, container, false);
        pbar = (ProgressBar) rootView.findViewById(R.id.pbar);
        treeView = (ListView) rootView.findViewById(R.id.tree);

        // add the scroll position holder
        treeView.addHeaderView(getPlaceHolderView());

        // add the scroll listener
        treeView.setOnScrollListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // rootNode lives on the fragment, so the tree and adapter built earlier are reused when
        // the view is recreated and are only attached to the new ListView.
        if (rootNode == null) {
            rootNode = new ProjectTreeItem(
                    project.getId(),
                    project.getName(),
                    ECalendarDataType.Project.getType(),
                    project.isComplete());
            adapter = new ProjectTreeAdapter(getActivity(), rootNode);
            adapter.setProjectTreeItemListener(this);
        }
        treeView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!spiceManager.isStarted()) {
            spiceManager.start(getActivity());
        }
        // request also marks that the load was sent; nothing here sets it back to null, so only
        // the first onStart loads.
        if (request == null) {
            loadingSwitch(true);
            request = createCalendarRequest();
            CalendarViewsPagedRequest responseRequest = new CalendarViewsPagedRequest(request);
            spiceManager.execute(responseRequest, new ProjectTreeRequestListener());
        }
    }

    private CalendarViewRequestHolder createCalendarRequest() {
        CalendarViewRequestHolder request = new CalendarViewRequestHolder();
        request.setEntryIDParent(project.getId());
        // Only the first 30 results starting at index 0 are asked for, and no further page is
        // fetched here.
        request.setFetchSize(30);
        // The ascending hierarchy sort helps onRequestSuccess, which attaches a result only if its
        // parent is already in the tree.
        request.setSort(ESort.Hierarchy.getValue());
        request.setSortAsc(true);
        // Both type values are ORed into one mask so projects and to-dos come back in the same
        // response.
        request.setTypes(ECalendarDataType.Project.getType() | ECalendarDataType.ToDo.getType());
        String periodToUtc = "";
        String periodFromUtc = "";
        request.setPeriodFromUtc(periodFromUtc);
        request.setPeriodToUtc(periodToUtc);
        request.setStartIndex(0);
        request.setFlags(EFlags.FillParentEntries.getValue());
        return request;
    }

    private void loadingSwitch(boolean enabled) {
        // The progress bar and the list are never visible together.
        isLoading = enabled;
        if (enabled) {
            pbar.setVisibility(View.VISIBLE);
            treeView.setVisibility(View.GONE);
        } else {
            pbar.setVisibility(View.GONE);
            treeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(ProjectTreeItem item) {
        // launch new activity to view details
        ViewHelper.launchViewFragment(item.getId(), item.getType(), getActivity());
    }

    @Override
    public void onMoreClick(ProjectTreeItem item) {
        // Expands only once; tapping an item that is already expanded does nothing.
        if (!item.isExpanded()) {
            item.setExpanded();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mScrollTabHolder != null) {
            mScrollTabHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, getViewPagerIndex());
        }
    }

    @Override
    public void rescroll() {
        if (mScrollTabHolder != null) {
            int firstVisibleItem = treeView.getFirstVisiblePosition();
            int totalItemCount = treeView.getCount();
            // Derived from the visible positions: first 3 and last 9 give 9 - 3 + 1 = 7, and
            // getCount includes the header.
            int visibleItemCount = treeView.getLastVisiblePosition() - firstVisibleItem + 1;
            mScrollTabHolder.onScroll(treeView, firstVisibleItem, visibleItemCount, totalItemCount, getViewPagerIndex());
        }
    }

    private class ProjectTreeRequestListener implements RequestListener<PagedCalendarViewResponse> {
        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // On failure the loading state ends and the tree keeps what it held, which at first is
            // only rootNode.
            loadingSwitch(false);
        }

        @Override
        public void onRequestSuccess(PagedCalendarViewResponse pagedResponse) {
            loadingSwitch(false);

            // A result whose parent id is the project goes under rootNode, while a to-do under a
            // subproject is attached only if that subproject came earlier in this response.
            for (CalendarView data : pagedResponse.getResults()) {
                int id = data.getPrimaryKey();
                ProjectTreeItem parent = rootNode.getById(data.getEntryIDParent());
                // Results with an unknown parent and complete results are both skipped, so
                // anything beneath a complete subproject is dropped as well.
                if (parent == null || data.isComplete())
                    continue;
                if (data.getType() == ECalendarDataType.Project.getType()) {
                    parent.addChild(new ProjectTreeItem(id, data.getName(), ECalendarDataType.Project.getType(), data.isComplete()));
                } else if (data.getType() == ECalendarDataType.ToDo.getType()) {
                    parent.addChild(new ProjectTreeItem(id, data.getName(), ECalendarDataType.ToDo.getType(), data.isComplete()));
                }
            }

            // The adapter is refreshed once after the whole batch, not once per added item.
            adapter.notifyDataSetChanged();
        }
    }

}
