/*
 * Flattens a tree of knowledge-base articles into RecyclerView rows and draws branch lines and an
 * indent for each row's level. The row count is the size of the top-level list plus the child
 * count stored in articleExpandStates for every expanded article. Each position is mapped to a
 * model through a throwaway root whose children are the top-level list. Clicks only go out through
 * OnItemClickListener; the owner then calls expand or collapse, which change the stored counts and
 * the models' expanded flags and notify the list. reset clears the same state without notifying.
 */
package com.weldenix.activity.controllers.kb;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenix.activity.R;
import com.weldenix.activity.util.ViewHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ArticlesAdapter extends RecyclerView.Adapter<ArticlesAdapter.ArticleViewHolder> {

    /**
     * Indent per tree level in dp: a row at level L has its card shifted right by L times this,
     * and the branch lines drawn at (i - 1) * 24 + 12 dp sit 12 dp into each 24 dp column.
     */
    public static final int INDENT_SPACE = 24;

    /**
     * Branch kinds for createBranchView: a full-height vertical line, a vertical line that stops
     * at the elbow (for a last child), and the horizontal stub that joins the row.
     */
    private static final int TYPE_VERTICAL_FULL = 1;
    private static final int TYPE_VERTICAL_HALF = 2;
    private static final int TYPE_HORIZONTAL = 3;

    private static final String TAG = ArticlesAdapter.class.getSimpleName();
    private LayoutInflater layoutInflater;
    private List<ArticleModel> articlesCollection;
    private OnItemClickListener onItemClickListener;

    /**
     * Maps article id to the child count recorded when that article was expanded; getItemCount
     * adds every value to the top-level size, so an entry must be removed on collapse or the row
     * count stays too high.
     */
    private SparseArray<Integer> articleExpandStates;

    /**
     * Collapses every shown article and clears every expand count without notifying, so the row
     * count changes only on the next rebind.
     */
    public void reset() {
        // From the last row up, so collapsing a row never moves a row not yet visited.
        for (int pos = getItemCount() - 1; pos >= 0; pos--) {
            // getItemCount is read once before the loop, while the expand counts are still in
            // place, so every row shown before the reset is visited.
            ArticleModel row = getArticleModelAtPosition(pos);
            if (row != null) {
                row.setExpanded(false);
            }
        }
        articleExpandStates = new SparseArray<>();
    }

    /**
     * The adapter never changes expand state on a click itself, so whoever receives these calls
     * must call expand or collapse back.
     */
    public interface OnItemClickListener {
        void onExpandCollapseClicked(boolean state, ArticleModel articleModel);

        void onArticleItemClicked(ArticleModel articleModel);
    }

    /**
     * Holds one row's views; branchContainer gets freshly built line views on every bind.
     */
    static class ArticleViewHolder extends RecyclerView.ViewHolder {

        private TextView textViewTitle;
        private ImageView expandCollapseView;
        private ImageView viewAccessIcon;
        private FrameLayout branchContainer;
        private CardView cardView;

        public ArticleViewHolder(View itemView) {
            super(itemView);
            textViewTitle = (TextView) itemView.findViewById(R.id.title);
            expandCollapseView = (ImageView) itemView.findViewById(R.id.expand_collapse);
            viewAccessIcon = (ImageView) itemView.findViewById(R.id.view_access_icon);
            branchContainer = (FrameLayout) itemView.findViewById(R.id.branch_container);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
        }
    }


    public ArticlesAdapter(Context context, Collection<ArticleModel> articlesCollection) {
        validateArticlesCollection(articlesCollection);
        this.layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The cast throws ClassCastException for a Collection that is not a List; a null was
        // already rejected above with IllegalArgumentException.
        this.articlesCollection = (List<ArticleModel>) articlesCollection;
        this.articleExpandStates = new SparseArray<>();
    }

    @Override
    public int getItemCount() {
        // Top-level articles plus every stored expand count. Example: 4 top-level articles, one
        // expanded with 3 children and one of those expanded with 2, gives 4 + 3 + 2 = 9 rows.
        int itemCount = (this.articlesCollection != null) ? this.articlesCollection.size() : 0;
        for (int i = 0; i < articleExpandStates.size(); i++) {
            int articleId = articleExpandStates.keyAt(i);
            itemCount += articleExpandStates.get(articleId);
        }
        return itemCount;
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = layoutInflater.inflate(R.layout.row_article, parent, false);

        return new ArticleViewHolder(view);
    }


    /**
     * A new root is built on every call with the current top-level list as its children and forced
     * expanded, so its getChildAt resolves the flat row position; callers treat a null result as
     * no row.
     */
    private ArticleModel getArticleModelAtPosition(int pos) {

        // dummy root article model.
        final ArticleModel rootArticle = new ArticleModel(-1, "Root Article", true);
        rootArticle.addArticles(this.articlesCollection); // fake setting children.
        rootArticle.setExpanded(true); // should always expand;

        return rootArticle.getChildAt(pos);
    }

    @Override
    public void onBindViewHolder(final ArticleViewHolder holder, int position) {

        final ArticleModel articleModel = getArticleModelAtPosition(position);

        if (articleModel != null) {
            holder.textViewTitle.setText(articleModel.getTitle());
            setExpandableViewVisibilityAndState(holder.expandCollapseView, articleModel);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onArticleItemClicked(articleModel);
                    }
                }
            });

            holder.expandCollapseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        boolean expandState = false;
                        // The state passed on is whether the row is open now: true only when a
                        // positive child count is stored, so an expanded article with no children
                        // still reports false.
                        Integer expandChildrenCount = articleExpandStates.get(articleModel.getArticleId());
                        if (expandChildrenCount != null && expandChildrenCount > 0) {
                            expandState = true;
                        }
                        onItemClickListener.onExpandCollapseClicked(
                                expandState,
                                articleModel);
                    }
                }
            });

            setKBIcon(holder.viewAccessIcon, articleModel.isPublic());

            ArticleModel parent = null;
            // A recycled holder still carries the previous row's lines, so they are cleared before
            // drawing.
            holder.branchContainer.removeAllViews();
            // Walks the columns from the row's own level out to level 1. The innermost column gets
            // the elbow: a half vertical line for a last child, otherwise a full one, plus the
            // horizontal stub. Each outer column gets a full line only when the ancestor at that
            // depth is not a last child. Example: a level 2 row that is not a last child, under a
            // parent that is, gets a full line and stub at 36 dp and nothing at 12 dp.
            for (int i = articleModel.getLevel(); i >= 1; i--) {

                int leftMarginView = ViewHelper.dpToPixels(holder.itemView.getContext(), (i - 1) * 24 + 12);

                if (i == articleModel.getLevel()) {
                    if (articleModel.isLastChild()) {
                        holder.branchContainer.addView(createBranchView(TYPE_VERTICAL_HALF, leftMarginView, holder.itemView.getContext()));
                    } else {
                        holder.branchContainer.addView(createBranchView(TYPE_VERTICAL_FULL, leftMarginView, holder.itemView.getContext()));
                    }
                    holder.branchContainer.addView(createBranchView(TYPE_HORIZONTAL, leftMarginView, holder.itemView.getContext()));
                } else {
                    // Each step outward moves one ancestor up, starting from the direct parent for
                    // column L - 1.
                    if (parent == null) {
                        parent = articleModel.getParent();
                    } else {
                        parent = parent.getParent();
                    }
                    if (parent != null && !parent.isLastChild()) {
                        holder.branchContainer.addView(createBranchView(TYPE_VERTICAL_FULL, leftMarginView, holder.itemView.getContext()));
                    }
                }
            }

            int indentSpace = ViewHelper.dpToPixels(holder.itemView.getContext(), INDENT_SPACE);
            int totalIndent = 0;
            // The card margin is level times INDENT_SPACE in pixels, so a level 0 row has no
            // indent and no branch lines.
            for (int i =0; i<articleModel.getLevel(); i++) {
                totalIndent += indentSpace;
            }
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(totalIndent, 0, 0, 0);
            holder.cardView.setLayoutParams(lp);

        }
    }

    /**
     * Counts ancestors by recursion: 0 when there is no parent, plus one for each parent link
     * above.
     */
    private int findLevelFromRoot(ArticleModel articleModel) {
        if (articleModel.getParent() == null) return 0;
        else return findLevelFromRoot(articleModel.getParent()) + 1;
    }

    private void setExpandableViewVisibilityAndState(ImageView expandCollapseView, ArticleModel articleModel) {
        setExpandableViewVisibility(expandCollapseView, articleModel);
        setExpandableViewState(expandCollapseView, articleModel);
    }

    private void setExpandableViewState(ImageView expandCollapseView, ArticleModel articleModel) {
        // The arrow is rotated -90 degrees when collapsed and 0 when expanded; a missing or zero
        // stored count leaves it collapsed.
        final float COLLAPSED_STATE = -90f;
        final float EXPANDED_STATE = 0f;
        float state = COLLAPSED_STATE;
        expandCollapseView.setRotation(state);

        // check for state
        Integer expandChildsCount = articleExpandStates.get(articleModel.getArticleId());
        if (expandChildsCount != null) {
            if (expandChildsCount > 0) { // expanded
                state = EXPANDED_STATE;
            }
        }
        expandCollapseView.setRotation(state);
    }

    private void setExpandableViewVisibility(ImageView expandCollapseView, ArticleModel articleModel) {
        // GONE rather than INVISIBLE, so a non-expandable row's arrow takes no space.
        expandCollapseView.setVisibility(articleModel.isExpandable() ? View.VISIBLE : View.GONE);
    }

    private void setKBIcon(ImageView viewAccessIcon, boolean isPublic) {
        viewAccessIcon.setImageResource(isPublic ? R.drawable.ic_kb_public : R.drawable.ic_kb_private);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift whenever rows above are expanded or
        // collapsed.
        return position;
    }

    /**
     * Expand counts are kept across the new list, still keyed by article id.
     */
    public void setArticlesCollection(Collection<ArticleModel> articlesCollection) {
        validateArticlesCollection(articlesCollection);
        this.articlesCollection = (List<ArticleModel>) articlesCollection;
        this.notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private void validateArticlesCollection(Collection<ArticleModel> articlesCollection) {
        if (articlesCollection == null) {
            throw new IllegalArgumentException("The list cannot be null");
        }
    }

    public void expand(ArticleModel articleModel) {
        // put overwrites any earlier entry for the id, so expanding twice does not add the
        // children twice.
        articleExpandStates.put(articleModel.getArticleId(), articleModel.getChildrenCount());
        articleModel.setExpanded(true);
        notifyDataSetChanged();
    }

    public void collapse(ArticleModel articleModel) {
        // Descendants are gathered over the current rows before anything changes, so the scan runs
        // against the single row count taken up front. Their counts are then removed as well: with
        // A (3 children) expanded and its child B (2 children) expanded, collapsing A removes both
        // the 3 and the 2.
        List<ArticleModel> descendants = new ArrayList<>();
        int count = getItemCount();
        for (int pos = 0; pos < count; pos++) {
            ArticleModel row = getArticleModelAtPosition(pos);
            if (row != null && isDescendantOf(row, articleModel)) {
                descendants.add(row);
            }
        }
        for (ArticleModel descendant : descendants) {
            articleExpandStates.remove(descendant.getArticleId());
            descendant.setExpanded(false);
        }
        articleExpandStates.remove(articleModel.getArticleId());
        articleModel.setExpanded(false);
        notifyDataSetChanged();
    }

    /**
     * Matches by article id up the parent chain, starting at the parent, so an article is not its
     * own descendant.
     */
    private boolean isDescendantOf(ArticleModel article, ArticleModel ancestor) {
        int ancestorId = ancestor.getArticleId();
        for (ArticleModel p = article.getParent(); p != null; p = p.getParent()) {
            int parentId = p.getArticleId();
            if (parentId == ancestorId) {
                return true;
            }
        }
        return false;
    }

    private View createBranchView(int branchType, int marginLeft, Context context) {
        // The horizontal stub is as long as the half vertical line and sits that far down, so it
        // meets the bottom of the half line to form the elbow.
        final int BRANCH_HORIZONTAL_LENGTH = 26;
        final int BRANCH_STROKE_WIDTH = 1; // dp

        final int strokeWidth = ViewHelper.dpToPixels(context, BRANCH_STROKE_WIDTH);
        final int length = ViewHelper.dpToPixels(context, BRANCH_HORIZONTAL_LENGTH);
        View branchView = new View(context);
        FrameLayout.LayoutParams lp = null;
        int marginTop = 0;

        switch (branchType) {
            case TYPE_VERTICAL_FULL:
                lp = new FrameLayout.LayoutParams(strokeWidth, FrameLayout.LayoutParams.MATCH_PARENT);
                break;
            case TYPE_VERTICAL_HALF:
                lp = new FrameLayout.LayoutParams(strokeWidth, length);
                break;
            case TYPE_HORIZONTAL:
                lp = new FrameLayout.LayoutParams(length, strokeWidth);
                marginTop = length;
                break;
        }

        // An unknown branch type leaves the view with no layout params set here.
        if (lp != null) {
            lp.setMargins(marginLeft, marginTop, 0, 0);
            branchView.setLayoutParams(lp);
        }

        branchView.setBackgroundColor(context.getResources().getColor(R.color.white_primary));
        return branchView;
    }
}
