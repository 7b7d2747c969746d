package com.jaldarix.models.v2;

/**
 * Public profile fields of a member.
 */
public class UserInfos {
    private String userUrl;
    private String firstname;
    private String lastname;
    private String fullname;
    private String job;
    private String jobSociety;
    private String resume;
    private String profilPicture;

    public String getUserUrl() {
        return userUrl;
    }

    public void setUserUrl(String userUrl) {
        this.userUrl = userUrl;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getJobSociety() {
        return jobSociety;
    }

    public void setJobSociety(String jobSociety) {
        this.jobSociety = jobSociety;
    }

    public String getResume() {
        return resume;
    }

    public void setResume(String resume) {
        this.resume = resume;
    }

    public String getProfilPicture() {
        return profilPicture;
    }

    public void setProfilPicture(String profilPicture) {
        this.profilPicture = profilPicture;
    }
}
