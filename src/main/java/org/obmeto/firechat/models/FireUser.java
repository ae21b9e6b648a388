/*
 * Holds a user's chats, keyed by string, and a nested Info record. Only getters are declared, so
 * the no-argument constructors leave every reference field null and lastOnline zero.
 */
package org.obmeto.firechat.models;

import java.util.Map;

public class FireUser {

    private Map<String, Chat> chats;

    private Info info;

    public FireUser(){
    }

    public Map<String, Chat> getChats() {
        return chats;
    }

    public Info getInfo() {
        return info;
    }

    /**
     * Static nested, so an Info can exist without any FireUser instance.
     */
    public static class Info {

        private String name;
        private String photoUrl;
        private String fcmToken;

        /**
         * Primitive long, so an unset value reads as 0 rather than null.
         */
        private long lastOnline;

        public Info(){
        }

        public String getName() {
            return name;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }

        public String getFcmToken() {
            return fcmToken;
        }

        public long getLastOnline() {
            return lastOnline;
        }
    }

}
