/*
 * Fetches one template by id from the admin API's getTemplateWebSafe call and returns it as a
 * Template. The id is wrapped in a TemplateIdRequestHolder at construction, so the same holder is
 * sent each time the request executes.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.network.AdminApiInterface;
import com.weldenix.activity.network.holders.Template;
import com.weldenix.activity.network.holders.TemplateIdRequestHolder;

public class TemplateRequest extends RetrofitSpiceRequest<Template, AdminApiInterface> {

    private TemplateIdRequestHolder request;

    public TemplateRequest(int id) {
        super(Template.class, AdminApiInterface.class);
        this.request = new TemplateIdRequestHolder(id);
    }

    @Override
    public Template loadDataFromNetwork() throws Exception {
        return getService().getTemplateWebSafe(request);
    }
}
