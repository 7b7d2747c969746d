package com.jaldarix.models.v2;

/**
 * One app of a member: its label picks the icon, its type the intent.
 */
public class AppsObject {
    private String label;
    private String type;
    private String value;

    public String getLabel() {
        return label;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
