/*
 * Read-only Gson holder of a member's public profile. The screens show fullname, job, jobSociety
 * and resume as text, and profilPicture as a URL that Picasso loads.
 */
package com.jaldarix.models.v2;

/**
 * Public profile fields of a member.
 */
public class UserInfos {
    private String userUrl;
    private String firstname;
    private String lastname;
    /**
     * Sent by the backend alongside firstname and lastname; the screens display this field rather
     * than joining the other two.
     */
    private String fullname;
    private String job;
    private String jobSociety;
    private String resume;
    private String profilPicture;

    public String getUserUrl() {
        return userUrl;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getFullname() {
        return fullname;
    }

    public String getJob() {
        return job;
    }

    public String getJobSociety() {
        return jobSociety;
    }

    public String getResume() {
        return resume;
    }

    public String getProfilPicture() {
        return profilPicture;
    }
}
