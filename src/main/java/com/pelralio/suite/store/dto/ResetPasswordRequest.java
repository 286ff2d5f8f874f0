package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Réinitialisation du mot de passe avec le code reçu par WhatsApp. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResetPasswordRequest {

    private String phone;

    /**
     * The code received by WhatsApp for this same phone.
     */
    private String code;

    private String newPassword;
}
