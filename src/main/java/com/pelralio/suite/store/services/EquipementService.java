package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.EquipementPeremptionRowDto;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.HistoriqueApprovDetails;
import com.pelralio.suite.store.models.enums.PeremptionStatusFilter;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Service interface for managing Equipement operations.
 */
public interface EquipementService {

    /**
     * Persists a new equipement as given; unlike createEquipementWithMouvementStock, nothing in
     * the signature records a stock movement or a user.
     */
    Equipement createEquipement(Equipement equipement);

    /**
     * Lookup by name is scoped to one structure, so the same name may exist in several structures;
     * Optional is empty when no match is found.
     */
    Optional<Equipement> findByName(String name, String structureId);

    /**
     * Remet l'inventaire à zéro pour les équipements sélectionnés uniquement.
     * Pour chaque équipement : stock/stockMultiStructure = 0 et pour chaque magasin = 0.
     * Aucun historique d'approvisionnement et aucun mouvement de stock ne sont enregistrés.
     *
     * @param structureId l'identifiant de la structure
     * @param userId l'identifiant de l'utilisateur qui effectue l'action
     * @param equipementIds liste des identifiants des équipements à remettre à zéro (non vide)
     */
    void resetStockByEquipementIds(String structureId, String userId, List<String> equipementIds);

    /**
     * Applies the default global margin when margin is not provided manually.
     * Global margin used:
     * - default configured margin
     * - or structure configured gain
     *
     * Formula:
     * purchasePrice = salePriceTtc / (1 + marginPercent / 100)
     *
     * @param equipement the equipment containing the TTC sale price
     */
    void applyMarginFromSalePriceTtc(Equipement equipement);

    /**
     * Résout les IDs de catégorie et unité à partir des noms si fournis dans le DTO.
     * Si categorieName existe, trouve ou crée la catégorie ServiceCategory et définit categorieId.
     * Si unitName existe, trouve l'unité UniteMesure et définit uniteId.
     *
     * @param equipement l'équipement à traiter
     */
    void resolveCategoryAndUnitIds(Equipement equipement);

    /**
     * Creates a new equipement with initial stock movement.
     *
     * @param equipement The equipement to create
     * @param userName The user performing the operation
     * @return The created equipement
     */
    Equipement createEquipementWithMouvementStock(Equipement equipement, String userName);

    /**
     * Updates an existing equipement.
     *
     * @param equipement The equipement to update
     * @param userName The user performing the operation
     * @return The updated equipement
     */
    Equipement updateEquipement(Equipement equipement, String userName);

    /**
     * Takes the structure id alongside the id, so deletion is scoped to that structure;
     * softDeleteEquipement takes only the id.
     */
    void deleteEquipement(String id, String structureId);

    /**
     * Soft delete keeps the record; findAllDeletedEquipementsByCreateDateBetween is the query that
     * lists such items.
     */
    void softDeleteEquipement(String id);

    Optional<Equipement> getEquipementById(String id);

    List<Equipement> getAllEquipementsByStructureId(String structureId);

    boolean existsById(String id);

    /**
     * Category ids arrive as a list, so a filter can cover several categories at once.
     */
    Page<Equipement> findAllServices(List<String> categorieIds, String structureId, Pageable pageable);

    /** Recherche type global (Catalogue commercial) : filtres actif, statutProduit, thread, toutes catégories. */
    Page<Equipement> findAllServicesAdvanced(String structureId, String search, Pageable pageable,
            String sortBy, List<String> categorieIds, List<String> marqueIds,
            List<String> fournisseurIds, List<String> tagIds);

    /**
     * Search is a free-text term applied within one structure's equipements.
     */
    Page<Equipement> findAllEquipementsByStructureId(String structureId, Pageable pageable, String search);

    Page<Equipement> findAllEquipementsByFournisseurId(String fournisseurId, String structureId, String search, Pageable pageable);

    /**
     * Adds a stats string to the fournisseur lookup; its accepted values are defined by the
     * implementation.
     */
    Page<Equipement> findAllEquipementsWithFournisseurId(String fournisseurId, String structureId,  String search, String stats, Pageable pageable);

    /**
     * Listing used for the approvisionnement screen, scoped to one structure with an optional
     * search term.
     */
    Page<Equipement> findAllEquipementsApprovissionnement(String structureId, Pageable pageable, String searchTerm);

    Page<Equipement> findAllEquipementsAdvanced(String structureId, Pageable pageable, String search, List<String> categorieIds, List<String> marqueIds, List<String> fournisseurIds);

    /** Recherche magasin : filtres actif, sous-seuil et exp. 31j partout sur la base ; pas de filtre par dates createDate. */
    Page<Equipement> findAllEquipementsMagasinAdvanced(String structureId, String search, Pageable pageable,
            String sortBy, List<String> categorieIds, List<String> marqueIds, List<String> fournisseurIds);

    /** Magasin : une ligne par lot de péremption (référentiel Equipement). */
    Page<EquipementPeremptionRowDto> findAllEquipementsMagasinPeremptionAdvanced(String structureId, String search, Pageable pageable,
            String sortBy, List<String> categorieIds, List<String> marqueIds, List<String> fournisseurIds,
            PeremptionStatusFilter statusFilter);

