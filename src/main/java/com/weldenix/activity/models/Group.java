package com.weldenix.activity.models;

import java.util.List;

/**
 * A custom-field group a field belongs to. Type is a mask of ECustomFieldGroupType values;
 * FieldOrder is the field's position in this group. EmployeeIDs, when not empty, limits the group
 * to those employees.
 */
public class Group {
    private int CustomFieldGroupID;
    private String Name;
    private int Type;
    private int FieldOrder;
    private List<Integer> EmployeeIDs;

    private Group() {
    }

    public int getCustomFieldGroupID() {
        return CustomFieldGroupID;
    }

    public String getName() {
        return Name;
    }

    public int getType() {
        return Type;
    }

    public int getFieldOrder() {
        return FieldOrder;
    }

    /**
     * True when the group is open to every employee or lists this one.
     */
    public boolean forEmployee(int employeeEntityId) {
        return EmployeeIDs == null || EmployeeIDs.isEmpty() || EmployeeIDs.contains(employeeEntityId);
    }
}
