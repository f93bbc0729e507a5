/*
 * Edits a knowledge base Article held in mArticle. The fragment arguments supply the article and,
 * optionally, a ready-made article list, and the listeners on the views built in onCreateView
 * write each change straight back into mArticle. The parent chooser shows a flattened article
 * tree, which comes from the arguments or is fetched in onCreate and flattened by addToList.
 * onStart binds the tags and looks up each customer by id, and a CountDownLatch makes sure the
 * customer rows are rebuilt once the last lookup finishes. saveItem checks the title and posts
 * mArticle with SetArticleRequest, while the edited description and the chosen customers come back
 * through onActivityResult.
 */
package com.weldenix.activity.controllers.kb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.BaseQuickaddFragment;
import com.weldenix.activity.controllers.EditFormFragment;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.EArticleAccess;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.data.network.requests.GetArticleListRequest;
import com.weldenix.activity.models.Article;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.network.holders.Tag;
import com.weldenix.activity.network.requests.EntityRequest;
import com.weldenix.activity.network.requests.SetArticleRequest;
import com.weldenix.activity.presentation.RichtextEditorActivity;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.util.HTMLRenderer;
import com.weldenix.activity.widgets.EditTagView;
import com.weldenix.activity.widgets.EntityChooserDecorator;
import com.weldenix.activity.widgets.NetworkSpinner;
import com.weldenix.activity.widgets.RemovableItemView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ArticleEditFragment extends BaseQuickaddFragment implements EditFormFragment {

    private static final String TAG = ArticleEditFragment.class.getSimpleName();

    /**
     * Request codes for startActivityForResult and for EntityChooserDecorator; onActivityResult
     * handles the description and contacts results by these values.
     */
    public static final int REQUEST_CODE_DESCRIPTION = 1;
    public static final int REQUEST_CODE_ATTACHED_TO = 2;
    public static final int REQUEST_CODE_CONTACTS = 3;

    /**
     * Argument key for a parcelable ArrayList of articles; when it is absent, onCreate fetches the
     * list from the server instead.
     */
    public static final String ARGS_ARTICLE_LIST = "article-list";

    /**
     * Created in onStart with one count per customer; every CustomerRequestListener callback
     * counts it down, and the callback that reaches zero rebuilds the customer views.
     */
    private CountDownLatch latch;

    private Article mArticle;
    /**
     * Flattened article tree in display order, with each Article's level set by addToList; it
     * backs the parent chooser and getArticleByIdFromList.
     */
    private ArrayList<Article> mArticleList;
    private EntityChooserDecorator mCustomerChooserDecorator;

    // Views
    private EditText mTitle;
    private TextView mDescription;
    private NetworkSpinner mParentChooser;
    private NetworkSpinner mPortalAccess;
    private LinearLayout mCustomerFieldCard;
    private LinearLayout mCustomerContainer;
    private TextView manageContacts;
    private EditTagView mTagSelectionView;

    /**
     * Fills mArticleList from the server response and rebinds the parent chooser; it is only
     * created when the arguments held no list.
     */
    private class ArticleListRequestListener extends BasePendingRequestListener<Article.Results> {

        public ArticleListRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Article.Results articles) {
            // Cleared first so that a response replaces the list rather than appending a second
            // copy of the tree.
            mArticleList.clear();

            // add root
            Article articleRoot = new Article(0, getString(R.string.article_root_label), true);

            // add all articles
            if (articles != null && articles.size() > 0) {
                for (Article article : articles) {
                    articleRoot.addChildArticle(article);
                }
            }

            // add flatten tree to list
            addToList(articleRoot, 0);

            // Rebinding selects mArticle's current parent id among the freshly filled entries,
            // because the earlier bind in onCreateView may have seen an empty list.
            mParentChooser.bind(mArticle.getParentId(), mArticleList);
        }
    }

    /**
     * mMessage is the text handed to finishScreenAndNotify once the save succeeds.
     */
    private class SetArticleRequestListener extends BasePendingRequestListener<Article> {

        private String mMessage;

        public SetArticleRequestListener(String message) {
            super(getActivity());
            mMessage = message;
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Article event) {


            // The returned article is not read; the progress dialog opened in saveToServer is
            // closed, and then the screen is finished with the message.
            dismissProgressDialog();
            finishScreenAndNotify(mMessage);
        }

    }

    /**
     * Looks up one customer entity. onStart creates one instance per customer, and all of them
     * share the latch.
     */
    private class CustomerRequestListener extends BasePendingRequestListener<Entity> {
        public CustomerRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // A failure counts down through the success path with no name, so the views are still
            // rebuilt when it is the last lookup to complete.
            onRequestSuccess(null);
            handleRequestFailure(networkError);
        }

        @Override
        public void onRequestSuccess(Entity customer) {
            if (customer != null) {
                // Fills in the name for the matching entity id in mArticle's customer list; the
                // null passed from the failure path leaves the names unchanged.
                mArticle.setCustomerName(customer.getEntityID(), customer.getName());
            }

            latch.countDown();
            // Only the last lookup to complete rebuilds the decorator and the rows, so they are
            // drawn once with every known name. Example: three customers give a latch of 3, and
            // the third callback, whether it is a success or a failure, brings the count to 0.
            if (latch.getCount() == 0) {
                // Recreated so that the manage-contacts view is bound to the customer list whose
                // names were just filled in.
                mCustomerChooserDecorator = new EntityChooserDecorator(manageContacts,
                                                                       mArticle.getCustomers(),
                                                                       EntityChooserDecorator.Type.EXTERNAL,
                                                                       REQUEST_CODE_CONTACTS, ArticleEditFragment.this);

                // add each customers view
                mCustomerContainer.removeAllViews();
                if (mArticle.getCustomers() != null) {
                    for (int i = 0; i < mArticle.getCustomers().size(); i++) {
                        final int idx = i;
                        final Entity m = mArticle.getCustomers().get(idx);
                        // Entities flagged delete get no row. idx still counts them, so it stays
                        // equal to the entity's position in getCustomers().
                        if (m != null && !m.delete) {

                            final RemovableItemView rView = new RemovableItemView(
                                    getActivity(), idx, m.getName());

                            // Add the remove icon listener
                            rView.setRemovableItemViewListener(
                                    new RemovableItemView.RemovableItemViewListener() {

                                        @Override
                                        public void removeIconClicked(int position) {
                                            // The row is removed but the entity is only flagged
                                            // delete, so it stays in the list and later rebuilds
                                            // skip it.
                                            mCustomerContainer.removeView(rView);
                                            m.delete = true;
                                            mArticle.refreshCustomers();
                                        }
                                    }
                            );

                            mCustomerContainer.addView(rView);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected int getTitleResId() {
        // Article id 0 marks a new article and gives the add title; any other id gives the edit
        // title.
        return mArticle.getArticleID() == 0 ? R.string.kb_add : R.string.kb_edit;
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_menu_kb;
    }

    @Override
    protected int getColorResId() {
        return R.color.kb_primary;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.article_edit_details;
    }

    /**
     * Does nothing when no article was supplied; otherwise an empty title shows an alert and
     * nothing is sent.
     */
    @Override
    protected void saveItem() {

        if (mArticle != null) {
            // validation...
            boolean isValid = validateForm();
            if (isValid) {
                saveToServer("Knowledge Base Article Saved");
            } else {
                Crouton.makeText(getActivity(), "Please fill in the required fields", Style.ALERT).show();
            }
        }
    }

    /**
     * Linear search of the flattened list. It returns null when no entry has the id, and the
     * parent chooser then passes that null to setParent.
     */
    private Article getArticleByIdFromList(int id) {
        for (int i = 0; i < mArticleList.size(); i++) {
            Article article = mArticleList.get(i);
            if (article.getArticleID() == id) {
                return article;
            }
        }

        return null;
    }

    /**
     * prepareForServerTransfer runs on mArticle before the request is built from it. The dialog is
     * kept in mProgressDialogFragment so that the success listener can dismiss it.
     */
    private void saveToServer(String message) {
        mArticle.prepareForServerTransfer();

        mProgressDialogFragment = DialogUtil.showProgressDialog(getActivity());

        SetArticleRequest articleRequest = new SetArticleRequest(mArticle);
        spiceManager.execute(articleRequest, new SetArticleRequestListener(message));
    }

    /**
     * When the title has focus, clearing it fires the focus listener, which copies the typed text
     * into mArticle and flags an empty field, so the check below sees the current text.
     */
    private boolean validateForm() {
        mTitle.clearFocus();
        // A null article counts as valid; otherwise the title must be non-empty.
        return (mArticle == null || !TextUtils.isEmpty(mArticle.getTitle()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateView and onStart read mArticle without a null check, so the article is expected
        // under Constants.PREFERENCE_ARTICLE in the arguments.
        Bundle args = getArguments();
        if (args != null) {
            mArticleList = args.getParcelableArrayList(ARGS_ARTICLE_LIST);
            mArticle = args.getParcelable(Constants.PREFERENCE_ARTICLE);
        }

        // if there is no list provided by activity, fetch from server
        if (mArticleList == null) {
            mArticleList = new ArrayList<Article>();
            // Requests the article list with 0; the listener fills the empty list created just
            // above.
            GetArticleListRequest articleListRequest = new GetArticleListRequest(0);
            spiceManager.execute(articleListRequest, new ArticleListRequestListener());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // hide save when hosted by ArticleAddEditActivity
        if (getActivity() != null && getActivity() instanceof ArticleAddEditActivity) {
            menu.removeItem(R.id.save);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.article_edit_details, container, false);

        mTitle = (EditText) rootView.findViewById(R.id.title);
        mDescription = (TextView) rootView.findViewById(R.id.description);

        mTitle.setText(mArticle.getTitle());
        // Leaving the title flags an empty field and copies the text into mArticle, so the model's
        // title is updated on focus loss, not on each keystroke.
        mTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus && TextUtils.isEmpty(mTitle.getText())) {
                    mTitle.setError(getResources().getString(R.string.required_field));
                }
                mArticle.setTitle(mTitle.getText().toString());
            }
        });

        // This watcher only clears the error once text appears; setting the error is left to the
        // focus listener.
        mTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(mTitle.getText())) {
                    mTitle.setError(null);
                }
            }
        });

        mParentChooser = (NetworkSpinner) rootView.findViewById(R.id.parent_chooser);
        // Bound with mArticleList as it stands, which may still be empty while the server fetch is
        // pending; the fetch listener binds again when it finishes.
        mParentChooser.bind(mArticle.getParentId(), mArticleList);
        mParentChooser.setNetworkSpinnerSelection(new NetworkSpinner.NetworkSpinnerSelectionListener() {
            @Override
            public void onSelection(int id) {
                // The chosen id is resolved to the Article object in the flattened list, so an id
                // that is not found gives a null parent.
                mArticle.setParent(getArticleByIdFromList(id));
            }
        });

        mCustomerFieldCard = (LinearLayout) rootView.findViewById(R.id.cp_access_field_container);
        mPortalAccess = (NetworkSpinner) rootView.findViewById(R.id.cp_acccess);
        // The options are the EArticleAccess values, and the selected id is stored directly as
        // mArticle's flags.
        mPortalAccess.bind(mArticle.getFlags(), Arrays.asList(EArticleAccess.values()));
        mPortalAccess.setNetworkSpinnerSelection(new NetworkSpinner.NetworkSpinnerSelectionListener() {
            @Override
            public void onSelection(int id) {
                mArticle.setFlags(id);

                // change visibility of tags/contact selector depending on selection
                if (id == Article.FLAG_PUBLIC_ACCESS_BY_NONE || id == Article.FLAG_PUBLIC_ACCESS) {
                    mTagSelectionView.setVisibility(View.GONE);
                    mCustomerFieldCard.setVisibility(View.GONE);
                } else if (id == Article.FLAG_PUBLIC_ACCESS_BY_IDS) {
                    mTagSelectionView.setVisibility(View.GONE);
                    mCustomerFieldCard.setVisibility(View.VISIBLE);
                } else if (id == Article.FLAG_PUBLIC_ACCESS_BY_TAGS) {
                    mTagSelectionView.setVisibility(View.VISIBLE);
                    mCustomerFieldCard.setVisibility(View.GONE);
                }
            }
        });

        // Renders the stored HTML into the description view with the spice manager; editing
        // happens in RichtextEditorActivity, whose result arrives in onActivityResult.
        HTMLRenderer htmlRenderer = new HTMLRenderer(mDescription, getSpiceManager());
        htmlRenderer.render(mArticle.getHtml());

        mDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), RichtextEditorActivity.class);
                // The current HTML is passed under the same extra key that onActivityResult uses
                // to read the edited HTML back.
                i.putExtra("edit_description", mArticle.getHtml());
                startActivityForResult(i, REQUEST_CODE_DESCRIPTION);
            }
        });

        mTagSelectionView = (EditTagView) rootView.findViewById(R.id.tag_view);
        // Each tag update replaces mArticle's tags with the whole new list.
        mTagSelectionView.setTagsUpdateListener(new EditTagView.TagsUpdateListener() {
            @Override
            public void onTagsUpdated(List<Tag> newTags) {
                mArticle.setTags(newTags);
            }
        });

        mCustomerContainer = (LinearLayout) rootView.findViewById(R.id.customers_container);
        manageContacts = (TextView) rootView.findViewById(R.id.manage_customers);
        // Bound to the customer list as it was loaded; CustomerRequestListener recreates the
        // decorator after the names arrive, and onActivityResult rebinds it after a new selection.
        mCustomerChooserDecorator = new EntityChooserDecorator(manageContacts,
                                                               mArticle.getCustomers(),
                                                               EntityChooserDecorator.Type.EXTERNAL,
                                                               REQUEST_CODE_CONTACTS, this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Tags are bound on every start, with the spice manager and the entity type string.
        mTagSelectionView.bind(mArticle.getTags(), getSpiceManager(), "Entity");

        // fill in any unknown customer names
        ArrayList<Entity> customers = mArticle.getCustomers();
        int customerSize = customers.size();
        // The latch is only created when there is at least one customer; with none, no request is
        // sent and the views keep what onCreateView set up.
        if (customerSize > 0) {
            latch = new CountDownLatch(customerSize);
        }

        for (int i = 0; i < customerSize; i++) {
            // One cached lookup per customer id, each with its own listener. The lookups can
            // complete in any order, so the latch decides when to rebuild.
            EntityRequest entityRequest = new EntityRequest(customers.get(i).getEntityID());
            getSpiceManager().execute(entityRequest, entityRequest.getCacheKey(),
                    entityRequest.getCacheDuration(),
                    new CustomerRequestListener());
        }
    }

    @Override
    public void removeFocusFromViews() {
        mTitle.clearFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored; both branches read data, which is expected to be non-null
        // when the result is OK.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_DESCRIPTION) {
                String result = data.getStringExtra("edit_description");
                mArticle.setHtml(result);
                // The view is refreshed from mArticle after the store, so it shows exactly the
                // HTML that will be saved.
                mDescription.setText(Html.fromHtml(mArticle.getHtml()));
            }
            if (requestCode == REQUEST_CODE_CONTACTS) {
                // The selection replaces the whole customer list, so all rows are cleared and
                // rebuilt from it.
                mCustomerContainer.removeAllViews();

                ArrayList<Entity> selectedEntities = data
                        .getParcelableArrayListExtra("selection");

                mArticle.setCustomers(selectedEntities);

                // add each customers view
                if (mArticle.getCustomers() != null) {
                    for (int i = 0; i < selectedEntities.size(); i++) {
                        final int idx = i;
                        final Entity m = mArticle.getCustomers().get(idx);
                        // Built the same way as in CustomerRequestListener: deleted entities are
                        // skipped, and each row's remove icon flags its own entity.
                        if (m != null && !m.delete) {

                            final RemovableItemView rView = new RemovableItemView(
                                    getActivity(), idx, m.getName());

                            // Add the remove icon listener
                            rView.setRemovableItemViewListener(
                                    new RemovableItemView.RemovableItemViewListener() {

                                        @Override
                                        public void removeIconClicked(int position) {
                                            mCustomerContainer.removeView(rView);
                                            m.delete = true;
                                            mArticle.refreshCustomers();
                                        }
                                    }
                            );
                            mCustomerContainer.addView(rView);
                        }
                    }
                }

                mCustomerChooserDecorator.bind(mArticle.getCustomers());
            }
        }
    }

    /**
     * Recursive depth-first flattening: each kept article gets its depth as its level and is
     * appended before its children. The second clause lets the root (id 0) through when the edited
     * article is new and therefore also has id 0. Example: when editing id 5 in
     * root→A(3)→B(5)→C(7), the list gets root at level 0 and A at level 1, while B and C are left
     * out, so neither the article nor a descendant can be picked as its parent.
     */
    private void addToList(Article article, int hierarchyLevel) {
        // don't add an article to its own tree
        if (article.getArticleID() != mArticle.getArticleID() ||
                (mArticle.getArticleID() == 0 && hierarchyLevel == 0)) {
            // Add this article - update it's level first
            article.setLevel(hierarchyLevel);
            mArticleList.add(article);

            // add children with level increased
            for (int j = 0; j < article.getChildArticles().size(); j++) {
                Article childArticle = article.getChildArticles().get(j);

                // don't add an article to its own tree
                if (childArticle.getArticleID() != mArticle.getArticleID()) {
                    addToList(childArticle, hierarchyLevel + 1);
                }
            }
        }
    }
}
