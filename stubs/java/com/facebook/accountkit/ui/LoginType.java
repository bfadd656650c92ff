// Stand-in for Account Kit's LoginType: phone sign-in only.
package com.facebook.accountkit.ui;

public enum LoginType {
    PHONE
}
