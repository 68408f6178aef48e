/*
 * Wraps a FriendshipRequest with a selected flag that can change, so a list can track which
 * requests are marked without touching the request objects.
 */
package fr.melnotia.util;

import fr.melnotia.bean.FriendshipRequest;

public class FriendRequestForList {
    private FriendshipRequest friendshipRequest;
    private boolean selected;

    /**
     * The request reference is kept as given; the selected flag starts from the caller's value.
     */
    public FriendRequestForList(FriendshipRequest friendshipRequest,boolean selected) {
        this.friendshipRequest =  friendshipRequest;
        this.selected = selected;
    }

    public FriendshipRequest getFriendshipRequest() {
        return friendshipRequest;
    }

    public void setFriendshipRequest( FriendshipRequest friendshipRequest) {
        this.friendshipRequest = friendshipRequest;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
