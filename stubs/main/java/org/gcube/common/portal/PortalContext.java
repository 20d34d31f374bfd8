// Stand-in for the infrastructure's portal context (org.gcube), which no registry serves. It
// answers from the request attributes that the portal puts on each request (the portal stand-in
// in stubs/run fills them), and its token is a plain sign-in stand-in derived from scope and user.
package org.gcube.common.portal;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.gcube.vomanagement.usermanagement.model.GCubeUser;

public class PortalContext {

    public static final String SCOPE = "gcube-scope";
    public static final String USERNAME = "gcube-username";
    public static final String EMAIL = "gcube-email";
    public static final String FULLNAME = "gcube-fullname";

    private static final PortalContext configuration = new PortalContext();

    public static PortalContext getConfiguration() {
        return configuration;
    }

    public String getCurrentScope(HttpServletRequest request) {
        return (String) request.getAttribute(SCOPE);
    }

    /** Null when the request carries no user. */
    public GCubeUser getCurrentUser(HttpServletRequest request) {
        String username = (String) request.getAttribute(USERNAME);
        if (username == null)
            return null;
        return new GCubeUser(username, (String) request.getAttribute(EMAIL), (String) request.getAttribute(FULLNAME));
    }

    public String getCurrentUserToken(String scope, String username) {
        return UUID.nameUUIDFromBytes((scope + ":" + username).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
