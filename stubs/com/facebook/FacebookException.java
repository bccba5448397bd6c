// Stand-in for the Facebook SDK, a sign-in service that needs a Facebook app id and Facebook itself.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
