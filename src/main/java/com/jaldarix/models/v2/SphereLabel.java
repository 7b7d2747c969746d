package com.jaldarix.models.v2;

/**
 * A category members choose inside a sphere.
 */
public class SphereLabel {
    private Integer id;
    private String label;

    public Integer getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
