/*
 * Shows one entry or calendar view as a single-line link with its title and icon, and opens its
 * detail screen when tapped. Either bind overload records an id and a type flag, then sets text
 * and icon through setTitleAndIcon. The click handler set up in init turns the stored flag into
 * one calendar data type and passes id and type to ViewHelper.launchViewFragment. Both ids start
 * at -1, which marks them as not bound.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.weldenix.activity.Globals;
import com.weldenix.activity.R;
import com.weldenix.activity.models.CalendarView;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.EEntryFlags;
import com.weldenix.activity.models.EntrySearchResponse;
import com.weldenix.activity.util.ViewHelper;

public class EntryLinkView extends WeldenixTextView {

    /**
     * Id and flag set by bind(EntrySearchResponse); the id stays -1 until then.
     */
    private int mEntryId;
    private int mEntryFlag;
    /**
     * Id and type set by bind(CalendarView); the type already holds ECalendarDataType bits, so the
     * click handler compares it without translation.
     */
    private int mCalendarViewId;
    private int mCalendarViewFlag;

    public EntryLinkView(Context context) {
        super(context);
        init();
    }

    public EntryLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EntryLinkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mEntryId = -1;
        mCalendarViewId = -1;

        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        ViewHelper.addTouchFeedback(this);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //Based on entry id, is a calendar view?

                int id = 0;
                // If no id is bound or no tested bit is set, id and type stay 0 and are still
                // passed to the launcher.
                int type = 0;
                // Once an entry id is set it takes precedence over any calendar view id.
                if (mEntryId != -1) {
                    //entry id
                    id = mEntryId;
                    if ((mEntryFlag & EEntryFlags.Project.value()) != 0) {
                        //is project
                        type = ECalendarDataType.Project.getType();
                    } else if ((mEntryFlag & EEntryFlags.SupportCase.value()) != 0) {
                        //is support case
                        type = ECalendarDataType.Support_Case.getType();
                    } else if ((mEntryFlag & EEntryFlags.ToDo.value()) != 0) {
                        //is todo
                        type = ECalendarDataType.ToDo.getType();
                    } else if ((mEntryFlag & EEntryFlags.Journal.value()) != 0) {
                        //is journal
                        type = ECalendarDataType.Journal.getType();
                    } else if ((mEntryFlag & EEntryFlags.Product.value()) != 0) {
                        //is product
                        type = ECalendarDataType.Product.getType();
                    } else if ((mEntryFlag & EEntryFlags.Subscription.value()) != 0) {
                        //is subscription
                        type = ECalendarDataType.Subscription.getType();
                    } else if ((mEntryFlag & (EEntryFlags.Invoiced.value() | EEntryFlags.Disbursement.value())) != 0) {
                        //is invoiced or an expense
                        type = ECalendarDataType.Disbursement.getType();
                    } else if ((mEntryFlag & EEntryFlags.Event.value()) != 0) {
                        //is event
                        type = ECalendarDataType.Event.getType();
                    }
                } else if (mCalendarViewId != -1) {
                    //calendar view id
                    id = mCalendarViewId;
                    // Same first-match order as for entries, with Lead tested before Event; a type
                    // with several bits opens as the earliest one listed.
                    if ((mCalendarViewFlag & ECalendarDataType.Project.getType()) != 0) {
                        //is project
                        type = ECalendarDataType.Project.getType();
                    } else if ((mCalendarViewFlag & ECalendarDataType.Support_Case.getType()) != 0) {
                        //is support case
                        type = ECalendarDataType.Support_Case.getType();
                    } else if ((mCalendarViewFlag & ECalendarDataType.ToDo.getType()) != 0) {
                        //is todo
                        type = ECalendarDataType.ToDo.getType();
                    } else if ((mCalendarViewFlag & ECalendarDataType.Journal.getType()) != 0) {
                        //is journal
                        type = ECalendarDataType.Journal.getType();
                    } else if ((mCalendarViewFlag & ECalendarDataType.Product.getType()) != 0) {
                        //is product
                        type = ECalendarDataType.Product.getType();
                    } else if ((mCalendarViewFlag & ECalendarDataType.Subscription.getType()) != 0) {
                        //is subscription
                        type = ECalendarDataType.Subscription.getType();
                    } else if ((mCalendarViewFlag & ECalendarDataType.Disbursement.getType()) != 0) {
                        //is disbursement
                        type = ECalendarDataType.Disbursement.getType();
                    } else if ((mCalendarViewFlag & ECalendarDataType.Lead.getType()) != 0) {
                        //is lead
                        type = ECalendarDataType.Lead.getType();
                    } else if ((mCalendarViewFlag & ECalendarDataType.Event.getType()) != 0) {
                        //is event
                        type = ECalendarDataType.Event.getType();
                    }
                }

                // The launch needs a FragmentActivity; with any other Context a tap does nothing.
                if (getContext() instanceof FragmentActivity) {
                    ViewHelper.launchViewFragment(id, type, (FragmentActivity) getContext());
                }
            }
        });
    }

    /**
     * The entry's getters are called directly, so entry must not be null; its own resource icon is
     * used.
     */
    public void bind(EntrySearchResponse entry) {
        mEntryId = entry.getEntryID();
        mEntryFlag = entry.getFlags();

        setTitleAndIcon(entry.getName(), entry.getResIcon());
    }

    public void bind(CalendarView calendarView) {
        mCalendarViewId = calendarView.getPrimaryKey();
        mCalendarViewFlag = calendarView.getType();

        // The calendar view's type both picks the icon through Globals and becomes the flag tested
        // on click.
        setTitleAndIcon(calendarView.getName(), Globals.getInstance().getIcon(calendarView.getType()));
    }

    private void setTitleAndIcon(String title, int icon) {
        // The title is parsed as HTML, so markup and entities in it are rendered rather than shown
        // literally.
        setText(Html.fromHtml(title));

        // Only a positive resource id sets an icon; otherwise the drawables from an earlier bind
        // stay.
        if (icon > 0) {
            Drawable d = getResources().getDrawable(icon);
            // setCompoundDrawables takes the drawable's size from these bounds.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            setCompoundDrawables(d, null, null, null);
            setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.space_medium));
        }
    }

}
