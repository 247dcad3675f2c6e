/*
 * A plain holder with a getter and a setter for most fields. Watch the irregular names: setStoryId
 * fills id, read back with getId, and setFullName fills fullname, read back with getFullname.
 * duration has only a setter here. Fields that are never set stay null, or zero for duration.
 */
package models;

/**
 * One story: a tray entry (its id and owner) or one item of a reel (image or video, type "1" or
 * "2").
 */
public class Story {
    private String id;
    private String userId;
    private String username;
    private String fullname;
    private String profilePic;
    /**
     * Kept as text, so comparisons must use string equality. It stays null unless setType is
     * called, as for a tray entry.
     */
    private String type;
    private String imageUrl;
    private String videoUrl;
    private int duration;

    public String getId() {
        return id;
    }

    public void setStoryId(String id) {
        this.id = id;
    }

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

    public void setFullName(String fullname) {
        this.fullname = fullname;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePicUrl(String profilePic) {
        this.profilePic = profilePic;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
