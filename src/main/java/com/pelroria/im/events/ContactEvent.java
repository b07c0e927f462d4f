/*
 * Holds one contact request or removal: the buddy, a type string and a message. The three
 * is-methods compare the type with the ADD, REMOVE and REMOVED constants.
 */
package com.pelroria.im.events;

import com.pelroria.im.model.BuddyAccount;

/**
 * Someone asks to add the user, asks to be removed, or was removed (tag ce).
 */
public class ContactEvent {

    public static final String ADD = "add";
    public static final String REMOVE = "remove";
    public static final String REMOVED = "removed";

    private final BuddyAccount contact;
    private final String type;
    private final String message;

    public ContactEvent(BuddyAccount contact, String type, String message) {
        this.contact = contact;
        this.type = type;
        this.message = message;
    }

    /**
     * These checks call equals on the constant, so a null type gives false rather than an
     * exception. A type matching none of the constants makes all three checks false.
     */
    public boolean isAddRequest() {
        return ADD.equals(type);
    }

    public boolean isRemoveRequest() {
        return REMOVE.equals(type);
    }

    public boolean isRemovedEvent() {
        return REMOVED.equals(type);
    }

    public BuddyAccount getContact() {
        return contact;
    }

    public String getMessage() {
        return message;
    }
}
