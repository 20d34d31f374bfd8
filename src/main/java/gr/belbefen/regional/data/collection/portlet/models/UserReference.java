package gr.belbefen.regional.data.collection.portlet.models;

import org.gcube.vomanagement.usermanagement.model.GCubeUser;

/**
 * A portal user as the rdb service knows it. Items carry one with the user name alone; the
 * registration carries the whole user and the scope as its domain.
 */
public class UserReference {

    private String username;
    private String email;
    private String fullName;
    private Domain domain;

    public UserReference(String username) {
        this.username = username;
    }

    public UserReference(GCubeUser user, String scope) {
        this(user.getUsername());
        this.email = user.getEmail();
        this.fullName = user.getFullname();
        this.domain = new Domain();
        this.domain.setLabel(scope);
    }
}
