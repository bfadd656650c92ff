// Stand-in for Account Kit's AccountKitError: the one error the stand-in raises, asking for an account before any sign-in.
package com.facebook.accountkit;

public class AccountKitError {
    public enum Type {
        LOGIN_INVALIDATED("No account is signed in");

        private final String message;

        Type(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final Type errorType;

    AccountKitError(Type errorType) {
        this.errorType = errorType;
    }

    public Type getErrorType() {
        return errorType;
    }
}
