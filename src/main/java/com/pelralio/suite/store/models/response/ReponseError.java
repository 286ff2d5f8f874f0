/*
 * Builds an error payload that carries the HTTP status code and name, a message, an optional error
 * code and details, and a creation time in epoch milliseconds. Each constructor fills its fields
 * and replaces a missing message with a default French text from getDefaultMessage. It then writes
 * one line to standard error through logError. Setters change fields afterwards without logging
 * again.
 */
package com.pelralio.suite.store.models.response;

import org.springframework.http.HttpStatus;

/**
 * Classe unifiée pour représenter les erreurs de réponse
 */
public class ReponseError {

    private int statusCode;
    private String status;
    private String message;
    /**
     * Null unless it is set by the four-argument constructor or by setCode.
     */
    private String code; // Code d'erreur
    private String details;
    private long timestamp;

    /**
     * A null status throws NullPointerException at status.value(), before anything is logged.
     */
    public ReponseError(HttpStatus status) {
        this.statusCode = status.value();
        this.status = status.name();
        this.message = getDefaultMessage(status);
        this.timestamp = System.currentTimeMillis();

        // Logger l'erreur
        logError();
    }

    public ReponseError(HttpStatus status, String customMessage) {
        this.statusCode = status.value();
        this.status = status.name();
        // A null, empty or whitespace-only message such as "  " falls back to the default text for
        // the status.
        this.message = (customMessage != null && !customMessage.isBlank())
                ? customMessage
                : getDefaultMessage(status);
        this.timestamp = System.currentTimeMillis();

        // Logger l'erreur
        logError();
    }

    public ReponseError(HttpStatus status, String customMessage, String errorCode, String details) {
        this.statusCode = status.value();
        this.status = status.name();
        this.message = (customMessage != null && !customMessage.isBlank())
                ? customMessage
                : getDefaultMessage(status);
        // Only this constructor sets code and details before logError runs, so only its log line
        // can include them.
        this.code = errorCode;
        this.details = details;
        this.timestamp = System.currentTimeMillis();

        // Logger l'erreur
        logError();
    }

    /**
     * Logger l'erreur sur la sortie d'erreur
     */
    private void logError() {
        // Example: NOT_FOUND with code "ART-1" and details "id=42" logs "[ReponseError] 404 ART-1
        // - Ressource introuvable. L'élément demandé n'existe pas. | id=42". With a null code, two
        // spaces stand between the number and the dash.
        String logMessage = String.format("[ReponseError] %s %s - %s",
                this.statusCode,
                this.code != null ? this.code : "",
                this.message);

        // Blank details add nothing, so no trailing separator appears.
        if (this.details != null && !this.details.isBlank()) {
            logMessage += " | " + this.details;
        }

        System.err.println(logMessage);
    }

    /**
     * Messages par défaut selon le code HTTP
     */
    private String getDefaultMessage(HttpStatus status) {
        // Only the ten listed statuses have their own text; any other, such as GONE, gets the
        // generic message.
        switch (status) {
            case BAD_REQUEST:
                return "Requête invalide. Vérifiez les données envoyées.";
            case UNAUTHORIZED:
                return "Authentification requise. Veuillez vous reconnecter.";
            case FORBIDDEN:
                return "Accès refusé. Vous n'avez pas les permissions nécessaires.";
            case NOT_FOUND:
                return "Ressource introuvable. L'élément demandé n'existe pas.";
            case METHOD_NOT_ALLOWED:
                return "Méthode non autorisée pour cette ressource.";
            case CONFLICT:
                return "Conflit de données. L'opération entre en conflit avec l'état actuel.";
            case UNSUPPORTED_MEDIA_TYPE:
                return "Type de contenu non supporté.";
            case PAYMENT_REQUIRED:
                return "Paiement ou licence requise. Veuillez activer votre compte.";
            case INTERNAL_SERVER_ERROR:
                return "Erreur interne du serveur. Veuillez réessayer ou contacter le support.";
            case SERVICE_UNAVAILABLE:
                return "Service temporairement indisponible. Veuillez réessayer plus tard.";
            default:
                return "Une erreur s'est produite. Veuillez réessayer.";
        }
    }

    // Getters et Setters
    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Overwrites the construction time; nothing recomputes it.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        // Null fields print as the word null inside quotes, e.g. code='null'.
        return "ReponseError{" +
                "statusCode=" + statusCode +
                ", status='" + status + '\'' +
                ", message='" + message + '\'' +
                ", code='" + code + '\'' +
                ", details='" + details + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
