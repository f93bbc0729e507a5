/*
 * Wraps a single Employee object as the request body, held in field employee.
 */
package com.weldenix.activity.network.holders;

import com.weldenix.activity.models.Employee;

public class SetEmployeeRequestHolder {

    private Employee employee;

    public SetEmployeeRequestHolder(Employee Employee) {
        employee = Employee;
    }

}
