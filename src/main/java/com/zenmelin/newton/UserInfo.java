package com.zenmelin.newton;

/**
 * The current user: set by changeUser, read by signup, tag and untag.
 */
public class UserInfo {

    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
