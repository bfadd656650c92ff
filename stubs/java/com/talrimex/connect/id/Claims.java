// Stand-in for the operator Connect SDK's Claims: the stand-in always answers with the phone number, so it keeps nothing.
package com.talrimex.connect.id;

public class Claims {
    public Claims(String... claims) {
    }
}
