/*
 * Accepts a TLS hostname only when it equals expectedHost after the first eight characters and any
 * ':port' suffix are cut off.
 */
package com.dravelin.verify;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class HostMatchVerifier implements HostnameVerifier {
    public final String expectedHost;
    public HostMatchVerifier(VerifyClient client, String expectedHost) {
        this.expectedHost = expectedHost;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {

        String h1 = expectedHost.substring(8);
        String host = h1;
        if (h1.contains(":")){
            String[] hh = h1.split(":");
            host = hh[0];
        }
        if (host.equals(hostname)){
            return true;
        }else {
            return false;
        }
    }
}
