/*
 * Serializable record of one friendship request, holding its id, the sender's account and a photo
 * id. The values are set only through the full constructor; with no setters, an instance built by
 * the empty constructor keeps all three null.
 */
package fr.melnotia.bean;

import java.io.Serializable;

// Demande d'amis

public class FriendshipRequest implements Serializable {

    private Long id_fs_request;
    private String fs_senderAccount;
    private String id_photo;


    public FriendshipRequest() {
    }

    public FriendshipRequest(Long id_fs_request, String fs_senderAccount, String id_photo) {
        this.id_fs_request = id_fs_request;
        this.fs_senderAccount = fs_senderAccount;
        this.id_photo = id_photo;
    }

    public Long getId_fs_request() {
        return id_fs_request;
    }

    public String getFs_senderAccount() {
        return fs_senderAccount;
    }

    public String getId_photo() {
        return id_photo;
    }
}
