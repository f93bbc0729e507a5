/*
 * Fetches the list of timesheet activities with the parameterless getTimesheetActivities call. It
 * supplies the fixed cache key "timesheet-activities", which all instances share, and a cache
 * duration of -1.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.TimesheetActivity;
import com.weldenix.activity.network.WeldenixApiInterface;

public class TimesheetActivitiesRequest extends RetrofitSpiceRequest<TimesheetActivity.List, WeldenixApiInterface> {

    public TimesheetActivitiesRequest() {
        super(TimesheetActivity.List.class, WeldenixApiInterface.class);
    }

    @Override
    public TimesheetActivity.List loadDataFromNetwork() throws Exception {
        return getService().getTimesheetActivities();
    }

    public String getCacheKey() {
        return "timesheet-activities";
    }

    public long getCacheDuration() {
        return - 1;
    }

}
