/*
 * Screen showing one contact entity as a header card above a four-tab pager: details (branches for
 * a company), custom fields, activity stream and discussions. Every onStart reloads the entity.
 * When its type is not known, a generic entity request runs first to learn the ID and type, then a
 * person, company, employee or workgroup request fetches the full object. Each typed success
 * stores that object in mEntity and builds the card and pager. Every tab fragment receives that
 * entity through its arguments.
 */
package com.weldenix.activity.controllers.contacts.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;

import com.weldenix.activity.Constants;
import com.weldenix.activity.R;
import com.weldenix.activity.adapters.inflaters.EntityCardInflater;
import com.weldenix.activity.controllers.BaseModuleViewFragment;
import com.weldenix.activity.controllers.contacts.ContactsFragment;
import com.weldenix.activity.controllers.contacts.edit.ContactAddEditActivity;
import com.weldenix.activity.data.network.BasePendingRequestListener;
import com.weldenix.activity.data.network.NetworkError;
import com.weldenix.activity.models.Company;
import com.weldenix.activity.models.EEntityFlags;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.models.Person;
import com.weldenix.activity.models.ProjectStageGroup;
import com.weldenix.activity.models.Workgroup;
import com.weldenix.activity.network.requests.CompanyRequest;
import com.weldenix.activity.network.requests.EmployeeRequest;
import com.weldenix.activity.network.requests.EntityRequest;
import com.weldenix.activity.network.requests.PersonRequest;
import com.weldenix.activity.network.requests.WorkgroupRequest;
import com.weldenix.activity.util.DialogUtil;
import com.weldenix.activity.widgets.GridViewDialogFragment;

public class ViewEntityFragment extends BaseModuleViewFragment {

    /**
     * Argument key under which newInstance stores the entity type; the edit intent uses the same
     * string.
     */
    public static final String ARG_ENTITY_TYPE = "entity-id";

    private static final String TAG = ViewEntityFragment.class.getSimpleName();
    /**
     * Pager positions, in the same order as the titles built in getViewPagerTitle.
     */
    private static final int VIEW_PAGER_DETAILS = 0;
    private static final int VIEW_PAGER_CUSTOM_FIELDS = 1;
    private static final int VIEW_PAGER_ACTIVITY_STREAM = 2;
    private static final int VIEW_PAGER_DISCUSSIONS = 3;

    private Entity mEntity;
    /**
     * Type 0 means not yet known; viewEntityDetailsBasedOnType replaces it with the resolved type.
     */
    private int mEntityType;
    private SparseArray<ProjectStageGroup> mPSGs;

    public ViewEntityFragment() {
    }

