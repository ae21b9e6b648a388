/*
 * Bundles a chat id with its Chat and a user's Info for display. Equality and hashing use only
 * chatId, so two pairs with the same id are interchangeable in sets and maps whatever their other
 * fields hold.
 */
package org.obmeto.firechat.models;

import java.util.Objects;

public class ChatPair {

    private String chatId;
    private Chat chat;
    private FireUser.Info userInfo;

    public ChatPair(String chatId, Chat chat, FireUser.Info userInfo){

        this.chatId = chatId;

        this.chat = chat;

        this.userInfo = userInfo;

    }

    public String getChatId() {
        return chatId;
    }

    public Chat getChat() {
        return chat;
    }

    public FireUser.Info getUserInfo() {
        return userInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ChatPair chatPair = (ChatPair) o;
        // chatId is dereferenced here, so it must be non-null on this instance.
        return chatId.equals(chatPair.chatId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(chatId);
    }
}
