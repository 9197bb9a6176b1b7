// Stand-in for Jira's XsrfTokenGenerator: random tokens, one kept per HTTP session.
package com.atlassian.jira.security.xsrf;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class XsrfTokenGenerator {
    private static final String SESSION_ATTRIBUTE = "atlassian.xsrf.token";
    private final SecureRandom random = new SecureRandom();

    public String generateToken() {
        return new BigInteger(130, random).toString(32);
    }

    /**
     * Keeps the token in the session; Jira keeps it in a cookie.
     */
    public String generateToken(HttpServletRequest request) {
        HttpSession session = request.getSession();
        if (session.getAttribute(SESSION_ATTRIBUTE) == null) {
            session.setAttribute(SESSION_ATTRIBUTE, generateToken());
        }
        return (String) session.getAttribute(SESSION_ATTRIBUTE);
    }
}
