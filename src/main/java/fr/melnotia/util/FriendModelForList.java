package fr.melnotia.util;

import fr.melnotia.bean.User;

/**
 * Pairs a friend with the list's selection state for that row.
 */
public class FriendModelForList {
    private User user;
    private boolean selected;

    public FriendModelForList(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
