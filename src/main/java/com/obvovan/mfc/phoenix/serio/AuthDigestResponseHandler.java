/*
 * Answers HTTP 401 replies that carry a Digest challenge. It sets the request's Authorization
 * header and returns true, which asks google-http-client to retry. The answered flag lives in the
 * instance, so each handler answers only one challenge. Any later 401, or any other status,
 * returns false and goes to the caller.
 */
package com.obvovan.mfc.phoenix.serio;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;

import java.io.IOException;
import java.util.List;

/**
 * Answers a 401 Digest challenge once: sets the Authorization header and asks for a retry. A
 * second 401 (wrong credentials) is handed back to the caller.
 */
public class AuthDigestResponseHandler implements HttpUnsuccessfulResponseHandler {

    private final String username;
    private final String password;
    private boolean answered = false;

    public AuthDigestResponseHandler(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry) throws IOException {
        // No retry is possible, a challenge was already answered, or the status is not 401: the
        // caller gets the reply as it is.
        if (!supportsRetry || answered || response.getStatusCode() != 401) {
            return false;
        }
        List<String> challenges = response.getHeaders().getAuthenticateAsList();
        if (challenges == null) {
            return false;
        }
        for (String challenge : challenges) {
            // Challenges of other schemes are skipped. The first Digest challenge wins.
            if (!AuthorizationHeader.isDigestChallenge(challenge)) {
                continue;
            }
            try {
                // The digest covers the method and the relative URL (path and query), the same
                // form the request line carries.
                request.getHeaders().setAuthorization(AuthorizationHeader.digest(
                        request.getRequestMethod(), request.getUrl().buildRelativeUrl(), challenge, username, password));
            } catch (AuthenticationException | MalformedChallengeException e) {
                throw new SerioIOException("digest authentication failed", e);
            }
            // Set only after the header was built, so a failed digest does not use up the single
            // answer.
            answered = true;
            return true;
        }
        return false;
    }
}
