// Stand-in for the operator Connect SDK's UserInfo: only the phone number signed in is known.
package com.talrimex.connect.id;

public class UserInfo {
    private final String phoneNumber;

    public UserInfo(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getName() {
        return null;
    }

    public String getEmail() {
        return null;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
