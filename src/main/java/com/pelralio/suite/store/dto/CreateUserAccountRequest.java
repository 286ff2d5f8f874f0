package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.DepartementStructureid;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Création d'un collaborateur dans une structure, avec ses départements autorisés. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CreateUserAccountRequest {

    private String firstName;

    private String lastName;

    private String phone;

    private String password;

    private String role;

    private String roleId;

    private String urlImage;

    private String structureId;

    private String apiObjetId;

    /** Département unique, utilisé si structureDepartementListIds est vide. */
    private String departementId;

    private String departementName;

    /**
     * It is deserialized as null, not as an empty list, when the field is omitted from the JSON.
     */
    private List<DepartementStructureid> structureDepartementListIds;
}
