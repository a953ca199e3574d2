/*
 * Ties an integer id and a name to a list of member strings, all public and settable.
 */
package app.model5;

import java.util.ArrayList;

/**
 * 一个组：包含组id、组名和成员列表。
 */
public class ItemGroup {
    public int groupId; // 组id
    public String name; // 组名

    /**
     * Starts null; getMembers and setMembers pass this same list object, so a change made through
     * either reference shows in the other.
     */
    public ArrayList<String> members;



    public int getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public ArrayList<String> getMembers() {
        return members;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMembers(ArrayList<String> members) {
        this.members = members;
    }
}
