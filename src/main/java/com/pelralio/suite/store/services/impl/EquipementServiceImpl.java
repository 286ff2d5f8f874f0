/*
 * Implements the catalogue service for products, services and forfaits of a structure: creating,
 * updating, soft-deleting and listing Equipement rows, and resetting or clearing their stock.
 * Writes go through EquipementRepository. HistoriquePrixService then records the price pair, and
 * for stocked creations and resets MouvementStockService records a stock movement. Sale prices and
 * margins are converted by PricingFormulaService with the structure TVA read from
 * StructureService, so margin resolution must run before validation and save. Listings build
 * native PostgreSQL queries through the EntityManager, each page query paired with a count query
 * that repeats its filters and parameter bindings.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.EquipementPeremptionRowDto;
import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.models.Category;
import com.pelralio.suite.store.models.CustomPrise;
import com.pelralio.suite.store.models.DepartementStructureid;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Fourniseur;
import com.pelralio.suite.store.models.HistoriqueApprovDetails;
import com.pelralio.suite.store.models.HistoriquePrix;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.CategoryType;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.models.enums.PeremptionStatusFilter;
import com.pelralio.suite.store.repositories.CategoryRepository;
import com.pelralio.suite.store.repositories.DepartementStructureidRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.FourniseurRepository;
import com.pelralio.suite.store.services.CustomPriseService;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.HistoriquePrixService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.PricingFormulaService;
import com.pelralio.suite.store.services.ProduitForfaitsService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.sql.PeremptionSqlFragments;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton whose collaborators are all field-injected; it keeps no per-request state, so
 * every method works only from its arguments and the injected repositories and services.
 */
@Slf4j
@Service
public class EquipementServiceImpl implements EquipementService {

    /**
     * Main store for Equipement rows; the update, delete and link paths look rows up through
     * findByIdAndDeleteAtIsNull, so rows whose deleteAt is set are treated as absent there.
     */
    @Autowired
    private EquipementRepository equipementRepository;
    
    @Autowired
    @Lazy
    private MouvementStockService mouvementStockService;
    
    /**
     * Owns the produit_forfaits composition rows. Forfait creation writes them in one batch,
     * update deletes and rewrites them, deleting a component removes its rows, and the hydrate
     * methods read them back.
     */
    @Autowired
    private ProduitForfaitsService produitForfaitsService;
    
    /**
     * Target of createPrixHistory; each row pairs the current purchase and TTC sale prices with
     * the previous ones.
     */
    @Autowired
    private HistoriquePrixService historiquePrixService;

    /**
     * Package-private like the next field; supplies the custom price lists attached by
     * getEquipementById and hydrateCustomPrise.
     */
    @Autowired
    CustomPriseService customPriseService;

    /**
     * Links users to departments; read only by resolveUserDepartementFilter to decide which
     * departement_list values a user may see.
     */
    @Autowired
    DepartementStructureidRepository departementStructureidRepository;

    /**
     * Holds both categories and units as Category rows told apart by CategoryType.
     * resolveCategoryAndUnitIds finds or creates them, and hydrateCategoryAndFournisseurNames
     * reads their titles.
     */
    @Autowired
    private CategoryRepository categoryRepository;

    /**
     * Read in one batch by hydrateCategoryAndFournisseurNames to attach supplier records to listed
     * equipment.
     */
    @Autowired
    private FourniseurRepository fourniseurRepository;

    /**
     * Only source of the TVA percentage; getStructureTvaPercent falls back to 0 when the structure
     * or its rate is absent.
     */
    @Autowired
    private StructureService structureService;

    /**
     * Used for every TTC sale price and for every margin derived from a TTC sale price;
     * enrichForfaitFromCompositionLines computes its forfait margin without it.
     */
    @Autowired
    private PricingFormulaService pricingFormulaService;

    /**
     * Container-managed persistence context used to run the native SQL listings and the expiry
     * lookups on historique_approv.
     */
    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Validates first, then normalizes, so validateEquipement sees the raw name; it checks the
     * name trimmed, so a name of only spaces is rejected before the uppercase step. Not
     * transactional itself: called from createEquipementWithMouvementStock it runs inside that
     * method's transaction as a plain internal call. Stamps both timestamps with the current time
     * and saves, writing no price history or stock movement.
     */
    @Override
    public Equipement createEquipement(Equipement equipement) {
        // A null argument is rejected here because validateEquipement would otherwise dereference
        // it.
        if (equipement == null) {
            throw new IllegalArgumentException("Les informations du produit sont requises");
        }
        
        // Validation des champs obligatoires
        validateEquipement(equipement);
        
        // Normalisation du nom
        if (equipement.getName() != null) {
            // Names are stored trimmed and uppercased, so " café " becomes "CAFÉ"; toUpperCase
            // without a locale uses the JVM default locale.
            equipement.setName(equipement.getName().trim().toUpperCase());
        }
        // When no sourceId is given it takes the entity's own id if the caller set one, otherwise
        // the empty string, so the stored value is never null.
        if (equipement.getSourceId() == null || equipement.getSourceId().isEmpty()) {
            equipement.setSourceId(equipement.getId() != null ? equipement.getId() : "");
        }
        // Définir les dates de création et mise à jour
        equipement.setCreateAt(OffsetDateTime.now());
        equipement.setUpdateAt(OffsetDateTime.now());
        // Sauvegarder l'équipement
        Equipement createdEquipement = equipementRepository.save(equipement);

        return createdEquipement;
    }

    /**
     * Passes structureId first to the repository, so the argument order differs from this
     * method's; null arguments go to the repository unchecked.
     */
    @Override
    public Optional<Equipement> findByName(String name, String structureId) {
        return equipementRepository.findByStructureIdAndNameIgnoreCase(structureId, name);
    }

