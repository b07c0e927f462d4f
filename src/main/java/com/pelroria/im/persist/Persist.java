package com.pelroria.im.persist;

import com.pelroria.im.storage.MessageDataSource;

/** Reads stored rows back by id as model objects. */
public class Persist {

    /** The row of this table ("message") with this id as its model object, or null. */
    public static Object selectByID(String table, int id) {
        if ("message".equalsIgnoreCase(table)) return MessageDataSource.getMessage(id);
        return null;
    }
}
