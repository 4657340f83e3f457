// Stand-in for the Atlassian user API: Base64 helpers.
package com.atlassian.user.util;

import java.util.Base64;

public class Base64Encoder {
    public static byte[] decode(byte[] encoded) {
        return Base64.getMimeDecoder().decode(encoded);
    }

    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }
}
