/*
 * Holds one change to one account property: the account, the property name and its new value, all
 * set once in the constructor and read through getters. toString renders them with the pair shown
 * as name=value.
 */
package com.pelroria.im.events;

import com.pelroria.im.model.UserAccount;

/**
 * A property of one of the user's accounts changed on the gateway (tag ap).
 */
public class AccountPropertyEvent {

    private final UserAccount account;
    private final String name;
    private final String value;

    public AccountPropertyEvent(UserAccount account, String name, String value) {
        this.account = account;
        this.name = name;
        this.value = value;
    }

    public UserAccount getAccount() {
        return account;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "AccountPropertyEvent[" + account + " " + name + "=" + value + "]";
    }
}