    /**
     * Forfaits get their own listing and creation methods, separate from products and services.
     */
    Page<Equipement> findAllForfaits(List<String> categorieIds, String structureId, Pageable pageable, String search);

    Page<Equipement> findAllForfaitsAdvanced(String structureId, String search, Pageable pageable,
            String sortBy, List<String> categorieIds, List<String> marqueIds, List<String> fournisseurIds);

    /**
     * Returns only deleted equipements whose createDate falls between the two bounds.
     */
    Page<Equipement> findAllDeletedEquipementsByCreateDateBetween(OffsetDateTime startDate, OffsetDateTime endDate, String structureId, Pageable pageable, String search);

    /**
     * Resolves the equipement through a given stock movement, so both ids must match for a result.
     */
    Optional<Equipement> findEquipementByIdMouvement(String equipementId, String mouvementId);

    Optional<Equipement> findByIdAndStructureId(String id, String structureId);
    /**
     * Copies an equipement into another structure; the target structure is read from the
     * equipement itself.
     */
    Equipement insertEquipementInOtherStructure(Equipement equipement);
    Equipement insertProduit(Equipement equipement, String structureId);
    Equipement createService(Equipement equipement, String structureId);
    /**
     * The objectIds list holds the equipements that make up the forfait.
     */
    Equipement createForfait(Equipement equipement, List<Equipement> objectIds, String location);
    Equipement updateForfait(Equipement equipement, List<Equipement> objectIds, String location);
    /**
     * Applies approvisionnement detail lines to a single equipement identified by equipementId.
     */
    void updateEquipementByIdApprov(List<HistoriqueApprovDetails> details, String equipementId);
    /**
     * Matches on structure id and source id, the same pair used by
     * findEquipementByStructureIdAndSourceId.
     */
    Equipement updateEquipementByStructureIdAndSourceId(Equipement equipement);
    /**
     * The rembourser flag chooses whether the stock rollback is treated as a refund.
     */
    void regressementDeStock(String equipementId, boolean rembourser);
    /**
     * Resets stock for the whole structure; resetStockByEquipementIds limits the reset to selected
     * items.
     */
    void resetStock(String structureId, String userId);

    /**
     * Nettoie les doublons d'équipements pour une structure donnée.
     * Supprime ou désactive les équipements qui ont le même nom mais différentes versions.
     *
     * @param structureId L'ID de la structure
     * @return Le nombre d'équipements dupliqués supprimés/désactivés
     */
    int cleanDuplicateEquipements(String structureId);

    /**
     * Supprime tous les équipements d'une structure donnée.
     * Supprime également tous les mouvements de stock associés.
     *
     * @param structureId L'ID de la structure
     * @param userId L'ID de l'utilisateur effectuant l'opération
     * @return Le nombre d'équipements supprimés
     */
    int deleteAllEquipement(String structureId, String userId);

    /**
     * Bloque les équipements pour une opération (marque bloquer = true).
     * Pour les services, tous les équipements dans topTen sont bloqués.
     *
     * @param equipementIds Liste des IDs d'équipements à bloquer
     * @return Liste des équipements bloqués
     */
    List<Equipement> blockForOperation(List<String> equipementIds);

    /**
     * Récupère une liste paginée d'équipements à partir d'une liste d'IDs.
     *
     * @param ids Liste des IDs d'équipements à récupérer
     * @param page Numéro de la page (à partir de 0)
     * @param size Taille de la page
     * @param sortBy Colonne de tri (ex: "createDate")
     * @return Page d'équipements correspondant aux IDs, triés selon le critère spécifié
     */
    Page<Equipement> findByListId(List<String> ids, int page, int size, String sortBy);

    /**
     * Trouve une liste paginée d'équipements à partir d'une liste d'IDs et d'un ID de structure.
     *
     * @param ids Liste des IDs d'équipements à récupérer
     * @param pageable Informations de pagination
     * @param structureId ID de la structure
     * @param search Terme de recherche
     * @return Page d'équipements correspondant aux IDs et à la structure
     */
    Page<Equipement> findByListIdAndStructureId(List<String> ids, Pageable pageable, String structureId, String search);

    /** Recherche type vente : filtres actif, sous-seuil et exp. 31j partout sur la base ; pas de filtre par dates. */
    List<Equipement> findAllEquipementsVente(
            String structureId,
            String search,
            int offset,
            int limit,
            String sortBy,
            String categorieId,
            String fournisseurId,
            String marqueId,
            Boolean actif
    );

    /**
     * Lookup by bar code for the sale screen, narrowed further by an optional search term.
     */
    List<Equipement> findAllEquipementsVenteCodeBar(String structureId, String codeBar, String search);
    
    /**
     * The source id links an equipement to its counterpart in another structure.
     */
    Optional<Equipement> findEquipementByStructureIdAndSourceId(String structureId, String sourceId);

    /**
     * Unlike most listings, this one takes page and size as ints instead of a Pageable.
     */
    Page<Equipement> findAllEquipementsLiason(
        String sourceId,
        String structureId,
        int page,
        int size,
        String sortBy,
        String categorieId,
        String marqueId,
        Boolean actif
    );

    /**
     * Links an equipement to a source id and a bar code and returns the updated equipement.
     */
    Equipement linkEquipements(String id, String codeBar, String sourceId);

}
