/*
 * A user's public profile carried between Android components as a Parcelable: writeToParcel
 * flattens the four strings, and CREATOR rebuilds the object through the private Parcel
 * constructor.
 */
package com.lanravo.model;

import android.os.Parcel;
import android.os.Parcelable;

/** The public profile of a user (for example a player being reported). */
public class UserProfile implements Parcelable {
    private String id;
    private String username;
    private String avatarUrl;
    private String flagUrl;

    public UserProfile() {
    }

    /**
     * Reads the strings in the same order writeToParcel writes them. Adding or reordering a field
     * means changing both, or the values land in the wrong fields.
     */
    private UserProfile(Parcel in) {
        id = in.readString();
        username = in.readString();
        avatarUrl = in.readString();
        flagUrl = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(username);
        dest.writeString(avatarUrl);
        dest.writeString(flagUrl);
    }

    /**
     * Android looks up the factory by this exact field name to rebuild profiles and arrays of
     * them.
     */
    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        @Override
        public UserProfile createFromParcel(Parcel in) {
            return new UserProfile(in);
        }

        @Override
        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };
}
