/*
 * Sends a project to the setProject call and returns the ProjectResponse the server replies with.
 * The ProjectResponse given to the constructor is the payload. It is wrapped in a
 * SetProjectRequestHolder only when the request runs, so edits made before then are included.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.ProjectResponse;
import com.weldenix.activity.network.holders.SetProjectRequestHolder;

public class SetProjectRequest extends RetrofitSpiceRequest<ProjectResponse, WeldenixApiInterface> {

    private ProjectResponse project;

    public SetProjectRequest(ProjectResponse project) {
        super(ProjectResponse.class, WeldenixApiInterface.class);
        this.project = project;
    }

    @Override
    public ProjectResponse loadDataFromNetwork() throws Exception {
        SetProjectRequestHolder setRequestHolder = new SetProjectRequestHolder(project);
        return getService().setProject(setRequestHolder);
    }
}
