package com.weldenix.activity.controllers.notes;

import android.os.Bundle;

import com.weldenix.activity.Constants;
import com.weldenix.activity.controllers.FragmentAttachedToSpicedActivity;
import com.weldenix.activity.models.Discussion2;

/**
 * Reads the note or discussion from the arguments; it stays null when the arguments or the key are
 * absent.
 */
public class NoteBaseEditFragment extends FragmentAttachedToSpicedActivity {

    protected Discussion2 mDiscussion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mDiscussion = args.getParcelable(Constants.PREFERENCE_DISCUSSION);
        }
    }
}
