package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Rattachement d'un utilisateur à une structure avec un rôle ; changer en fait sa structure courante. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AssociateRequest {

    private String roleId;

    /**
     * Being a primitive boolean, an absent field deserializes as false.
     */
    private boolean changer;
}
