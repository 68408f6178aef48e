package fr.melnotia.bean;

import fr.melnotia.util.NextAlarm;

import java.io.Serializable;

/**
 *
 * Classe utilisateur possédant un compte, une photo, une prochaine alarme,
 * et un token firebase permettant les notifications.
 * Récupérée avec la librairie JSON GSON, ayant un attribut même nom/même types que dans le back-end
 */

public class User implements Serializable {

    private String account;
    private String id_photo;
    private NextAlarm nextAlarm;
    private String firebaseToken;

    public User() {
    }

    public User(String account, String id_photo, NextAlarm nextAlarm, String firebaseToken) {
        this.account = account;
        this.id_photo = id_photo;
        this.nextAlarm = nextAlarm;
        this.firebaseToken = firebaseToken;
    }

    public User(String account, String id_photo,  String firebaseToken) {
        this.account = account;
        this.id_photo = id_photo;
        this.firebaseToken = firebaseToken;
    }

    public String getAccount() {
        return account;
    }

    public NextAlarm getNextAlarm() {
        return nextAlarm;
    }

    public String getId_photo() {
        return id_photo;
    }

    public String getFirebaseToken() {
        return firebaseToken;
    }
}
