/*
 * Shows a tree of project items as a flat, indented list in which each row draws its own connector
 * lines. Row position i is read from root.get(i + 1), so getCount subtracts one and index 0 of the
 * root's ordering is never shown. getView indents each row by the item's level and clears the
 * branch container. showItem then redraws the connectors by walking up the ancestors, and
 * createBranchView builds each 1dp line segment. Taps on a row go to onItemClick. Collapsed items
 * at level 3 or deeper that have children also show a "more" area, and a tap on their branch area
 * goes to onMoreClick.
 */
package com.weldenix.activity.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.models.ECalendarDataType;
import com.weldenix.activity.models.ProjectTreeItem;
import com.weldenix.activity.util.ViewHelper;

public class ProjectTreeAdapter extends BaseAdapter {

    /**
     * Segment shapes understood by createBranchView: a full-height vertical line, an 18dp vertical
     * stub from the top, and an 18dp horizontal stub.
     */
    private static final int TYPE_VERTICAL_FULL = 1;
    private static final int TYPE_VERTICAL_HALF = 2;
    private static final int TYPE_HORIZONTAL = 3;
    /**
     * Indentation per tree level in dp; branch lines sit half a step (16dp) into each level's
     * slot.
     */
    private static final int MARGIN_DP_INCREMENT = 32;

    private Context context;
    private ProjectTreeItem root;
    private ProjectTreeItemListener mListener;

    public interface ProjectTreeItemListener {

        void onItemClick(ProjectTreeItem item);

        void onMoreClick(ProjectTreeItem item);

    }

    public ProjectTreeAdapter(Context context, ProjectTreeItem root) {
        this.context = context;
        this.root = root;
    }

    public void setProjectTreeItemListener(ProjectTreeItemListener listener) {
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        // One less than the family count, because getView reads getItem(i + 1) and so skips index
        // 0.
        return root.getFamilyCount(true) - 1;
    }

