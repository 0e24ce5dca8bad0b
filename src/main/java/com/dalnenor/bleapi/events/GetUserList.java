/*
 * Bundles a list of byte-array user entries with two boolean flags and a device name, all in
 * public mutable fields.
 */
package com.dalnenor.bleapi.events;

import java.util.ArrayList;

/**
 * This is used to get the user list from the scale
 */
public class GetUserList {
    public ArrayList<byte[]> userArrayList;
    public boolean isUserExitOnScale;
    public boolean isAppUser;
    public String deviceName;

    public boolean isAppUser() {
        return isAppUser;
    }

    /**
     * The flag comes first and the list second; the list reference is kept, not copied, so later
     * edits by the caller show here.
     */
    public GetUserList(boolean isUserExitOnScale, ArrayList<byte[]> list, boolean isAppUser, String deviceName) {
        userArrayList = list;
        this.isUserExitOnScale = isUserExitOnScale;
        this.isAppUser = isAppUser;
        this.deviceName = deviceName;
    }

    public ArrayList<byte[]> getUserArrayList() {
        return userArrayList;
    }

    public void setUserArrayList(ArrayList<byte[]> userArrayList) {
        this.userArrayList = userArrayList;
    }

    public boolean isUserExitOnScale() {
        return isUserExitOnScale;
    }

    public void setUserExitOnScale(boolean userExitOnScale) {
        isUserExitOnScale = userExitOnScale;
    }

}
