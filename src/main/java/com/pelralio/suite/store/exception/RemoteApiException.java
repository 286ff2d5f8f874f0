package com.pelralio.suite.store.exception;

import lombok.Getter;

import org.springframework.http.HttpStatusCode;

/** Erreur renvoyée par l'API distante : son statut et son corps sont rendus tels quels au client. */
@Getter
public class RemoteApiException extends RuntimeException {

    private final HttpStatusCode status;

    /**
     * Marked transient because the body need not be Serializable, so it is dropped if the
     * exception is serialized.
     */
    private final transient Object body;

    public RemoteApiException(HttpStatusCode status, Object body) {
        super("Erreur de l'API distante: " + status);
        this.status = status;
        this.body = body;
    }
}
