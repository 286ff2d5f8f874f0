package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.RegisterPayloadRequest;

import org.springframework.http.ResponseEntity;

/**
 * Every method returns a ResponseEntity of unspecified body type, so callers must check the status
 * before reading the body.
 */
public interface RegistrationService {

    /**
     * Valide une licence et retourne les informations du collaborateur
     */
    ResponseEntity<?> validateLicence(String matricule);

    /**
     * Complète l'inscription en validant tous les champs et en créant le paiement
     */
    ResponseEntity<?> completeRegistration(RegisterPayloadRequest payloadSignup);

    /**
     * Confirme le paiement et active le compte utilisateur et la boutique
     */
    ResponseEntity<?> confirmPaymentAndActivate(String paymentId);

    /**
     * Valide une licence et crée automatiquement un compte utilisateur
     * 
     * @param licence Le code de licence du collaborateur
     * @param email Email du collaborateur (optionnel, pour identification supplémentaire)
     * @param phone Téléphone du collaborateur (optionnel, pour identification supplémentaire)
     * @return ResponseEntity avec les informations de connexion du compte créé
     */
    ResponseEntity<?> validateLicenceAndCreateAccount(String licence, String email, String phone);

    /**
     * Renvoie la licence d'un collaborateur par email
     * 
     * @param planReference Référence du plan
     * @param email Email du collaborateur
     * @param lang Langue pour la traduction du message
     * @return ResponseEntity avec les informations de licence
     */
    ResponseEntity<?> resendLicenceByEmail(String planReference, String email, String lang);

    /**
     * Renvoie la licence d'un collaborateur par WhatsApp
     * 
     * @param planReference Référence du plan
     * @param phone Numéro de téléphone du collaborateur
     * @return ResponseEntity avec les informations de licence
     */
    ResponseEntity<?> resendLicenceByWhatsApp(String planReference, String phone);

}
