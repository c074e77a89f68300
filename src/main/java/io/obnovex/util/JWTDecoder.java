/*
 * Splits a JWT into its three dot-separated parts on construction and rejects any other shape. The
 * header or payload is decoded on demand from base64url into UTF-8 text, and the third part is
 * kept but never read.
 */
package io.obnovex.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class JWTDecoder {

    private final String[] jwtTokenParts;
    private static final int HEADER = 0;
    private static final int PAYLOAD = 1;
    private static final int JWT_PARTS_COUNT = 3;

    public JWTDecoder(String token) {
        if (token == null || !token.contains(".")) {
            throw new IllegalArgumentException("Invalid JWT token format.");
        }

        // split drops trailing empty strings, so a token like a.b. yields two parts and is
        // rejected.
        String[] tokenParts = token.split("\\.");
        if (tokenParts.length != JWT_PARTS_COUNT) {
            throw new IllegalArgumentException("JWT token must consist of three parts.");
        }

        jwtTokenParts = tokenParts;
    }

    // JWT parts are base64url encoded
    private String decode(String encodedString) {
        byte[] decodedBytes = Base64.decode(encodedString, Base64.URL_SAFE);
        return new String(decodedBytes, StandardCharsets.UTF_8);
    }

    public String getDecodeHeader() {
        return decode(jwtTokenParts[HEADER]);
    }

    public String getDecodePayload() {
        return decode(jwtTokenParts[PAYLOAD]);
    }
}
