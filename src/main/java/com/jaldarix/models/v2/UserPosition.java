package com.jaldarix.models.v2;

/**
 * One past position of a member; dates are seconds.
 */
public class UserPosition {
    private String title;
    private String company;
    private Long dateStart;
    private Long dateEnd;

    public String getTitle() {
        return title;
    }

    public String getCompany() {
        return company;
    }

    public Long getDateStart() {
        return dateStart;
    }

    public Long getDateEnd() {
        return dateEnd;
    }
}
