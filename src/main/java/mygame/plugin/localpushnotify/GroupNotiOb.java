/*
 * Holds a group key and a mutable list of notification entries that share it; callers add entries
 * straight to the returned list.
 */
package mygame.plugin.localpushnotify;

import java.util.ArrayList;
import java.util.List;

public class GroupNotiOb {
    private String keyGroup;
    private List<MyGameNotifyOb> list;

    public GroupNotiOb(String keyGroup) {
        this.keyGroup = keyGroup;
        list = new ArrayList<>();
    }

    public String getKeyGroup() {
        return keyGroup;
    }

    public List<MyGameNotifyOb> getList() {
        return list;
    }
}
