/*
 * Models a two-person chat as a participants map, a chat id and a last Message. The constructor
 * fills all three, and findChatId and findOtherUser read them back with fallbacks. Equality
 * compares the ids that findChatId resolves, not object identity.
 */
package org.obmeto.firechat.models;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Chat {

    private Message lastMessage; //Contains the ID of the other user

    private Map<String, Boolean> participants;

    private String chatId;

    public Chat() {
    }

    /**
     * Both users are stored as keys mapped to true, so equal sender and recipient ids collapse
     * into one entry. The last message is built with the chat id and an empty second argument,
     * then stamped with the current epoch millis, SENT status, the given text and the recipient.
     */
    public Chat(String senderId , String recipientId , String chatId , String lastMessage) {

        this.participants = new HashMap<>();
        this.participants.put(senderId, true);
        this.participants.put(recipientId, true);

        this.chatId = chatId;
        this.lastMessage =  new Message(chatId, "");

        this.lastMessage.setMessageTime(new Date().getTime());
        this.lastMessage.setMessageStatus(Message.Status.SENT);
        this.lastMessage.setMessageText(lastMessage);
        this.lastMessage.setRecipientId(recipientId);

    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public Map<String, Boolean> getParticipants() {
        return participants;
    }

    public String getChatId() {
        return chatId;
    }

    @Override
    public boolean equals(Object obj) {

        if(!(obj instanceof Chat)){

            return false;

        }
        // Returns false whenever this chat resolves no id from either source.
        String chatId = findChatId();

        if( chatId == null) return false;

        else return chatId.equals(((Chat) obj).findChatId());

    }

    /**
     * An empty string counts as missing. For example, chatId "" with a last message whose chat id
     * is "abc" yields "abc", and null only when both are absent or empty.
     */
    public String findChatId(){

        if(chatId != null && chatId.length() > 0) return chatId;

        else if(lastMessage != null && lastMessage.getChatId() != null && lastMessage.getChatId().length() > 0){

            return lastMessage.getChatId();

        }
        else return null;

    }

    /**
     * Returns null for an empty or null id, or fewer than two participants. For example, a chat
     * built with the same sender and recipient holds one key and gives null. Otherwise it returns
     * the first non-matching key in the map's iteration order.
     */
    public String findOtherUser(String myUserId){

        String otherUserId = null;

        if( myUserId == null || myUserId.length() == 0 || getParticipants() == null || getParticipants().size() < 2){

            return otherUserId;

        }

        for( String uid : getParticipants().keySet()){

            if(!uid.equals(myUserId)){

                otherUserId = uid;
                break;

            }

        }

        return otherUserId;

    }

}
