// Stand-in for the Millennial Media ad SDK's exception, under the obfuscated name the app calls.
package com.millennialmedia;

public class e extends Exception {
    public e(String message) {
        super(message);
    }
}
