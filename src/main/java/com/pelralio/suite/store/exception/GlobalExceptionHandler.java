/*
 * Maps exceptions escaping Spring MVC controllers to HTTP responses so clients get a status and a
 * short error body. Most handlers log the exception's own text and send a ReponseError whose
 * message comes from the injected MessageSource in the request Locale; the exception text stays in
 * the log. Client disconnects are answered with status 499 and no body, and missing endpoints with
 * an empty 404. Database constraint errors return 400 with a plain string body chosen by matching
 * constraint names in the driver message. Spring picks the handler whose declared exception type
 * is closest to the thrown one, so the Exception handler only receives what no other handler
 * matches.
 */
package com.pelralio.suite.store.exception;

import com.pelralio.suite.store.models.response.ReponseError;

import jakarta.persistence.EntityNotFoundException;

import java.io.IOException;
import java.util.Locale;

import org.apache.catalina.connector.ClientAbortException;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.resource.NoResourceFoundException;

@RestControllerAdvice
public class GlobalExceptionHandler {

    /**
     * Field-injected and shared by every handler that builds a ReponseError; getMessage without a
     * default throws NoSuchMessageException when a key is missing for the locale.
     */
    @Autowired
    private MessageSource messageSource;
    /**
     * Static, so a single logger serves every request.
     */
    private static final Logger logger = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    // ── Codes métier ──────────────────────────────────────────
    private static final String CODE_VALIDATION       = "VALIDATION_ERROR";    // 400
    /**
     * Codes placed in ReponseError next to the HTTP status; the trailing comment gives the status
     * each one goes with.
     */
    private static final String CODE_NOT_FOUND        = "NOT_FOUND";           // 404
    private static final String CODE_CONFLICT         = "CONFLICT";            // 409
    private static final String CODE_SERVER           = "INTERNAL_ERROR";      // 500
    private static final String CODE_PAYLOAD_TOO_LARGE = "PAYLOAD_TOO_LARGE";  // 413

    // =========================================================
    // ▶ MULTIPART — fichier trop volumineux
    // =========================================================

    /**
     * Gère spécifiquement l'erreur de taille de fichier dépassée (MaxUploadSizeExceededException).
     * Retourne 413 PAYLOAD_TOO_LARGE au lieu de 500.
     */
    @ExceptionHandler({MaxUploadSizeExceededException.class, MultipartException.class})
    public ResponseEntity<ReponseError> handleMultipartSize(MultipartException e) {
        // Remonte la chaîne de causes pour détecter MaxUploadSizeExceededException
        Throwable root = e;
        while (root.getCause() != null) root = root.getCause();
        // A root cause with a null message becomes an empty string, so the lowercase substring
        // checks below never receive null.
        String rootMsg = root.getMessage() != null ? root.getMessage() : "";

        // MaxUploadSizeExceededException is a MultipartException subclass, which is why one
        // parameter type covers both handled types. Other multipart errors also count as size
        // errors when the root message, lowercased, contains "size" or "upload": a root message
        // "Maximum upload size exceeded" matches both and gives 413.
        boolean sizeExceeded = (e instanceof MaxUploadSizeExceededException)
                || rootMsg.toLowerCase().contains("size")
                || rootMsg.toLowerCase().contains("upload");

        if (sizeExceeded) {
            logger.warn("Fichier trop volumineux: {}", e.getMessage());
            // The detail field gets the root-cause message, or the top-level message when the root
            // message was null or blank.
            ReponseError error = new ReponseError(
                    HttpStatus.PAYLOAD_TOO_LARGE,
                    "Le fichier dépasse la taille maximale autorisée (1 Go). Réduisez l'archive ou contactez l'administrateur.",
                    CODE_PAYLOAD_TOO_LARGE,
                    rootMsg.isBlank() ? e.getMessage() : rootMsg
            );
            return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(error);
        }

        // Autre erreur multipart
        logger.warn("Erreur multipart: {}", e.getMessage());
        // Any multipart failure not recognised as a size error is reported as 400 with the
        // validation code and the raw exception message as detail.
        ReponseError error = new ReponseError(
                HttpStatus.BAD_REQUEST,
                "Requête multipart invalide.",
                CODE_VALIDATION,
                e.getMessage()
        );
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
    }

    // =========================================================
    // ▶ 400  BAD REQUEST — données invalides côté client
    // =========================================================