    @Override
    @Retryable(
        value = { CannotAcquireLockException.class, DeadlockLoserDataAccessException.class },
        maxAttempts = 3,
        backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public Equipement createEquipementWithMouvementStock(Equipement equipement, String employerId) {
    	if (equipement == null) {
            throw new IllegalArgumentException("Les informations du produit sont requises");
        }
        // Checked up front because both the opening stock movement and the price history carry
        // this employee id.
        if (employerId == null || employerId.isEmpty()) {
            throw new IllegalArgumentException("L'employé est requis pour créer le mouvement de stock");
        }
        if (equipement.getPerimeAt() != null) {
            // A blank lot with an expiry date becomes "LOT-" followed by the two-digit year, month
            // and day of that date; a non-blank lot is only trimmed.
            equipement.setNumeroDeLot(resolveLotNumber(equipement.getNumeroDeLot(), equipement.getPerimeAt()));
        }
        // Récupérer/Creer les categorie de l'equipement
        resolveCategoryAndUnitIds(equipement);
        // Must run before createEquipement. When costumPrix is given, the margin is derived from
        // it and that derived value is what validateEquipement checks for null and negativity;
        // without costumPrix the caller's margin is kept and must already be present.
        applyMarginFromSalePriceTtc(equipement);

        // Créer l'équipement
        Equipement createdEquipement = createEquipement(equipement);
        // Written right after the save so the history row carries the generated id, with 0.0 as
        // both previous prices.
        createPrixHistorySnapshot(createdEquipement, employerId);
        // Vérifier que l'équipement a été créé avec succès
        if (createdEquipement.getId() == null || createdEquipement.getId().isEmpty()) {
            // Guards the movement below, which needs this id as its equipementId.
            throw new IllegalStateException("Une erreur est survenue lors de la création du produit. Veuillez réessayer.");
        }
        
        // Créer le mouvement de stock automatique
        MouvementStock mouvementStock = new MouvementStock();
        mouvementStock.setApiObjetId(createdEquipement.getApiObjetId());
        mouvementStock.setStructureId(createdEquipement.getStructureId());
        mouvementStock.setEquipementId(createdEquipement.getId());
        mouvementStock.setEmployerId(employerId);
        mouvementStock.setMouvementRaisonType(MouvementStockRaisonType.creationProduit);
        mouvementStock.setMouvementType(MouvementStockType.AJOUT);
        // The opening stock equals qteRestante at creation; a null quantity yields a movement of 0
        // rather than no movement.
        mouvementStock.setQuantite(createdEquipement.getQteRestante() != null ? createdEquipement.getQteRestante() : 0.0);
        // Movement fields that might be null are defaulted: the type to PRODUIT, and the lot and
        // the reference (taken from the barcode) to the empty string.
        mouvementStock.setEquipementType(createdEquipement.getEquipementType() != null ? createdEquipement.getEquipementType() : EquipementType.PRODUIT);
        mouvementStock.setNumeroDeLot(createdEquipement.getNumeroDeLot() != null ? createdEquipement.getNumeroDeLot() : "");
        mouvementStock.setReference(createdEquipement.getCodeBar() != null ? createdEquipement.getCodeBar() : "");
        
        // Calculer les prix
        Double prixAchat = createdEquipement.getPrix() != null ? createdEquipement.getPrix() : 0.0;
        Double margeProduit = createdEquipement.getMargeProduit() != null ? createdEquipement.getMargeProduit() : 0.0;
        // The movement's sale price is recomputed as TTC from purchase price, margin and structure
        // TVA through getProduitPrise, not copied from costumPrix.
        Double prixVente = getProduitPrise(createdEquipement);

        mouvementStock.setPrixAchat(prixAchat);
        mouvementStock.setMargeProduit(margeProduit);
        mouvementStock.setPrixVente(prixVente);
        mouvementStock.setMotif("");
        mouvementStock.setCreateAt(OffsetDateTime.now());
        mouvementStock.setUpdateAt(OffsetDateTime.now());
        
        // Sauvegarder le mouvement de stock
        MouvementStock savedMovement = mouvementStockService.createMouvementStock(mouvementStock);
        mouvementStockService.createHistoriqueApprovisionnementCreationProduit(savedMovement, createdEquipement);
        return createdEquipement;
    }

    /**
     * Import / création produit sans déduplication, avec le mouvement de stock de création.
     */
    @Override
    @Retryable(
        value = { CannotAcquireLockException.class, DeadlockLoserDataAccessException.class },
        maxAttempts = 3,
        backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public Equipement insertProduit(Equipement equipement, String employerId) {
        // Unlike createEquipementWithMouvementStock, this path skips validateEquipement,
        // resolveCategoryAndUnitIds and the createAt/updateAt stamps, and saves straight through
        // the repository, so a null price or margin can be stored as given. It still normalizes
        // the name and sourceId, defaults the type, derives lot and margin, writes the creation
        // price history, and records the same AJOUT creationProduit movement and approvisionnement
        // history.
        if (equipement == null) {
            throw new IllegalArgumentException("Les informations du produit sont requises");
        }
        if (employerId == null || employerId.isEmpty()) {
            throw new IllegalArgumentException("L'employé est requis pour créer le mouvement de stock");
        }
        if (equipement.getName() != null) {
            equipement.setName(equipement.getName().trim().toUpperCase());
        }
        if (equipement.getSourceId() == null || equipement.getSourceId().isEmpty()) {
            equipement.setSourceId(equipement.getId() != null ? equipement.getId() : "");
        }
        // Defaulted before the save so the stored row, not only the movement, carries PRODUIT when
        // no type is given.
        if (equipement.getEquipementType() == null) {
            equipement.setEquipementType(EquipementType.PRODUIT);
        }
        if (equipement.getPerimeAt() != null) {
            equipement.setNumeroDeLot(resolveLotNumber(equipement.getNumeroDeLot(), equipement.getPerimeAt()));
        }
        // Runs before the save so a given costumPrix fixes the stored margin; a null prix counts
        // as 0 in that computation.
        applyMarginFromSalePriceTtc(equipement);

        Equipement createdEquipement = equipementRepository.save(equipement);
        createPrixHistorySnapshot(createdEquipement, employerId);

        if (createdEquipement.getId() == null || createdEquipement.getId().isEmpty()) {
            throw new IllegalStateException("Une erreur est survenue lors de la création du produit. Veuillez réessayer.");
        }

        MouvementStock mouvementStock = new MouvementStock();
        mouvementStock.setApiObjetId(createdEquipement.getApiObjetId());
        mouvementStock.setStructureId(createdEquipement.getStructureId());
        mouvementStock.setEquipementId(createdEquipement.getId());
        mouvementStock.setEmployerId(employerId);
        mouvementStock.setMouvementRaisonType(MouvementStockRaisonType.creationProduit);
        mouvementStock.setMouvementType(MouvementStockType.AJOUT);
        mouvementStock.setQuantite(createdEquipement.getQteRestante() != null ? createdEquipement.getQteRestante() : 0.0);
        mouvementStock.setEquipementType(createdEquipement.getEquipementType() != null ? createdEquipement.getEquipementType() : EquipementType.PRODUIT);
        mouvementStock.setNumeroDeLot(createdEquipement.getNumeroDeLot() != null ? createdEquipement.getNumeroDeLot() : "");
        mouvementStock.setReference(createdEquipement.getCodeBar() != null ? createdEquipement.getCodeBar() : "");

        Double prixAchat = createdEquipement.getPrix() != null ? createdEquipement.getPrix() : 0.0;
        Double margeProduit = createdEquipement.getMargeProduit() != null ? createdEquipement.getMargeProduit() : 0.0;
        Double prixVente = getProduitPrise(createdEquipement);

        mouvementStock.setPrixAchat(prixAchat);
        mouvementStock.setMargeProduit(margeProduit);
        mouvementStock.setPrixVente(prixVente);
        mouvementStock.setMotif("");
        mouvementStock.setCreateAt(OffsetDateTime.now());
        mouvementStock.setUpdateAt(OffsetDateTime.now());

        MouvementStock savedMovement = mouvementStockService.createMouvementStock(mouvementStock);
        mouvementStockService.createHistoriqueApprovisionnementCreationProduit(savedMovement, createdEquipement);

        return createdEquipement;
    }

    /**
     * Returns, by priority: the trimmed existing lot when it has any non-space text; the trimmed
     * lot or "" when there is no date, so "   " becomes ""; otherwise "LOT-" plus the date
     * formatted yyMMdd in the date's own offset, not converted to UTC. The callers shown pass only
     * a non-null date, so they reach either the first or the last branch.
     */
    private static String resolveLotNumber(String existingLot, OffsetDateTime perimeAt) {
        if (existingLot != null && !existingLot.trim().isEmpty()) {
            return existingLot.trim();
        }
        if (perimeAt == null) {
            return existingLot == null ? "" : existingLot.trim();
        }
        return "LOT-" + perimeAt.format(DateTimeFormatter.ofPattern("yyMMdd"));
    }

    /**
     * Crée une prestation / service : {@code equipementType} forcé à SERVICE.
     */
    @Override
    @Transactional
    public Equipement createService(Equipement equipement, String employerId) {
        // Order: type, name and sourceId normalization, margin from costumPrix, then validation,
        // category and unit resolution, save and price history. Only plain @Transactional is
        // declared, so Spring's default rollback applies to runtime exceptions only, and there is
        // no retry. employerId is not checked and is stored as given in the history row. No stock
        // movement is created for a service.
        if (equipement == null) {
            throw new IllegalArgumentException("Les informations du service sont requises");
        }
        // The caller's type is overwritten. resolveCategoryAndUnitIds picks the SERVICE category
        // type from a null qteRestante, not from this field, so a service sent with a quantity
        // gets a PRODUIT category.
        equipement.setEquipementType(EquipementType.SERVICE);
        // Normalisation du nom
        if (equipement.getName() != null) {
            equipement.setName(equipement.getName().trim().toUpperCase());
        }
        if (equipement.getSourceId() == null || equipement.getSourceId().isEmpty()) {
            equipement.setSourceId(equipement.getId() != null ? equipement.getId() : "");
        }
        applyMarginFromSalePriceTtc(equipement);

        // Validation follows the margin step so that a margin derived from costumPrix satisfies
        // the required-margin rule.
        validateEquipement(equipement);
        resolveCategoryAndUnitIds(equipement);
        Equipement createdService = equipementRepository.save(equipement);
        createPrixHistorySnapshot(createdService, employerId);
        return createdService;
    }

    /**
     * Crée un forfait, recalcule ses prix à partir des lignes de composition (produits/services et quantités)
     * et enregistre ces lignes dans {@code produit_forfaits}.
     */
    @Override
    @Retryable(
        value = { CannotAcquireLockException.class, DeadlockLoserDataAccessException.class },
        maxAttempts = 3,
        backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public Equipement createForfait(Equipement forfait, List<Equipement> equipements, String employerId) {
        // Checks identity, forces FORFAITS, then lets enrichForfaitFromCompositionLines replace
        // purchase price, sale price and margin from the lines before validation, so
        // validateEquipement sees the computed prices. Each line is then read again from the
        // database and copied into a ProduitForfaits row.
        if (forfait == null) {
            throw new IllegalArgumentException("Les informations du forfait sont requises");
        }
        // isBlank, unlike the isEmpty checks elsewhere, also rejects an id made only of spaces.
        if (employerId == null || employerId.isBlank()) {
            throw new IllegalArgumentException("L'identifiant de l'employé est requis pour l'historique des prix");
        }
        forfait.setEquipementType(EquipementType.FORFAITS);
        if (forfait.getName() != null) {
            forfait.setName(forfait.getName().trim().toUpperCase());
        }
        if (forfait.getSourceId() == null || forfait.getSourceId().isEmpty()) {
            forfait.setSourceId(forfait.getId() != null ? forfait.getId() : "");
        }

        //Recalculer les prix
        forfait = enrichForfaitFromCompositionLines(forfait, equipements);

        validateEquipement(forfait);
        Equipement createdForfait = equipementRepository.save(forfait);
        createPrixHistorySnapshot(createdForfait, employerId);

        if (createdForfait.getId() == null || createdForfait.getId().isEmpty()) {
            throw new IllegalStateException("Une erreur est survenue lors de la création du forfait. Veuillez réessayer.");
        }

        // Enrichment has already rejected a null or empty list, so this block runs whenever
        // execution reaches it.
        if (equipements != null && !equipements.isEmpty()) {
            List<ProduitForfaits> produitForfaitsList = new ArrayList<>();
            for (Equipement equipement : equipements) {
                Equipement dbComp = equipementRepository.findByIdAndDeleteAtIsNull(equipement.getId())
                        .orElseThrow(() -> new IllegalStateException("Équipement composition introuvable: " + equipement.getId()));

                // The stored component, not the submitted line, supplies name, codes, description,
                // category, unit, purchase price, media, alert level, delivered count, type and
                // structure; missing text becomes "" and missing numbers 0.
                ProduitForfaits produitForfaits = new ProduitForfaits();
                produitForfaits.setEquipementId(equipement.getId() != null ? equipement.getId() : "");
                produitForfaits.setForfaitId(createdForfait.getId());
                produitForfaits.setApiObjetId(createdForfait.getApiObjetId());
                produitForfaits.setName(dbComp.getName() != null ? dbComp.getName() : "");
                produitForfaits.setCodeBar(dbComp.getCodeBar() != null ? dbComp.getCodeBar() : "");
                produitForfaits.setCodeNPIU(dbComp.getCodeNPIU() != null ? dbComp.getCodeNPIU() : "");
                produitForfaits.setDescription(dbComp.getDescription() != null ? dbComp.getDescription() : "");
                produitForfaits.setCategory(dbComp.getCategory() != null ? dbComp.getCategory() : "");
                produitForfaits.setUnite(dbComp.getUnite() != null ? dbComp.getUnite() : "");
                produitForfaits.setPrix(dbComp.getPrix() != null ? dbComp.getPrix() : 0.0);
                // Unit sale price and quantity come from the submitted line, the same values
                // enrichment summed into the forfait totals.
                produitForfaits.setCostumPrix(equipement.getCostumPrix() != null ? equipement.getCostumPrix() : 0.0);
                produitForfaits.setUrlMedia(dbComp.getUrlMedia() != null ? dbComp.getUrlMedia() : "");
                produitForfaits.setQteSelectionne(equipement.getQteSelectionne() != null ? equipement.getQteSelectionne() : 0.0);
                produitForfaits.setQteAlertStock(dbComp.getQteAlertStock() != null ? dbComp.getQteAlertStock() : 0.0);
                produitForfaits.setNombreLivree(dbComp.getNombreLivree() != null ? dbComp.getNombreLivree() : 0.0);
                produitForfaits.setEquipementType(dbComp.getEquipementType() != null ? dbComp.getEquipementType() : EquipementType.PRODUIT);
                produitForfaits.setStructureId(dbComp.getStructureId());
                produitForfaitsList.add(produitForfaits);

            }
            // All rows are handed over in one call after every component has been resolved, so a
            // missing component stops the method before any row is written.
            produitForfaitsService.createProduitForfaitsList(produitForfaitsList);
        }

        return createdForfait;
    }

    /**
     * Met à jour un forfait existant et remplace la composition dans {@code produit_forfaits}.
     */
    @Override
    @Retryable(
        value = { CannotAcquireLockException.class, DeadlockLoserDataAccessException.class },
        maxAttempts = 3,
        backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public Equipement updateForfait(Equipement forfait, List<Equipement> equipements, String employerId) {
        // Loads the live forfait, captures its old prices, copies the editable fields from the
        // request, recomputes prices from the lines and saves. It then deletes and rewrites the
        // composition rows, and writes a price history row only when purchase price or margin
        // moved. qteRestante, qteAlertStock and the category, guarantee and unit ids are left as
        // stored.
        if (forfait == null || forfait.getId() == null || forfait.getId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du forfait est requis pour la mise à jour");
        }

        Equipement existingForfait = equipementRepository.findByIdAndDeleteAtIsNull(forfait.getId())
                .orElseThrow(() -> new EntityNotFoundException("Forfait introuvable avec l'identifiant: " + forfait.getId()));

        // Captured before any setter runs; the old sale price is recomputed with the TVA in force
        // at this call.
        Double ancienPrixAchat = existingForfait.getPrix();
        Double ancienOrixVente = getProduitPrise(existingForfait);
        Double ancienMarge     = existingForfait.getMargeProduit();


        // Checked after loading, so an existing non-forfait id is rejected with
        // IllegalArgumentException instead of being turned into a forfait.
        if (existingForfait.getEquipementType() != EquipementType.FORFAITS) {
            throw new IllegalArgumentException("L'équipement avec l'identifiant " + forfait.getId() + " n'est pas un forfait");
        }
        if (forfait.getName() != null) {
            forfait.setName(forfait.getName().trim().toUpperCase());
        }

        // Sets the type on the request object only; the stored entity already has FORFAITS after
        // the check above.
        forfait.setEquipementType(EquipementType.FORFAITS);

        existingForfait.setName(forfait.getName());
        existingForfait.setTrockName(forfait.getTrockName());
        existingForfait.setSubCategory(forfait.getSubCategory());
        existingForfait.setCodeBar(forfait.getCodeBar());
        existingForfait.setCodeNPIU(forfait.getCodeNPIU());
        existingForfait.setNumeroDeLot(forfait.getNumeroDeLot());
        existingForfait.setDescription(forfait.getDescription());
        existingForfait.setCategory(forfait.getCategory());
        existingForfait.setGaranty(forfait.getGaranty());
        existingForfait.setUnite(forfait.getUnite());

        // The enrichment step below overwrites prix, costumPrix and margeProduit, so only the
        // promotion price, discount and promotion dates survive from the request.
        existingForfait.setPrix(forfait.getPrix());
        existingForfait.setPrixPromotion(forfait.getPrixPromotion());
        existingForfait.setCostumPrix(forfait.getCostumPrix());
        existingForfait.setRemisePrix(forfait.getRemisePrix());
        existingForfait.setDebutPromotion(forfait.getDebutPromotion());
        existingForfait.setFinPromotion(forfait.getFinPromotion());
        existingForfait.setMargeProduit(forfait.getMargeProduit());


        existingForfait.setAvailableOnWeb(forfait.getAvailableOnWeb());
        existingForfait.setNombreLivree(forfait.getNombreLivree());
        existingForfait.setPriority(forfait.getPriority());
        existingForfait.setUrlMedia(forfait.getUrlMedia());
        existingForfait.setServiceRangeType(forfait.getServiceRangeType());
        existingForfait.setDepartementList(forfait.getDepartementList());
        existingForfait.setAlertPeremption(forfait.getAlertPeremption());
        existingForfait.setPerimeAt(forfait.getPerimeAt());
        // Cleared before the save; the request's list is put back onto the returned object only at
        // the end, after the composition and history writes.
        existingForfait.setCustomPrises(null);
        // Recalculer les prix
        existingForfait = enrichForfaitFromCompositionLines(existingForfait, equipements);


        // Compares old and recomputed purchase price and margin; the TTC sale price is not
        // compared, and a null old value against a computed one counts as a change.
        boolean priceChanged = !java.util.Objects.equals(ancienPrixAchat, existingForfait.getPrix())
                || !java.util.Objects.equals(ancienMarge, existingForfait.getMargeProduit());

        Equipement updatedForfait = equipementRepository.save(existingForfait);
        // Existing composition rows are removed after the save and the new set inserted, so the
        // request's list fully replaces the old composition.
        produitForfaitsService.deleteProduitForfaitsByForfaitId(updatedForfait.getId());

        // equipements is non-null and non-empty here, since the enrichment step throws otherwise.
        if (!equipements.isEmpty()) {
            List<ProduitForfaits> produitForfaitsList = new ArrayList<>();
            for (Equipement equipement : equipements) {

                Equipement dbComp = equipementRepository.findByIdAndDeleteAtIsNull(equipement.getId())
                        .orElseThrow(() -> new IllegalStateException("Équipement composition introuvable: " + equipement.getId()));

                ProduitForfaits produitForfaits = new ProduitForfaits();
                produitForfaits.setEquipementId(equipement.getId() != null ? equipement.getId() : "");
                produitForfaits.setForfaitId(updatedForfait.getId());
                produitForfaits.setApiObjetId(updatedForfait.getApiObjetId());
                produitForfaits.setName(dbComp.getName() != null ? dbComp.getName() : "");
                produitForfaits.setCodeBar(dbComp.getCodeBar() != null ? dbComp.getCodeBar() : "");
                produitForfaits.setCodeNPIU(dbComp.getCodeNPIU() != null ? dbComp.getCodeNPIU() : "");
                produitForfaits.setDescription(dbComp.getDescription() != null ? dbComp.getDescription() : "");
                produitForfaits.setCategory(dbComp.getCategory() != null ? dbComp.getCategory() : "");
                produitForfaits.setUnite(dbComp.getUnite() != null ? dbComp.getUnite() : "");
                produitForfaits.setPrix(dbComp.getPrix() != null ? dbComp.getPrix() : 0.0);
                produitForfaits.setCostumPrix(equipement.getCostumPrix() != null ? equipement.getCostumPrix() : 0.0);
                produitForfaits.setUrlMedia(dbComp.getUrlMedia() != null ? dbComp.getUrlMedia() : "");
                produitForfaits.setQteSelectionne(equipement.getQteSelectionne() != null ? equipement.getQteSelectionne() : 0.0);
                produitForfaits.setQteAlertStock(dbComp.getQteAlertStock() != null ? dbComp.getQteAlertStock() : 0.0);
                produitForfaits.setNombreLivree(dbComp.getNombreLivree() != null ? dbComp.getNombreLivree() : 0.0);
                produitForfaits.setEquipementType(dbComp.getEquipementType() != null ? dbComp.getEquipementType() : EquipementType.PRODUIT);
                produitForfaits.setStructureId(dbComp.getStructureId());
                produitForfaitsList.add(produitForfaits);
            }

            produitForfaitsService.createProduitForfaitsList(produitForfaitsList);
        }

        if (priceChanged) {
            // Passes the sale price captured before the edit as the previous TTC price; the new
            // one is recomputed inside createPrixHistory.
            createPrixHistory(updatedForfait, employerId, ancienPrixAchat, ancienOrixVente);
        }

        updatedForfait.setCustomPrises(forfait.getCustomPrises());
        return updatedForfait;
    }


    /**
     * Returns the TTC sale price for the entity's current purchase price and margin under its
     * structure's TVA, each missing input counted as 0. Each invocation calls StructureService
     * once, so loops that price items one by one do one structure lookup per item.
     */
    private double getProduitPrise(Equipement equipement) {
        // Prix et marge absents comptent pour 0
        double prix           = equipement.getPrix()          != null ? equipement.getPrix()          : 0.0;
        double marge          = equipement.getMargeProduit()  != null ? equipement.getMargeProduit()  : 0.0;
        double tva            = getStructureTvaPercent(equipement.getStructureId());
        return pricingFormulaService.computeSalePriceTtc(prix, marge, tva);
    }

    /**
     * Gives 0.0 for a null or blank id, an unknown structure, or a structure whose getTva returns
     * null, since Optional.map turns a null result into an empty Optional.
     */
    private double getStructureTvaPercent(String structureId) {
        if (structureId == null || structureId.isBlank()) {
            return 0.0;
        }
        return structureService.getStructureById(structureId)
                .map(Structure::getTva)
                .orElse(0.0);
    }

    /**
     * Quand un prix de vente TTC ({@code costumPrix}) est fourni, la marge est
     * recalculée à partir de la formule configurée dans {@link PricingFormulaService}.
     * Si {@code costumPrix} est absent, la marge saisie est conservée.
     */
    @Override
    public void applyMarginFromSalePriceTtc(Equipement equipement) {
        if (equipement == null) {
            return;
        }
        if (equipement.getCostumPrix() == null) {
            return;
        }
        // A missing purchase price counts as 0 for the computation while the entity's prix stays
        // null; the TVA is that of the entity's own structure, or 0 when it has none.
        double purchasePrice = equipement.getPrix() != null ? equipement.getPrix() : 0.0;
        double salePriceTtc = equipement.getCostumPrix();
        double tva = getStructureTvaPercent(equipement.getStructureId());
        double margin = pricingFormulaService.computeMarginPercent(purchasePrice, salePriceTtc, tva);
        equipement.setMargeProduit(margin);
    }

    /**
     * True when either pair differs under Objects.equals, which treats two nulls as equal and a
     * null against a value as a change. For example, price 10.0 to 10.0 with margin 25.0 to null
     * returns true. The TTC sale price plays no part.
     */
    private boolean hasPriceChanged(Double ancienPrixAchat,
                                    Double ancienMarge,
                                    Double nouveauPrixAchat,
                                    Double nouvelleMarge) {
        return !Objects.equals(ancienPrixAchat, nouveauPrixAchat)
                || !Objects.equals(ancienMarge, nouvelleMarge);
    }

    /**
     * Used by every create path right after its save, so the history row carries the generated id.
     */
    private void createPrixHistorySnapshot(Equipement equipement, String employerId) {
        // prixAchatPrecedent=0 et prixVentePrecedent=0 à la création : il n'y a pas de prix précédent
        createPrixHistory(equipement, employerId, 0.0, 0.0);
    }

    /**
     * Records the entity as it is now: its purchase price as stored, possibly null, and a TTC sale
     * price recomputed under the current TVA. Only the previous values are defaulted, null
     * becoming 0.0, so a change from no price to 12.0 is stored with previous 0.0.
     */
    private void createPrixHistory(Equipement equipement,
                                   String employerId,
                                   Double prixAchatPrecedent,
                                   Double prixVentePrecedent) {
        historiquePrixService.createHistoriquePrix(HistoriquePrix.builder()
                .structureId(equipement.getStructureId())
                .equipementId(equipement.getId())
                .employerId(employerId)
                .apiObjetId(equipement.getApiObjetId())
                .equipementName(equipement.getName())
                .prixAchat(equipement.getPrix())
                .prixVente(getProduitPrise(equipement))
                .prixAchatPrecedent(prixAchatPrecedent != null ? prixAchatPrecedent : 0.0)
                .prixVentePrecedent(prixVentePrecedent != null ? prixVentePrecedent : 0.0)
                .build());
    }

    @Override
    @Retryable(
        value = { CannotAcquireLockException.class, DeadlockLoserDataAccessException.class },
        maxAttempts = 3,
        backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public Equipement updateEquipement(Equipement equipement, String employerId) {
        // Loads the live product and keeps its old purchase price, TTC sale price and margin. It
        // recomputes the margin only when purchase price or TTC sale price changed, overwrites the
        // editable fields from the request wholesale, and writes price history after the save when
        // purchase price or margin moved. A request field left null, the type included, becomes
        // null on the stored entity; the margin is the exception, as the request can never set it.
        if (equipement == null || equipement.getId() == null || equipement.getId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du produit est requis pour la mise à jour");
        }
        
        // Vérifier que l'équipement existe
        Equipement existingEquipement = equipementRepository.findByIdAndDeleteAtIsNull(equipement.getId())
                .orElseThrow(() -> new EntityNotFoundException("Produit introuvable avec l'identifiant: " + equipement.getId()));
        Double ancienPrixAchat = existingEquipement.getPrix();
        Double ancienPrixVente = getProduitPrise(existingEquipement);
        Double ancienMarge     = existingEquipement.getMargeProduit();
        // Validation des champs obligatoires
        validateEquipementForUpdate(equipement);
        
        // Normalisation du nom
        if (equipement.getName() != null) {
            equipement.setName(equipement.getName().trim().toUpperCase());
        }
        // The TVA comes from the request's structureId, not the stored one; a request without it
        // uses 0.
        double tva = getStructureTvaPercent(equipement.getStructureId());

        // The margin follows the new sale price. Stored prix 100 and costumPrix 150 with a request
        // of 100 and 160 triggers a recompute; identical values keep the stored margin.
        if (!java.util.Objects.equals(existingEquipement.getPrix(), equipement.getPrix())
                || !java.util.Objects.equals(existingEquipement.getCostumPrix(), equipement.getCostumPrix())) {
            double nouvelleMarge = pricingFormulaService.computeMarginPercent(equipement.getPrix(), equipement.getCostumPrix(), tva);
            existingEquipement.setMargeProduit(nouvelleMarge);
        }

        // Mettre à jour les champs modifiables
        existingEquipement.setName(equipement.getName());
        existingEquipement.setTrockName(equipement.getTrockName());
        existingEquipement.setSubCategory(equipement.getSubCategory());
        existingEquipement.setCodeBar(equipement.getCodeBar());
        existingEquipement.setCodeNPIU(equipement.getCodeNPIU());
        existingEquipement.setNumeroDeLot(equipement.getNumeroDeLot());
        // qteRestante is replaced directly, without any stock movement, unlike the creation and
        // reset paths.
        existingEquipement.setQteRestante(equipement.getQteRestante());
        existingEquipement.setQteAlertStock(equipement.getQteAlertStock());
        existingEquipement.setDescription(equipement.getDescription());
        existingEquipement.setCategory(equipement.getCategory());
        existingEquipement.setGaranty(equipement.getGaranty());
        existingEquipement.setUnite(equipement.getUnite());
        existingEquipement.setPrix(equipement.getPrix());
        existingEquipement.setPrixPromotion(equipement.getPrixPromotion());
        existingEquipement.setCostumPrix(equipement.getCostumPrix());
        existingEquipement.setRemisePrix(equipement.getRemisePrix());
        existingEquipement.setDebutPromotion(equipement.getDebutPromotion());
        existingEquipement.setFinPromotion(equipement.getFinPromotion());
        existingEquipement.setAvailableOnWeb(equipement.getAvailableOnWeb());
        existingEquipement.setNombreLivree(equipement.getNombreLivree());
        existingEquipement.setPriority(equipement.getPriority());
        existingEquipement.setUrlMedia(equipement.getUrlMedia());
        // The type is taken from the request too, so an update can turn a product into a service
        // or forfait; composition rows are not touched here.
        existingEquipement.setEquipementType(equipement.getEquipementType());
        existingEquipement.setServiceRangeType(equipement.getServiceRangeType());
        existingEquipement.setDepartementList(equipement.getDepartementList());
        existingEquipement.setAlertPeremption(equipement.getAlertPeremption());

        // Fournisseur / catégorie / garantie / unité (alignés sur la saisie utilisateur)
        existingEquipement.setFourniseurId(equipement.getFourniseurId());
        existingEquipement.setCategoryId(equipement.getCategoryId());
        existingEquipement.setGarantyId(equipement.getGarantyId());
        existingEquipement.setUniteId(equipement.getUniteId());

        // Custom prices are cleared on the entity before the save, and this method does not put
        // them back.
        existingEquipement.setCustomPrises(null);

        // Evaluated before the save, against the values about to be stored; the history row is
        // written after the save so it reflects the persisted entity.
        boolean priceChanged = hasPriceChanged(ancienPrixAchat, ancienMarge, existingEquipement.getPrix(), existingEquipement.getMargeProduit());

        // Sauvegarder l'équipement
        Equipement updatedEquipement = equipementRepository.save(existingEquipement);
        if (priceChanged) {
            createPrixHistory(updatedEquipement, employerId, ancienPrixAchat, ancienPrixVente);
        }
        return updatedEquipement;
    }

    /**
     * Applies supply prices line by line. A detail's purchase price and lot replace the stored
     * ones when present, and a given TTC sale price is turned into a margin. Each equipment is
     * saved on its own, with a history row when purchase price or margin moved. Only after all
     * lines are the expiry date and lot shown on each distinct equipment refreshed from
     * historique_approv.
     */
    @Override
    public void updateEquipementByIdApprov(List<HistoriqueApprovDetails> details, String employerId) {
        if (details == null || details.isEmpty()) {
            throw new IllegalArgumentException("La liste des détails d'approvisionnement est requise");
        }
        
        if (employerId == null || employerId.isEmpty()) {
            throw new IllegalArgumentException("L'employé est requis pour créer les mouvements de stock");
        }
        
        String structureId = null;
        for (HistoriqueApprovDetails detail : details) {
            // A missing id stops the batch, with the product name in the message to identify the
            // line.
            if (detail.getEquipementId() == null || detail.getEquipementId().isEmpty()) {
            	throw new IllegalArgumentException("L'identifiant de l'équipement est requis  "+detail.getNomProduit()+" "+detail.getEquipementId());
            }

            Equipement equipement = equipementRepository.findByIdAndDeleteAtIsNull(detail.getEquipementId())
                    .orElseThrow(() -> new EntityNotFoundException("Équipement introuvable avec l'identifiant: " + detail.getEquipementId()));
            Double ancienPrixAchat = equipement.getPrix();
            Double ancienPrixVente = getProduitPrise(equipement);
            Double ancienMarge     = equipement.getMargeProduit();
            if (structureId == null) {
                structureId = equipement.getStructureId();
            }

            // Marge alignée sur le prix de vente TTC saisi
            double prixAchat = detail.getPrixAchat() != null ? detail.getPrixAchat() : (equipement.getPrix() != null ? equipement.getPrix() : 0.0);
            // A missing sale price defaults to 0 here, but the resulting margin is applied only
            // when prixVente was given, so that 0 never reaches the entity.
            double prixVenteTtc = detail.getPrixVente() != null ? detail.getPrixVente() : 0.0;
            double tva = getStructureTvaPercent(equipement.getStructureId());
            Double margeProduit = pricingFormulaService.computeMarginPercent(prixAchat, prixVenteTtc, tva);

            // Mise à jour seulement si une nouvelle valeur est présente dans HistoriqueApprovDetails
            if (detail.getPrixAchat() != null) {
                equipement.setPrix(detail.getPrixAchat());
            }
            // Mettre à jour le numeroDeLot si fourni
            if (detail.getNumeroDeLot() != null) {
                equipement.setNumeroDeLot(detail.getNumeroDeLot());
            }
            if (detail.getPrixVente() != null) {
                equipement.setMargeProduit(margeProduit);
            }
            Equipement updatedEquipement = equipementRepository.save(equipement);
            if (hasPriceChanged(ancienPrixAchat, ancienMarge, updatedEquipement.getPrix(), updatedEquipement.getMargeProduit())) {
                createPrixHistory(updatedEquipement, employerId, ancienPrixAchat, ancienPrixVente);
            }
        }

        // Runs after all price updates, once per distinct non-empty id, so an equipment listed on
        // several lines is refreshed a single time.
        details.stream()
                .map(HistoriqueApprovDetails::getEquipementId)
                .filter(id -> id != null && !id.isEmpty())
                .distinct()
                .forEach(this::refreshEquipementPerimeAtDisplayFromHistorique);
    }

    /**
     * Historique d'approvisionnement = source de vérité : {@code perime_at} du premier lot avec date
     * dans le futur/aujourd'hui ({@code ORDER BY perime_at ASC, create_at ASC}), sinon le dernier lot daté enregistré.
     */
    private void refreshEquipementPerimeAtDisplayFromHistorique(String equipementId) {
        // An id that no longer matches a live equipment is skipped silently.
        equipementRepository.findByIdAndDeleteAtIsNull(equipementId).ifPresent(eq -> {
            // First choice is the earliest lot expiring today or later, comparing dates only, with
            // the oldest creation winning ties; deleted history rows and rows without a date are
            // ignored.
            Query qf = entityManager.createNativeQuery(
                    "SELECT ha.perime_at, ha.numero_de_lot FROM historique_approv ha "
                            + "WHERE ha.equipement_id = ?1 AND ha.delete_at IS NULL "
                            + "AND ha.perime_at IS NOT NULL "
                            + "AND (ha.perime_at)::date >= CURRENT_DATE "
                            + "ORDER BY ha.perime_at ASC, ha.create_at ASC LIMIT 1");
            qf.setParameter(1, equipementId);
            List<?> futureRows = qf.getResultList();
            Object perimeResolved = null;
            String lotResolved = null;
            // A two-column native query yields Object[] rows; the instanceof check guards the
            // cast.
            if (!futureRows.isEmpty() && futureRows.get(0) instanceof Object[]) {
                Object[] row = (Object[]) futureRows.get(0);
                perimeResolved = row[0];
                lotResolved = row[1] != null ? row[1].toString() : null;
            } else {
                // Fallback when every dated lot has expired: the most recently created dated row,
                // whatever its expiry.
                Query qLastDated = entityManager.createNativeQuery(
                        "SELECT ha.perime_at, ha.numero_de_lot FROM historique_approv ha "
                                + "WHERE ha.equipement_id = ?1 AND ha.delete_at IS NULL "
                                + "AND ha.perime_at IS NOT NULL "
                                + "ORDER BY ha.create_at DESC LIMIT 1");
                qLastDated.setParameter(1, equipementId);
                List<?> lastRows = qLastDated.getResultList();
                if (!lastRows.isEmpty() && lastRows.get(0) instanceof Object[]) {
                    Object[] row = (Object[]) lastRows.get(0);
                    perimeResolved = row[0];
                    lotResolved = row[1] != null ? row[1].toString() : null;
                }
            }
            // With no dated row at all, perimeResolved is null and perimeAt is cleared; the lot
            // number changes only to a non-blank resolved value, so it survives that case.
            OffsetDateTime odt = nativeSqlTimestampToOffsetDateTime(perimeResolved);
            eq.setPerimeAt(odt);
            if (lotResolved != null && !lotResolved.isBlank()) {
                eq.setNumeroDeLot(lotResolved);
            }
            equipementRepository.save(eq);
        });
    }

    /**
     * Normalizes whatever the JDBC driver returns for perime_at. An OffsetDateTime comes back
     * unchanged, while Instant, Timestamp and Date are placed at the UTC offset. Timestamp is
     * tested before Date because it is a subclass. Any other type throws IllegalArgumentException.
     */
    private static OffsetDateTime nativeSqlTimestampToOffsetDateTime(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof OffsetDateTime) {
            return (OffsetDateTime) o;
        }
        if (o instanceof Instant) {
            return ((Instant) o).atOffset(ZoneOffset.UTC);
        }
        if (o instanceof Timestamp) {
            return ((Timestamp) o).toInstant().atOffset(ZoneOffset.UTC);
        }
        if (o instanceof Date) {
            return OffsetDateTime.ofInstant(((Date) o).toInstant(), ZoneOffset.UTC);
        }
        throw new IllegalArgumentException("Type inattendu pour perime_at: " + o.getClass().getName());
    }

    @Override
    public Equipement updateEquipementByStructureIdAndSourceId(Equipement equipement) {
        // Finds the row by structure and sourceId rather than by id, then overwrites only barcode,
        // NPIU code, lot, qteRestante and purchase price, the last even when null. The margin
        // changes only when one is given and is not derived from any sale price. The price history
        // row gets an empty employee id, since none is passed in.
        if (equipement == null) {
            throw new IllegalArgumentException("Les informations de l'équipement sont requises");
        }
        
        if (equipement.getStructureId() == null || equipement.getStructureId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        if (equipement.getSourceId() == null || equipement.getSourceId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant source est requis");
        }
        
        // Vérifier que l'équipement existe
        Equipement existingEquipement = equipementRepository.findByStructureIdAndSourceId(equipement.getStructureId(), equipement.getSourceId())
                .orElseThrow(() -> new EntityNotFoundException("Équipement introuvable avec structureId: " + equipement.getStructureId() + " et sourceId: " + equipement.getSourceId()));
        
        // Validation des champs obligatoires
        validateEquipementForUpdate(equipement);
        // Old values are taken after validation but before any setter, so the history row receives
        // the prices as stored.
        Double ancienPrixAchat = existingEquipement.getPrix();
        Double ancienPrixVente = getProduitPrise(existingEquipement);
        Double ancienMarge     = existingEquipement.getMargeProduit();


        // Règles de mise à jour (cas spécifique) :
        // - Le prix d'achat est mis à jour depuis equipement.getPrix()
        // - La marge n'est mise à jour que si elle est fournie
        existingEquipement.setCodeBar(equipement.getCodeBar());
        existingEquipement.setCodeNPIU(equipement.getCodeNPIU());
        existingEquipement.setNumeroDeLot(equipement.getNumeroDeLot());
        existingEquipement.setQteRestante(equipement.getQteRestante());
        existingEquipement.setPrix(equipement.getPrix());
        if (equipement.getMargeProduit() != null) existingEquipement.setMargeProduit(equipement.getMargeProduit());


        // Sauvegarder l'équipement
        Equipement updatedEquipement = equipementRepository.save(existingEquipement);
        if (hasPriceChanged(ancienPrixAchat, ancienMarge, updatedEquipement.getPrix(), updatedEquipement.getMargeProduit())) {
            createPrixHistory(updatedEquipement, "", ancienPrixAchat, ancienPrixVente);
        }
        return updatedEquipement;
    }

    @Override
    @Retryable(
        value = { CannotAcquireLockException.class, DeadlockLoserDataAccessException.class },
        maxAttempts = 3,
        backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public void deleteEquipement(String id, String employerId) {
        // Before marking the item deleted, puts its remaining stock back through a retourProduit
        // movement when an employee id is given, the type is PRODUIT and qteRestante is above 0.
        // Any failure of that restock or of the composition cleanup is logged and swallowed, so
        // the soft delete still proceeds. Only deleteAt is set; the row stays.
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du produit est requis");
        }
        
        // Vérifier que l'équipement existe
        Equipement equipement = equipementRepository.findByIdAndDeleteAtIsNull(id)
                .orElseThrow(() -> new EntityNotFoundException("Produit introuvable avec l'identifiant: " + id));
        
        // Vérifier si l'équipement est un PRODUIT et a une quantité restante > 0
        if (employerId != null && !employerId.isEmpty() 
                && equipement.getEquipementType() == EquipementType.PRODUIT 
                && equipement.getQteRestante() != null 
                && equipement.getQteRestante() > 0) {
            
            try {
                // Créer un mouvement de stock retourProduit pour remettre en stock
                String structureId = equipement.getStructureId();
                String apiObjetId = equipement.getApiObjetId();
                
                // insertMouvementStockRetourProduit needs both structureId and apiObjetId; without
                // either, only a warning is logged and no movement is created.
                if (structureId != null && !structureId.isEmpty()) {
                    if (apiObjetId != null && !apiObjetId.isEmpty()) {
                        // Créer un MouvementDetails avec la quantité restante
                        MouvementDetails mouvementDetails = new MouvementDetails();
                        mouvementDetails.setEquipementId(id);
                        // The whole remaining quantity goes into a single detail line: 12.5 units
                        // left gives one line of 12.5.
                        mouvementDetails.setQuantite(equipement.getQteRestante());
                        mouvementDetails.setEquipementType(EquipementType.PRODUIT);
                        
                        List<MouvementDetails> details = new ArrayList<>();
                        details.add(mouvementDetails);
                        
                        // Créer le mouvement de stock retourProduit
                        mouvementStockService.insertMouvementStockRetourProduit(
                                employerId, 
                                structureId, 
                                apiObjetId, 
                                details);
                        
                        log.info("Restockage retourProduit créé pour l'équipement {} avec quantité {}", 
                                id, equipement.getQteRestante());
                    } else {
                        log.warn("ApiObjetId manquant pour l'équipement {}, impossible de créer le restockage retourProduit", id);
                    }
                } else {
                    log.warn("StructureId manquant pour l'équipement {}, impossible de créer le restockage retourProduit", id);
                }
            } catch (Exception e) {
                // Logger l'erreur mais ne pas bloquer la suppression
                log.error("Erreur lors du restockage de retour produit pour l'équipement {}: {}", id, e.getMessage(), e);
            }
        }
        
        // Supprimer les ProduitForfaits associés à cet équipement
        try {
            // Removes this equipment from every forfait composition it belongs to; the forfaits
            // themselves keep their stored totals.
            produitForfaitsService.deleteProduitForfaitsByEquipementId(id);
        } catch (Exception e) {
            log.warn("Erreur lors de la suppression des ProduitForfaits pour l'équipement {}: {}", id, e.getMessage());
        }
        
        // Suppression logique (en renseignant deleteAt)
        equipement.setDeleteAt(OffsetDateTime.now());
        equipementRepository.save(equipement);
    }

    @Override
    public void softDeleteEquipement(String equipementId) {
        // Sets deleteAt only: unlike deleteEquipement, it neither restocks nor removes composition
        // rows. An already deleted id is reported as not found, because the lookup ignores deleted
        // rows.
        if (equipementId == null || equipementId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant du produit est requis");
        }
        
        // Vérifier que l'équipement existe
        Equipement equipement = equipementRepository.findByIdAndDeleteAtIsNull(equipementId)
                .orElseThrow(() -> new EntityNotFoundException("Produit introuvable avec l'identifiant: " + equipementId));
        
        // Suppression logique (en renseignant deleteAt)
        equipement.setDeleteAt(OffsetDateTime.now());
        equipementRepository.save(equipement);
    }

    /**
     * Méthode privée pour hydrater la relation ProduitForfaits (one-to-many) d'un équipement
     * @param equipement l'équipement à hydrater
     */
    private void hydrateProduitForfaits(Equipement equipement) {
        // Only forfaits with an id get their lines; any other type is left untouched rather than
        // given an empty list.
        if (equipement == null || equipement.getEquipementType() != EquipementType.FORFAITS 
                || equipement.getId() == null || equipement.getId().isEmpty()) {
            return;
        }
        
        try {
            List<ProduitForfaits> produitForfaits = produitForfaitsService.getProduitForfaitsByForfaitId(equipement.getId());
            equipement.setEquipements(produitForfaits);
        } catch (Exception e) {
            // En cas d'erreur, on initialise avec une liste vide pour éviter les NullPointerException
            equipement.setEquipements(new ArrayList<>());
            log.warn("Erreur lors de l'hydratation des ProduitForfaits pour l'équipement {}: {}", equipement.getId(), e.getMessage());
        }
    }
    private void hydrateCustomPrise(Equipement equipement) {
        // Runs for any type with a non-empty id, unlike the forfait hydration; a lookup failure
        // leaves an empty list.
        if (equipement == null  || equipement.getId() == null || equipement.getId().isEmpty()) {
            return;
        }
        
        try {
            List<CustomPrise> customPriseList = customPriseService.getAllCustomPrisesByEquipementId(equipement.getId());
            equipement.setCustomPrises(customPriseList);

        } catch (Exception e) {
            // En cas d'erreur, on initialise avec une liste vide pour éviter les NullPointerException
            equipement.setCustomPrises(new ArrayList<>());
            log.warn("Erreur lors de l'hydratation des ProduitForfaits pour l'équipement {}: {}", equipement.getId(), e.getMessage());
        }
    }
    
    /**
     * Méthode privée pour hydrater la relation ProduitForfaits (one-to-many) pour une liste d'équipements
     * @param equipements la liste d'équipements à hydrater
     */
    private void hydrateProduitForfaits(List<Equipement> equipements) {
        // A null list is ignored; each forfait in the list costs one composition lookup.
        if (equipements == null) {
            return;
        }
        
        for (Equipement equipement : equipements) {
            hydrateProduitForfaits(equipement);
        }
    }


    /**
     * A null list is ignored; every element with an id costs one custom price lookup.
     */
    private void hydrateCustomPrise(List<Equipement> equipements) {
        if (equipements == null) {
            return;
        }
        
        for (Equipement equipement : equipements) {
            hydrateCustomPrise(equipement);
        }
    }

    @Override
    public Optional<Equipement> getEquipementById(String id) {
        // A blank id gives an empty Optional rather than an exception. Forfait lines are attached
        // when the entity is a forfait, and the custom price lookup runs for every non-blank id,
        // even when no entity is found.
        if (id == null || id.isEmpty()) {
            return Optional.empty();
        }

        Optional<Equipement> equipementOpt = equipementRepository.findByIdAndDeleteAtIsNull(id);

        // Hydrater les ProduitForfaits si c'est un FORFAITS
        equipementOpt.ifPresent(this::hydrateProduitForfaits);
        List<CustomPrise> customPriseList = customPriseService.getAllCustomPrisesByEquipementId(id);

        equipementOpt.ifPresent(equipement -> equipement.setCustomPrises(customPriseList));

        return equipementOpt;
    }

    @Override
    public List<Equipement> getAllEquipementsByStructureId(String structureId) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        return equipementRepository.findAllActiveByStructureId(structureId);
    }

    @Override
    public boolean existsById(String id) {        
        // Blank input answers false instead of throwing, and rows with deleteAt set count as
        // absent.
        if (id == null || id.isEmpty()) {
            return false;
        }        
        return equipementRepository.existsByIdAndDeleteAtIsNull(id);
    }

    // Seul un nom de colonne simple est accepté dans le ORDER BY
    private static boolean isSafeSortProperty(String property) {
        // Accepts only a bare identifier: a letter or underscore followed by letters, digits or
        // underscores. "name" and "qte_restante" pass; "name desc", "e.name" and "" fail, and the
        // listings then fall back to ORDER BY e.name ASC. The property is concatenated into SQL,
        // so it must pass this test first.
        return property != null && property.matches("[A-Za-z_][A-Za-z0-9_]*");
    }

    @Override
    public Page<Equipement> findAllServices(List<String> departementIds, String structureId, Pageable pageable) {
        // Pages a structure's live services with a native query and a separate count query built
        // from the same WHERE clause. Department filtering is strict: a service matches only when
        // its departement_list shares at least one id with the request, so services with an empty
        // or null list are excluded once a filter is given. No user-based restriction applies.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        // Construire la requête dynamiquement
        StringBuilder sql = new StringBuilder(
            "SELECT e.* FROM equipement e " +
            "WHERE e.equipement_type = :equipementType " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL ");
        
        // Filtre par départements
        if (departementIds != null && !departementIds.isEmpty()) {
            // unnest spreads the PostgreSQL array into rows, and ANY tests each one against the
            // bound text array.
            sql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        }
        
        // Ajouter l'ORDER BY avec le champ du Sort si présent
        Sort sort = pageable.getSort();
        // Only the first Sort.Order is used. Its property is inserted after "e." as a column name,
        // and any direction other than ASC becomes DESC.
        if (sort.isSorted() && isSafeSortProperty(sort.iterator().next().getProperty())) {
            Sort.Order order = sort.iterator().next();
            sql.append("ORDER BY e.").append(order.getProperty()).append(" ")
               .append(order.getDirection() == Sort.Direction.ASC ? "ASC" : "DESC").append(" ");
        } else {
            // Ordre par défaut si aucun Sort fourni
            sql.append("ORDER BY e.name ASC ");
        }
        
        // Créer la query native
        Query query = entityManager.createNativeQuery(sql.toString(), Equipement.class);
        // The enum is bound as its name, the string this native query compares against.
        query.setParameter("equipementType", EquipementType.SERVICE.name());
        query.setParameter("structureId", structureId);
        
        // Requête de comptage séparée
        StringBuilder countSql = new StringBuilder(
            "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.equipement_type = :equipementType " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL ");
        
        if (departementIds != null && !departementIds.isEmpty()) {
            countSql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        }
        
        Query countQuery = entityManager.createNativeQuery(countSql.toString());
        countQuery.setParameter("equipementType", EquipementType.SERVICE.name());
        countQuery.setParameter("structureId", structureId);
        
        // Définir le paramètre departementIds seulement s'il n'est pas vide
        if (departementIds != null && !departementIds.isEmpty()) {
            // Bound only when the EXISTS clause was appended, because JPA throws
            // IllegalArgumentException for a parameter name the query does not contain; the list
            // becomes a String[] for the text[] cast.
            query.setParameter("departementIds", departementIds.toArray(new String[0]));
            countQuery.setParameter("departementIds", departementIds.toArray(new String[0]));
        }
        
        // Appliquer la pagination
        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());
        
        @SuppressWarnings("unchecked")
        List<Equipement> results = query.getResultList();
        
        // Exécuter le comptage
        long total = ((Number) countQuery.getSingleResult()).longValue();
        
        return new org.springframework.data.domain.PageImpl<>(results, pageable, total);
    }

    /**
     * Extrait les IDs des départements autorisés à un utilisateur depuis la table DepartementStructureid.
     * Retourne null si l'utilisateur n'a aucun département ; sinon les départements de l'utilisateur,
     * restreints aux départements demandés s'il y en a.
     */
    private List<String> resolveUserDepartementFilter(String userId, List<String> requestedDepartementIds) {
        // Collects the user's department ids, trimmed, with nulls, blanks and duplicates removed,
        // keeping first-seen order.
        List<String> userDepartementIds = departementStructureidRepository.findByUserId(userId).stream()
                .map(DepartementStructureid::getDepartementId)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(id -> !id.isEmpty())
                .distinct()
                .collect(Collectors.toList());

        // Callers read null, not an empty list, as meaning the user has no department at all.
        if (userDepartementIds.isEmpty()) {
            return null;
        }

        if (requestedDepartementIds != null && !requestedDepartementIds.isEmpty()) {
            Set<String> requestedIds = requestedDepartementIds.stream()
                    .filter(Objects::nonNull)
                    .map(String::trim)
                    .filter(id -> !id.isEmpty())
                    .collect(Collectors.toSet());

            // A request made only of null or blank ids counts as no request and gives the user's
            // full list.
            if (requestedIds.isEmpty()) {
                return userDepartementIds;
            }

            // Otherwise the intersection keeps the user's order: user {A, B} with request {B, C}
            // gives [B], and request {C} gives [], which callers turn into an empty page.
            return userDepartementIds.stream()
                    .filter(requestedIds::contains)
                    .collect(Collectors.toList());
        }

        return userDepartementIds;
    }

    @Override
    public Page<Equipement> findAllServicesAdvanced(String structureId, String userId, Pageable pageable, String filter, List<String> categoryIds, List<String> departementIds, List<String> fourniseurIds, List<String> serviceRangeTypes) {
        // Adds text search, category, supplier and service range filters to the service listing
        // and restricts departments by user. A user without departments sees only services whose
        // departement_list is null or empty; otherwise services with an empty list or one sharing
        // an id with the effective set are visible. Each clause is appended to the count query,
        // and each parameter bound to both queries, under the same condition, so total matches the
        // data.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        // Départements autorisés de l'utilisateur
        // Le filtre departementIds envoyé par le front n’est utilisé que si l’utilisateur possède ses départements
        List<String> effectiveDepartementIds = resolveUserDepartementFilter(userId, departementIds);

        boolean userHasNoDepartement = effectiveDepartementIds == null;

        // A user with departments whose requested filter shares none of them gets an empty page
        // without any query.
        if (!userHasNoDepartement && effectiveDepartementIds.isEmpty()) {
            return new org.springframework.data.domain.PageImpl<>(Collections.emptyList(), pageable, 0L);
        }

        // Requête SQL native avec filtre de recherche
        StringBuilder sql = new StringBuilder(
            "SELECT e.* FROM equipement e " +
            "WHERE e.equipement_type = :equipementType " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL "
        );

        // Ajouter la clause de recherche si le filter est fourni
        String normalizedFilter = filter != null && !filter.trim().isEmpty() ? filter.trim() : null;
        // The trimmed filter is matched case-insensitively as a substring of name, barcode or
        // description. It is bound as a parameter, and any % or _ it contains still acts as a LIKE
        // wildcard.
        if (normalizedFilter != null) {
            sql.append("AND (" +
                "LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))" +
                ") ");
        }

        // Filtre par catégories
        if (categoryIds != null && !categoryIds.isEmpty()) {
            sql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }

        // Filtre « Département »
        // Les services sans destinataire (departement_list vide ou NULL) restent toujours visibles ;
        // si l'utilisateur n'a aucun département, seuls ceux-là sont visibles.
        if (userHasNoDepartement) {
            // array_length on an empty PostgreSQL array returns NULL, hence the IS NULL test next
            // to the = 0 one; both cover lists with no element.
            sql.append("AND (" +
                "e.departement_list IS NULL OR " +
                "array_length(e.departement_list, 1) IS NULL OR " +
                "array_length(e.departement_list, 1) = 0" +
                ") ");
        } else if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            sql.append("AND (" +
                "e.departement_list IS NULL OR " +
                "array_length(e.departement_list, 1) IS NULL OR " +
                "array_length(e.departement_list, 1) = 0 OR " +
                "EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))" +
                ") ");
        }

        // Filtre par fournisseurs
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            sql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }

        // Filtre par ServiceRangeType
        if (serviceRangeTypes != null && !serviceRangeTypes.isEmpty()) {
            // Service range types arrive as strings and are compared as text, so they must match
            // the stored values exactly.
            sql.append("AND e.service_range_type = ANY(CAST(:serviceRangeTypes AS text[])) ");
        }

        // Ajouter l'ORDER BY avec le champ du Sort si présent
        Sort sort = pageable.getSort();
        if (sort.isSorted() && isSafeSortProperty(sort.iterator().next().getProperty())) {
            Sort.Order order = sort.iterator().next();
            sql.append("ORDER BY e.").append(order.getProperty()).append(" ")
               .append(order.getDirection() == Sort.Direction.ASC ? "ASC" : "DESC").append(" ");
        } else {
            // Ordre par défaut si aucun Sort fourni
            sql.append("ORDER BY e.name ASC ");
        }

        // Créer la query native
        Query query = entityManager.createNativeQuery(sql.toString(), Equipement.class);
        query.setParameter("equipementType", EquipementType.SERVICE.name());
        query.setParameter("structureId", structureId);

        // Ajouter le paramètre de recherche si nécessaire
        if (normalizedFilter != null) {
            query.setParameter("filter", normalizedFilter);
        }

        // Requête de comptage séparée
        StringBuilder countSql = new StringBuilder(
            "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.equipement_type = :equipementType " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL "
        );

        // Ajouter la clause de recherche au comptage si nécessaire
        if (normalizedFilter != null) {
            countSql.append("AND (" +
                "LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))" +
                ") ");
        }

        // Ajouter les mêmes filtres au comptage (doit correspondre exactement au SELECT)
        if (categoryIds != null && !categoryIds.isEmpty()) {
            countSql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }

        if (userHasNoDepartement) {
            countSql.append("AND (" +
                "e.departement_list IS NULL OR " +
                "array_length(e.departement_list, 1) IS NULL OR " +
                "array_length(e.departement_list, 1) = 0" +
                ") ");
        } else if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            countSql.append("AND (" +
                "e.departement_list IS NULL OR " +
                "array_length(e.departement_list, 1) IS NULL OR " +
                "array_length(e.departement_list, 1) = 0 OR " +
                "EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))" +
                ") ");
        }

        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            countSql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }

        if (serviceRangeTypes != null && !serviceRangeTypes.isEmpty()) {
            countSql.append("AND e.service_range_type = ANY(CAST(:serviceRangeTypes AS text[])) ");
        }

        Query countQuery = entityManager.createNativeQuery(countSql.toString());
        countQuery.setParameter("equipementType", EquipementType.SERVICE.name());
        countQuery.setParameter("structureId", structureId);

        // Ajouter le paramètre de recherche au comptage si nécessaire
        if (normalizedFilter != null) {
            countQuery.setParameter("filter", normalizedFilter);
        }

        // Définir les paramètres de filtres au comptage (mêmes valeurs que le SELECT)
        if (categoryIds != null && !categoryIds.isEmpty()) {
            query.setParameter("categoryIds", categoryIds.toArray(new String[0]));
            countQuery.setParameter("categoryIds", categoryIds.toArray(new String[0]));
        }

        // effectiveDepartementIds is non-null and non-empty exactly when the department branch
        // that uses :departementIds was appended above.
        if (!userHasNoDepartement && !effectiveDepartementIds.isEmpty()) {
            query.setParameter("departementIds", effectiveDepartementIds.toArray(new String[0]));
            countQuery.setParameter("departementIds", effectiveDepartementIds.toArray(new String[0]));
        }

        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            query.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
            countQuery.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
        }

        if (serviceRangeTypes != null && !serviceRangeTypes.isEmpty()) {
            query.setParameter("serviceRangeTypes", serviceRangeTypes.toArray(new String[0]));
            countQuery.setParameter("serviceRangeTypes", serviceRangeTypes.toArray(new String[0]));
        }

        // Appliquer la pagination
        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());

