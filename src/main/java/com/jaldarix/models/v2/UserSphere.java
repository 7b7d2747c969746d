package com.jaldarix.models.v2;

/**
 * The label a member chose in a sphere.
 */
public class UserSphere {
    private Integer sphereId;
    private Integer sphereLabelId;

    public Integer getSphereId() {
        return sphereId;
    }

    public void setSphereId(Integer sphereId) {
        this.sphereId = sphereId;
    }

    public Integer getSphereLabelId() {
        return sphereLabelId;
    }

    public void setSphereLabelId(Integer sphereLabelId) {
        this.sphereLabelId = sphereLabelId;
    }
}
