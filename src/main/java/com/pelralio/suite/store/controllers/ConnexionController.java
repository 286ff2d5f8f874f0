/*
 * Exposes login, licence resend and password reset endpoints under /api/connexion. Each takes a
 * JSON body and delegates straight to CompletedInitialDatasService, returning its ResponseEntity
 * unchanged. Cross-origin requests are accepted from any origin. Resetting takes two calls:
 * get-code-reset-pass asks for a code for a phone, then reset-password passes that code with the
 * new password.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.ConnexionRequest;
import com.pelralio.suite.store.dto.GetCodeResetPassRequest;
import com.pelralio.suite.store.dto.ResetPasswordRequest;
import com.pelralio.suite.store.services.CompletedInitialDatasService;

import lombok.RequiredArgsConstructor;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Connexion, renvoi de licence et réinitialisation du mot de passe, appelés par le mode local. */
@RestController
@RequestMapping("/api/connexion")
@CrossOrigin(origins = "*")
@RequiredArgsConstructor
public class ConnexionController {

    private final CompletedInitialDatasService completedInitialDatasService;

    @PostMapping("/completed")
    public ResponseEntity<?> completed(@RequestBody ConnexionRequest request) {
        return completedInitialDatasService.getCompletedInitialDatasByPhoneAndPassword(
                request.getPhone(), request.getPassword(), request.getLicenceKey());
    }

    @PostMapping("/resend-licence")
    public ResponseEntity<?> resendLicence(@RequestBody ConnexionRequest request) {
        return completedInitialDatasService.resendLicence(request.getPhone(), request.getPassword());
    }

    @PostMapping("/get-code-reset-pass")
    public ResponseEntity<?> getCodeResetPass(@RequestBody GetCodeResetPassRequest request) {
        return completedInitialDatasService.getResetCode(request.getPhone());
    }

    @PostMapping("/reset-password")
    public ResponseEntity<?> resetPassword(@RequestBody ResetPasswordRequest request) {
        return completedInitialDatasService.validateResetCodeAndUpdatePassword(
                request.getPhone(), request.getCode(), request.getNewPassword());
    }
}
