/*
 * Provides a text field that shows one chosen entity and opens EntitySelectionActivity when
 * tapped. init stores the SpiceManager, binds the current entity and wires a launch with mode 1.
 * initMultiSelect instead wires a launch with mode 2 that preselects a caller-supplied list. bind
 * shows the entity's name, or a company's branch name, and loads its avatar, reusing a pending
 * request for the same id; with no entity, the field is blanked and shows a contacts icon. The
 * filter arrays per Type and the launch method match EntityChooserDecorator.
 */
package com.weldenix.activity.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.weldenix.activity.R;
import com.weldenix.activity.controllers.selectors.EntitySelectionActivity;
import com.weldenix.activity.models.Company;
import com.weldenix.activity.models.EEntityFlags;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.network.requests.ImageRequest;
import com.weldenix.activity.util.ViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * EntityChooserTextView is a text view that provides the user the ability to select an
 * entity and have that selection show in one textbox.
 */
public class EntityChooserTextView extends WeldenixTextView {
    /**
     * Holds the bound entity, at most one after bind; the click set in init passes it as the
     * preselection.
     */
    private ArrayList<Entity> mEntities;

    private String[] mTitles;
    private int[] mValues;

    private SpiceManager mSpiceManager;
    /**
     * The last avatar request for mEntityId, kept so that a repeated bind of the same id can join
     * it instead of starting another.
     */
    private ImageRequest avatarRequest;
    private Drawable icon;
    /**
     * The id of the bound entity, or 0 when none; avatar requests start only for positive ids.
     */
    private int mEntityId;

    public EntityChooserTextView(Context context) {
        super(context, null, R.attr.chooserInitiatorStyle);
        initialize();
    }

