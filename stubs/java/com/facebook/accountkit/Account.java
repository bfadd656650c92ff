// Stand-in for Account Kit's Account: the phone number signed in, which is also its id.
package com.facebook.accountkit;

public class Account {
    private final PhoneNumber phoneNumber;

    public Account(PhoneNumber phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getId() {
        return phoneNumber.getRawPhoneNumber();
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }
}
