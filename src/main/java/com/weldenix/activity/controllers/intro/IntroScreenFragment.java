/*
 * Shows one intro page, a caption above an image resource, both taken from the fragment arguments.
 * newInstance packs the two values under ARGS_CAPTION and ARGS_IMG_ID, and onCreateView reads them
 * back, so the arguments must be set before the view is built.
 */
package com.weldenix.activity.controllers.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenix.activity.R;

public class IntroScreenFragment extends Fragment {
    public static final String ARGS_CAPTION = "caption";
    public static final String ARGS_IMG_ID = "resource";

    /**
     * Android recreates fragments through a public no-argument constructor, so the values travel
     * in the arguments Bundle and not in constructor parameters.
     */
    public IntroScreenFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.intro_screen_fragment, container, false);

        TextView tv = (TextView)rootView.findViewById(R.id.caption);
        // getArguments() is dereferenced without a null check, so this fragment must be built with
        // newInstance.
        String caption = getArguments().getString(ARGS_CAPTION);
        tv.setText(caption);

        ImageView img = (ImageView)rootView.findViewById(R.id.img);
        int imgId = getArguments().getInt(ARGS_IMG_ID);
        img.setImageResource(imgId);

        return rootView;
    }

    public static Fragment newInstance(String caption, int imgId) {
        Fragment f = new IntroScreenFragment();
        Bundle args = new Bundle();
        args.putString(ARGS_CAPTION, caption);
        args.putInt(ARGS_IMG_ID, imgId);
        f.setArguments(args);
        return f;
    }
}