    @Override
    public Object getItem(int i) {
        // Unshifted index into the root's ordering; getView applies the +1 itself.
        return root.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.card_project_tree_item, null);
            holder = new ViewHolder();
            holder.container = (LinearLayout) view.findViewById(R.id.container);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.branchContainer = (FrameLayout) view.findViewById(R.id.branch_container);
            holder.moreContainer = (LinearLayout) view.findViewById(R.id.more_container);
            holder.mainContainer = (RelativeLayout) view.findViewById(R.id.wrapper);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final ProjectTreeItem projectTreeItem = (ProjectTreeItem) getItem(i + 1);
        // Recycled rows may still show the "more" area from an earlier item, so it is hidden first
        // and shown again only when needed.
        holder.moreContainer.setVisibility(View.GONE);
        RelativeLayout.LayoutParams itemLayoutParams = (RelativeLayout.LayoutParams) holder.branchContainer.getLayoutParams();

//     calculate height for this item
        int size = 38;
        if (projectTreeItem.getName() != null) {
            if (projectTreeItem.getName().length() > 32) {
                size = 55;
            }
        }
        itemLayoutParams.height = ViewHelper.dpToPixels(context, size);
        // Recycled rows keep the segments added for their previous item, so the container is
        // emptied before showItem adds new ones.
        holder.branchContainer.removeAllViews();

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.container.getLayoutParams();
        // Level 1 gets no margin, level 2 gets 32dp and level 3 gets 64dp.
        int leftMargin = ViewHelper.dpToPixels(context, (projectTreeItem.getLevel() - 1) * MARGIN_DP_INCREMENT);
        lp.setMargins(leftMargin, 0, 0, 0);
        RelativeLayout.LayoutParams moreLayoutParams = (RelativeLayout.LayoutParams) holder.moreContainer.getLayoutParams();
        // The "more" area sits one level deeper than the item itself, like a child row.
        moreLayoutParams.setMargins(leftMargin + ViewHelper.dpToPixels(context, MARGIN_DP_INCREMENT), 0, 0, 0);
        // setOnClickListener makes a view clickable even when given null, so clickable is reset
        // afterwards to stop the branch area taking taps on ordinary rows.
        holder.branchContainer.setOnClickListener(null);
        holder.branchContainer.setClickable(false);
        // Collapsed items at level 3 or deeper with children get the "more" area, a 64dp branch
        // height that replaces the 38/55 above, and a branch-area tap that asks for expansion.
        if (projectTreeItem.getLevel() >= 3 && !projectTreeItem.isExpanded()) {
            if (projectTreeItem.getChildren().size() > 0) {
                holder.moreContainer.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.branchContainer.getLayoutParams();
                layoutParams.height = ViewHelper.dpToPixels(context, 64);
                holder.branchContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.onMoreClick(projectTreeItem);
                        }
                    }
                });
            }
        }

        showItem(holder, projectTreeItem);

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onItemClick(projectTreeItem);
                }
            }
        });


        return view;
    }

    /**
     * Caches the row's child views in the view tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        LinearLayout container;
        ImageView icon;
        TextView name;
        FrameLayout branchContainer;
        LinearLayout moreContainer;
        RelativeLayout mainContainer;
    }

    /**
     * For level L it steps from L down to 2. At level L it draws the item's own connector: a half
     * line if it is the last child, so the line ends at the stub, otherwise a full line, plus the
     * horizontal stub. At each lower level it draws a full line when the ancestor at that depth is
     * not a last child, continuing that ancestor's line past this row. For level 3, the segments
     * sit at 48dp and 16dp; level 1 items draw none.
     */
    private void showItem(ViewHolder holder, ProjectTreeItem projectTreeItem) {
        ProjectTreeItem parent = null;
        for (int level = projectTreeItem.getLevel(); level >= 2; level--) {
            // (level - 2) * 32 + 16 dp, e.g. 16dp for level 2 and 48dp for level 3, matching the
            // midpoint of the parent's indentation slot.
            int leftMarginView = ViewHelper.dpToPixels(context, ((level - 2) * MARGIN_DP_INCREMENT) + MARGIN_DP_INCREMENT / 2);
            if (level == projectTreeItem.getLevel()) {
                if (projectTreeItem.isLastChild()) {
                    holder.branchContainer.addView(createBranchView(TYPE_VERTICAL_HALF, leftMarginView));
                } else {
                    holder.branchContainer.addView(createBranchView(TYPE_VERTICAL_FULL, leftMarginView));
                }
                holder.branchContainer.addView(createBranchView(TYPE_HORIZONTAL, leftMarginView));
            } else {
                // Goes up one ancestor per loop step: the parent at level L-1, the grandparent at
                // L-2, and so on.
                if (parent == null) {
                    parent = projectTreeItem.getParent();
                } else {
                    parent = parent.getParent();
                }
                if (parent != null) {
                    if (!parent.isLastChild()) {
                        holder.branchContainer.addView(createBranchView(TYPE_VERTICAL_FULL, leftMarginView));
                    }
                }
            }

        }

        holder.name.setText(projectTreeItem.getName());
        // icon
        holder.icon.setVisibility(View.VISIBLE);
        if (projectTreeItem.getType() == ECalendarDataType.Project.getType()) {
            holder.icon.setImageResource(R.drawable.ic_subprojects);
        } else if (projectTreeItem.getType() == ECalendarDataType.ToDo.getType()) {
            holder.icon.setImageResource(R.drawable.ic_tasks);
        }
    }

    private void showMore(ViewHolder holder, int level) {
        int leftMarginView = ViewHelper.dpToPixels(context, ((level - 2) * MARGIN_DP_INCREMENT) + MARGIN_DP_INCREMENT / 2);
        holder.branchContainer.addView(createBranchView(TYPE_VERTICAL_HALF, leftMarginView));
        holder.branchContainer.addView(createBranchView(TYPE_HORIZONTAL, leftMarginView));
        holder.name.setText("more");
        holder.icon.setVisibility(View.GONE);
    }

    /**
     * Lines are 1dp thick and stubs 18dp long. The horizontal stub is pushed 18dp down so that it
     * meets the bottom of the half-height vertical stub at the same left margin.
     */
    private View createBranchView(int type, int marginLeft) {
        int marginTop = 0;
        int thickness = ViewHelper.dpToPixels(context, 1);
        int width = ViewHelper.dpToPixels(context, 18);

        View branchView = new View(context);
        FrameLayout.LayoutParams lp = null;

        switch (type) {
            case TYPE_VERTICAL_FULL: {
                lp = new FrameLayout.LayoutParams(thickness, FrameLayout.LayoutParams.MATCH_PARENT);
                break;
            }
            case TYPE_VERTICAL_HALF: {
                lp = new FrameLayout.LayoutParams(thickness, width);
                break;
            }

            case TYPE_HORIZONTAL: {
                lp = new FrameLayout.LayoutParams(width, thickness);
                marginTop = width;
                break;
            }

        }

        if (lp != null) {
            lp.setMargins(marginLeft, marginTop, 0, 0);
            branchView.setLayoutParams(lp);
        }
        branchView.setBackgroundColor(context.getResources().getColor(R.color.white_primary));
        return branchView;
    }

}
