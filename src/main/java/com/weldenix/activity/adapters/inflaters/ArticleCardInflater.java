/*
 * Builds and binds article cards for an adapter-backed list. `inflate` creates a layered card only
 * when no recycled view is given: a swipe layout, a contextual-actions layout, and the main card
 * with an inner layout placed first inside it. It stores a `ViewHolder` in the view's tag so that
 * recycled rows reuse it. `initUI` then fills the title, revision and HTML description, and
 * `initView` does the same for a view built elsewhere. Title clicks pass the article ID to an
 * optional `CardListener`, and `showFullContent` acts on the description view of the holder built
 * most recently.
 */
package com.weldenix.activity.adapters.inflaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.ViewInflaterAdapter;
import com.weldenix.activity.models.Article;
import com.weldenix.activity.widgets.DescriptionView;

public class ArticleCardInflater
        implements ViewInflaterAdapter.ViewInflater<Article> {
    public static final String TAG = ArticleCardInflater.class.getSimpleName();

    private SpiceManager spiceManager;
    /**
     * Points to the description view from the latest `initViewHolder` call, so after several rows
     * are created it belongs to the last one built, not to any particular article.
     */
    private DescriptionView mDescriptionView;

    private CardListener mListener;

    public ArticleCardInflater(boolean willConnectToNetwork,
                               SpiceManager spiceManager) {
        // The `SpiceManager` is kept only when `willConnectToNetwork` is true; otherwise the field
        // stays null.
        if (willConnectToNetwork) {
            this.spiceManager = spiceManager;
        }
    }

    public void setCardListener(CardListener listener) {
        mListener = listener;
    }

    /**
     * Binds an already-built view without inflating anything, so `rootView` must contain the
     * `article_title`, `revision` and `description_view` ids.
     */
    public void initView(Article article,
                         View rootView, Context context) {
        ViewHolder holder = initViewHolder(rootView);
        initUI(article, holder, context);
    }

    @Override
    public View inflate(final ViewInflaterAdapter<Article> adapter, int position, View convertView,
                        ViewGroup parent) {

        ViewHolder holder;
        // A null `convertView` means the adapter has no recycled row to reuse, so the whole card
        // is assembled here.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) adapter.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //This is the for slid card view

            convertView = inflater.inflate(R.layout.card_swipe_layout, parent,
                    false);
            //This is the for the contextual items
            inflater.inflate(R.layout.card_project_contextual_actions,
                    (ViewGroup) convertView);
            //This is the the card itself
            inflater.inflate(R.layout.card_main, (ViewGroup) convertView);
            LinearLayout cardMain = (LinearLayout) convertView
                    .findViewById(R.id.card);
            //This is the inner part of the card
            View cardProjectInner = inflater.inflate(R.layout.card_lead_inner,
                    null);
            // Index 0 puts the inner content before the children that `card_main` already has.
            cardMain.addView(cardProjectInner, 0);
            holder = initViewHolder(convertView);

            // Caching the holder in the tag lets recycled rows skip the `findViewById` lookups in
            // the else branch.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Binding runs for both new and recycled views, so a reused row always shows the article
        // at the current position.
        final Article article = adapter.getItem(position);
        initUI(article, holder, adapter.getContext());

        return convertView;
    }

    private void initUI(final Article article, ViewHolder holder,
                        Context context) {
        holder.title.setText(article.getTitle());
        // Each bind installs a new listener that captures this article, replacing the one from the
        // row's earlier article.
        holder.title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so `setCardListener` may be called after
                // rows are already bound.
                if (mListener != null) {
                    mListener.onTitleClicked(article.getArticleID());
                }
            }
        });

        // A revision of 3, for example, displays as "Revision 3".
        holder.revision.setText(String.format("Revision %s", article.getRevision()));

        holder.descriptionView.bind(article.getHtml());
    }

    public ViewHolder initViewHolder(View convertView) {
        ViewHolder holder = new ViewHolder();

        holder.title = (TextView) convertView.findViewById(R.id.article_title);
        holder.revision = (TextView) convertView.findViewById(R.id.revision);
        holder.descriptionView = (DescriptionView) convertView.findViewById(R.id.description_view);

        mDescriptionView = holder.descriptionView;

        return holder;
    }

    /**
     * Does nothing until at least one holder has been built.
     */
    public void showFullContent() {
        if (mDescriptionView != null) {
            mDescriptionView.showFullContent(true);
        }
    }

    public interface CardListener {
        void onTitleClicked(int articleId);
    }

    static class ViewHolder {
        TextView title;
        TextView revision;
        DescriptionView descriptionView;
    }
}
