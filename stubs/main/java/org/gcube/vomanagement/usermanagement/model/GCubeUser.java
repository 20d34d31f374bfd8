// Stand-in for the infrastructure's user model (org.gcube user management), which no registry
// serves: the user name, e-mail and full name that the portlet reads.
package org.gcube.vomanagement.usermanagement.model;

public class GCubeUser {

    private final String username;
    private final String email;
    private final String fullname;

    public GCubeUser(String username, String email, String fullname) {
        this.username = username;
        this.email = email;
        this.fullname = fullname;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getFullname() {
        return fullname;
    }
}
