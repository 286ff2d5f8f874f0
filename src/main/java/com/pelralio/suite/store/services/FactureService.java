package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.NouveauPayementDTO;
import com.pelralio.suite.store.dto.TypeFilterOptionDTO;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.FactureEquipement;
import com.pelralio.suite.store.models.ProduitStats;
import com.pelralio.suite.store.models.enums.FactureStatus;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Invoice operations; most queries are scoped to one structure.
 */
public interface FactureService {

    /**
     * Creates the invoice header only; its line items go through insertFactureEquipements.
     */
    Facture createFacture(Facture facture);

    Facture updateFacture(Facture facture);

    /**
     * The structure id scopes the deletion to that structure.
     */
    void deleteFacture(String id, String structureId);

    /**
     * Ordinary lookup; getFactureByIdWithDeleted also returns deleted invoices.
     */
    Optional<Facture> getFactureById(String id);
    
    /**
     * At most one invoice is expected per devis, hence the Optional.
     */
    Optional<Facture> getFactureByDevisId(String devisId);

    Optional<Facture> getFactureByIdWithDeleted(String id);

    Page<Facture> findAllFactures(String structureId, Pageable pageable);

    /**
     * The structure id restricts results to that structure's invoices.
     */
    Page<Facture> findAllFacturesByClientId(String clientId, String strucutreId, Pageable pageable);

    Page<Facture> findAllFacturesByTacheId(String tacheId, String structureId, Pageable pageable);

    /**
     * Filters on a single status; the date-range query accepts several statuses as strings.
     */
    Page<Facture> findAllFacturesByFactureStatus(FactureStatus factureStatus, String strucutreId, Pageable pageable);

    /**
     * Every list parameter is an extra filter; the types use TypeFilterOptionDTO instead of plain
     * ids.
     */
    Page<Facture> findAllFacturesByCreateDateBetween(
            String structureId,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            String search,
            List<String> clientIds,
            List<String> statuses,
            List<String> modePaiementIds,
            List<String> categorieIds,
            List<String> tagIds,
            List<TypeFilterOptionDTO> types,
            Pageable pageable
    );

    Page<Facture> findAllDeletedFacturesByCreateDateBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, String search, Pageable pageable);

    /**
     * Returns only invoices in the date range that are not fully paid.
     */
    Page<Facture> findAllFacturesByCreateDateBetweenAndPasToutPaye(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable);

    Page<Facture> findAllFacturesByCreateDateBetweenAndStatus(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, FactureStatus status, Pageable pageable);

    /**
     * Filters on the delivery date, not on the creation date.
     */
    Page<Facture> findAllFacturesByDateDeLivraisonBetween(String structureId, OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable);

    /**
     * Marks the invoice as delivered and returns the updated invoice.
     */
    Facture updateFactureLivre(String factureId);

    List<Equipement> findFactureEquipements(String factureId);
    
    /**
     * Adds the given equipements as lines of the invoice and returns the link rows created.
     */
    List<FactureEquipement> insertFactureEquipements(String factureId, List<Equipement> equipements);

    /**
     * Récupère les statistiques des produits dans un intervalle de date donné,
     * calculées à partir des factures.
     *
     * @param structureId L'ID de la structure
     * @param search Terme de recherche
     * @param startDate Date de début (optionnelle)
     * @param endDate Date de fin (optionnelle)
     * @param categorieId L'ID de la catégorie
     * @param actif Filtre sur l'état actif
     * @param pageable Informations de pagination
     * @return Page des statistiques des produits
     */
    Page<ProduitStats> findAllProduitStats(String structureId, String search, OffsetDateTime startDate, OffsetDateTime endDate, String categorieId, Boolean actif, Pageable pageable);

    /**
     * Prépare les informations nécessaires pour le popup de nouveau paiement.
     * 
     * @param id L'ID de la facture
     * @param structureId L'ID de la structure
     * @return NouveauPayementDTO contenant le restantAPayer et totalFacture
     */
    NouveauPayementDTO getNouveauPayementData(String id, String structureId);

    /**
     * Anti-date une facture en recalculant le documentNumber basé sur la nouvelle date de création.
     * La numérotation est continue : on recalcule le numéro selon la position chronologique
     * de la facture parmi toutes les factures de la structure.
     * 
     * @param factureId L'ID de la facture à anti-dater
     * @param nouvelleDate La nouvelle date de création souhaitée
     * @param structureId L'ID de la structure
     * @return La facture mise à jour avec le nouveau documentNumber
     */
    Facture antidaterFacture(String factureId, OffsetDateTime nouvelleDate, String structureId);

}
