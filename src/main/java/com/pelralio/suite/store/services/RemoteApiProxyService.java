package com.pelralio.suite.store.services;

import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ResponseEntity;

/**
 * Service de proxy pour exécuter des requêtes HTTP vers un serveur distant
 * en utilisant l'API Key stockée en base de données.
 */
public interface RemoteApiProxyService {

    /**
     * Vérifie si le proxy est activé en base de données
     * @return true si le proxy est activé
     */
    boolean isEnabled();

    /**
     * Exécute une requête POST vers l'URL distante
     * @param path Chemin relatif sur le serveur distant (ex: /api/register/complete)
     * @param body Corps de la requête
     * @param responseType Type de la réponse attendue
     * @return ResponseEntity typé ou erreur si non configuré
     */
    <T> ResponseEntity<?> forwardPost(String path, Object body, Class<T> responseType);

    /**
     * Exécute une requête PUT vers l'URL distante
     * @param path Chemin relatif sur le serveur distant
     * @param body Corps de la requête
     * @param responseType Type de la réponse attendue
     * @return ResponseEntity typé ou erreur si non configuré
     */
    <T> ResponseEntity<?> forwardPut(String path, Object body, Class<T> responseType);

    /**
     * Exécute une requête GET vers l'URL distante
     * @param path Chemin relatif sur le serveur distant
     * @param responseType Type de la réponse attendue
     * @param queryParams Paramètres de requête
     * @return ResponseEntity typé ou erreur si non configuré
     */
    <T> ResponseEntity<?> forwardGet(String path, Class<T> responseType, Map<String, String> queryParams);

    /**
     * Exécute une requête GET vers l'URL distante
     * @param path Chemin relatif sur le serveur distant
     * @param responseType Type de la réponse attendue
     * @return ResponseEntity typé ou erreur si non configuré
     */
    <T> ResponseEntity<?> forwardJustGet(String path, Class<T> responseType);

    /**
     * Exécute une requête GET vers l'URL distante avec un ParameterizedTypeReference
     * Utilisé pour les types génériques comme List<SelectOptionDto>
     * @param path Chemin relatif sur le serveur distant
     * @param responseType Type de la réponse attendue
     * @param queryParams Paramètres de requête
     * @return ResponseEntity typé ou erreur si non configuré
     */
    <T> ResponseEntity<?> forwardGet(String path, ParameterizedTypeReference<T> responseType, Map<String, String> queryParams);

    /**
     * Exécute une requête GET vers l'URL distante avec un ParameterizedTypeReference
     * Utilisé pour les types génériques comme List<SelectOptionDto>
     * @param path Chemin relatif sur le serveur distant
     * @param responseType Type de la réponse attendue
     * @return ResponseEntity typé ou erreur si non configuré
     */
    <T> ResponseEntity<?> forwardGet(String path, ParameterizedTypeReference<T> responseType);
}
