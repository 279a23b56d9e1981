/*
 * Maps server numbers to API base URLs; the no-argument getBaseUrl always picks the production
 * one.
 */
package com.dravotec.petnfans.session;

public class ApiUrls {

    public static String getBaseUrl() {
        // Both sides are string literals, so this test is always true and the result is always the
        // URL for server 10.
        if ("production".equals("production") == true) {
            return getBaseUrl(10);
        } else if ("production".equals("preproduction") == true) {
            return getBaseUrl(9);
        } else {
            return getBaseUrl(8);
        }
    }

    public static final String getBaseUrl(int server_no) {
        //8 testing, 9 preproduction, 10 production

        String url = "";

        try {

            // Any number other than 8, 9 or 10 falls through to default, so the method returns the
            // empty string.
            switch (server_no) {
                case 8:
                    url = "http://testing.api.example/2012_portal/index.php/api4/apix";
                    break;
                case 9:
                    url = "http://prepro.api.example/2012_portal/index.php/api4/apix";

                    break;
                case 10:
                    url = "https://www.api.example/api4/apix";

                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();


        }

        return url;
    }
}
