/*
 * Keeps the logged-in user's users and messages in hash maps inside one Store, which open replaces
 * when the login id changes and close drops. Each call copies the volatile openHelper into a local
 * once and then locks that Store, so a concurrent open or close cannot switch stores in the middle
 * of a call. A write that races with close lands in the dropped store and is lost. Message row ids
 * come from a per-store counter, and a session-plus-msgId index lets a fresh copy of a stored
 * message reuse its row.
 */
package com.bradanex.protobuf.DB;

import com.bradanex.protobuf.DB.entity.MessageEntity;
import com.bradanex.protobuf.DB.entity.UserEntity;
import com.github.promeg.pinyinhelper.Pinyin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The IM client's local store of users and messages, kept in memory for the logged-in user (openHelper is
 * null while nobody is logged in). A message is a row keyed by its id; a message of the server that is
 * stored again (same session and msgId) replaces its row.
 */
public class DBInterface {
    public volatile Store openHelper;

    public static class Store {
        private final int loginId;
        private final Map<Integer, UserEntity> users = new HashMap<>();
        private final Map<Long, MessageEntity> messages = new HashMap<>();
        /**
         * Maps "sessionKey#msgId" to a row id, e.g. "1_7_10000#42".
         */
        private final Map<String, Long> index = new HashMap<>();
        /**
         * Last row id given out; the first is 1, so 0 keeps meaning not stored.
         */
        private long nextId;

        Store(int loginId) {
            this.loginId = loginId;
        }
    }

    /**
     * The same login id keeps the current store; any other id starts an empty one, dropping the
     * previous user's data.
     */
    public void open(int loginId) {
        Store s = openHelper;
        if (s == null || s.loginId != loginId) {
            openHelper = new Store(loginId);
        }
    }

    public void close() {
        openHelper = null;
    }

    public UserEntity getByLoginId(int loginId) {
        return getByUserPeerid(loginId);
    }

    public UserEntity getByUserPeerid(int peerId) {
        Store s = openHelper;
        if (s == null) {
            return null;
        }
        synchronized (s) {
            return s.users.get(peerId);
        }
    }

    public void insertOrUpdateUser(UserEntity user) {
        Store s = openHelper;
        if (s != null && user != null) {
            synchronized (s) {
                s.users.put(user.getPeerId(), user);
            }
        }
    }

    /** Contacts whose nick name, real name (as lower-case pinyin) or mail contains key. */
    public List<UserEntity> searchUser(String key) {
        List<UserEntity> list = new ArrayList<>();
        Store s = openHelper;
        if (s == null || key == null || key.isEmpty()) {
            return list;
        }
        synchronized (s) {
            key = key.toLowerCase();
            for (UserEntity u : s.users.values()) {
                // && binds tighter than ||, so the null check guards only the mail test; pinyin
                // already maps a null name to the empty string.
                if (pinyin(u.getMainName()).contains(key) || pinyin(u.getRealName()).contains(key)
                        || u.getEmail() != null && u.getEmail().toLowerCase().contains(key)) {
                    list.add(u);
                }
            }
        }
        return list;
    }

    private static String pinyin(String s) {
        return s == null ? "" : Pinyin.toPinyin(s, "").toLowerCase();
    }

    public void insertOrUpdateMessage(MessageEntity msg) {
        Store s = openHelper;
        if (s == null || msg == null) {
            return;
        }
        synchronized (s) {
            String key = msg.getSessionKey() + "#" + msg.getMsgId();
            // A fresh copy of an indexed message takes the old row id, so storing msgId 42 twice
            // leaves one row; anything else gets the counter's next value.
            if (msg.getId() == 0) {
                Long id = s.index.get(key);
                MessageEntity old = id == null ? null : s.messages.get(id);
                boolean same = old != null && old.getMsgId() == msg.getMsgId()
                        && old.getSessionKey().equals(msg.getSessionKey());
                msg.setId(same ? id : ++s.nextId);
            }
            s.messages.put(msg.getId(), msg);
            s.index.put(key, msg.getId());
        }
    }

    /** The newest count messages of a session, oldest first. */
    public List<MessageEntity> getHistoryMsg(String sessionKey, int count) {
        List<MessageEntity> list = new ArrayList<>();
        Store s = openHelper;
        if (s != null) {
            synchronized (s) {
                for (MessageEntity m : s.messages.values()) {
                    if (m.getSessionKey().equals(sessionKey)) {
                        list.add(m);
                    }
                }
            }
        }
        // Sorted outside the lock on the private copy; equal created times fall back to msgId.
        list.sort((a, b) -> a.getCreated() != b.getCreated() ? a.getCreated() - b.getCreated()
                : Integer.compare(a.getMsgId(), b.getMsgId()));
        // Keeps the last count entries: 5 messages with count 3 give subList(2, 5); a count at or
        // above the size keeps them all.
        return new ArrayList<>(list.subList(Math.max(0, list.size() - count), list.size()));
    }

    /** Text messages containing key, newest first. */
    public List<MessageEntity> searchHistoryMsg(String key) {
        List<MessageEntity> list = new ArrayList<>();
        Store s = openHelper;
        if (s != null && key != null && !key.isEmpty()) {
            synchronized (s) {
                for (MessageEntity m : s.messages.values()) {
                    // Only text rows are searched, and unlike searchUser the match is
                    // case-sensitive.
                    if (m.getDisplayType() == 1 && m.getContent() != null && m.getContent().contains(key)) {
                        list.add(m);
                    }
                }
            }
        }
        // Equal created times keep the map's iteration order, which is not defined.
        list.sort((a, b) -> b.getCreated() - a.getCreated());
        return list;
    }
}
