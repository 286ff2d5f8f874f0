package com.pelralio.suite.store.services;

/** Messages traduits (messages.properties) dans la langue de la requête courante. */
public interface MessageService {

    /** Message de la clé avec ses arguments ; la clé elle-même si elle n'est pas définie. */
    String get(String key, Object... args);
}
