/*
 * Serializable pairing of a message key with the User who sent it; getKey and setKey read and
 * write the keyMsg field, and both fields can be replaced after construction.
 */
package fr.melnotia.bean;

import java.io.Serializable;

public class Message implements Serializable {

    private String keyMsg;

    private User sender;

    public Message() {
    }

    public Message(String keyMsg, User sender) {
        this.keyMsg = keyMsg;
        this.sender = sender;
    }

    public String getKey() {
        return keyMsg;
    }

    public void setKey(String keyMsg) {
        this.keyMsg = keyMsg;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }
}
