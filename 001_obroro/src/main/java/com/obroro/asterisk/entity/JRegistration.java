/*
 * Holds one parsed row of the PJSIP registration listing as three plain strings filled through
 * setters; each stays null until set.
 */
package com.obroro.asterisk.entity;

/**
 * One row of "pjsip show registrations": its three columns, registration, auth and status.
 */
public class JRegistration {

    private String registration;

    private String auth;

    /**
     * Registered or Unregistered in the rows the tests read back.
     */
    private String status;

    public String getRegistration() {
        return registration;
    }

    public void setRegistration(String registration) {
        this.registration = registration;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
