/*
 * Saves an employee with the setEmployee service call and returns the Employee the server sends
 * back. The employee passed in is held until RoboSpice executes the request, and is then wrapped
 * in a SetEmployeeRequestHolder for the call.
 */
package com.weldenix.activity.network.requests;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;
import com.weldenix.activity.models.Employee;
import com.weldenix.activity.network.WeldenixApiInterface;
import com.weldenix.activity.network.holders.SetEmployeeRequestHolder;

public class SetEmployeeRequest extends RetrofitSpiceRequest<Employee, WeldenixApiInterface> {

    private Employee mEmployee;

    public SetEmployeeRequest(Employee pEmployee) {
        super(Employee.class, WeldenixApiInterface.class);
        mEmployee = pEmployee;
    }

    @Override
    public Employee loadDataFromNetwork() throws Exception {
        SetEmployeeRequestHolder setRequestHolder = new SetEmployeeRequestHolder(mEmployee);
        return getService().setEmployee(setRequestHolder);
    }
}
