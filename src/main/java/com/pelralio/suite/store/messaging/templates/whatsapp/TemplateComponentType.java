package com.pelralio.suite.store.messaging.templates.whatsapp;

/** Kind of a WhatsApp template component. */
public enum TemplateComponentType {
    /**
     * Each value names one kind of component a template can hold.
     */
    HEADER,
    BODY,
    BUTTONS
}
