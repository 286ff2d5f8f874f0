package com.pelralio.suite.store.messaging.templates.whatsapp;

/** Format of a template parameter or button: text value, or the button kinds the parser knows. */
public enum HeaderFormat {
    TEXT,
    /**
     * COPY_CODE puts a value on a copy-code button.
     */
    COPY_CODE,
    URL,
    CALL,
    QUICK_REPLY
}
