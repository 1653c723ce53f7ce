/*
 * Decodes settings such as passwords that a document may hold in a stored form: the prefix
 * {base64} followed by the Base64 of the UTF-8 text. A value without the prefix is taken as
 * written in clear.
 */
package com.dorbevel.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SecuritySensitive {
    public static final String BASE64_PREFIX = "{base64}";

    private static final SecuritySensitive global = new SecuritySensitive();

    public static SecuritySensitive global() {
        return global;
    }

    public String decode(String value, String ifNull) {
        if (value == null)
            return ifNull;
        if (!value.startsWith(BASE64_PREFIX))
            return value;
        return new String(Base64.getDecoder().decode(value.substring(BASE64_PREFIX.length())), StandardCharsets.UTF_8);
    }
}
