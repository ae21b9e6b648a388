// Stand-in for the app's server side (a cloud function in production): hands a chat to all its participants.
package com.google.firebase.database;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Reacts only to writes that change FireChat/Chat/<id>. */
final class Backend {
    private static final List<String> CHATS = Repo.split("FireChat/Chat");

    private Backend() {
    }

    @SuppressWarnings("unchecked")
    static void afterWrite(Repo repo, Object before, Object after) {
        Map<String, Object> updates = new HashMap<>();
        for (Map.Entry<String, Object> e : map(Repo.get(after, CHATS)).entrySet()) {
            String id = e.getKey();
            Object old = map(Repo.get(before, CHATS)).get(id);
            if (!(e.getValue() instanceof Map) || e.getValue().equals(old)) continue;
            Map<String, Object> chat = (Map<String, Object>) e.getValue();
            Object last = chat.get("lastMessage");
            boolean lastChanged = last != null && !last.equals(Repo.get(old, Collections.singletonList("lastMessage")));
            for (String uid : map(chat.get("participants")).keySet()) {
                String entry = "FireChat/FireUser/" + uid + "/chats/" + id;
                if (Repo.get(after, Repo.split(entry)) == null) {
                    Map<String, Object> copy = new HashMap<>(chat);
                    copy.remove("messages");
                    updates.put(entry, copy);
                } else if (lastChanged) {
                    updates.put(entry + "/lastMessage", last);
                }
            }
        }
        if (!updates.isEmpty()) repo.update(Collections.emptyList(), updates);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }
}
