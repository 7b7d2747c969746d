/*
 * Plain holder for one chat message: Gson fills it from the message history call, and the setters
 * let code build one locally before SMessage wraps it for the messages list.
 */
package com.jaldarix.models.v2;

/**
 * One chat message; the date is in seconds.
 */
public class ChatMessage {
    private Integer id;
    private String message;
    private String userFrom;
    private String userTo;
    /**
     * Seconds since the epoch, so multiply by 1000 before building a java.util.Date, which takes
     * milliseconds.
     */
    private Long date;
    /**
     * Boxed, so it stays null until setIsMine runs or the JSON carries it.
     */
    private Boolean isMine;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUserFrom() {
        return userFrom;
    }

    public void setUserFrom(String userFrom) {
        this.userFrom = userFrom;
    }

    public String getUserTo() {
        return userTo;
    }

    public void setUserTo(String userTo) {
        this.userTo = userTo;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public void setIsMine(Boolean isMine) {
        this.isMine = isMine;
    }
}
