/*
 * Turns any view into a launcher for entity selection. A tap builds two parallel arrays, filter
 * titles and their matching type flags, from the chosen Type. It then starts
 * EntitySelectionActivity for a result through the given fragment, passing those arrays, selection
 * mode 2 and the current entity list as the preselection. The result goes to that fragment under
 * requestCode and is not read here; bind swaps in the list used for the next launch.
 */
package com.weldenix.activity.widgets;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.weldenix.activity.controllers.selectors.EntitySelectionActivity;
import com.weldenix.activity.models.EEntityFlags;
import com.weldenix.activity.models.Entity;

import java.util.ArrayList;

public class EntityChooserDecorator {
    /**
     * Parallel arrays: mTitles[i] labels the flag in mValues[i]. Both are rebuilt on every tap.
     */
    private String[] mTitles;
    private int[] mValues;

    /**
     * May be null after the second constructor or after bind; it is replaced with an empty list at
     * tap time.
     */
    private ArrayList<Entity> mEntities;
    View mView;

    public EntityChooserDecorator(View view, final Type choiceSourceType, final int requestCode, final Fragment fragment) {
        mView = view;

        mEntities = new ArrayList<Entity>();

        // Type, request code and fragment are fixed when this listener is created and cannot be
        // changed afterwards.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                setupAndLaunchEntitySelection(choiceSourceType, requestCode, fragment);
            }
        });
    }

    /**
     * Uses the caller's list itself as the preselection, so later changes to it show up in the
     * next launch.
     */
    public EntityChooserDecorator(View view, ArrayList<Entity> entityList, final Type choiceSourceType, final int requestCode, final Fragment fragment) {
        mView = view;

        mEntities = entityList;

        mView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                setupAndLaunchEntitySelection(choiceSourceType, requestCode, fragment);
            }
        });
    }

    /**
     * Replaces only the reference; the list is not copied.
     */
    public void bind(ArrayList<Entity> includeEntities) {
        mEntities = includeEntities;
    }

    private void setupAndLaunchEntitySelection(final Type choiceSourceType, final int requestCode, final Fragment fragment) {
        if(mEntities == null) {
            mEntities = new ArrayList<Entity>();
        }

        // Types without a branch here get the full filter set from initAll.
        if(choiceSourceType == Type.EXTERNAL) {
            initExternal();
        } else if(choiceSourceType == Type.INTERNAL) {
            initInternal();
        } else if(choiceSourceType == Type.EMPLOYEE) {
            initEmployee();
        } else if(choiceSourceType == Type.COMPANY) {
            initCompany();
        } else if(choiceSourceType == Type.PERSON) {
            initPerson();
        } else {
            initAll();
        }

        launchEntitySelection(mTitles, mValues, 2, mEntities, requestCode, fragment);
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
        // External puts All last, while initAll puts it first, so the filter order differs between
        // the two.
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

    public enum Type {
        INTERNAL, EXTERNAL, COMPANY, PERSON, EMPLOYEE, ALL
    }

    /**
     * Does nothing when fragment is null. The extra keys titles, types, selection_mode and
     * selection must match what EntitySelectionActivity reads.
     */
    public void launchEntitySelection(String[] titles, int[] values, int selectionMode, ArrayList<Entity> entities, int requestCode, Fragment fragment) {
        if(fragment != null) {
            Intent i = new Intent(fragment.getActivity(), EntitySelectionActivity.class);
            i.putExtra("titles", titles);
            i.putExtra("types", values);
            i.putExtra("selection_mode", selectionMode);
            i.putParcelableArrayListExtra("selection", entities);

            // Starting the activity from the fragment rather than its activity routes the result
            // to the fragment's onActivityResult with requestCode.
            fragment.startActivityForResult(i, requestCode);
        }
    }
}
