package org.obmeto.mingle.repository;

import org.obmeto.mingle.models.User;

/**
 * A user's profile together with the user's id.
 */
public class UserPair {

    /**
     * Both fields are stored exactly as given and never checked for null.
     */
    private final User user;
    private final String id;

    public UserPair(User user, String id) {
        this.user = user;
        this.id = id;
    }

    public User getUser() {
        return user;
    }

    public String getId() {
        return id;
    }
}
