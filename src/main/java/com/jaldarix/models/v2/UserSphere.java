package com.jaldarix.models.v2;

/**
 * The label a member chose in a sphere.
 */
public class UserSphere {
    private Integer sphereId;
    private Integer sphereLabelId;
}
