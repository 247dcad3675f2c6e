/*
 * A mutable record of the four values that the list screens read from the database: id, username,
 * full name and picture address. Any field that is not set stays null. LostFollowersFragment, for
 * example, never sets fullname, because its query does not read that column.
 */
package models;

/**
 * One user of a list: follower, following, visitor or blocker.
 */
public class UserItem {
    private String userId;
    private String username;
    private String fullname;
    private String profilePicUrl;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }
}
