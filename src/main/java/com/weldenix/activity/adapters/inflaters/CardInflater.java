/*
 * Base for swipe cards that show a `CalendarView` entry. It also manages the expandable lists of
 * that entry's sub-projects, tasks, discussions and attachments. `inflate` or `initView` first
 * sets the shared fields `mContext`, `mCalendarView` and `mHolder`, and only then calls the
 * subclass hooks, which read those fields. The subclass supplies layouts, the holder and
 * `initUI`/`initExpand`. The subclass's `initExpand` is expected to call
 * `retrieveAndDisplayCalendarView` or `retrieveAndDisplayNotation`, which both reach the
 * private-logic `initExpand`. That method uses a child list already cached on the entry, or
 * fetches one through the `SpiceManager` and stores the result back on the entry. Clicking an
 * expand view collapses its siblings and fills the expanded list with rows from `createView`, and
 * clicking a row opens the child item or reports an attachment URL.
 */
package com.weldenix.activity.adapters.inflaters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.FlingViewInflater;
import com.weldenix.activity.adapters.ViewInflaterAdapter;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.Discussion2;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.EFlags;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.models.LeadResponse;
import com.weldenix.activity.network.BaseUrl;
import com.weldenix.activity.network.holders.CalendarViewRequestHolder;
import com.weldenix.activity.network.holders.NotationRequestHolder;
import com.weldenix.activity.network.requests.CalendarViewEntryRequest;
import com.weldenix.activity.network.requests.NotationListRequest;
import com.weldenix.activity.presentation.events.DescriptionToggledListener;
import com.weldenix.activity.presentation.presenters.ListTagsHandler;
import com.weldenix.activity.util.URLImageParser;
import com.weldenix.activity.util.ViewHelper;
import com.weldenix.activity.widgets.InitiateExpandView;
import com.weldenix.activity.widgets.WeldenixTextView;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class CardInflater extends FlingViewInflater<CalendarView>
		implements DescriptionToggledListener {
	private static final String TAG = CardInflater.class.getSimpleName();

	/**
	 * These type codes choose which child list is read, which icon is drawn and what a row click
	 * does.
	 */
	protected static final int TYPE_PROJ = 1;
	protected static final int TYPE_TASK = 2;
	protected static final int TYPE_DISC = 3;
	protected static final int TYPE_ATTACHMENT = 4;

	protected Context mContext;
	protected CalendarView mCalendarView;
	protected Boolean isDetailed;
	protected SpiceManager spiceManager;
	/**
	 * Replaced on every `inflate` or `initView`; the retrieve helpers read its containers, so they
	 * must run after it is set.
	 */
	protected ViewHolder mHolder;

	protected SimpleCardListener mListener;

	protected AttachmentClickListener mAttachmentClickListener;

	private DescriptionToggledListener mDescriptionToggledListener;

	// The item each expand view was last bound to.
	private final Map<InitiateExpandView, CalendarView> mBoundItems = new WeakHashMap<InitiateExpandView, CalendarView>();

	public interface SimpleCardListener {
		void onTitleClicked(int entryID);

		void onEditClicked(int entryID);
	}

	public static interface OnAddEntryCardListener extends SimpleCardListener {
		void onAddClicked(int entryID, EntrySearchResponse entrySearchResponse,
				LeadResponse leadResponse, Entity entityReturn);
	}

	public static interface CaseCardListener extends OnAddEntryCardListener {
		void onReplyClicked(int entryID);
	}

	public static interface NoteCardListener extends SimpleCardListener {
		void onDiscussClicked(int name, EntrySearchResponse response);
	}

	public static interface ExpenseCardListener extends OnAddEntryCardListener {
		void onExpenseClicked(int entryID, String urlInput);
	}

	public static interface AttachmentClickListener {
		void onAttachmentClicked(String url, String name);
	}

	public static class ViewHolder {
		protected LinearLayout expandContainer;
		protected LinearLayout expandedList;
	}

	/**
	 * Returns true exactly when the card was built with `isDetailed` false.
	 */
	public boolean isListCard() {
		return !isDetailed;
	}

	public CardInflater(boolean willConnectToNetwork, boolean isDetailed,
			SpiceManager spiceManager) {
		if (willConnectToNetwork) {
			this.spiceManager = spiceManager;
		}
		this.isDetailed = isDetailed;
	}

	abstract protected void initUI();

	abstract protected void initExpand();

	abstract protected ViewHolder initViewHolder(View convertView);

	abstract protected int getLayoutContextualActions();

	abstract protected int getLayoutCardInner();

	public void setCardListener(SimpleCardListener listener) {
		mListener = listener;
	}

	public void setAttachmentClickListener(AttachmentClickListener listener) {
		mAttachmentClickListener = listener;
	}

	/**
	 * Builds one row: a label with the icon at its intrinsic size on the left and 8dp padding on
	 * all sides. A name such as "/docs/e/7|||Plan.pdf" shows "Plan.pdf", while a name without the
	 * delimiter is shown whole.
	 */
	private View createView(final String name, int res, final Context context,
			final int id, final int type) {
		TextView textView = new WeldenixTextView(mContext);
		// Attachment rows are stored as "editUrl|||name"
		final int delimeterIdx = name.indexOf("|||");
		if (delimeterIdx == -1) {
			textView.setText(name);
		} else {
			// Adding 3 skips the length of the "|||" delimiter.
			textView.setText(name.substring(delimeterIdx + 3));
		}
		Drawable d = mContext.getResources().getDrawable(res);
		// `setCompoundDrawables` uses the drawable's bounds as given, so without this call the
		// icon would have zero size.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		textView.setCompoundDrawables(d, null, null, null);

		int paddingSize = ViewHelper.dpToPixels(mContext, 8);
		textView.setCompoundDrawablePadding(paddingSize);
		textView.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);

		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks do nothing unless the passed context is a `FragmentActivity`, because
				// opening an item needs one.
				if (context instanceof FragmentActivity) {
					if (type == TYPE_PROJ) {
						ViewHelper.launchViewFragment(id,
								ECalendarDataType.Project.getType(),
								(FragmentActivity) context);
					} else if (type == TYPE_TASK) {
						ViewHelper.launchViewFragment(id,
								ECalendarDataType.ToDo.getType(),
								(FragmentActivity) context);
					} else if (type == TYPE_DISC) {
						ViewHelper.launchViewFragment(id,
								ECalendarDataType.Discussion.getType(),
								(FragmentActivity) context);
					} else if (type == TYPE_ATTACHMENT) {
						if (mAttachmentClickListener != null) {
							// The attachment URL is the base URL built from the saved
							// "prefs_domain" preference followed by the edit-URL part stored
							// before the delimiter.
							String domain = PreferenceManager
									.getDefaultSharedPreferences(mContext)
									.getString("prefs_domain", "");
							BaseUrl baseUrl = new BaseUrl(domain);
							String url = baseUrl.getUrl();
							// Names without the delimiter carry no edit URL, so clicking them
							// never calls the listener.
							if (delimeterIdx != -1) {
								String editUrl = name.substring(0,
										delimeterIdx);
								mAttachmentClickListener
										.onAttachmentClicked(
												url + editUrl,
												name.substring(delimeterIdx + 3));
							}
						}
					}
				}
			}
		});

		return textView;
	}

	/**
	 * Collapses every `InitiateExpandView` in the container and clears its tag, then re-expands
	 * only the clicked view when `isExpanded` is true. As a result, at most one section is open at
	 * a time.
	 */
	private void setExpandCollapse(Boolean isExpanded, Context context,
			InitiateExpandView clickedInitiateExpandView,
			LinearLayout expandContainer) {
		int len = expandContainer.getChildCount();
		for (int i = 0; i < len; i++) {
			if (expandContainer.getChildAt(i) instanceof InitiateExpandView) {
				((InitiateExpandView) expandContainer.getChildAt(i))
						.setExpanded(false);
				expandContainer.getChildAt(i).setTag(false);
			}
		}

		if (isExpanded) {
			clickedInitiateExpandView.setExpanded(true);
		}
	}

	/**
	 * Switches the toggle to the hide icon and text, then renders the full HTML. Images load
	 * through `URLImageParser` and list tags go through `ListTagsHandler`. The line limit and
	 * ellipsis are removed and the text becomes scrollable.
	 */
	protected void showMoreContent(TextView description, TextView moreHide,
			String descriptionHtml) {
		Drawable icon = mContext.getResources().getDrawable(R.drawable.ic_hide);
		icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		moreHide.setCompoundDrawables(null, null, icon, null);
		moreHide.setText(mContext.getResources().getString(R.string.hide));

		URLImageParser imageParser = new URLImageParser(description, mContext, spiceManager);
		Spanned spanned = Html.fromHtml(descriptionHtml, imageParser,
				new ListTagsHandler());
		description.setText(spanned);
		description.setMaxLines(Integer.MAX_VALUE);
		description.setEllipsize(null);
		description.setVerticalScrollBarEnabled(true);
		description.setMovementMethod(new ScrollingMovementMethod());
	}

	/**
	 * Binds a view created outside the adapter; the holder, item and context are set before
	 * `initUI` because it reads them. `initExpand` is not called here.
	 */
	public void initView(final CalendarView calendarView, View rootView, Context context) {
		this.mHolder = initViewHolder(rootView);
		mCalendarView = calendarView;
		mContext = context;
		initUI();
	}

	/**
	 * Requests up to 25 active child entries of the given type under this entry's primary key,
	 * newest first. When `items` is non-null, the cached list is used and no request is sent. The
	 * cache key is the prefix plus the primary key, so "subTasks-" with key 42 gives
	 * "subTasks-42".
	 */
	protected void retrieveAndDisplayCalendarView(
			final CalendarView calendarView, int calendarViewType,
			final int type, final String cacheKey,
			final InitiateExpandView expandView,
			final SparseArray<String> items) {
		CalendarViewRequestHolder requestHolder = new CalendarViewRequestHolder();
		requestHolder.setEntryIDParent(calendarView.getPrimaryKey());
		requestHolder.setTypes(calendarViewType);
		requestHolder.setSortAsc(false);
		requestHolder.setFetchSize(25);
		requestHolder.setFlags(EFlags.ActiveItems.getValue());
		CalendarViewEntryRequest request = new CalendarViewEntryRequest(
				requestHolder);
		request.setPriority(0);
		initExpand(type, items, calendarView, expandView, cacheKey
				+ calendarView.getPrimaryKey(), request, mHolder.expandContainer,
				mHolder.expandedList);
	}

	/**
	 * Requests only the root discussions under this entry, with no filter and newest replies
	 * first. The cached `getSubDiscs()` list, when present, skips the request. Key 42 gives the
	 * cache key "subDiscussions-42".
	 */
	protected void retrieveAndDisplayNotation(
			CalendarView calendarView,
			final InitiateExpandView initiateDiscussionExpandView) {
		final NotationRequestHolder subDiscussionsRequestHolder = new NotationRequestHolder();
		subDiscussionsRequestHolder.setEntryID(calendarView.getPrimaryKey());
		subDiscussionsRequestHolder.setFilter("ALL");
		subDiscussionsRequestHolder.setSort("Replies_Newest_First");
		subDiscussionsRequestHolder.setRootOnly(true);

		final NotationListRequest subDiscussionsRequest = new NotationListRequest(
				subDiscussionsRequestHolder);
		subDiscussionsRequest.setPriority(0);

		initExpand(TYPE_DISC, calendarView.getSubDiscs(),
				calendarView, initiateDiscussionExpandView, "subDiscussions-"
						+ calendarView.getPrimaryKey(), subDiscussionsRequest,
				mHolder.expandContainer, mHolder.expandedList);
	}

	@Override
	public View inflate(final ViewInflaterAdapter<CalendarView> adapter, int position, View convertView, ViewGroup parent) {
		// The adapter's context is taken only when none is set yet, so a context set earlier
		// through `initView` is kept.
		if (mContext == null) {
			mContext = adapter.getContext();
		}

		// Set before `initUI` and `initExpand`, which read the current item from this field.
		mCalendarView = adapter.getItem(position);
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);

			//This is the for slid card view
			convertView = inflater.inflate(R.layout.card_swipe_layout, parent, false);
			//This is the for the contextual items
			inflater.inflate(getLayoutContextualActions(), (ViewGroup) convertView);
			//This is the the card itself
			inflater.inflate(R.layout.card_main, (ViewGroup) convertView);
			LinearLayout cardMain = (LinearLayout) convertView.findViewById(R.id.card);
			//This is the inner part of the card
			View inner = inflater.inflate(getLayoutCardInner(), null);
			cardMain.addView(inner, 0);
			mHolder = initViewHolder(convertView);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		// Runs for new and recycled rows alike; `mHolder` and `mCalendarView` are already set at
		// this point.
		initUI();
		initExpand();
		return convertView;
	}


	protected void initExpand(final int type,
			final SparseArray<String> subs,
			final CalendarView calendarView,
			final InitiateExpandView expandView, String cacheKey,
			SpiceRequest newRequest, final LinearLayout expandContainer,
			final LinearLayout expandedListContainer) {
		// Records which entry this expand view now shows. A recycled view gets its entry
		// overwritten, so late callbacks for the old entry fail the identity check below.
		mBoundItems.put(expandView, calendarView);
		// A non-null list means the children were loaded before, so the count shows at once and no
		// request is made.
		if(subs != null) {
			expandView.setCount(subs.size());
		} else {
			// Only the project, task, attachment and discussion types start a request; any other
			// type just calls `init()`.
			expandView.init();
			if (type == TYPE_PROJ || type == TYPE_TASK
					|| type == TYPE_ATTACHMENT) {
				spiceManager.execute(newRequest, cacheKey,
						-1L,
						new RequestListener<CalendarView.Results>() {

							// Failures are ignored, so the entry's list stays null and the next
							// bind requests it again.
							@Override
							public void onRequestFailure(
									SpiceException spiceException) {
							}

							@Override
							public void onRequestSuccess(
									CalendarView.Results results) {
								SparseArray<String> list = new SparseArray<String>();
								// The loop variable shadows the outer `calendarView` only inside
								// the loop; after the loop the name refers to the bound entry
								// again.
								for (CalendarView calendarView : results) {
									String value = calendarView.getName();
									if (type == TYPE_ATTACHMENT) {
										// Attachments keep their edit URL as a prefix, for example
										// "/e/5" and "a.txt" become "/e/5|||a.txt", which
										// `createView` splits apart again.
										value = calendarView.getEditUrl()
												+ "|||" + value;
									}
									// Keyed by primary key, so a duplicate key overwrites the
									// earlier value. `SparseArray` keeps its keys sorted, so rows
									// appear in key order rather than in response order.
									list.put(calendarView.getPrimaryKey(),
											value);
								}
								// The count is updated only if this view still shows the same
								// entry object, so a recycled row does not get another entry's
								// count.
								if (mBoundItems.get(expandView) == calendarView) {
									expandView.setCount(list.size());
								}

								// The list is saved on the entry even when the view was recycled,
								// so a later bind finds it cached.
								if (type == TYPE_PROJ) {
									calendarView.setSubProjs(list);
								} else if (type == TYPE_TASK) {
									calendarView.setSubTasks(list);
								} else if (type == TYPE_ATTACHMENT) {
									calendarView.setSubDocs(list);
								}
							}
						});

			} else if (type == TYPE_DISC) {
				spiceManager.execute(newRequest, cacheKey,
						-1L,
						new RequestListener<Discussion2.Results>() {

							@Override
							public void onRequestFailure(
									SpiceException spiceException) {
							}

							@Override
							public void onRequestSuccess(
									Discussion2.Results results) {
								SparseArray<String> list = new SparseArray<String>();
								for (Discussion2 discussion : results) {
									// Discussions with flag 4 set are left out of the list and the
									// count.
									if (!discussion.isFlagSet(4)) {
										list.put(discussion.getNotationID(),
												discussion.getName());
									}
								}
								if (mBoundItems.get(expandView) == calendarView) {
									expandView.setCount(list.size());
								}
								calendarView.setSubDiscs(list);
							}
						});
			}
		}
		// Every bind starts collapsed; the tag holds the expanded state that the click handler
		// reads.
		expandView.setTag(false);
		expandView.setExpanded(false);

		expandView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Boolean isExpanded = (Boolean) expandView.getTag();
				// Passes the new state, so a click on a collapsed view expands it and closes the
				// others.
				setExpandCollapse(!isExpanded, mContext, expandView, expandContainer);

				if (isExpanded) {
					expandedListContainer.setVisibility(View.GONE);
					expandedListContainer.removeAllViews();
				} else {
					expandedListContainer.setVisibility(View.VISIBLE);
					expandedListContainer.removeAllViews();
					// Picks the cached list that matches the type; if it has not loaded yet, the
					// list stays null and the section opens empty.
					SparseArray<String> dataList = null;
					if (type == TYPE_PROJ) {
						dataList = calendarView.getSubProjs();
					}
					if (type == TYPE_TASK) {
						dataList = calendarView.getSubTasks();
					}
					if (type == TYPE_DISC) {
						dataList = calendarView.getSubDiscs();
					}
					if (type == TYPE_ATTACHMENT) {
						dataList = calendarView.getSubDocs();
					}
					if (dataList != null) {
						for (int i = 0; i < dataList.size(); i++) {
							String name = dataList.valueAt(i);
							int id = dataList.keyAt(i);
							View row = null;
							if (type == TYPE_PROJ) {
								row = createView(name,
										R.drawable.ic_subprojects,
										mContext, id,
										type);
							} else if (type == TYPE_TASK) {
								row = createView(name,
										R.drawable.ic_tasks,
										mContext, id, type);
							} else if (type == TYPE_DISC) {
								row = createView(name,
										R.drawable.ic_discussions,
										mContext, id,
										type);
							} else if (type == TYPE_ATTACHMENT) {
								row = createView(name,
										R.drawable.ic_attach,
										mContext, id, type);
							}
							if (row != null) {
								expandedListContainer.addView(row);
							}
						}
					}
				}

				// `setExpandCollapse` also cleared this view's tag, so the new state is written
				// back here, after the rows are built.
				expandView.setTag(!isExpanded);
			}
		});
	}

	@Override
	public void onToggle() {
		if (mDescriptionToggledListener != null) {
			mDescriptionToggledListener.onToggle();
		}
	}

	public void setDescriptionToggledListener(DescriptionToggledListener listener) {
		this.mDescriptionToggledListener = listener;
	}
}
