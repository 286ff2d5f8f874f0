package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.ConnexionRequest;
import com.pelralio.suite.store.dto.RegisterPayloadRequest;
import com.pelralio.suite.store.dto.ResendLicenceEmailRequest;
import com.pelralio.suite.store.services.RegistrationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Each endpoint returns the ResponseEntity built by the registration service unchanged. The
 * controller only turns a missing body or missing fields into an empty 400.
 */
@RestController
@RequestMapping("/api/register")
@CrossOrigin(origins = "*")
public class RegisterController {

    @Autowired
    private RegistrationService registrationService;

    /**
     * Complète l'inscription.
     */
    @PostMapping("/complete")
    public ResponseEntity<?> completeRegistration(@RequestBody RegisterPayloadRequest payload) {
        return registrationService.completeRegistration(payload);
    }

    /**
     * Endpoint pour confirmer le paiement et activer l'inscription.
     *
     * @param paymentHistoryId L'ID de l'historique de paiement
     * @return ResponseEntity renvoyée par le service d'inscription
     */
    @PostMapping("/confirm-payment")
    public ResponseEntity<?> confirmPaymentAndActivate(@RequestParam(name = "paymentHistoryId") String paymentHistoryId) {
        // paymentHistoryId is a required query parameter, so Spring rejects a call without it
        // before this method runs.
        return registrationService.confirmPaymentAndActivate(paymentHistoryId);
    }

    /**
     * Endpoint pour valider la licence et créer un compte.
     *
     * @param request Contient licenceKey, phone, password
     * @return ResponseEntity renvoyée par le service, ou 400 si un champ manque
     */
    @PostMapping("/validate-licence-and-create-account")
    public ResponseEntity<?> validateLicenceAndCreateAccount(@RequestBody ConnexionRequest request) {
        // A null body or any null field gets an empty 400 before the service is called. Empty or
        // blank strings are not rejected here and reach the service as they are.
        if (request == null || request.getLicenceKey() == null || request.getPhone() == null || request.getPassword() == null) {
            return ResponseEntity.badRequest().build();
        }

        return registrationService.validateLicenceAndCreateAccount(
                request.getLicenceKey(),
                request.getPhone(),
                request.getPassword()
        );
    }

    /**
     * Endpoint pour renvoyer la licence par email.
     *
     * @param request Contient phone, password, et email
     * @return ResponseEntity renvoyée par le service, ou 400 si un champ manque
     */
    @PostMapping("/resend-licence-email")
    public ResponseEntity<?> resendLicenceByEmail(@RequestBody ResendLicenceEmailRequest request) {
        // Phone, password and email must all be non-null. Blank values are still forwarded.
        if (request == null || request.getPhone() == null || request.getPassword() == null || request.getEmail() == null) {
            return ResponseEntity.badRequest().build();
        }

        return registrationService.resendLicenceByEmail(
                request.getPhone(),
                request.getPassword(),
                request.getEmail()
        );
    }


    /**
     * Endpoint pour renvoyer la licence par WhatsApp.
     *
     * @param request Contient phone, password de l'utilisateur
     * @return ResponseEntity renvoyée par le service, ou 400 si un champ manque
     */
    @PostMapping("/resend-licence-whatsapp")
    public ResponseEntity<?> resendLicenceByWhatsApp(@RequestBody ConnexionRequest request) {
        // Only phone and password are checked. This endpoint never reads the licence key that
        // ConnexionRequest also carries.
        if (request == null || request.getPhone() == null || request.getPassword() == null) {
            return ResponseEntity.badRequest().build();
        }

        return registrationService.resendLicenceByWhatsApp(
                request.getPhone(),
                request.getPassword()
        );
    }

}
