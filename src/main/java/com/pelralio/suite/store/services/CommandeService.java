/*
 * Contract for orders: create, update, delete and lookup by id, plus paged listings within an
 * apiObjetId by status, creation-date range, fournisseur id or user id.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.Commande;
import com.pelralio.suite.store.models.enums.CommandeStatus;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface CommandeService {
    Commande createCommande(Commande commande);
    Commande updateCommande(Commande commande);
    void deleteCommande(String id);
    Optional<Commande> getCommandeById(String id);
    Page<Commande> findAllCommandes(String apiObjetId, Pageable pageable);
    Page<Commande> findAllCommandesByStatus(CommandeStatus status, String apiObjetId,Pageable pageable);
    /**
     * Only this listing takes a userId next to the date range, and no listing here takes a state
     * String.
     */
    Page<Commande> findAllCommandesByCreateDateBetween(String apiObjetId,OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable,String userId);
    Page<Commande> findAllCommandesByFourniseurId(String fournisseurId, String apiObjetId,Pageable pageable);
    Page<Commande> findAllCommandesByUserId(String userId, String apiObjetId,Pageable pageable);
      
}
