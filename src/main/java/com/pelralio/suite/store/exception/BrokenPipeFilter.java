package com.pelralio.suite.store.exception;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.catalina.connector.ClientAbortException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filtre global qui absorbe les exceptions de type
 * "Broken pipe" / "Connection reset by peer".
 *
 * Ces exceptions surviennent quand le client se déconnecte avant la fin de
 * l'écriture de la réponse HTTP. Elles sont journalisées en debug au lieu
 * d'être propagées.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class BrokenPipeFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(BrokenPipeFilter.class);

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                    HttpServletResponse response,
                                    FilterChain filterChain)
            throws ServletException, IOException {
        // Wrapping the whole chain means a client disconnect raised anywhere downstream ends here
        // instead of reaching the container's error handling.
        try {
            filterChain.doFilter(request, response);
        } catch (IOException e) {
            if (isBrokenPipe(e)) {
                log.debug("Connexion interrompue côté client (broken pipe) {} {}",
                        request.getMethod(), request.getRequestURI());
            } else {
                // Only disconnects are absorbed; every other IOException is rethrown unchanged.
                throw e;
            }
        } catch (RuntimeException e) {
            // Runtime wrappers are inspected too, because a disconnect can reach this point
            // wrapped in an unchecked exception.
            if (isBrokenPipe(e)) {
                log.debug("Connexion interrompue côté client (broken pipe) {} {}",
                        request.getMethod(), request.getRequestURI());
            } else {
                throw e;
            }
        }
    }

    /** Parcourt la chaîne de causes recherchant ClientAbortException, "Broken pipe" ou "Connection reset by peer". */
    private boolean isBrokenPipe(Throwable e) {
        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof ClientAbortException) {
                return true;
            }
            // Message matching is limited to IOException causes, so a runtime exception whose text
            // says "Broken pipe" does not count unless an IOException carries it.
            if (cause instanceof IOException) {
                String msg = cause.getMessage();
                if (msg != null && (msg.contains("Broken pipe") || msg.contains("Connection reset by peer"))) {
                    return true;
                }
            }
            // The walk continues until getCause() returns null.
            cause = cause.getCause();
        }
        return false;
    }
}
