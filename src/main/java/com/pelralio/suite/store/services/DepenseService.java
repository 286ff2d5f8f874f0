/*
 * Contract for expenses: create, update, delete and lookup by id, plus paged listings scoped by
 * apiObjetId. Their filters combine a creation or update date range, DemandeDepenseState, a type
 * or depense type String, a commande id, or an account id in the needed-by or validate-by role.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.Depense;
import com.pelralio.suite.store.models.enums.DemandeDepenseState;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface  DepenseService {
    Depense createDepense(Depense depense);
    Depense updateDepense(Depense depense);
    void deleteDepense(String id);
    Optional<Depense> getDepenseById(String id);
    Page<Depense> findAllDepenses(String apiObjetId, Pageable pageable);
    Page<Depense> findAllDepensesByCommandeId(String commandeId, String apiObjetId, Pageable pageable);
    /**
     * The broadest filter: besides the date range it takes ownerId and three List<String> filters
     * named depenses, comptes and categories.
     */
    Page<Depense> findAllDepensesByCreateDateBetween(String apiObjetId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable, String ownerId, List<String> depenses, List<String> comptes, List<String> categories);
    Page<Depense> findAllDepensesByTypeAndCreateDateBetween(String type, String apiObjetId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable);
    Page<Depense> findAllDepensesByCreateDateBetweenByState(DemandeDepenseState state,String apiObjetId,OffsetDateTime startDate,OffsetDateTime endDate,Pageable pageable);
    /**
     * This listing and the next take identical parameters; by name, they differ in matching the
     * creation date or the update date.
     */
    Page<Depense> findAllDepensesByCreateDateBetweenByStateByAccount(DemandeDepenseState state,String apiObjetId,String accountId,OffsetDateTime startDate,OffsetDateTime endDate,Pageable pageable);
    Page<Depense> findAllDepensesByUpdateDateBetweenByStateByAccount(DemandeDepenseState state,String apiObjetId,String accountId,OffsetDateTime startDate,OffsetDateTime endDate,Pageable pageable);
    Page<Depense> findAllDepensesByDepenseType(String depenseType, String apiObjetId, Pageable pageable);
    /**
     * This listing and the next take the same arguments; by name, they differ in matching the
     * account as NeededBy or as ValidateBy.
     */
    Page<Depense> findAllDepensesByNeededByAccountId(String accountId, String apiObjetId, Pageable pageable);
    Page<Depense> findAllDepensesByValidateByAccountId(String accountId, String apiObjetId, Pageable pageable);
}
