/*
 * Details tab for a contact entity, built as a scrolling column of address cards. When the view is
 * set up it shows the entity's own addresses; a company with none of its own gets one card per
 * branch instead. For a person, onStart groups the related branches by company and requests each
 * company. As each reply arrives, it adds a labelled card per branch address and tracks these
 * cards so the next onStart can remove them before rebuilding. Scroll changes are forwarded to the
 * inherited tab holder.
 */
package com.weldenix.activity.controllers.contacts.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.weldenix.activity.R;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.Address;
import com.weldenix.activity.models.Branch;
import com.weldenix.activity.models.BranchMember;
import com.weldenix.activity.models.Company;
import com.weldenix.activity.models.Person;
import com.weldenix.activity.network.requests.CompanyRequest;
import com.weldenix.activity.widgets.AddressCard;

import java.util.ArrayList;
import java.util.List;

public class ViewEntityDetailsFragment extends ViewEntityDetailsBaseFragment {

    private static final String TAG = ViewEntityDetailsFragment.class.getSimpleName();

    /**
     * Column that receives every address card; it is set in initUI, so cards can only be added
     * after onViewCreated.
     */
    private LinearLayout mContainer;
    /**
     * Pixel margins read from dimension resources in onCreate and applied around every card.
     */
    private int HORIZONTAL_MARGIN;
    private int VERTICAL_MARGIN;
    private ScrollView mScrollView;
    private ViewTreeObserver.OnScrollChangedListener mScrollListener;
    /**
     * Maps a company's entity ID to the IDs of the person's related branches in that company. It
     * is rebuilt on each onStart and read by the company reply listeners.
     */
    private SparseArray<List<Integer>> mCompanyToBranchIdsMap;
    /**
     * Cards added from company replies, kept so a later onStart can take them out of the container
     * rather than show them twice.
     */
    private final List<View> mRelatedBranchCards = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HORIZONTAL_MARGIN = getResources().getDimensionPixelOffset(R.dimen.space_pico);
        VERTICAL_MARGIN = getResources().getDimensionPixelOffset(R.dimen.space_line);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contact_view_details, container, false);
        LinearLayout content = (LinearLayout) rootView.findViewById(R.id.container);
        // The placeholder goes at index 0, above all cards added later.
        content.addView(getPlaceHolderView(), 0);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }

    @Override
    public void onDestroyView() {
        // The listener added in initUI is removed only while the observer is alive, because a
        // ViewTreeObserver that is no longer alive throws on any call.
        if (mScrollView != null && mScrollListener != null) {
            ViewTreeObserver observer = mScrollView.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnScrollChangedListener(mScrollListener);
            }
        }
        super.onDestroyView();
    }

    private void initUI(View view) {
        mScrollView = (ScrollView) view.findViewById(R.id.scrollview);
        mScrollView.getViewTreeObserver()
                .addOnScrollChangedListener(mScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // Reports the vertical scroll offset with this page's pager index; the
                        // remaining arguments are passed as null and 0.
                        if (mScrollTabHolder != null)
                            mScrollTabHolder.onScroll(null, mScrollView.getScrollY(), 0, 0, getViewPagerIndex());
                    }
                });

        mContainer = (LinearLayout) view.findViewById(R.id.container);
        // Own addresses take precedence: branch cards are built only for a company whose own
        // address list is null or empty.
        if (mEntity.getAddresses() != null && mEntity.getAddresses().size() > 0) {
            for (Address addr : mEntity.getAddresses()) {
                addAddressToView(addr);
            }
        } else {
            if (mEntity instanceof Company) {
                Company company = (Company) mEntity;
                if (company.getBranches() != null && company.getBranches().size() > 0) {
                    for (Branch branch : company.getBranches()) {
                        // A branch with no addresses still gets a card, showing only its label,
                        // without branch-card mode or members.
                        AddressCard addressCard = new AddressCard(getActivity(), spiceManager);
                        if (branch.getAddresses() != null && branch.getAddresses().size() > 0) {
                            addressCard.bind(branch.getAddresses());
                            addressCard.setIsBranchCard(true);
                            addressCard.setMembers(branch.getMembers());
                        }
                        // A null or empty branch name shows as "Unnamed Branch".
                        addressCard.setFieldLabel(TextUtils.isEmpty(branch.getBranchName()) ? "Unnamed Branch" : branch.getBranchName());
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(HORIZONTAL_MARGIN, VERTICAL_MARGIN, HORIZONTAL_MARGIN, VERTICAL_MARGIN);
                        mContainer.addView(addressCard, lp);
                    }
                }
            }
        }
    }

    private void addAddressToView(Address address) {
        AddressCard addrCard = new AddressCard(getActivity(), spiceManager);
        addrCard.bind(address);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(HORIZONTAL_MARGIN, VERTICAL_MARGIN, HORIZONTAL_MARGIN, VERTICAL_MARGIN);
        mContainer.addView(addrCard, lp);
    }

    /**
     * Builds the branch cards for a person's related companies. Each card is recorded in
     * mRelatedBranchCards so onStart can remove it.
     */
    private void addAddressToViewWithCustomLabel(Address address, String fieldLabel, List<BranchMember> branchMembers) {
        AddressCard addrCard = new AddressCard(getActivity(), spiceManager);
        addrCard.bind(address);
        addrCard.setFieldLabel(fieldLabel);
        addrCard.setIsBranchCard(true);
        addrCard.setMembers(branchMembers);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(HORIZONTAL_MARGIN, VERTICAL_MARGIN, HORIZONTAL_MARGIN, VERTICAL_MARGIN);
        mContainer.addView(addrCard, lp);
        mRelatedBranchCards.add(addrCard);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mEntity instanceof Person) {
            // Runs on every start, so cards from the previous round are removed before new company
            // requests go out.
            for (View card : mRelatedBranchCards) {
                mContainer.removeView(card);
            }
            mRelatedBranchCards.clear();
            mCompanyToBranchIdsMap = new SparseArray<>();
            Person person = (Person) mEntity;
            // Example: related branches (company 7, branch 1), (7, 3) and (9, 2) give the map {7:
            // [1, 3], 9: [2]}, which leads to two company requests.
            if (person.getRelatedBranches() != null && person.getRelatedBranches().size() > 0) {
                for (Branch branch : person.getRelatedBranches()) {
                    List<Integer> branchIds = mCompanyToBranchIdsMap.get(branch.getEntityID());
                    if (branchIds != null) {
                        branchIds.add(branch.getBranchID());
                    } else {
                        branchIds = new ArrayList<>();
                        branchIds.add(branch.getBranchID());
                        mCompanyToBranchIdsMap.put(branch.getEntityID(), branchIds);
                    }
                }
            }

            // Sends one CompanyRequest per distinct company, using the request's own cache key and
            // duration. The SparseArray visits company IDs in ascending order.
            for (int i = 0; i < mCompanyToBranchIdsMap.size(); i++) {
                int entityId = mCompanyToBranchIdsMap.keyAt(i);
                CompanyRequest companyRequest = new CompanyRequest(entityId, true);
                spiceManager.execute(companyRequest, companyRequest.getCacheKey(), companyRequest.getCacheDuration(), new GetCompanyRequestListener(i));
            }
        }
    }

    private class GetCompanyRequestListener extends BasePendingRequestListener<Company> {

        private int mCompanyIndex;

        public GetCompanyRequestListener(int index) {
            super(getActivity());
            mCompanyIndex = index;
        }

        /**
         * A failed company lookup adds no card for that company.
         */
        @Override
        protected void onRequestFailure(NetworkError networkError) {
        }

        @Override
        public void onRequestSuccess(Company company) {
            // Branch IDs are looked up by the returned company's entity ID, so only the branches
            // the person is related to are shown.
            List<Integer> branchIds = mCompanyToBranchIdsMap.get(company.getEntityID());
            for (Integer branchId : branchIds) {
                Branch branch = company.getBranch(branchId);
                if (branch != null && branch.getAddresses() != null) {
                    for (Address addr : branch.getAddresses()) {
                        // The label is the company name, with the branch name in parentheses when
                        // there is one; for example, company "Harbor Works" with branch "North"
                        // gives "Harbor Works (North)".
                        String addressCardLabel = company.getName();
                        if (!TextUtils.isEmpty(branch.getBranchName())) {
                            addressCardLabel = addressCardLabel + " (" + branch.getBranchName() + ")";
                        }
                        // Adds one card per address, so a branch with two addresses yields two
                        // cards with the same label and members.
                        addAddressToViewWithCustomLabel(addr, addressCardLabel, branch.getMembers());
                    }
                }
            }
        }
    }
}
