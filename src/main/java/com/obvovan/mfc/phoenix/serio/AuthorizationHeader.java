package com.obvovan.mfc.phoenix.serio;

import org.apache.http.Header;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Builds the Authorization header value that answers a Digest challenge (RFC 2617).
 */
public final class AuthorizationHeader {

    private AuthorizationHeader() {
    }

    /**
     * True for null and for the empty string.
     */
    public static boolean isNullString(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isDigestChallenge(String wwwAuthenticate) {
        return wwwAuthenticate != null && wwwAuthenticate.trim().regionMatches(true, 0, "Digest", 0, 6);
    }

    /**
     * @param method         request method, e.g. "GET"
     * @param uri            request URI as sent: path and query
     * @param wwwAuthenticate the WWW-Authenticate value of the 401 reply
     * @return the Authorization value, "Digest username=..., response=..."
     */
    public static String digest(String method, String uri, String wwwAuthenticate, String username, String password) throws AuthenticationException, MalformedChallengeException {
        DigestScheme scheme = new DigestScheme();
        scheme.processChallenge(new BasicHeader(AUTH.WWW_AUTH, wwwAuthenticate));
        Header header = scheme.authenticate(new UsernamePasswordCredentials(username, password),
                new BasicHttpRequest(method, uri), new BasicHttpContext());
        return header.getValue();
    }
}
