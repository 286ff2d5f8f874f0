package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Nouveau mot de passe (en clair, encodé en BCrypt par le service). */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChangePasswordRequest {

    /**
     * This is null when absent from the request body; nothing here checks length or blankness.
     */
    private String newPassword;
}
