/*
 * A group chat target: plain setters and getters hold its id, name, description, icon path, owner
 * type and authentication flag, and the KTChatTarget overrides expose the icon path as avatar, the
 * name as display name and the stored id as getId.
 */
package com.elmetia.chat;

public class KTChatGroup extends KTChatTarget {

    private String id;
    private String groupName;
    private String groupInfo;
    private String groupIconPath;
    private int ownerType;
    private boolean needAuthentication;

    /**
     * The only setter for the id; it is read back through getId rather than a matching getter.
     */
    public void setID(String id) {
        this.id = id;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(String groupInfo) {
        this.groupInfo = groupInfo;
    }

    public String getGroupIconPath() {
        return groupIconPath;
    }

    public void setGroupIconPath(String groupIconPath) {
        this.groupIconPath = groupIconPath;
    }

    public int getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(int ownerType) {
        this.ownerType = ownerType;
    }

    public boolean isNeedAuthentication() {
        return needAuthentication;
    }

    public void setNeedAuthentication(boolean needAuthentication) {
        this.needAuthentication = needAuthentication;
    }

    @Override
    public String avatar() {
        return groupIconPath;
    }

    @Override
    public String displayName() {
        return groupName;
    }

    @Override
    public String getId() {
        return id;
    }
}
