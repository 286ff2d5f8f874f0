package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Demande d'un code de réinitialisation du mot de passe, envoyé par WhatsApp au téléphone. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GetCodeResetPassRequest {

    /**
     * Only the phone is sent in. The code itself goes back out by WhatsApp.
     */
    private String phone;
}
