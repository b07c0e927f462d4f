package com.pelroria.im.model;

import java.util.List;

/** What a chat screen shows: a one-to-one chat or a group chat, with its messages. */
public interface ChatStream {
    Mode getModeForDisplay();

    boolean isGroupChat();

    boolean isP2PChat();

    /** The buddy of a one-to-one chat (the model's own instance); null for a group chat. */
    BuddyAccount getPeerAccount();

    boolean isEmpty();

    /** The messages so far, oldest first (history from the database included). */
    List<InstantMessage> getMessages();

    String getDisplay();

    /** Sends the text through the gateway and posts it to the chat; true once it is on its way. */
    boolean generateMessage(String text) throws Exception;
}