    public EntityChooserTextView(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.chooserInitiatorStyle);
        initialize();
    }

    public EntityChooserTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.attr.chooserInitiatorStyle);
        initialize();
    }

    public void initialize() {
        mEntities = new ArrayList<Entity>();
        // The contacts icon shown at the right end while no entity is bound.
        icon = ViewHelper.prepareChooserDrawable(getContext(), R.drawable.ic_contacts);
    }

    /**
     * Reads entityList at tap time rather than when wired, so later changes by the caller are
     * included, and a null list gives an empty preselection. Each tap copies it into a new list,
     * so mEntities is never sent from here.
     */
    public void initMultiSelect(final List<Entity> entityList, final Type choiceSourceType, final int requestCode, final Fragment fragment) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Entity> entities = new ArrayList<Entity>();

                if (entityList != null) {
                    entities.addAll(entityList);
                }

                if(choiceSourceType == Type.EXTERNAL) {
                    initExternal();
                } else if(choiceSourceType == Type.INTERNAL) {
                    initInternal();
                } else if(choiceSourceType == Type.COMPANY) {
                    initCompany();
                } else if(choiceSourceType == Type.EMPLOYEE) {
                    initEmployee();
                } else if(choiceSourceType == Type.PERSON) {
                    initPerson();
                } else {
                    initAll();
                }

                launchEntitySelection(mTitles, mValues, 2, entities, requestCode, fragment);
            }
        });
    }

    public void init(Entity entity, final Type choiceSourceType, final int selectionMode, final int requestCode, final Fragment fragment, SpiceManager spiceManager) {
        // Stored before bind, because bind starts the avatar load only when a SpiceManager is set;
        // with the order swapped, the first entity would get no avatar.
        mSpiceManager = spiceManager;
        bind(entity);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(choiceSourceType == Type.EXTERNAL) {
                    initExternal();
                } else if(choiceSourceType == Type.INTERNAL) {
                    initInternal();
                } else if(choiceSourceType == Type.COMPANY) {
                    initCompany();
                } else if(choiceSourceType == Type.EMPLOYEE) {
                    initEmployee();
                } else if(choiceSourceType == Type.PERSON) {
                    initPerson();
                } else {
                    initAll();
                }

                launchEntitySelection(mTitles, mValues, 1, mEntities, requestCode, fragment);
            }
        });
    }

    /**
     * Has the same constants as EntityChooserDecorator.Type but is a separate enum, so a value of
     * one cannot be passed where the other is expected.
     */
    public enum Type {
        INTERNAL, EXTERNAL, COMPANY, PERSON, EMPLOYEE, ALL
    }

    private void initAll() {
        mTitles = new String[5];

        mTitles[0] = EEntityFlags.All.repr();
        mTitles[1] = EEntityFlags.Company.repr();
        mTitles[2] = EEntityFlags.Person.repr();
        mTitles[3] = EEntityFlags.Employee.repr();
        mTitles[4] = EEntityFlags.Workgroup.repr();

        mValues = new int[5];

        mValues[0] = EEntityFlags.All.value();
        mValues[1] = EEntityFlags.Company.value();
        mValues[2] = EEntityFlags.Person.value();
        mValues[3] = EEntityFlags.Employee.value();
        mValues[4] = EEntityFlags.Workgroup.value();
    }

    private void initInternal() {
        mTitles = new String[2];

        mTitles[0] = EEntityFlags.Employee.repr();
        mTitles[1] = EEntityFlags.Workgroup.repr();

        mValues = new int[2];

        mValues[0] = EEntityFlags.Employee.value();
        mValues[1] = EEntityFlags.Workgroup.value();
    }

    private void initExternal() {
        mTitles = new String[3];

        mTitles[0] = EEntityFlags.Company.repr();
        mTitles[1] = EEntityFlags.Person.repr();
        mTitles[2] = EEntityFlags.All.repr();

        mValues = new int[3];

        mValues[0] = EEntityFlags.Company.value();
        mValues[1] = EEntityFlags.Person.value();
        mValues[2] = EEntityFlags.All.value();
    }

    private void initCompany() {
        mTitles = new String[1];

        mTitles[0] = EEntityFlags.Company.repr();

        mValues = new int[1];

        mValues[0] = EEntityFlags.Company.value();
    }

    private void initPerson() {
        mTitles = new String[1];

        mTitles[0] = EEntityFlags.Person.repr();

        mValues = new int[1];

        mValues[0] = EEntityFlags.Person.value();
    }

    private void initEmployee() {
        mTitles = new String[1];

        mTitles[0] = EEntityFlags.Employee.repr();

        mValues = new int[1];

        mValues[0] = EEntityFlags.Employee.value();
    }

    public void bind(Entity entity) {
        if(entity != null) {
            mEntities.clear();
            mEntities.add(entity);
            // Removes the contacts icon and any previous avatar until the new avatar arrives.
            setCompoundDrawables(null, null, null, null);
            setText(entity.getName());

            if(entity instanceof Company) {
                Company comp = (Company) entity;

                // A non-empty branch name replaces the plain name set just above.
                if (!TextUtils.isEmpty(comp.getBranchName())) {
                    setText(comp.getBranchName());
                }
            }

            // Example: while bound to id 42 with a request in flight, binding 42 again keeps
            // avatarRequest and attaches to it. Binding 7 drops it, so a fresh request for 7
            // starts below.
            if (entity.getEntityID() != mEntityId) {
                avatarRequest = null;
            }
            mEntityId = entity.getEntityID();

            if(mSpiceManager != null && mEntityId > 0) {
                AvatarRequestListener listener = new AvatarRequestListener();
                // Later binds of the same id attach to the previous request only if it is still pending.
                // Otherwise onRequestNotFound starts a new one for the id current at that moment.
                if (avatarRequest != null) {
                    mSpiceManager.addListenerIfPending(avatarRequest.getResultType(), avatarRequest.getCacheKey(), listener);
                } else {
                    avatarRequest = new ImageRequest(mEntityId, 64, 64);
                    mSpiceManager.execute(avatarRequest, avatarRequest.getCacheKey(), avatarRequest.getCacheDuration(), listener);
                }
            }
        } else {
            // Resetting mEntityId to 0 makes the next bind of any positive id count as a change,
            // which starts a fresh avatar request; avatarRequest itself is left in place.
            setText("");
            mEntities.clear();
            mEntityId = 0;
            // The icon goes in the right slot; the argument order is left, top, right, bottom.
            setCompoundDrawables(null, null, icon, null);
        }
    }

    /**
     * A null fragment means no launch; otherwise the result returns to that fragment's
     * onActivityResult under requestCode.
     */
    public void launchEntitySelection(String[] titles, int[] values, int selectionMode, ArrayList<Entity> entities, int requestCode, Fragment fragment) {
        if(fragment != null) {
            Intent i = new Intent(fragment.getActivity(), EntitySelectionActivity.class);
            i.putExtra("titles", titles);
            i.putExtra("types", values);
            i.putExtra("selection_mode", selectionMode);
            i.putParcelableArrayListExtra("selection", entities);

            fragment.startActivityForResult(i, requestCode);
        }
    }

    /**
     * Receives avatar results for this view; a failure leaves the field without an avatar.
     */
    private class AvatarRequestListener implements PendingRequestListener<Bitmap> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
        }

        @Override
        public void onRequestSuccess(Bitmap bitmap) {
            if (bitmap != null) {
                Drawable d = new BitmapDrawable(getContext().getResources(), bitmap);
                // setCompoundDrawables draws with the drawable's own bounds, so they are set to
                // its intrinsic size first; a new BitmapDrawable has empty bounds and would not
                // show.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                setCompoundDrawables(d, null, null, null);
                // The avatar sits at the left, with 8 dp between it and the text.
                setCompoundDrawablePadding(ViewHelper.dpToPixels(getContext(), 8));
            }
        }

        @Override
        public void onRequestNotFound() {
            // Replaces avatarRequest, so later binds of the same id attach to this new request.
            avatarRequest = new ImageRequest(mEntityId, 64, 64);
            mSpiceManager.execute(avatarRequest, avatarRequest.getCacheKey(),
                    avatarRequest.getCacheDuration(), new AvatarRequestListener());
        }
    }
}
