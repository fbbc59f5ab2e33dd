// Stand-in for the Millennial Media ad SDK's app info, under the obfuscated name the app calls:
// a site id and two flags.
package com.millennialmedia;

public class a_2 {
    private String siteId;
    private boolean first;
    private boolean second;

    public void a(String id) {
        siteId = id;
    }

    public void a(boolean flag) {
        first = flag;
    }

    public void b(boolean flag) {
        second = flag;
    }

    @Override
    public String toString() {
        return "site " + siteId + ", flags " + first + "/" + second;
    }
}
