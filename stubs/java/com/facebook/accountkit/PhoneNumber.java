// Stand-in for Account Kit's PhoneNumber: the number as the user entered it.
package com.facebook.accountkit;

public class PhoneNumber {
    private final String rawPhoneNumber;

    public PhoneNumber(String rawPhoneNumber) {
        this.rawPhoneNumber = rawPhoneNumber;
    }

    public String getRawPhoneNumber() {
        return rawPhoneNumber;
    }
}
