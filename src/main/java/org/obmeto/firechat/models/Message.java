package org.obmeto.firechat.models;

import java.util.Objects;

/**
 * One chat message. Two messages are equal when their message ids are equal.
 */
public class Message {

    public enum Status { SENT, READ }

    private String chatId;
    private String messageId;
    private String messageText;
    private String recipientId;
    private long messageTime;
    private Status messageStatus;

    public Message() {
    }

    public Message(String chatId, String messageId) {
        this.chatId = chatId;
        this.messageId = messageId;
    }

    public String getChatId() {
        return chatId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(String recipientId) {
        this.recipientId = recipientId;
    }

    public long getMessageTime() {
        return messageTime;
    }

    public void setMessageTime(long messageTime) {
        this.messageTime = messageTime;
    }

    public Status getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(Status messageStatus) {
        this.messageStatus = messageStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Message)) return false;
        return Objects.equals(messageId, ((Message) o).messageId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(messageId);
    }
}
