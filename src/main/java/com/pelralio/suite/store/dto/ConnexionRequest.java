package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Téléphone, mot de passe et clé de licence envoyés à la connexion ou à la validation de licence. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConnexionRequest {

    private String phone;

    private String password;

    private String licenceKey;
}
