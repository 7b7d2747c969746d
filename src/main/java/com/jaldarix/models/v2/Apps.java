package com.jaldarix.models.v2;

import java.util.ArrayList;

/**
 * A member's apps: the LinkedIn link and the others shown in the apps grid.
 */
public class Apps {
    private String linkedin;
    private ArrayList<AppsObject> appsObjects;

    public String getLinkedin() {
        return linkedin;
    }

    public ArrayList<AppsObject> getAppsObjects() {
        return appsObjects;
    }
}
