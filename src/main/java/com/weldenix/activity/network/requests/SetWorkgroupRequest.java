/*
 * Saves a workgroup through setWorkgroup and returns the Workgroup the server sends back. The
 * constructor keeps the given workgroup, and loadDataFromNetwork wraps it in a
 * SetWorkgroupRequestHolder at execution, in the same pattern as the other Set requests.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.Workgroup;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.SetWorkgroupRequestHolder;

public class SetWorkgroupRequest extends RetrofitSpiceRequest<Workgroup, WeldenixApiInterface> {

    private Workgroup mWorkgroup;

    public SetWorkgroupRequest(Workgroup pWorkgroup) {
        super(Workgroup.class, WeldenixApiInterface.class);
        mWorkgroup = pWorkgroup;
    }

    @Override
    public Workgroup loadDataFromNetwork() throws Exception {
        SetWorkgroupRequestHolder setRequestHolder = new SetWorkgroupRequestHolder(mWorkgroup);
        return getService().setWorkgroup(setRequestHolder);
    }
}
