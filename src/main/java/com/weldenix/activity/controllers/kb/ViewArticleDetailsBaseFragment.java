package com.weldenix.activity.controllers.kb;

import android.os.Bundle;

import com.octo.android.robospice.SpiceManager;
import com.weldenix.activity.controllers.BaseFragment;
import com.weldenix.activity.models.Article;
import com.weldenix.activity.network.RestService;

/**
 * Details page of the article view. It reads the article from its arguments and owns a
 * SpiceManager started while the fragment is started.
 */
public class ViewArticleDetailsBaseFragment extends BaseFragment {

    protected final SpiceManager spiceManager = new SpiceManager(RestService.class);
    protected Article mArticle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mArticle = args.getParcelable("args-kb");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!spiceManager.isStarted()) {
            spiceManager.start(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (spiceManager.isStarted()) {
            spiceManager.shouldStop();
        }
    }
}
