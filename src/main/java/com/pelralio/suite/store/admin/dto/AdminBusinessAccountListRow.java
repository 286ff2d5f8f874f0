package com.pelralio.suite.store.admin.dto;

import java.time.OffsetDateTime;

/**
 * Ligne de la liste admin des comptes (projection des alias de UserAccountRepository.findAllForAdminList
 * et searchActiveForAdminList) ; structureName vaut "" sans structure active.
 */
public interface AdminBusinessAccountListRow {

    /**
     * Getter names must match the query's column aliases, since Spring Data maps projection
     * properties by alias.
     */
    String getId();

    OffsetDateTime getCreateAt();

    String getFirstName();

    String getLastName();

    String getPhone();

    String getStructureId();

    String getStructureName();

    OffsetDateTime getLastConnectedAt();
}
