/*
 * Wraps one UserModel, named driver, set through the constructor or the setter, with no other
 * fields.
 */
package com.zalronix.dots_driver.models;

public class LoginResponse {


    private UserModel driver;

    public LoginResponse() {
    }

    public LoginResponse(UserModel driver) {
        this.driver = driver;
    }

    public UserModel getDriver() {
        return driver;
    }

    public void setDriver(UserModel driver) {
        this.driver = driver;
    }
}
