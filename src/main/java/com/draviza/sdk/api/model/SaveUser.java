package com.draviza.sdk.api.model;

/**
 * An account kept for the login screen's drop-down: the account name and the password as the
 * player typed it.
 */
public class SaveUser {

    private String account;
    private String pwd;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

}
