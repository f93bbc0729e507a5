/*
 * Loads the project stage groups from the service with no parameters and caches them under one
 * fixed key for an hour.
 */
package com.weldenix.activity.data.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.ProjectStageGroup;
import com.weldenix.activity.network.WeldenixApiInterface;

public class ProjectStageGroupRequest extends RetrofitSpiceRequest<ProjectStageGroup.List, WeldenixApiInterface> implements CachedRequest{

    public ProjectStageGroupRequest() {
        super(ProjectStageGroup.List.class, WeldenixApiInterface.class);
    }

    @Override
    public ProjectStageGroup.List loadDataFromNetwork() throws Exception {
        return getService().getProjectStageGroups();
    }

    @Override
    public String getCacheKey() {
        // Short fixed key shared by all instances; it must not collide with keys used by the other
        // requests.
        return "psg";
    }

    /**
     * 3600000 ms is 60 × 60 × 1000.
     */
    @Override
    public long getCacheDuration() {
        // one hour
        return 3600000L;
    }

}