    /**
     * The ID goes under "entry_id" and the type under ARG_ENTITY_TYPE; pass type 0 when only the
     * ID is known.
     */
    public static ViewEntityFragment newInstance(int id, int type) {
        final ViewEntityFragment fragment = new ViewEntityFragment();

        final Bundle args = new Bundle();
        args.putInt("entry_id", id);
        args.putInt(ARG_ENTITY_TYPE, type);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void getViewPagerTitle() {
        // Titles follow the pager positions; for a company, the first tab reads as branches
        // instead of details.
        CONTENT = new String[]{getResources().getString(R.string.details), getResources().getString(R.string.custom_fields),
                getResources().getString(R.string.activity_stream), getResources().getString(R.string.discussions)};
        if(mEntityType == EEntityFlags.Company.value()) {
            CONTENT[0] = getResources().getString(R.string.branches_label);
        }
    }

    @Override
    public int getInnerCardLayout() {
        return R.layout.card_contact_inner;
    }

    @Override
    public int getTitleResId() {
        return R.string.contact;
    }

    @Override
    public int getColorResId() {
        return R.color.contacts_primary;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_menu_contacts;
    }

    @Override
    protected Fragment getHierarchicalUpFragment() {
        return new ContactsFragment();
    }

    @Override
    protected int getNavDrawerPosition() {
        return 1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPSGs = new SparseArray<ProjectStageGroup>();
        mPSGs.put(0, new ProjectStageGroup());

        mEntityType = getArguments().getInt(ARG_ENTITY_TYPE);

        mMarkReadRequestType = MarkRequestType.ENTITY;

        // The same company rename also happens in getViewPagerTitle and initCardAndPager, because
        // the type can be resolved only after a generic request.
        if(mEntityType == EEntityFlags.Company.value()) {
            CONTENT[0] = getResources().getString(R.string.branches_label);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setStatusBarColor(R.color.contact_darker);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen, for example after the edit activity,
        // fetches the entity again.
        performRequests();
    }

    private void performRequests() {
        resetView();
        if (mEntityType == 0) {
            EntityRequest request = new EntityRequest(mId);
            // With no known type, a generic request is cached for 60000 ms under the request's
            // key. Its listener then issues the typed request.
            spiceManager.execute(request, request.getCacheKey(), 60000L, new GetEntityRequestListener());
        } else {
            viewEntityDetailsBasedOnType(mId, mEntityType);
        }
    }

    private void viewEntityDetailsBasedOnType(int id, int entityType) {
        // Stores the resolved type so the titles and the company tab label use it. A type matching
        // none of the four branches sends no request, and nothing is shown.
        mEntityType = entityType;
        if (entityType == EEntityFlags.Person.value()) {
            final PersonRequest request = new PersonRequest(id, true);
            // Typed requests are executed without a cache key or duration.
            spiceManager.execute(request, new GetPersonRequestListener());
        } else if (entityType == EEntityFlags.Company.value()) {
            final CompanyRequest request = new CompanyRequest(id, true);
            spiceManager.execute(request, new GetCompanyRequestListener());
        } else if (entityType == EEntityFlags.Employee.value()) {
            final EmployeeRequest request = new EmployeeRequest(id, true);
            spiceManager.execute(request, new GetEmployeeRequestListener());
        } else if (entityType == EEntityFlags.Workgroup.value()) {
            final WorkgroupRequest request = new WorkgroupRequest(id, true);
            spiceManager.execute(request, new GetWorkgroupRequestListener());
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.add:
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Any dialog already shown under the "dialog" tag is removed in the same
                // transaction, and adding to the back stack lets Back pop the new one.
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // The dialog is built from the entity currently loaded into mEntity.
                GridViewDialogFragment dialog = GridViewDialogFragment.newInstance(mEntity);
                dialog.show(ft, "dialog");
                break;
            case R.id.edit:
                Intent i = new Intent(getActivity(), ContactAddEditActivity.class);
                // The edit screen gets the ID and the type, the type under the "entity-id" key;
                // its result comes back with Constants.REQUEST_EDIT_ITEM.
                i.putExtra("primary_key", mId);
                i.putExtra("entity-id", mEntityType);
                startActivityForResult(i, Constants.REQUEST_EDIT_ITEM);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public Fragment getItem(int position) {
        // Every page gets the current entity under the key its fragment reads, plus its pager
        // index. Positions outside 0 to 3 fall back to the details page.
        Fragment fragment;
        switch (position) {
            case VIEW_PAGER_DETAILS:
                fragment = new ViewEntityDetailsFragment();
                break;
            case VIEW_PAGER_CUSTOM_FIELDS:
                fragment = new ViewEntityCustomFieldsFragment();
                break;
            case VIEW_PAGER_ACTIVITY_STREAM:
                fragment = new ViewEntityActivityStreamFragment();
                break;
            case VIEW_PAGER_DISCUSSIONS:
                fragment = new ViewEntityDiscussionsFragment();
                break;
            default:
                fragment = new ViewEntityDetailsFragment();
                break;
        }
        Bundle args = new Bundle();
        args.putParcelable("ViewEntityDetailsBaseFragment entity", mEntity);
        args.putInt("viewpager-index", position);
        fragment.setArguments(args);

        return fragment;
    }

    private void initCardAndPager() {
        // Repeats the company rename because the type may only just have been resolved by a typed
        // reply.
        if(mEntityType == EEntityFlags.Company.value()) {
            CONTENT[0] = getResources().getString(R.string.branches_label);
        }
        // A null entity shows a general network error dialog instead of the card and pager.
        if (mEntity != null) {
            EntityCardInflater cardInflater = new EntityCardInflater();
            cardInflater.initView(mEntity, mCardView, getActivity());
            initPager();
        } else {
            DialogUtil.showAcknowledgementDialog(getString(R.string.error_network), getString(R.string.error_network_general), getActivity());
        }
    }

    private class GetEntityRequestListener extends BasePendingRequestListener<Entity> {

        public GetEntityRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            // A lost connection shows the network error dialog; any other error sends the user
            // back to the contacts list.
            if (networkError.getType() == NetworkError.TYPE_NO_CONNECTION) {
                DialogUtil.showNetworkErrorDialog(networkError, getActivity());
            } else {
                notifyAndRedirectToListFragment(getActivity(), new ContactsFragment());
            }
        }

        @Override
        public void onRequestSuccess(Entity entity) {
            // The generic result supplies only the ID and the real type number, and the full
            // object comes from the typed request it triggers. A null result returns to the
            // contacts list.
            if (entity != null) {
                viewEntityDetailsBasedOnType(entity.getEntityID(), entity.getTypeInt());
            } else {
                notifyAndRedirectToListFragment(getActivity(), new ContactsFragment());
            }
        }
    }

    /**
     * The typed listeners below differ only in model type. Each stores its result in mEntity,
     * builds the header card and pager, and shows the network error dialog on failure.
     */
    private class GetPersonRequestListener extends BasePendingRequestListener<Person> {

        public GetPersonRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            DialogUtil.showNetworkErrorDialog(networkError, getActivity());
        }

        @Override
        public void onRequestSuccess(Person person) {
            mEntity = person;
            initCardAndPager();
        }
    }

    private class GetCompanyRequestListener extends BasePendingRequestListener<Company> {

        public GetCompanyRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            DialogUtil.showNetworkErrorDialog(networkError, getActivity());
        }

        @Override
        public void onRequestSuccess(Company company) {
            mEntity = company;
            initCardAndPager();
        }
    }

    private class GetEmployeeRequestListener extends BasePendingRequestListener<Employee> {

        public GetEmployeeRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            DialogUtil.showNetworkErrorDialog(networkError, getActivity());
        }

        @Override
        public void onRequestSuccess(Employee employee) {
            mEntity = employee;
            initCardAndPager();
        }
    }

    private class GetWorkgroupRequestListener extends BasePendingRequestListener<Workgroup> {

        public GetWorkgroupRequestListener() {
            super(getActivity());
        }

        @Override
        protected void onRequestFailure(NetworkError networkError) {
            DialogUtil.showNetworkErrorDialog(networkError, getActivity());
        }

        @Override
        public void onRequestSuccess(Workgroup workgroup) {
            mEntity = workgroup;
            initCardAndPager();
        }
    }
}