    /**
     * Déclenché par les assertions métier (ex: montant négatif, champ requis absent).
     * Le message de l'exception est journalisé ; le client reçoit un message générique traduit.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    public ResponseEntity<ReponseError> handleIllegalArgument(
            IllegalArgumentException e,
            Locale locale) {

        // A blank or null exception message is replaced by a fixed French sentence, and that text
        // is what gets logged.
        String message = (e.getMessage() != null && !e.getMessage().isBlank())
                ? e.getMessage()
                : "Données invalides. Vérifiez les informations envoyées.";

        logger.warn("Requête invalide: {}", message);

        // The client sees only the translated "error.invalid.data" text; the detail argument is
        // null, so the exception message is not sent.
        ReponseError error = new ReponseError(
                HttpStatus.BAD_REQUEST,
                messageSource.getMessage("error.invalid.data", null, locale),
                CODE_VALIDATION,
                null
        );
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(error);
    }

    // =========================================================
    // ▶ 404  NOT FOUND — ressource introuvable
    // =========================================================

    @ExceptionHandler(EntityNotFoundException.class)
    public ResponseEntity<ReponseError> handleEntityNotFound(
            EntityNotFoundException e,
            Locale locale) {

        // Same fallback pattern as the 400 handler: the raw or default message only reaches the
        // log.
        String message = (e.getMessage() != null && !e.getMessage().isBlank())
                ? e.getMessage()
                : "L'élément demandé n'existe pas.";

        logger.warn("Ressource non trouvée: {}", message);

        // Sends the translated "items.not.found" text with the NOT_FOUND code and no detail.
        ReponseError error = new ReponseError(
                HttpStatus.NOT_FOUND,
                messageSource.getMessage("items.not.found", null, locale),
                CODE_NOT_FOUND,
                null
        );
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(error);
    }

    // =========================================================
    // ▶ 409  CONFLICT — opération impossible dans l'état actuel
    // =========================================================

    /**
     * Levé quand une opération ne peut pas être effectuée à cause de l'état courant
     * des données. Le client reçoit un message générique traduit.
     */
    @ExceptionHandler(IllegalStateException.class)
    public ResponseEntity<ReponseError> handleIllegalState(
            IllegalStateException e,
            Locale locale) {

        String message = (e.getMessage() != null && !e.getMessage().isBlank())
                ? e.getMessage()
                : "Opération impossible dans l'état actuel.";

        logger.warn("État invalide: {}", message);

        // IllegalStateException maps to 409, using the same translated key as the duplicate-key
        // case in the generic handler.
        ReponseError error = new ReponseError(
                HttpStatus.CONFLICT,
                messageSource.getMessage("operation.impossible.in.the.current.state", null, locale),
                CODE_CONFLICT,
                null
        );
        return ResponseEntity.status(HttpStatus.CONFLICT).body(error);
    }

    // =========================================================
    // ▶ 404  ENDPOINT INEXISTANT
    // =========================================================

    @ExceptionHandler({NoResourceFoundException.class, NoHandlerFoundException.class})
    public ResponseEntity<Void> handleNoEndpointFound(Exception e) {
        // Both exception types are logged at debug level only, so requests for unknown URLs or
        // static files don't fill warning logs.
        if (e instanceof NoHandlerFoundException nhe) {
            logger.debug("Endpoint non trouvé (ignoré): {} {}", nhe.getHttpMethod(), nhe.getRequestURL());
        } else if (e instanceof NoResourceFoundException nre) {
            logger.debug("Ressource statique non trouvée (ignorée): {}", nre.getResourcePath());
        }
        // The 404 carries no body, unlike the other handlers' ReponseError.
        return ResponseEntity.notFound().build();
    }

    // =========================================================
    // ▶ 403  TOKEN REFRESH — session expirée
    // =========================================================

    @ExceptionHandler(TokenRefreshException.class)
    public ResponseEntity<ReponseError> handleTokenRefresh(
            TokenRefreshException e,
            Locale locale) {

        String message = "Session expirée ou token invalide. Veuillez vous reconnecter.";

        // Only the exception message is logged; the response uses the translated "Session.expired"
        // key with the literal code "TOKEN_INVALID" and status 403.
        logger.warn("Token refresh: {}", e.getMessage());

        ReponseError error = new ReponseError(
                HttpStatus.FORBIDDEN,
                messageSource.getMessage("Session.expired", null, locale),
                "TOKEN_INVALID",
                null
        );
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(error);
    }

    // =========================================================
    // ▶ 499  CONNEXION INTERROMPUE CÔTÉ CLIENT
    // =========================================================

    /**
     * Déclenché quand le client coupe la connexion pendant l'écriture de la réponse.
     * Répond sans corps.
     */
    @ExceptionHandler(ClientAbortException.class)
    public ResponseEntity<Void> handleClientAbort(ClientAbortException e) {
        logger.warn("Connexion interrompue côté client pendant la réponse: {}", e.getMessage());
        // 499 has no HttpStatus constant, so the int overload of status() is used; the client has
        // already disconnected, so the response is built only to end handling.
        return ResponseEntity.status(499).build(); // 499 Client Closed Request (convention nginx)
    }

    // =========================================================
    // ▶ 500  INTERNAL SERVER ERROR — erreur inattendue
    // =========================================================