        @SuppressWarnings("unchecked")
        List<Equipement> results = query.getResultList();

        // Exécuter le comptage
        long total = ((Number) countQuery.getSingleResult()).longValue();

        return new org.springframework.data.domain.PageImpl<>(results, pageable, total);
    }

    @Override
    public Page<Equipement> findAllEquipementsByStructureId(String structureId, Pageable pageable, String filter) {
        // Blank filters are passed as null, which the repository query receives instead of an
        // empty string.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        return equipementRepository.findAllEquipementsByStructureId(structureId, filter != null && !filter.trim().isEmpty() ? filter.trim() : null, pageable);
    }

    @Override
    public Page<Equipement> findAllEquipementsByFournisseurId(String structureId, String fournisseurId, String filter, Pageable pageable) {
        // Here the filter is passed untouched, and fournisseurId is not checked.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        return equipementRepository.findAllEquipementsByStructureIdAndFournisseurId(structureId, fournisseurId, filter, pageable);
    }

    @Override
    public Page<Equipement> findAllEquipementsWithFournisseurId(String structureId, String fournisseurId, String userId, String filter, Pageable pageable) {
        // userId is not validated here. A user with no department gives the repository an empty
        // array. Since no requested ids are passed, the intersection step cannot yield an empty
        // list, so a non-empty array is always the user's full department set.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // Départements autorisés à partir de la table DepartementStructureid de l’utilisateur.
        List<String> effectiveDepartementIds = resolveUserDepartementFilter(userId, null);
        boolean userHasNoDepartement = effectiveDepartementIds == null;
        String[] arrayDeptIds = userHasNoDepartement ? new String[0]
                : effectiveDepartementIds.toArray(new String[0]);

        return equipementRepository.findAllEquipementsByStructureIdAndFournisseurIdAndDepartementsId(
                structureId, fournisseurId, arrayDeptIds, filter, pageable);
    }

    @Override
    public Page<Equipement> findAllEquipementsApprovissionnement(String structureId, Pageable pageable, String filter) {
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        return equipementRepository.findAllEquipementsApprovissionnement(structureId, filter != null && !filter.trim().isEmpty() ? filter.trim() : null, pageable);
    }

    @Override
    public Page<Equipement> findAllEquipementsAdvanced(String structureId, Pageable pageable, String filter, List<String> categoryIds, List<String> departementIds, List<String> fourniseurIds) {
        // Lists every live equipment of a structure whatever its type, with no user check. Its
        // department filter is strict membership as in findAllServices, so items without a
        // departement_list drop out once departments are requested. Page rows get their category
        // title and supplier attached afterwards; the count query repeats each clause and binding.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        // Requête SQL native comme dans findAllServices
        StringBuilder sql = new StringBuilder(
            "SELECT e.* FROM equipement e " +
            "WHERE e.structure_id = :structureId " +
            "AND e.delete_at IS NULL "
        );
        
        // Ajouter la clause de recherche si le filter est fourni
        String normalizedFilter = filter != null && !filter.trim().isEmpty() ? filter.trim() : null;
        if (normalizedFilter != null) {
            sql.append("AND (" +
                "LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))" +
                ") ");
        }
        
        // Filtre par catégories
        if (categoryIds != null && !categoryIds.isEmpty()) {
            sql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }
        
        // Filtre par départements
        if (departementIds != null && !departementIds.isEmpty()) {
            sql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        }
        
        // Filtre par fournisseurs
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            sql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }
        
        // Ajouter l'ORDER BY avec le champ du Sort si présent
        Sort sort = pageable.getSort();
        if (sort.isSorted() && isSafeSortProperty(sort.iterator().next().getProperty())) {
            Sort.Order order = sort.iterator().next();
            sql.append("ORDER BY e.").append(order.getProperty()).append(" ")
               .append(order.getDirection() == Sort.Direction.ASC ? "ASC" : "DESC").append(" ");
        } else {
            sql.append("ORDER BY e.name ASC ");
        }
        
        // Créer la query native
        Query query = entityManager.createNativeQuery(sql.toString(), Equipement.class);
        query.setParameter("structureId", structureId);
        
        // Ajouter le paramètre de recherche si nécessaire
        if (normalizedFilter != null) {
            query.setParameter("filter", normalizedFilter);
        }
        
        // Créer une requête de comptage séparée
        StringBuilder countSql = new StringBuilder(
            "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.structure_id = :structureId " +
            "AND e.delete_at IS NULL "
        );
        
        // Ajouter la clause de recherche au comptage si nécessaire
        if (normalizedFilter != null) {
            countSql.append("AND (" +
                "LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))" +
                ") ");
        }
        
        // Ajouter les mêmes conditions de filtrage pour le comptage
        if (categoryIds != null && !categoryIds.isEmpty()) {
            countSql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }
        
        if (departementIds != null && !departementIds.isEmpty()) {
            countSql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        }
        
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            countSql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }
        
        Query countQuery = entityManager.createNativeQuery(countSql.toString());
        countQuery.setParameter("structureId", structureId);
        
        // Ajouter le paramètre de recherche au comptage si nécessaire
        if (normalizedFilter != null) {
            countQuery.setParameter("filter", normalizedFilter);
        }
        
        // Ajouter les paramètres de filtrage
        if (categoryIds != null && !categoryIds.isEmpty()) {
            query.setParameter("categoryIds", categoryIds.toArray(new String[0]));
            countQuery.setParameter("categoryIds", categoryIds.toArray(new String[0]));
        }
        
        if (departementIds != null && !departementIds.isEmpty()) {
            query.setParameter("departementIds", departementIds.toArray(new String[0]));
            countQuery.setParameter("departementIds", departementIds.toArray(new String[0]));
        }
        
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            query.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
            countQuery.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
        }
        
        // Appliquer la pagination
        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());
        
        @SuppressWarnings("unchecked")
        List<Equipement> results = query.getResultList();
        // Category titles and suppliers are resolved in two batch lookups for the whole page
        // rather than per row.
        hydrateCategoryAndFournisseurNames(results);
        
        // Exécuter le comptage
        long total = ((Number) countQuery.getSingleResult()).longValue();
        
        return new org.springframework.data.domain.PageImpl<>(results, pageable, total);
    }

    @Override
    public Page<Equipement> findAllEquipementsMagasinAdvanced(String structureId, String userId, Pageable pageable, String filter, List<String> categoryIds, List<String> departementIds, List<String> fourniseurIds) {
        // Lists live PRODUIT rows. An explicit department request is used as given, with strict
        // membership and without intersecting with the user's departments. Without a request, the
        // user's departments apply and items with an empty list stay visible. A user without
        // departments sees only such items.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        // Si le filtre departementIds est fourni, il est utilisé tel quel ;
        // sinon on utilise les départements de l'utilisateur.
        List<String> requestedDepartementIds = normalizeIds(departementIds);
        // Requested ids are normalized first, so a list of blanks counts as no request.
        boolean hasRequestedDepartements = !requestedDepartementIds.isEmpty();
        List<String> userDepartementIds = resolveUserDepartementFilter(userId, null);
        boolean userHasNoDepartement = !hasRequestedDepartements && userDepartementIds == null;
        List<String> effectiveDepartementIds = hasRequestedDepartements
                ? requestedDepartementIds
                : userDepartementIds;

        if (hasRequestedDepartements && effectiveDepartementIds.isEmpty()) {
            return new org.springframework.data.domain.PageImpl<>(Collections.emptyList(), pageable, 0L);
        }
        if (!hasRequestedDepartements && !userHasNoDepartement && effectiveDepartementIds.isEmpty()) {
            return new org.springframework.data.domain.PageImpl<>(Collections.emptyList(), pageable, 0L);
        }

        // Requête SQL native comme dans findAllServices
        StringBuilder sql = new StringBuilder(
            "SELECT e.* FROM equipement e " +
            "WHERE e.equipement_type = :equipementType " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL "
        );
        
        // Ajouter la clause de recherche si le filter est fourni
        String normalizedFilter = filter != null && !filter.trim().isEmpty() ? filter.trim() : null;
        if (normalizedFilter != null) {
            sql.append("AND (" +
                "LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))" +
                ") ");
        }
        
        // Filtre par catégories
        if (categoryIds != null && !categoryIds.isEmpty()) {
            sql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }
        
        // Three mutually exclusive department clauses: requested ids, a user without departments,
        // and the user's own departments.
        if (hasRequestedDepartements) {
            sql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        } else if (userHasNoDepartement) {
            sql.append("AND (" +
                "e.departement_list IS NULL OR " +
                "array_length(e.departement_list, 1) IS NULL OR " +
                "array_length(e.departement_list, 1) = 0" +
                ") ");
        } else if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            sql.append("AND (" +
                "e.departement_list IS NULL OR " +
                "array_length(e.departement_list, 1) IS NULL OR " +
                "array_length(e.departement_list, 1) = 0 OR " +
                "EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))" +
                ") ");
        }
        
        // Filtre par fournisseurs
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            sql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }
        
        // Ajouter l'ORDER BY avec le champ du Sort si présent
        Sort sort = pageable.getSort();
        if (sort.isSorted() && isSafeSortProperty(sort.iterator().next().getProperty())) {
            Sort.Order order = sort.iterator().next();
            sql.append("ORDER BY e.").append(order.getProperty()).append(" ")
               .append(order.getDirection() == Sort.Direction.ASC ? "ASC" : "DESC").append(" ");
        } else {
            sql.append("ORDER BY e.name ASC ");
        }
        
        // Créer la query native
        Query query = entityManager.createNativeQuery(sql.toString(), Equipement.class);
        query.setParameter("equipementType", EquipementType.PRODUIT.name());
        query.setParameter("structureId", structureId);
        
        // Ajouter le paramètre de recherche si nécessaire
        if (normalizedFilter != null) {
            query.setParameter("filter", normalizedFilter);
        }
        
        // Créer une requête de comptage séparée
        StringBuilder countSql = new StringBuilder(
            "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.equipement_type = :equipementType " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL "
        );
        
        // Ajouter la clause de recherche au comptage si nécessaire
        if (normalizedFilter != null) {
            countSql.append("AND (" +
                "LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))" +
                ") ");
        }
        
        // Ajouter les mêmes conditions de filtrage pour le comptage
        if (categoryIds != null && !categoryIds.isEmpty()) {
            countSql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }
        
        if (hasRequestedDepartements) {
            countSql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        } else if (userHasNoDepartement) {
            countSql.append("AND (" +
                "e.departement_list IS NULL OR " +
                "array_length(e.departement_list, 1) IS NULL OR " +
                "array_length(e.departement_list, 1) = 0" +
                ") ");
        } else if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            countSql.append("AND (" +
                "e.departement_list IS NULL OR " +
                "array_length(e.departement_list, 1) IS NULL OR " +
                "array_length(e.departement_list, 1) = 0 OR " +
                "EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))" +
                ") ");
        }
        
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            countSql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }
        
        Query countQuery = entityManager.createNativeQuery(countSql.toString());
        countQuery.setParameter("equipementType", EquipementType.PRODUIT.name());
        countQuery.setParameter("structureId", structureId);
        
        // Ajouter le paramètre de recherche au comptage si nécessaire
        if (normalizedFilter != null) {
            countQuery.setParameter("filter", normalizedFilter);
        }

        // Ajouter les paramètres de filtrage
        if (categoryIds != null && !categoryIds.isEmpty()) {
            query.setParameter("categoryIds", categoryIds.toArray(new String[0]));
            countQuery.setParameter("categoryIds", categoryIds.toArray(new String[0]));
        }

        // Bound whenever effectiveDepartementIds is non-empty, which is exactly when the requested
        // or user branch appended :departementIds.
        if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            query.setParameter("departementIds", effectiveDepartementIds.toArray(new String[0]));
            countQuery.setParameter("departementIds", effectiveDepartementIds.toArray(new String[0]));
        }

        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            query.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
            countQuery.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
        }
        
        // Appliquer la pagination
        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());
        
        @SuppressWarnings("unchecked")
        List<Equipement> results = query.getResultList();

        // The page's ids go to mouvementStockService.regressement without forcing. The rows are
        // then re-read by id through findAllByIdsOrdered, so the returned entities are fetched
        // after that call. total still comes from the count query.
        List<String> ids = results.stream().map(Equipement::getId).toList();
        mouvementStockService.regressement(structureId, ids, false);
        results = equipementRepository.findAllByIdsOrdered(ids.toArray(new String[0]));
        hydrateCategoryAndFournisseurNames(results);
        
        // Exécuter le comptage
        long total = ((Number) countQuery.getSingleResult()).longValue();
        
        return new org.springframework.data.domain.PageImpl<>(results, pageable, total);
    }

    private void hydrateCategoryAndFournisseurNames(List<Equipement> equipements) {
        // Resolves category titles and suppliers for a page with at most one query each; ids are
        // trimmed, and blanks and duplicates dropped, before findAllById. Duplicate keys keep the
        // first match and a null title becomes "". An equipment whose id is blank or not found
        // keeps its category text and supplier.
        if (equipements == null || equipements.isEmpty()) {
            return;
        }

        List<String> categoryIds = equipements.stream()
                .map(Equipement::getCategoryId)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(id -> !id.isEmpty())
                .distinct()
                .toList();

        List<String> fourniseurIds = equipements.stream()
                .map(Equipement::getFourniseurId)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(id -> !id.isEmpty())
                .distinct()
                .toList();

        Map<String, String> categoryById = categoryIds.isEmpty()
                ? Collections.emptyMap()
                : categoryRepository.findAllById(categoryIds).stream()
                        .collect(Collectors.toMap(
                                Category::getId,
                                c -> c.getTitre() != null ? c.getTitre() : "",
                                (a, b) -> a));

        Map<String, Fourniseur> fournisseurById = fourniseurIds.isEmpty()
                ? Collections.emptyMap()
                : fourniseurRepository.findAllById(fourniseurIds).stream()
                        .collect(Collectors.toMap(Fourniseur::getId, Function.identity(), (a, b) -> a));

        for (Equipement equipement : equipements) {
            String categoryId = equipement.getCategoryId() != null ? equipement.getCategoryId().trim() : "";
            if (!categoryId.isEmpty() && categoryById.containsKey(categoryId)) {
                // Overwrites the category text with the stored title, so the listing shows the
                // category as named in its own table.
                equipement.setCategory(categoryById.get(categoryId));
            }

            String fourniseurId = equipement.getFourniseurId() != null ? equipement.getFourniseurId().trim() : "";
            if (!fourniseurId.isEmpty() && fournisseurById.containsKey(fourniseurId)) {
                equipement.setFourniseurUserAccount(fournisseurById.get(fourniseurId));
            }
        }
    }

    private List<String> normalizeIds(List<String> ids) {
        // Returns a new list with nulls and blanks removed, each id trimmed and duplicates dropped
        // in first-seen order: [" A", "A", null, ""] gives ["A"]. A null or empty input gives an
        // immutable empty list.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        return ids.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(id -> !id.isEmpty())
                .distinct()
                .collect(Collectors.toList());
    }

    @Override
    public Page<EquipementPeremptionRowDto> findAllEquipementsMagasinPeremptionAdvanced(String structureId, String userId,
            Pageable pageable, String filter, List<String> categoryIds, List<String> departementIds, List<String> fourniseurIds,
            PeremptionStatusFilter peremptionStatus) {
        // Reports live PRODUIT rows of a structure with expiry metrics per equipment. A CTE joins
        // each product to its non-deleted historique_approv rows and groups them by product
        // through the PeremptionSqlFragments pieces. The count and data queries both start from
        // that same CTE text and status clause, so their totals agree. Rows are then re-read as
        // entities after regressement and returned as EquipementPeremptionRowDto in the query's
        // order.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        List<String> effectiveDepartementIds = resolveUserDepartementFilter(userId, departementIds);
        boolean userHasNoDepartement = effectiveDepartementIds == null;
        // Same department rule as the services listing: an empty intersection with the user's
        // departments returns an empty page at once.
        if (!userHasNoDepartement && effectiveDepartementIds.isEmpty()) {
            return new org.springframework.data.domain.PageImpl<>(Collections.emptyList(), pageable, 0L);
        }

        String normalizedFilter = filter != null && !filter.trim().isEmpty() ? filter.trim() : null;
        // A null status means TOUS, which keeps items with expired or soon-expiring stock.
        PeremptionStatusFilter status = peremptionStatus != null ? peremptionStatus : PeremptionStatusFilter.TOUS;
        StringBuilder cteSql = new StringBuilder();
        cteSql.append("WITH stats_peremption_per_equipment AS (\n");
        PeremptionSqlFragments.beginStatsPeremptionPerEquipmentSubquery(cteSql);
        cteSql.append("    FROM equipement e\n");
        // The LEFT JOIN keeps products without any history row in the grouping, and matching on
        // structure_id as well keeps other structures' rows out.
        cteSql.append("    LEFT JOIN historique_approv ha ON ha.equipement_id = e.id AND ha.structure_id = e.structure_id AND ha.delete_at IS NULL\n");
        cteSql.append("    WHERE e.delete_at IS NULL\n");
        cteSql.append("    AND e.structure_id = :structureId\n");
        cteSql.append("    AND e.equipement_type = 'PRODUIT'\n");
        appendMagasinProduitFiltersForNativeQuery(cteSql, normalizedFilter, userHasNoDepartement,
                effectiveDepartementIds, categoryIds, fourniseurIds);
        // Grouping yields one statistics row per product; the extra columns join e.id in the group
        // key.
        cteSql.append("    GROUP BY e.id, e.qte_restante, e.alert_peremption\n");
        PeremptionSqlFragments.endStatsPeremptionPerEquipmentSubquery(cteSql);
        cteSql.append(")\n");

        // The count copies the CTE text before the data query adds its own SELECT, so both see
        // identical filters.
        StringBuilder countSql = new StringBuilder(cteSql);
        countSql.append("SELECT COUNT(*) FROM stats_peremption_per_equipment s\n");
        countSql.append("WHERE 1=1\n");
        appendPeremptionStatusWhere(countSql, status);

        String orderClause = resolvePeremptionOrderClause(pageable);
        StringBuilder dataSql = new StringBuilder(cteSql);
        dataSql.append("SELECT s.equipement_id, s.deja_perime, s.encour_de_permemtion, s.encor_bien\n");
        dataSql.append("FROM stats_peremption_per_equipment s\n");
        // Joining back to equipement lets the order clause sort on name, barcode or quantity.
        dataSql.append("JOIN equipement e ON e.id = s.equipement_id\n");
        dataSql.append("WHERE 1=1\n");
        appendPeremptionStatusWhere(dataSql, status);
        dataSql.append("ORDER BY ").append(orderClause).append("\n");

        // setParameter returns the Query, so structureId is bound in the same expression; the
        // remaining parameters mirror appendMagasinProduitFiltersForNativeQuery.
        Query countQuery = entityManager.createNativeQuery(countSql.toString()).setParameter("structureId", structureId);
        bindMagasinPeremptionParams(countQuery, normalizedFilter, userHasNoDepartement, effectiveDepartementIds, categoryIds, fourniseurIds);

        Query dataQuery = entityManager.createNativeQuery(dataSql.toString()).setParameter("structureId", structureId);
        bindMagasinPeremptionParams(dataQuery, normalizedFilter, userHasNoDepartement, effectiveDepartementIds, categoryIds, fourniseurIds);
        dataQuery.setFirstResult((int) pageable.getOffset());
        dataQuery.setMaxResults(pageable.getPageSize());

        long total = ((Number) countQuery.getSingleResult()).longValue();
        // A zero count skips the data query, the regressement call and the reload.
        if (total == 0) {
            return new org.springframework.data.domain.PageImpl<>(Collections.emptyList(), pageable, 0L);
        }

        @SuppressWarnings("unchecked")
        List<Object[]> rows = dataQuery.getResultList();
        List<String> orderedIds = new ArrayList<>();
        List<Double> dejaList = new ArrayList<>();
        List<Double> encourList = new ArrayList<>();
        List<Double> encorList = new ArrayList<>();
        // Each row holds the id and then three metrics in SELECT order; the four lists are
        // parallel and share index i.
        for (Object[] row : rows) {
            orderedIds.add(Objects.toString(row[0], null));
            dejaList.add(toDoubleMetric(row[1]));
            encourList.add(toDoubleMetric(row[2]));
            encorList.add(toDoubleMetric(row[3]));
        }

        mouvementStockService.regressement(structureId, orderedIds, false);

        // Reloaded rows go into a map keyed by id because the DTO list below is rebuilt in the
        // data query's order; duplicates keep the first.
        Map<String, Equipement> eqMap = equipementRepository.findAllByIdsOrdered(orderedIds.toArray(new String[0])).stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(Equipement::getId, Function.identity(), (a, b) -> a));

        List<EquipementPeremptionRowDto> content = new ArrayList<>();
        for (int i = 0; i < orderedIds.size(); i++) {
            String id = orderedIds.get(i);
            Equipement eq = eqMap.get(id);
            // An id whose entity cannot be reloaded is skipped, so a page can hold fewer DTOs than
            // its size while total is unchanged.
            if (eq != null) {
                content.add(new EquipementPeremptionRowDto(eq, dejaList.get(i), encourList.get(i), encorList.get(i)));
            }
        }

        return new org.springframework.data.domain.PageImpl<>(content, pageable, total);
    }

    private static double toDoubleMetric(Object v) {
        // null gives 0.0 and any Number its double value; anything else is parsed from its text,
        // which throws NumberFormatException when the text is not numeric.
        if (v == null) {
            return 0.d;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        return Double.parseDouble(v.toString());
    }

    private void appendMagasinProduitFiltersForNativeQuery(StringBuilder sql, String normalizedFilter,
            boolean userHasNoDepartement, List<String> effectiveDepartementIds,
            List<String> categoryIds, List<String> fourniseurIds) {
        // Appends the magasin listing's search, category, department and supplier clauses inside
        // the CTE. Every parameter it introduces must be bound by bindMagasinPeremptionParams
        // under the identical condition, or the query cannot run.
        if (normalizedFilter != null) {
            sql.append("  AND (LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR ");
            sql.append("       LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR ");
            sql.append("       LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))) ");
        }
        if (categoryIds != null && !categoryIds.isEmpty()) {
            sql.append("  AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }
        // The department rule mirrors the listings: no departments means only items with no list;
        // otherwise items with no list or a shared id.
        if (userHasNoDepartement) {
            sql.append("  AND (e.departement_list IS NULL OR array_length(e.departement_list, 1) IS NULL OR array_length(e.departement_list, 1) = 0) ");
        } else if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            sql.append("  AND (");
            sql.append("e.departement_list IS NULL OR ");
            sql.append("array_length(e.departement_list, 1) IS NULL OR ");
            sql.append("array_length(e.departement_list, 1) = 0 OR ");
            sql.append("EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))");
            sql.append(") ");
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            sql.append("  AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }
    }

    private void bindMagasinPeremptionParams(Query query, String normalizedFilter,
            boolean userHasNoDepartement, List<String> effectiveDepartementIds,
            List<String> categoryIds, List<String> fourniseurIds) {
        // Binds each parameter under the same test that made
        // appendMagasinProduitFiltersForNativeQuery emit it; the caller binds structureId.
        if (normalizedFilter != null) {
            query.setParameter("filter", normalizedFilter);
        }
        if (categoryIds != null && !categoryIds.isEmpty()) {
            query.setParameter("categoryIds", categoryIds.toArray(new String[0]));
        }
        if (!userHasNoDepartement && effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            query.setParameter("departementIds", effectiveDepartementIds.toArray(new String[0]));
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            query.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
        }
    }

    private static void appendPeremptionStatusWhere(StringBuilder sql, PeremptionStatusFilter status) {
        // PERIME keeps rows with deja_perime above 0, EN_COURS those with encour_de_permemtion
        // above 0, and TOUS or any other value either one, so a row with only encor_bien never
        // appears. The caller replaces a null status, which the switch would reject with
        // NullPointerException.
        switch (status) {
            case PERIME:
                sql.append("AND s.deja_perime > 0\n");
                break;
            case EN_COURS:
                sql.append("AND s.encour_de_permemtion > 0\n");
                break;
            case TOUS:
            default:
                sql.append("AND (s.deja_perime > 0 OR s.encour_de_permemtion > 0)\n");
                break;
        }
    }

    private static String resolvePeremptionOrderClause(Pageable pageable) {
        // Maps the first sort property, camelCase or snake_case, to a fixed SQL expression instead
        // of inserting the raw text. Sorting on a metric adds e.name ASC as a tie-breaker:
        // "dejaPerime" descending gives "s.deja_perime DESC, e.name ASC". Unknown properties and
        // unsorted requests give "e.name ASC".
        if (!pageable.getSort().isSorted()) {
            return "e.name ASC";
        }
        Sort.Order o = pageable.getSort().iterator().next();
        String dir = o.getDirection() == Sort.Direction.ASC ? "ASC" : "DESC";
        String prop = o.getProperty();
        if ("dejaPerime".equals(prop) || "deja_perime".equals(prop)) {
            return "s.deja_perime " + dir + ", e.name ASC";
        }
        if ("encourDePermemtion".equals(prop) || "encour_de_permemtion".equals(prop)) {
            return "s.encour_de_permemtion " + dir + ", e.name ASC";
        }
        if ("encorBien".equals(prop) || "encor_bien".equals(prop)) {
            return "s.encor_bien " + dir + ", e.name ASC";
        }
        if ("name".equals(prop)) {
            return "e.name " + dir;
        }
        if ("codeBar".equals(prop) || "code_bar".equals(prop)) {
            return "e.code_bar " + dir;
        }
        if ("qteRestante".equals(prop) || "qte_restante".equals(prop)) {
            return "e.qte_restante " + dir;
        }
        return "e.name ASC";
    }

    @Override
    public Page<Equipement> findAllForfaits(List<String> departementIds, String structureId, Pageable pageable, String filter) {
        // Pages live forfaits with the search filter and strict department membership. Unlike
        // findAllForfaitsAdvanced, forfaits with a null or empty departement_list are excluded as
        // soon as departments are given.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        StringBuilder sql = new StringBuilder(
            "SELECT e.* FROM equipement e " +
            "WHERE e.equipement_type = :equipementType " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL "
        );

        String normalizedFilter = filter != null && !filter.trim().isEmpty() ? filter.trim() : null;
        if (normalizedFilter != null) {
            sql.append("AND (" +
                "LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))" +
                ") ");
        }

        if (departementIds != null && !departementIds.isEmpty()) {
            sql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept " +
                "WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        }

        Sort sort = pageable.getSort();
        if (sort.isSorted() && isSafeSortProperty(sort.iterator().next().getProperty())) {
            Sort.Order order = sort.iterator().next();
            sql.append("ORDER BY e.").append(order.getProperty()).append(" ")
               .append(order.getDirection() == Sort.Direction.ASC ? "ASC" : "DESC").append(" ");
        } else {
            sql.append("ORDER BY e.name ASC ");
        }

        Query query = entityManager.createNativeQuery(sql.toString(), Equipement.class);
        query.setParameter("equipementType", EquipementType.FORFAITS.name());
        query.setParameter("structureId", structureId);

        if (normalizedFilter != null) {
            query.setParameter("filter", normalizedFilter);
        }

        StringBuilder countSql = new StringBuilder(
            "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.equipement_type = :equipementType " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL "
        );

        if (normalizedFilter != null) {
            countSql.append("AND (" +
                "LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))" +
                ") ");
        }

        if (departementIds != null && !departementIds.isEmpty()) {
            countSql.append("AND EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept " +
                "WHERE dept = ANY(CAST(:departementIds AS text[]))) ");
        }

        Query countQuery = entityManager.createNativeQuery(countSql.toString());
        countQuery.setParameter("equipementType", EquipementType.FORFAITS.name());
        countQuery.setParameter("structureId", structureId);

        if (normalizedFilter != null) {
            countQuery.setParameter("filter", normalizedFilter);
        }

        if (departementIds != null && !departementIds.isEmpty()) {
            query.setParameter("departementIds", departementIds.toArray(new String[0]));
            countQuery.setParameter("departementIds", departementIds.toArray(new String[0]));
        }

        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());

        @SuppressWarnings("unchecked")
        List<Equipement> results = query.getResultList();

        long total = ((Number) countQuery.getSingleResult()).longValue();

        return new org.springframework.data.domain.PageImpl<>(results, pageable, total);
    }

    @Override
    public Page<Equipement> findAllForfaitsAdvanced(String structureId, String userId, Pageable pageable, String filter, List<String> categoryIds, List<String> departementIds, List<String> fourniseurIds) {
        // Forfait counterpart of findAllServicesAdvanced: the same user department rule, search,
        // category and supplier filters, without the service range filter, and a count query built
        // clause for clause with the page query.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        List<String> effectiveDepartementIds = resolveUserDepartementFilter(userId, departementIds);

        boolean userHasNoDepartement = effectiveDepartementIds == null;

        if (!userHasNoDepartement && effectiveDepartementIds.isEmpty()) {
            return new org.springframework.data.domain.PageImpl<>(Collections.emptyList(), pageable, 0L);
        }

        StringBuilder sql = new StringBuilder(
            "SELECT e.* FROM equipement e " +
            "WHERE e.equipement_type = :equipementType " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL "
        );

        String normalizedFilter = filter != null && !filter.trim().isEmpty() ? filter.trim() : null;
        if (normalizedFilter != null) {
            sql.append("AND (" +
                "LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))" +
                ") ");
        }

        if (categoryIds != null && !categoryIds.isEmpty()) {
            sql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }

        // Les forfaits sans destinataire (departement_list vide ou NULL) restent visibles
        // même si un filtre par département est appliqué.
        if (userHasNoDepartement) {
            sql.append("AND (" +
                "e.departement_list IS NULL OR " +
                "array_length(e.departement_list, 1) IS NULL OR " +
                "array_length(e.departement_list, 1) = 0" +
                ") ");
        } else if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            sql.append("AND (" +
                "e.departement_list IS NULL OR " +
                "array_length(e.departement_list, 1) IS NULL OR " +
                "array_length(e.departement_list, 1) = 0 OR " +
                "EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))" +
                ") ");
        }

        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            sql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }

        Sort sort = pageable.getSort();
        if (sort.isSorted() && isSafeSortProperty(sort.iterator().next().getProperty())) {
            Sort.Order order = sort.iterator().next();
            sql.append("ORDER BY e.").append(order.getProperty()).append(" ")
               .append(order.getDirection() == Sort.Direction.ASC ? "ASC" : "DESC").append(" ");
        } else {
            sql.append("ORDER BY e.name ASC ");
        }

        Query query = entityManager.createNativeQuery(sql.toString(), Equipement.class);
        query.setParameter("equipementType", EquipementType.FORFAITS.name());
        query.setParameter("structureId", structureId);

        if (normalizedFilter != null) {
            query.setParameter("filter", normalizedFilter);
        }

        // Même construction que la requête principale pour que totalElements soit cohérent avec data
        StringBuilder countSql = new StringBuilder(
            "SELECT COUNT(*) FROM equipement e " +
            "WHERE e.equipement_type = :equipementType " +
            "AND e.structure_id = :structureId " +
            "AND e.delete_at IS NULL "
        );
        if (normalizedFilter != null) {
            countSql.append("AND (" +
                "LOWER(e.name) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.code_bar) LIKE LOWER(CONCAT('%', :filter, '%')) OR " +
                "     LOWER(e.description) LIKE LOWER(CONCAT('%', :filter, '%'))" +
                ") ");
        }
        if (categoryIds != null && !categoryIds.isEmpty()) {
            countSql.append("AND e.category_id = ANY(CAST(:categoryIds AS text[])) ");
        }
        if (userHasNoDepartement) {
            countSql.append("AND (" +
                "e.departement_list IS NULL OR " +
                "array_length(e.departement_list, 1) IS NULL OR " +
                "array_length(e.departement_list, 1) = 0" +
                ") ");
        } else if (effectiveDepartementIds != null && !effectiveDepartementIds.isEmpty()) {
            countSql.append("AND (" +
                "e.departement_list IS NULL OR " +
                "array_length(e.departement_list, 1) IS NULL OR " +
                "array_length(e.departement_list, 1) = 0 OR " +
                "EXISTS (SELECT 1 FROM unnest(e.departement_list) AS dept WHERE dept = ANY(CAST(:departementIds AS text[])))" +
                ") ");
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            countSql.append("AND e.fourniseur_id = ANY(CAST(:fourniseurIds AS text[])) ");
        }

        Query countQuery = entityManager.createNativeQuery(countSql.toString());
        countQuery.setParameter("equipementType", EquipementType.FORFAITS.name());
        countQuery.setParameter("structureId", structureId);
        if (normalizedFilter != null) {
            countQuery.setParameter("filter", normalizedFilter);
        }
        if (categoryIds != null && !categoryIds.isEmpty()) {
            query.setParameter("categoryIds", categoryIds.toArray(new String[0]));
            countQuery.setParameter("categoryIds", categoryIds.toArray(new String[0]));
        }
        // A user without departments gets the empty-list clause, which has no :departementIds, so
        // binding is skipped for that case.
        if (!userHasNoDepartement && !effectiveDepartementIds.isEmpty()) {
            query.setParameter("departementIds", effectiveDepartementIds.toArray(new String[0]));
            countQuery.setParameter("departementIds", effectiveDepartementIds.toArray(new String[0]));
        }
        if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
            query.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
            countQuery.setParameter("fourniseurIds", fourniseurIds.toArray(new String[0]));
        }

        query.setFirstResult((int) pageable.getOffset());
        query.setMaxResults(pageable.getPageSize());

        @SuppressWarnings("unchecked")
        List<Equipement> results = query.getResultList();

        long total = ((Number) countQuery.getSingleResult()).longValue();

        return new org.springframework.data.domain.PageImpl<>(results, pageable, total);
    }

    @Override
    public Page<Equipement> findAllDeletedEquipementsByCreateDateBetween(OffsetDateTime startDate, OffsetDateTime endDate, String structureId, Pageable pageable, String filter) {
        // Checks every argument, allowing equal start and end dates; the selection of deleted rows
        // and the filter match are left to the repository query, and a blank filter becomes null.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        if (startDate == null) {
            throw new IllegalArgumentException("La date de début est requise");
        }
        
        if (endDate == null) {
            throw new IllegalArgumentException("La date de fin est requise");
        }
        
        if (startDate.isAfter(endDate)) {
            throw new IllegalArgumentException("La date de début ne peut pas être après la date de fin");
        }
        
        return equipementRepository.findAllDeletedEquipementsByCreateDateBetween(structureId, startDate, endDate, filter != null && !filter.trim().isEmpty() ? filter.trim() : null, pageable);
    }

    @Override
    public Optional<Equipement> findEquipementByIdMouvement(String id, String structureId) {
        // Uses the repository's findByIdAndStructureId, not the DeleteAtIsNull variant that
        // findByIdAndStructureId below calls, and attaches forfait lines for a forfait; custom
        // prices are not loaded.
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
        }

        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        Optional<Equipement> equipementOpt = equipementRepository.findByIdAndStructureId(id, structureId);

        // Hydrater les ProduitForfaits si c'est un FORFAITS
        equipementOpt.ifPresent(this::hydrateProduitForfaits);

        return equipementOpt;
    }

    @Override
    public Optional<Equipement> findByIdAndStructureId(String id, String structureId) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
        }
        
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        Optional<Equipement> equipementOpt = equipementRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId);
        
        // Hydrater les ProduitForfaits si c'est un FORFAITS
        equipementOpt.ifPresent(this::hydrateProduitForfaits);
        
        return equipementOpt;
    }

    @Override
    public Equipement insertEquipementInOtherStructure(Equipement equipement) {
        // Builds a brand-new entity for the target structure from the given data. Stock counters
        // start at 0 and the alert level is kept. The category, guarantee, unit and supplier ids
        // are blanked while their names are copied, and the department list is copied into a new
        // list. No price history, stock movement or category resolution is done here.
        if (equipement == null) {
            throw new IllegalArgumentException("Les informations de l'équipement sont requises");
        }
        
        if (equipement.getStructureId() == null || equipement.getStructureId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure de destination est requis");
        }
        
        if (equipement.getSourceId() == null || equipement.getSourceId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de liaison de destination est requis");
        }
        
        // Forcer la création d'un nouvel Equipement avec un nouvel ID
        Equipement newEquipement = new Equipement();
        
        // Copier tous les champs de l'équipement source sauf l'ID
        newEquipement.setApiObjetId(equipement.getApiObjetId() != null ? equipement.getApiObjetId() : "");
        newEquipement.setStructureId(equipement.getStructureId());
        newEquipement.setName(equipement.getName());
        newEquipement.setTrockName(equipement.getTrockName());
        newEquipement.setSubCategory(equipement.getSubCategory());
        newEquipement.setCodeBar(equipement.getCodeBar());
        newEquipement.setCodeNPIU(equipement.getCodeNPIU());
        newEquipement.setNumeroDeLot(equipement.getNumeroDeLot());
        newEquipement.setDescription(equipement.getDescription());
        newEquipement.setPrix(equipement.getPrix() );
        newEquipement.setPrixPromotion(equipement.getPrixPromotion() );
        newEquipement.setCostumPrix(equipement.getCostumPrix() );
        newEquipement.setRemisePrix(equipement.getRemisePrix() );
        newEquipement.setDebutPromotion(equipement.getDebutPromotion());
        newEquipement.setFinPromotion(equipement.getFinPromotion());
        newEquipement.setMargeProduit(equipement.getMargeProduit() );
        // Null flags and numbers get fixed defaults: availableOnWeb false, priority 0,
        // alertPeremption 0, type PRODUIT.
        newEquipement.setAvailableOnWeb(equipement.getAvailableOnWeb() != null ? equipement.getAvailableOnWeb() : false);
        newEquipement.setNombreLivree(equipement.getNombreLivree() );
        newEquipement.setPriority(equipement.getPriority() != null ? equipement.getPriority() : 0);
        newEquipement.setUrlMedia(equipement.getUrlMedia() );
        newEquipement.setEquipementType(equipement.getEquipementType() != null ? equipement.getEquipementType() : EquipementType.PRODUIT);
        newEquipement.setServiceRangeType(equipement.getServiceRangeType());
        newEquipement.setAlertPeremption(equipement.getAlertPeremption() != null ? equipement.getAlertPeremption() : 0);
        newEquipement.setPerimeAt(equipement.getPerimeAt());
        newEquipement.setSourceId(equipement.getSourceId());
        
        // Réinitialiser les quantités et compteurs
        newEquipement.setQteSelectionne(0.0 );
        newEquipement.setQteInitial(0.0 );
        newEquipement.setQteRestante(0.0 );
        newEquipement.setQteAlertStock(equipement.getQteAlertStock() );
        newEquipement.setNbreVente(0.0 );
        newEquipement.setNbreArticleVendu(0.0 );
        
        // Gérer les catégories et garanties (références par nom )
        newEquipement.setCategory(equipement.getCategory() );
        newEquipement.setGaranty( equipement.getGaranty());
        newEquipement.setUnite( equipement.getUnite());
        // Ids are set to "" so nothing links to the source structure's category, guarantee, unit
        // or supplier records; only the names are carried over.
        newEquipement.setCategoryId("");
        newEquipement.setGarantyId("");
        newEquipement.setUniteId("");
        newEquipement.setFourniseurId("");
        
        // Copier la liste des départements
        if (equipement.getDepartementList() != null) {
            // A fresh ArrayList keeps the new entity independent of the caller's list; a null list
            // becomes empty.
            newEquipement.setDepartementList(new ArrayList<>(equipement.getDepartementList()));
        } else {
            newEquipement.setDepartementList(new ArrayList<>());
        }
        
        // Normalisation du nom 
        if (newEquipement.getName() != null) {
            newEquipement.setName(newEquipement.getName().trim().toUpperCase());
        }
        
        // Validation des champs obligatoires
        validateEquipement(newEquipement);
        
        System.err.println("insertEquipementInOtherStructure "+newEquipement);
        // FORCER la création d'un nouvel objet (pas de mise à jour)
        // Utiliser save() qui créera un nouvel enregistrement car l'ID est null
        Equipement savedEquipement = equipementRepository.save(newEquipement);
        
        return savedEquipement;
    }

    @Override
    public void resolveCategoryAndUnitIds(Equipement equipement) {
        // Fills categoryId and uniteId from the names when the id is blank and the name is not. It
        // reuses a live Category with the same title ignoring case, the same type, structure and
        // apiObjetId, or creates one. Entities without structureId or apiObjetId are returned
        // untouched. The category type is SERVICE when qteRestante is null and PRODUIT otherwise;
        // units always use UNITE.
        if (equipement == null) {
            return;
        }

        String structureId = equipement.getStructureId();
        String apiObjetId = equipement.getApiObjetId();
        if (structureId == null || structureId.trim().isEmpty() || apiObjetId == null || apiObjetId.trim().isEmpty()) {
            // Contexte structure requis pour scoper la recherche / création des catégories/unités
            return;
        }

        // Gestion de la catégorie (find or create)
        String categoryName = equipement.getCategory() != null ? equipement.getCategory().trim() : "";
        if ((equipement.getCategoryId() == null || equipement.getCategoryId().trim().isEmpty()) && !categoryName.isEmpty()) {
            // Chosen from qteRestante alone, and it governs both the lookup and the creation in
            // the fallback.
            CategoryType categoryType = equipement.getQteRestante() == null ? CategoryType.SERVICE : CategoryType.PRODUIT;
            Category category = categoryRepository.findByTitreIgnoreCaseAndCategoryTypeAndStructureIdAndApiObjetIdAndDeleteAtIsNull(categoryName, categoryType, structureId, apiObjetId)
                    .orElseGet(() -> {
                        Category newCategory = new Category();
                        newCategory.setTitre(categoryName);
                        if (equipement.getQteRestante() == null) {
                            newCategory.setCategoryType(CategoryType.SERVICE);
                        } else {
                            newCategory.setCategoryType(CategoryType.PRODUIT);
                        }
                        newCategory.setStructureId(structureId);
                        newCategory.setApiObjetId(apiObjetId);
                        newCategory.setDescription("");
                        // Created with the trimmed name and an empty description; save returns the
                        // row with its id.
                        return categoryRepository.save(newCategory);
                    });
            // The stored title replaces the typed name, so " boissons " matched to an existing
            // "Boissons" is stored as "Boissons" with that category's id.
            equipement.setCategory(category.getTitre());
            equipement.setCategoryId(category.getId());
        }

        // Gestion de l'unité (find or create)
        String unitName = equipement.getUnite() != null ? equipement.getUnite().trim() : "";
        if ((equipement.getUniteId() == null || equipement.getUniteId().trim().isEmpty()) && !unitName.isEmpty()) {
            Category unite = categoryRepository.findByTitreIgnoreCaseAndCategoryTypeAndStructureIdAndApiObjetIdAndDeleteAtIsNull(unitName, CategoryType.UNITE, structureId, apiObjetId)
                    .orElseGet(() -> {
                        Category newUnite = new Category();
                        newUnite.setTitre(unitName);
                        newUnite.setCategoryType(CategoryType.UNITE);
                        newUnite.setStructureId(structureId);
                        newUnite.setApiObjetId(apiObjetId);
                        newUnite.setDescription("");
                        return categoryRepository.save(newUnite);
                    });
            // Same replacement as for the category, with the unit's stored title and id.
            equipement.setUnite(unite.getTitre());
            equipement.setUniteId(unite.getId());
        }
    }

    /**
     * Valide les lignes (produits / services, quantités) et recompute prix / marge du forfait (table {@code produit_forfaits}).
     */
    private Equipement enrichForfaitFromCompositionLines(Equipement forfait, List<Equipement> compositionLines) {
        // Every line must name a live PRODUIT or SERVICE, so forfaits cannot nest. Each line needs
        // a quantity of at least 1 (1.5 is accepted) and a unit sale price that is non-negative
        // and not below the component's stored purchase price. Totals multiply by quantity: cost
        // 10 sold at 15 twice, plus cost 0 sold at 5 once, gives cost 20, sale 35 and margin (35 -
        // 20) / 20 * 100 = 75. This margin ignores TVA; a zero cost gives margin 0.
        if (compositionLines == null || compositionLines.isEmpty()) {
            throw new IllegalArgumentException("Le forfait doit contenir au moins un équipement avec une quantité >= 1");
        }
        // A forfait never keeps a supplier; the id is cleared on both creation and update.
        forfait.setFourniseurId(null);
        double totalCost = 0.0;
        double totalSale = 0.0;
        for (Equipement line : compositionLines) {
            String compId = line.getId();
            if (compId == null || compId.isEmpty()) {
                throw new IllegalArgumentException("Chaque ligne du forfait doit référencer un équipement (id requis)");
            }
            Equipement db = equipementRepository.findByIdAndDeleteAtIsNull(compId)
                    .orElseThrow(() -> new IllegalArgumentException("Équipement inconnu: " + compId));
            EquipementType t = db.getEquipementType();
            if (t != EquipementType.PRODUIT && t != EquipementType.SERVICE) {
                throw new IllegalArgumentException("Le forfait ne peut contenir que des produits ou services (ligne: " + compId + ")");
            }
            double qte = line.getQteSelectionne() != null ? line.getQteSelectionne() : 0.0;
            if (qte < 1) {
                throw new IllegalArgumentException("Chaque équipement du forfait doit avoir une quantité >= 1");
            }
            if (line.getCostumPrix() == null) {
                throw new IllegalArgumentException("Chaque ligne du forfait doit avoir un prix de vente unitaire (costumPrix)");
            }
            if (line.getCostumPrix() < 0) {
                throw new IllegalArgumentException("Le prix de vente unitaire d'une ligne forfait ne peut pas être négatif");
            }
            double unitCost = db.getPrix() != null ? db.getPrix() : 0d;
            if ((line.getCostumPrix()) < unitCost) {
                throw new IllegalArgumentException("Le prix de vente TTC d'une ligne ne peut pas être inférieur au prix d'achat");
            }
            totalCost += unitCost * qte;
            totalSale += (line.getCostumPrix()) * qte;
        }
        if (totalSale < totalCost) {
            throw new IllegalArgumentException("Le prix de vente total du forfait ne peut pas être inférieur au prix de revient total");
        }
        forfait.setPrix(totalCost);
        // Recalculer la marge
        forfait.setCostumPrix(totalSale);
        if (totalCost > 0) {
            forfait.setMargeProduit(((totalSale - totalCost) / totalCost) * 100.0);
        } else {
            forfait.setMargeProduit(0.0);
        }
        return forfait;
    }
    
    private void validateEquipement(Equipement equipement) {
        // Creation-time rules, checked in order, with the first failure thrown. apiObjetId,
        // structureId and a non-blank name are required. Purchase price and margin are required
        // and must not be negative. The three quantities may be null but not negative. A zero
        // margin or price passes.
        if (equipement.getApiObjetId() == null || equipement.getApiObjetId().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'objet API est requis");
        }
        
        if (equipement.getStructureId() == null || equipement.getStructureId().isEmpty()) {
            throw new IllegalArgumentException("La structure est requise");
        }
        
        if (equipement.getName() == null || equipement.getName().trim().isEmpty()) {
            throw new IllegalArgumentException("Le nom du produit est requis");
        }
        
        if (equipement.getPrix() == null ) {
            throw new IllegalArgumentException("Le prix d'achat est requis");
        }
        
        if (equipement.getPrix() < 0) {
            throw new IllegalArgumentException("Le prix d'achat ne peut pas être négatif");
        }
        
        if (equipement.getMargeProduit() == null) {
            throw new IllegalArgumentException("La marge du produit est requise");
        }
        
        if (equipement.getMargeProduit() < 0) {
            log.info("validateEquipement {} ",equipement);
            throw new IllegalArgumentException("La marge du produit ne peut pas être négative");
        }
        
        if (equipement.getQteRestante() != null  && equipement.getQteRestante() < 0) {
            throw new IllegalArgumentException("La quantité restante ne peut pas être négative");
        }
        // Ne pas valider si null - les valeurs null sont autorisées
        if (equipement.getQteInitial() != null && equipement.getQteInitial() < 0) {
            throw new IllegalArgumentException("La quantité initiale ne peut pas être négative");
        }
        
        if (equipement.getQteAlertStock() != null  && equipement.getQteAlertStock() < 0) {
            throw new IllegalArgumentException("La quantité d'alerte de stock ne peut pas être négative");
        }
    }

    @Override
    public void regressementDeStock(String structureId, boolean forceFull) {
        // Delegates the regressement for the whole structure with the given forceFull flag; only
        // the structure id is checked.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        // Lancer la régression de stock
        mouvementStockService.regressement(structureId, forceFull);
    }

    @Override
    @Retryable(
        value = { CannotAcquireLockException.class, DeadlockLoserDataAccessException.class },
        maxAttempts = 3,
        backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public void resetStock(String structureId, String employerId) {
        // Zeroes the stock of every live item in a structure. Items are read after a forced
        // regressement. Each non-zero quantity, negative ones included, becomes a RETRAIT
        // destockage movement of that quantity, so -3 gives a RETRAIT of -3. One bulk repository
        // update then sets every quantity to 0. Zero or null quantities get no movement.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        if (employerId == null || employerId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'employé est requis");
        }
        
        // Régression forcée de tous les équipements d'abord
        mouvementStockService.regressement(structureId, true);
        
        // Récupérer tous les équipements de la structure
        List<Equipement> equipements = equipementRepository.findAllActiveByStructureId(structureId);
        
        for (Equipement equipement : equipements) {
            // Positive or negative, that is any non-zero, non-null quantity, produces a movement.
            if ((equipement.getQteRestante() != null && equipement.getQteRestante() > 0) || 
                (equipement.getQteRestante() != null && equipement.getQteRestante() < 0)) {

                // Quantité restante à remettre à zéro
                Double qteRestanteOriginale = equipement.getQteRestante();

                // Créer un mouvement de stock de retrait avec raison "destockage"
                MouvementStock mouvementStock = new MouvementStock();
                mouvementStock.setApiObjetId(equipement.getApiObjetId());
                mouvementStock.setStructureId(structureId);
                mouvementStock.setEquipementId(equipement.getId());
                mouvementStock.setEmployerId(employerId);
                mouvementStock.setMouvementRaisonType(MouvementStockRaisonType.destockage);

                mouvementStock.setMouvementType(MouvementStockType.RETRAIT);

                // Utiliser la quantité restante comme quantité à remettre à zéro
                mouvementStock.setQuantite(qteRestanteOriginale);

                mouvementStock.setEquipementType(equipement.getEquipementType() != null ? equipement.getEquipementType() : EquipementType.PRODUIT);
                mouvementStock.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
                mouvementStock.setReference(equipement.getCodeBar() != null ? equipement.getCodeBar() : "");
                mouvementStock.setMotif("Remise à zéro du stock");

                // Calculer les prix
                Double prixAchat = equipement.getPrix() != null ? equipement.getPrix() : 0.0;
                Double margeProduit = equipement.getMargeProduit() != null ? equipement.getMargeProduit() : 0.0;
                // The movement's sale price is the TTC value from getProduitPrise, costing one
                // structure lookup per item.
                Double prixVente = getProduitPrise(equipement);

                mouvementStock.setPrixAchat(prixAchat);
                mouvementStock.setMargeProduit(margeProduit);
                mouvementStock.setPrixVente(prixVente);
                mouvementStock.setCreateAt(OffsetDateTime.now());
                mouvementStock.setUpdateAt(OffsetDateTime.now());

                // Sauvegarder le mouvement de stock
                mouvementStockService.createMouvementStock(mouvementStock);

            }
        }
        
        // Réinitialiser la quantité restante à 0 pour tous les équipements de la structure
        equipementRepository.resetStockByStructureId(structureId);
    }

    @Override
    @Transactional
    public void resetStockByEquipementIds(String structureId, String employerId, List<String> equipementIds) {
        // Same reset limited to the given ids within the structure, but declared with plain
        // @Transactional and no retry, so only runtime exceptions roll back. The forced
        // regressement still covers the whole structure. The lookup drops ids from another
        // structure, and if none remain an IllegalArgumentException is thrown after the
        // regressement call.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        if (employerId == null || employerId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'employé est requis");
        }
        
        if (equipementIds == null || equipementIds.isEmpty()) {
            throw new IllegalArgumentException("La liste des identifiants d'équipements est requise");
        }
        
        // Régression forcée de tous les équipements d'abord
        mouvementStockService.regressement(structureId, true);
        
        // Récupérer tous les équipements spécifiés dans la liste, filtrés par structureId
        List<Equipement> equipements = equipementRepository.findAllByIdInAndStructureId(equipementIds, structureId);
        
        if (equipements.isEmpty()) {
            throw new IllegalArgumentException("Aucun équipement trouvé pour les identifiants fournis dans la structure spécifiée");
        }
        
        // Pour chaque équipement, créer un mouvement de stock de retrait
        for (Equipement equipement : equipements) {
            if ((equipement.getQteRestante() != null && equipement.getQteRestante() > 0) || 
                (equipement.getQteRestante() != null && equipement.getQteRestante() < 0)) {
                
                // Créer un mouvement de stock de retrait avec raison "destockage"
                MouvementStock mouvementStock = new MouvementStock();
                mouvementStock.setApiObjetId(equipement.getApiObjetId());
                mouvementStock.setStructureId(structureId);
                mouvementStock.setEquipementId(equipement.getId());
                mouvementStock.setEmployerId(employerId);
                mouvementStock.setMouvementRaisonType(MouvementStockRaisonType.destockage);
                
                mouvementStock.setMouvementType(MouvementStockType.RETRAIT);
                
                // Utiliser la quantité restante comme quantité à remettre à zéro
                mouvementStock.setQuantite(equipement.getQteRestante());
                
                mouvementStock.setEquipementType(equipement.getEquipementType() != null ? equipement.getEquipementType() : EquipementType.PRODUIT);
                mouvementStock.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
                mouvementStock.setReference(equipement.getCodeBar() != null ? equipement.getCodeBar() : "");
                mouvementStock.setMotif("Remise à zéro du stock");
                
                // Calculer les prix
                Double prixAchat = equipement.getPrix() != null ? equipement.getPrix() : 0.0;
                Double margeProduit = equipement.getMargeProduit() != null ? equipement.getMargeProduit() : 0.0;
                Double prixVente = getProduitPrise(equipement);
                
                mouvementStock.setPrixAchat(prixAchat);
                mouvementStock.setMargeProduit(margeProduit);
                mouvementStock.setPrixVente(prixVente);
                mouvementStock.setCreateAt(OffsetDateTime.now());
                mouvementStock.setUpdateAt(OffsetDateTime.now());
                
                // Sauvegarder le mouvement de stock
                mouvementStockService.createMouvementStock(mouvementStock);
            }
        }
        
        // Réinitialiser la quantité restante à 0 pour tous les équipements spécifiés, filtrés par structureId
        equipementRepository.resetStockByEquipementIds(equipementIds, structureId);
    }

    @Override
    @Retryable(
        value = { CannotAcquireLockException.class, DeadlockLoserDataAccessException.class },
        maxAttempts = 3,
        backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public int cleanDuplicateEquipements(String structureId) {
        // Returns the repository's count of affected rows; that native repository method decides
        // which rows are duplicates.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        // Utiliser la méthode native du repository pour nettoyer les doublons
        return equipementRepository.cleanDuplicateEquipementsByStructureId(structureId);
    }

    @Override
    @Retryable(
        value = { CannotAcquireLockException.class, DeadlockLoserDataAccessException.class },
        maxAttempts = 3,
        backoff = @Backoff(delay = 200)
    )
    @Transactional(rollbackFor = Exception.class)
    public int deleteAllEquipement(String structureId, String employerId) {
        // Empties a structure's catalogue: a forced regressement, then a RETRAIT destockage
        // movement for each positive quantity only, a bulk stock reset, and a bulk delete whose
        // row count is returned. Unlike resetStock, negative quantities are zeroed by the reset
        // without any movement.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        if (employerId == null || employerId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'employé est requis");
        }
        
        // Régression forcée de tous les équipements d'abord
        mouvementStockService.regressement(structureId, true);
        
        // Récupérer tous les équipements de la structure
        List<Equipement> equipements = equipementRepository.findAllActiveByStructureId(structureId);
        
        // Pour chaque équipement, créer un mouvement de stock de retrait si la quantité restante est positive
        for (Equipement equipement : equipements) {
            if (equipement.getQteRestante() != null && equipement.getQteRestante() > 0) {
                
                // Créer un mouvement de stock de retrait avec raison "destockage"
                MouvementStock mouvementStock = new MouvementStock();
                mouvementStock.setApiObjetId(equipement.getApiObjetId());
                mouvementStock.setStructureId(structureId);
                mouvementStock.setEquipementId(equipement.getId());
                mouvementStock.setEmployerId(employerId);
                mouvementStock.setMouvementRaisonType(MouvementStockRaisonType.destockage);
                
                mouvementStock.setMouvementType(MouvementStockType.RETRAIT);
                
                // Utiliser la quantité restante comme quantité à vider du stock
                mouvementStock.setQuantite(equipement.getQteRestante());
                
                mouvementStock.setEquipementType(equipement.getEquipementType() != null ? equipement.getEquipementType() : EquipementType.PRODUIT);
                mouvementStock.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
                mouvementStock.setReference(equipement.getCodeBar() != null ? equipement.getCodeBar() : "");
                mouvementStock.setMotif("Suppression de tous les équipements");
                
                // Calculer les prix
                Double prixAchat = equipement.getPrix() != null ? equipement.getPrix() : 0.0;
                Double margeProduit = equipement.getMargeProduit() != null ? equipement.getMargeProduit() : 0.0;
                Double prixVente = getProduitPrise(equipement);
                
                mouvementStock.setPrixAchat(prixAchat);
                mouvementStock.setMargeProduit(margeProduit);
                mouvementStock.setPrixVente(prixVente);
                mouvementStock.setCreateAt(OffsetDateTime.now());
                mouvementStock.setUpdateAt(OffsetDateTime.now());
                
                // Sauvegarder le mouvement de stock
                mouvementStockService.createMouvementStock(mouvementStock);
            }
        }
        
        // Réinitialiser la quantité restante à 0 pour tous les équipements de la structure
        equipementRepository.resetStockByStructureId(structureId);
        
        // Utiliser la méthode native du repository pour supprimer tous les équipements
        return equipementRepository.deleteAllEquipementsByStructureId(structureId);
    }

    @Override
    public List<Equipement> blockForOperation(List<String> equipementIds) {
        // Returns the live rows for the given ids and rejects a null or empty list; unknown or
        // deleted ids are simply absent from the result.
        if (equipementIds == null || equipementIds.isEmpty()) {
            throw new IllegalArgumentException("La liste des identifiants d'équipements est requise");
        }
        
        return equipementRepository.findAllByIdInAndDeleteAtIsNull(equipementIds);
    }

    @Override
    public Page<Equipement> findByListId(List<String> ids, int page, int size, String filter) {
        // Builds an unsorted PageRequest from page and size, which rejects a negative page or a
        // size below 1; the ids go to the native query as a String[].
        if (ids == null || ids.isEmpty()) {
            throw new IllegalArgumentException("La liste des identifiants est requise");
        }
        
        // Convertir la liste en tableau pour la requête native
        String[] idsArray = ids.toArray(new String[0]);
        Pageable pageable = PageRequest.of(page, size);
        
        // Normaliser le filtre (null si vide)
        String normalizedFilter = filter != null && !filter.trim().isEmpty() ? filter.trim() : null;
        
        // Utiliser la méthode native du repository avec filtrage
        return equipementRepository.findByListIdWithFilter(idsArray, normalizedFilter, pageable);
    }

    @Override
    public Page<Equipement> findByListIdAndStructureId(List<String> ids, Pageable pageable, String filter, String structureId) {
        // structureId is passed through unchecked; ids are required and a blank filter becomes
        // null.
        if (ids == null || ids.isEmpty()) {
            throw new IllegalArgumentException("La liste des identifiants est requise");
        }
        
        // Convertir la liste en tableau pour la requête native
        String[] idsArray = ids.toArray(new String[0]);
        
        // Normaliser le filtre (null si vide)
        String normalizedFilter = filter != null && !filter.trim().isEmpty() ? filter.trim() : null;
        
        // Utiliser la méthode native du repository avec filtrage
        return equipementRepository.findByListIdAndStructureIdWithFilter(idsArray, normalizedFilter, pageable, structureId);
    }

    @Override
    public List<Equipement> findAllEquipementsVente(String structureId,String userId, int page, int size, String sortBy, String filter, String categoryId, String codeBar, Boolean isAscending) {
        // Sale screen listing. It restricts results to the user's departments, turns blank filter,
        // category and barcode into null, and asks the repository for one page by limit and
        // offset; page 2 of size 20 gives offset 40. The page's ids then go through regressement,
        // the rows are re-read in order, and forfait lines and custom prices are attached.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }


        // Départements autorisés depuis la table DepartementStructureid de l'utilisateur
        List<String> effectiveDepartementIds = resolveUserDepartementFilter(userId, null);
        boolean userHasNoDepartement = effectiveDepartementIds == null;
        String[] arrayDeptIds = userHasNoDepartement ? new String[0]
                : effectiveDepartementIds.toArray(new String[0]);

        // Construire l'objet Sort pour le tri dynamique
        Sort sort = Sort.by(Sort.Direction.ASC, "name"); // Tri par défaut
        
        // Without sortBy the order defaults to name ascending; with it, a null or false
        // isAscending means descending.
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
            sort = Sort.by(direction, sortBy);
        }
        
        // Créer l'objet Pageable avec le tri
        Pageable pageable = PageRequest.of(page, size, sort);
        
        // Normaliser les filtres (null si vides)
        String normalizedFilter = filter != null && !filter.trim().isEmpty() ? filter.trim() : null;
        String normalizedCategoryId = categoryId != null && !categoryId.trim().isEmpty() ? categoryId.trim() : null;
        String normalizedCodeBar = codeBar != null && !codeBar.trim().isEmpty() ? codeBar.trim() : null;
        
        // Méthode du repository avec paramètres pour la tolérance et les ventes
        List<Equipement>  pageEquipement = equipementRepository.findAllEquipementsVente(
            structureId, 
                userHasNoDepartement, arrayDeptIds,
            normalizedFilter, 
            normalizedCategoryId, 
            normalizedCodeBar,
            0.15,
                4,
                pageable.getPageSize(),
                pageable.getOffset());

        // An empty page still triggers the regressement call, with an empty id list.
        List<String> ids = pageEquipement.stream().map(Equipement::getId).toList();
        mouvementStockService.regressement(structureId, ids, false);
        pageEquipement = equipementRepository.findAllByIdsOrdered(ids.toArray(new String[0]));

        // Hydrater les ProduitForfaits pour chaque équipement de type FORFAITS
        hydrateProduitForfaits(pageEquipement);
        hydrateCustomPrise(pageEquipement);

        return pageEquipement;
    }

    @Override
    public List<Equipement> findAllEquipementsVenteCodeBar(String structureId, String userId, String codeBar) {
        // Barcode lookup for the sale screen, capped at 30 rows by the repository argument and
        // using the same department array. Unlike findAllEquipementsVente, it runs no regressement
        // and no reload before attaching forfait lines and custom prices.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }


        // Départements autorisés depuis la table DepartementStructureid de l'utilisateur
        List<String> effectiveDepartementIds = resolveUserDepartementFilter(userId, null);
        boolean userHasNoDepartement = effectiveDepartementIds == null;
        String[] arrayDeptIds = userHasNoDepartement ? new String[0]
                : effectiveDepartementIds.toArray(new String[0]);


        // Normaliser les filtres (null si vides)
        String normalizedCodeBar = codeBar != null && !codeBar.trim().isEmpty() ? codeBar.trim() : null;

        // Méthode du repository avec limite de résultats
        List<Equipement> pageEquipement = equipementRepository.findAllEquipementsVenteCodeBar(
                structureId,
                userHasNoDepartement, arrayDeptIds,
                normalizedCodeBar,
                30);



        // Hydrater les ProduitForfaits pour chaque équipement de type FORFAITS
        hydrateProduitForfaits(pageEquipement);
        hydrateCustomPrise(pageEquipement);

        return pageEquipement;
    }

    @Override
    public Optional<Equipement> findEquipementByStructureIdAndSourceId(String structureId, String sourceId) {
        // Both ids are required; forfait lines are attached but custom prices are not.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        
        if (sourceId == null || sourceId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant source est requis");
        }
        
        Optional<Equipement> equipementOpt = equipementRepository.findByStructureIdAndSourceId(structureId, sourceId);
        
        // Hydrater les ProduitForfaits si c'est un FORFAITS
        equipementOpt.ifPresent(this::hydrateProduitForfaits);
        
        return equipementOpt;
    }

    @Override
    public Page<Equipement> findAllEquipementsLiason(String structureId, String equipementId, int page, int size, String sortBy, String filter, String categoryId, Boolean isAscending) {
        // Builds a sorted PageRequest as findAllEquipementsVente does and passes it whole to the
        // repository, together with the structure, the equipment and the normalized filter.
        if (structureId == null || structureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        if (equipementId == null || equipementId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
        }

        // Construire l'objet Sort pour le tri dynamique
        Sort sort = Sort.by(Sort.Direction.ASC, "name"); // Tri par défaut
        
        if (sortBy != null && !sortBy.trim().isEmpty()) {
            Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
            sort = Sort.by(direction, sortBy);
        }
        
        // Créer l'objet Pageable avec le tri
        Pageable pageable = PageRequest.of(page, size, sort);
        
        // Normaliser les filtres (null si vides)
        String normalizedFilter = filter != null && !filter.trim().isEmpty() ? filter.trim() : null;
        String normalizedCategoryId = categoryId != null && !categoryId.trim().isEmpty() ? categoryId.trim() : null;
        
        // Utiliser la méthode existante du repository
        Page<Equipement> pageEquipement = equipementRepository.findAllEquipementsLiason(
            structureId, 
            equipementId, 
            normalizedFilter, 
            pageable
        );
        
        return pageEquipement;
    }

    @Override
    public Equipement linkEquipements(String sourceEquipementId, String targetEquipementId, String targetStructureId) {
        // Links a target equipment to a source one in another structure by writing the source id
        // into the target's sourceId. Both must be live, their structures must differ, and the
        // target must belong to targetStructureId; only the target row is saved.
        if (sourceEquipementId == null || sourceEquipementId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement source est requis");
        }
        
        if (targetEquipementId == null || targetEquipementId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'équipement cible est requis");
        }
        
        if (targetStructureId == null || targetStructureId.isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure cible est requis");
        }
        
        // Récupérer l'équipement source
        Equipement sourceEquipement = equipementRepository.findByIdAndDeleteAtIsNull(sourceEquipementId)
                .orElseThrow(() -> new EntityNotFoundException("Équipement source introuvable avec l'identifiant: " + sourceEquipementId));
        
        // Récupérer l'équipement cible
        Equipement targetEquipement = equipementRepository.findByIdAndDeleteAtIsNull(targetEquipementId)
                .orElseThrow(() -> new EntityNotFoundException("Équipement cible introuvable avec l'identifiant: " + targetEquipementId));
        
        // Vérifier que les structures sont différentes
        if (sourceEquipement.getStructureId() != null && sourceEquipement.getStructureId().equals(targetEquipement.getStructureId())) {
            throw new IllegalArgumentException("Les équipements doivent appartenir à des structures différentes");
        }
        
        // Vérifier que l'équipement cible appartient à la structure cible
        if (!targetEquipement.getStructureId().equals(targetStructureId)) {
            throw new IllegalArgumentException("L'équipement cible n'appartient pas à la structure cible spécifiée");
        }
        
        // Lier l'équipement cible au source en mettant à jour le sourceId de l'équipement cible avec l'id de la source
        targetEquipement.setSourceId(sourceEquipementId);
        
        return equipementRepository.save(targetEquipement);
    }
    
    private void validateEquipementForUpdate(Equipement equipement) {        
        // Update-time rules apply only to fields present in the request: a given name must not be
        // blank, and a given purchase price, qteInitial or qteAlertStock must not be negative.
        // Margin and qteRestante are not checked here.
        if (equipement.getName() != null && equipement.getName().trim().isEmpty()) {
            throw new IllegalArgumentException("Le nom du produit ne peut pas être vide");
        }        
        if (equipement.getPrix() != null && equipement.getPrix() < 0) {
            throw new IllegalArgumentException("Le prix d'achat ne peut pas être négatif");
        }
        
        // Ne pas valider si null - les valeurs null sont autorisées
        if (equipement.getQteInitial() != null && equipement.getQteInitial() < 0) {
            throw new IllegalArgumentException("La quantité initiale ne peut pas être négative");
        }
        
        if (equipement.getQteAlertStock() != null  && equipement.getQteAlertStock() < 0) {
            throw new IllegalArgumentException("La quantité d'alerte de stock ne peut pas être négative");
        }
    }
}
