/*
 * Token, secret and expiry strings returned when ApiClient.revokeToken renews a token; toString
 * prints all three quoted fields on one line.
 */
package com.velberel.dating.model;

public class TokenInfo {

    public String token;
    public String secret;
    public String expires;

    /**
     * Example output: TokenInfo{token='a', secret='b', expires='c'}, with null fields printed as
     * null.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TokenInfo{");
        sb.append("token='").append(token).append('\'');
        sb.append(", secret='").append(secret).append('\'');
        sb.append(", expires='").append(expires).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