    /**
     * Filet de sécurité pour toute exception non prévue.
     * On logue la stack trace complète et on retourne un 500 propre.
     */
    @ExceptionHandler(Exception.class)
    public ResponseEntity<ReponseError> handleGeneric(Exception e, Locale locale) {
        // Catches disconnects that reach this handler wrapped in another exception, by walking
        // their cause chain before anything is logged as an error.
        if (isBrokenPipe(e)) {
            // Connexion côté client fermée pendant l'écriture de la réponse — ignorer silencieusement
            logger.debug("Connexion interrompue pendant l'écriture de la réponse (client déconnecté)");
            return ResponseEntity.status(499).build(); // 499 Client Closed Request
        }

        // Passing e as the last argument after the placeholder value makes SLF4J log the full
        // stack trace.
        logger.error("Erreur non gérée: {}", e.getMessage(), e);

        // With a null message the class name becomes the detail, so details is never null for the
        // contains() check.
        String details = (e.getMessage() != null) ? e.getMessage() : e.getClass().getSimpleName();

        // Matches a driver message text inside exceptions that reach this catch-all; e.g. a
        // message "ERROR: duplicate key value violates unique constraint ..." yields 409 with the
        // conflict code instead of 500.
        if (details.contains("duplicate key value violates unique constraint")) {
            ReponseError error = new ReponseError(
                    HttpStatus.CONFLICT,
                    messageSource.getMessage("operation.impossible.in.the.current.state", null, locale),
                    CODE_CONFLICT,
                    null
            );
            return ResponseEntity.status(HttpStatus.CONFLICT).body(error);
        }

        // Every other unexpected exception becomes 500 with the translated "Unexpected.error" text
        // and no detail.
        ReponseError error = new ReponseError(
                HttpStatus.INTERNAL_SERVER_ERROR,
                messageSource.getMessage("Unexpected.error", null, locale),
                CODE_SERVER,
                null
        );
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error);
    }

    /** Retourne true si l'exception est causée par un broken pipe / connexion fermée côté client. */
    private boolean isBrokenPipe(Throwable e) {
        // Walks from e through getCause() until null; the first ClientAbortException or matching
        // IOException at any depth returns true.
        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof ClientAbortException) return true;
            // Uses exact equality, so an IOException whose message is "Broken pipe (Write failed)"
            // or "Connection reset by peer" does not match here.
            if (cause instanceof IOException && "Broken pipe".equals(cause.getMessage())) return true;
            cause = cause.getCause();
        }
        return false;
    }

    @ExceptionHandler(DataIntegrityViolationException.class)
    public ResponseEntity<String> handleDataIntegrity(DataIntegrityViolationException ex) {

        String message = "Erreur d'intégrité des données";

        // The constraint name is read two levels below ex, from the cause's cause; if either level
        // is missing, or its message is null, the generic integrity message is returned.
        if (ex.getCause() != null && ex.getCause().getCause() != null) {

            String dbMessage = ex.getCause().getCause().getMessage();

            if (dbMessage != null) {
                // Constraint names are checked in order and the first match sets the message; a
                // message naming none of them keeps the default text.
                if (dbMessage.contains("uk_equipement_name_structure_active")) {
                    message = "Un équipement avec ce nom existe déjà.";
                } else if (dbMessage.contains("uk_departement_name_structure_active")){
                    message = "Un departement avec ce nom existe dejas dans votre structure";
                }else if (dbMessage.contains("uk_rapport_vente_user_caisse_ouverte")){
                    message = "Une caisse est déjà ouverte pour cet utilisateur.";
                }
            }
        }

        // Returns 400 with a plain String body, not a ReponseError, so clients see a different
        // response shape here than from the other handlers.
        return ResponseEntity.badRequest().body(message);
    }
    
    /**
     * This is Hibernate's ConstraintViolationException, not the bean-validation one, so only
     * database constraint failures that reach the controller layer unwrapped arrive here.
     */
    @ExceptionHandler(ConstraintViolationException.class)
    public ResponseEntity<String> handleConstraintViolation(ConstraintViolationException ex) {

        String message = "Erreur d'intégrité des données";

        // Reads the constraint name one level down, from the direct cause, unlike the two-level
        // lookup in the DataIntegrityViolationException handler.
        if (ex.getCause() != null) {

            String dbMessage = ex.getCause().getMessage();

            if (dbMessage != null) {
                if (dbMessage.contains("uk_equipement_name_structure_active")) {
                    message = "Un équipement avec ce nom existe déjà.";
                } else if (dbMessage.contains("uk_departement_name_structure_active")){
                    message = "Un departement avec ce nom existe dejas dans votre structure";
                }else if (dbMessage.contains("uk_rapport_vente_user_caisse_ouverte")){
                    message = "Une caisse est déjà ouverte pour cet utilisateur.";
                }
            }
        }

        // Same 400 plain-string response as the DataIntegrityViolationException handler.
        return ResponseEntity.badRequest().body(message);
    }
}
