package gr.belbefen.regional.data.collection.portlet.utils;

/**
 * The profile of the current user, as UserController holds it.
 */
public class UserProfile {
}
