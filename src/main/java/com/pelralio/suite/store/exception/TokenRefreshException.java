package com.pelralio.suite.store.exception;

/** Jeton de session expiré ou invalide (répondu en 403 par GlobalExceptionHandler). */
public class TokenRefreshException extends RuntimeException {

    /**
     * Unchecked, so it can leave service code without throws clauses.
     */
    public TokenRefreshException(String message) {
        super(message);
    }
}
