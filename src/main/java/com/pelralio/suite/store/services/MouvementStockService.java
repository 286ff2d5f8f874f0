/*
 * Declares the stock-movement contract around Equipement stock: CRUD on MouvementStock, one insert
 * method per movement reason (sale, facture removal, destockage, avarie, restockage, transfer to
 * one or several structures, product return, péremption, product creation), reversal through the
 * regressement overloads and rebon, and paged queries filtered by movement type, raison type,
 * structure and a date window. Detail lines arrive as MouvementDetails, as HistoriqueApprovDetails
 * for destockage and restockage, or as MouvementDetailsTransfer for transfers. Seven of the bulk
 * insert methods return a List of Equipement, while the two facture-related ones return a boolean.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.dto.MouvementDetailsTransfer;
import com.pelralio.suite.store.dto.MouvementStockRequest;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.HistoriqueApprovDetails;
import com.pelralio.suite.store.models.InventaireStats;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;

public interface MouvementStockService {

    MouvementStock createMouvementStock(MouvementStock mouvementStock);

    /**
     * Receives a movement and its Equipement together, so it can only be called once both objects
     * exist.
     */
    void createHistoriqueApprovisionnementCreationProduit(MouvementStock mouvementStock, Equipement equipement);

    MouvementStock updateMouvementStock(MouvementStock mouvementStock);

    void deleteMouvementStock(String mouvementStockId);

    /**
     * Overload of the id-only delete that also receives the equipement id.
     */
    void deleteMouvementStock(String mouvementStockId, String equipementId);

    Optional<MouvementStock> getMouvementStockById(String mouvementStockId);

    List<MouvementStock> getAllMouvementStocksByEquipementId(String equipementId);

    List<MouvementStock> getAllMouvementStocksByStructureId(String structureId);

    /**
     * Three regressement overloads exist: by equipement id, by equipement id with a rembourser
     * flag, and by vente id with a list of equipement ids plus the flag.
     */
    void regressement(String equipementId);

    void regressement(String equipementId, boolean rembourser);

    MouvementStock ajoutStock(MouvementStockRequest request);

    /**
     * Returns a boolean rather than the movements or equipements, so the caller only gets an
     * outcome flag back.
     */
    boolean insertMouvementStockVente(boolean isDuplication, String factureId,
                                      String userId,
                                      String userName,
                                      List<MouvementDetails> details);

    /**
     * Facture-side counterpart of insertMouvementStockVente, taking the same user and detail
     * parameters without isDuplication.
     */
    boolean deleteMouvementFacture(String factureId,
                                   String userId,
                                   String userName,
                                   List<MouvementDetails> details);

    /**
     * The parameter spelled distription is used as it stands here and in the avarie and restockage
     * methods; destockage and restockage take HistoriqueApprovDetails while avarie takes
     * MouvementDetails.
     */
    List<Equipement> insertMouvementStockDestockage(String userId,
                                                        String userName,
                                                        String distription,
                                                        List<HistoriqueApprovDetails> details);

    List<Equipement> insertMouvementStockAvarie(String userId,
                                                    String userName,
                                                    String distription,
                                                    List<MouvementDetails> details);

    List<Equipement> insertMouvementStockRestockage(String userId,
                                                        String userName,
                                                        String distription,
                                                        List<HistoriqueApprovDetails> details);

    /**
     * Takes a source and a single target structure id; the multi-structure variant below takes a
     * list of target ids with the same detail type.
     */
    List<Equipement> insertMouvementStockTransfert(String sourceStructureId,
                                                        String targetStructureId,
                                                        String userId,
                                                        String userName,
                                                        List<MouvementDetailsTransfer> details);

    List<Equipement> insertMouvementStockTransfertMultipleStructure(String sourceStructureId,
                                                                          List<String> targetStructuresId,
                                                                          String userId,
                                                                          String userName,
                                                                          List<MouvementDetailsTransfer> details);
    /**
     * Unlike the sale and avarie calls, the product-return and péremption inserts take an explicit
     * structureId.
     */
    List<Equipement> insertMouvementStockRetourProduit(String structureId,
                                                        String userId,
                                                        String userName,
                                                        List<MouvementDetails> details);

    List<Equipement> insertMouvementStockPeremption(String structureId, String userId, String userName, List<MouvementDetails> details);

    /**
     * Takes one MouvementDetails instead of a list, with both a structureId and a
     * structureIdSource, and returns a single MouvementStock.
     */
    MouvementStock insertMouvementStockCreationProduit(String structureId, String structureIdSource, String userName, MouvementDetails details);

    void regressement(String venteId, List<String> equipementIds, boolean rembourser);

    /**
     * Works from an existing movement id within a structure; restockTiming is a free String, so
     * the accepted values are set by the implementation.
     */
    MouvementStock rebon(String mouvementStockId, String structureId, String userName, String restockTiming);
    
    Optional<MouvementStock> findMouvementStockById(String id, String equipementId);

    /**
     * Returns at most one movement for an equipement, whereas getAllMouvementStocksByEquipementId
     * returns the full list.
     */
    Optional<MouvementStock> findMouvementStockByEquipementId(String equipementId, String structureId);

    /**
     * Paged queries here take raw page and size ints, a sortBy column name, an ascending flag that
     * is a boxed Boolean and may therefore be null, and a start and end date.
     */
    Page<MouvementStock> findMouvementStockByMouvementRaisonType(MouvementStockRaisonType type, String structureId, int page, int size, String sortBy, Boolean ascending, OffsetDateTime startDate, OffsetDateTime endDate);

    /**
     * Adds a search term and category, marque, fournisseur and tag id lists on top of a list of
     * raison types.
     */
    Page<MouvementStock> findMouvementStockByMouvementRaisonTypeList(List<MouvementStockRaisonType> types, String structureId, int page, int size, String sortBy, Boolean ascending, String search, OffsetDateTime startDate, OffsetDateTime endDate, List<String> categorieIds, List<String> marqueIds, List<String> fournisseurIds, List<String> tagIds);

    Page<MouvementStock> findMouvementStockByMouvementType(MouvementStockType type, String structureId, int page, int size, String sortBy, Boolean ascending, OffsetDateTime startDate, OffsetDateTime endDate);

    Page<MouvementStock> findMouvementStockByMouvementTypeAndMouvementRaisonType(MouvementStockType type, MouvementStockRaisonType raisonType, String structureId, int page, int size, String sortBy, Boolean ascending, OffsetDateTime startDate, OffsetDateTime endDate);

    Page<MouvementStock> findMouvementStockByStructureId(String structureId, int page, int size, String sortBy, Boolean ascending, OffsetDateTime startDate, OffsetDateTime endDate);

    /**
     * Returns InventaireStats rather than movements, with the same paging, sort and filter
     * parameters minus tag ids and with the date window placed first.
     */
    Page<InventaireStats> findAllInventaireStats(OffsetDateTime startDate, OffsetDateTime endDate, String structureId, int page, int size, String sortBy, Boolean ascending, String search, List<String> categorieIds, List<String> marqueIds, List<String> fournisseurIds);
}
