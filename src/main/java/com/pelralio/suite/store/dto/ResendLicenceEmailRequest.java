package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Renvoi de la licence par e-mail : identifiants du compte et adresse de destination. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResendLicenceEmailRequest {

    private String phone;

    private String password;

    /**
     * The address the licence goes to. Phone and password identify the account.
     */
    private String email;
}
