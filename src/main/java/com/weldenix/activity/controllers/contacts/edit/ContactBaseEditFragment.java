/*
 * Base class for contact edit fragments that unpacks the fragment arguments in onCreate: the
 * entity to edit, a list of countries as strings, and the system mailing lists. Subclasses read
 * these protected fields from onCreate on; without arguments all three stay null.
 */
package com.weldenix.activity.controllers.contacts.edit;

import android.os.Bundle;

import com.weldenix.activity.controllers.FragmentAttachedToSpicedActivity;
import com.weldenix.activity.models.Entity;
import com.weldenix.activity.network.holders.MailingList;

import java.util.ArrayList;

public class ContactBaseEditFragment extends FragmentAttachedToSpicedActivity {
    private static final String TAG = "PersonBaseEditFragment";

    protected Entity mEntity;
    protected ArrayList<MailingList> mSystemMailingLists;
    protected ArrayList<String> mCountries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            mEntity = args.getParcelable("entity-object");
            mCountries = args.getStringArrayList("countries-list");
            mSystemMailingLists = args.getParcelableArrayList("system-mailing-list");
        }
    }
}
