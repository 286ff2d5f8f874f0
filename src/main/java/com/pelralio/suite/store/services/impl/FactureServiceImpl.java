/*
 * Numbers, stores, updates, soft-deletes and reads factures for a structure, rewrites their line
 * items, builds per-product sales statistics with native SQL, and moves a facture and its related
 * records to an earlier date. Line items are FactureEquipement rows; a FORFAITS item becomes a
 * parent row plus one child row per component, and both deletion and the statistics query depend
 * on that parent/child link. Read methods pass results through hydratateFacture, which attaches
 * the depositaire and the line items and clamps a negative resteApayer to zero after detaching the
 * entity. The structure's fixed tva is looked up on each call and feeds the line rows, the stock
 * movement prices and the SQL price formulas.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.config.security.StringUtils;
import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.dto.NouveauPayementDTO;
import com.pelralio.suite.store.dto.TypeFilterOptionDTO;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Facture;
import com.pelralio.suite.store.models.FactureBackdateAudit;
import com.pelralio.suite.store.models.FactureEquipement;
import com.pelralio.suite.store.models.ProduitForfaits;
import com.pelralio.suite.store.models.ProduitStats;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.Transaction;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.DeliveryStatus;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.FactureStatus;
import com.pelralio.suite.store.models.enums.PayementType;
import com.pelralio.suite.store.repositories.ClientRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.FactureBackdateAuditRepository;
import com.pelralio.suite.store.repositories.FactureEquipementRepository;
import com.pelralio.suite.store.repositories.FactureRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.TransactionRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.FactureService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.PricingFormulaService;
import com.pelralio.suite.store.services.ProduitForfaitsService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.specifications.FactureSpecification;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.LockModeType;
import jakarta.persistence.Query;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional
public class FactureServiceImpl implements FactureService {

	@Autowired
	private FactureRepository factureRepository;

	@Autowired
	private FactureEquipementRepository factureEquipementRepository;

	@Autowired
	private MouvementStockService mouvementStockService;

	/**
	 * Used directly for the row lock during numbering, the native statistics and antidatage
	 * queries, and detach, flush and clear. Because these bypass the repositories, the in-memory
	 * state of managed entities matters wherever they are mixed with repository calls.
	 */
	@Autowired
	private EntityManager entityManager;

	@Autowired
	private ClientRepository clientRepository;

	@Autowired
	private UserAccountRepository userAccountRepository;

	@Autowired
	private EquipementRepository equipementRepository;

	@Autowired
	private TransactionRepository transactionRepository;

	@Autowired
	private ModelMapper modelMapper;

	@Autowired
	private EquipementService equipementService;

	@Autowired
	private ProduitForfaitsService produitForfaitsService;

	@Autowired
	private StructureService structureService;

	@Autowired
	private StructureRepository structureRepository;

	/**
	 * Computes a TTC sale price from purchase price, margin and tva. It is used only when a line
	 * being reversed has no usable costumPrix.
	 */
	@Autowired
	private PricingFormulaService pricingFormulaService;

	@Autowired
	private FactureBackdateAuditRepository factureBackdateAuditRepository;

	/** TVA fixe de la structure appliquee aux factures. 0 si introuvable. */
	private double resolveStructureTva(String structureId) {
		// A blank id returns 0.0 without a lookup. A missing structure, or a tva that Optional.map
		// turns empty, also gives 0.0. This runs once per built line row and once per stock
		// movement detail, so a facture with 10 lines makes 10 getStructureById calls.
		if (structureId == null || structureId.isBlank()) return 0.0;
		return structureService.getStructureById(structureId)
				.map(Structure::getTva)
				.orElse(0.0);
	}

	/**
	 * Only checks that structureId is present and not blank before delegating. Numbering and
	 * saving happen in the helper.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Facture createFacture(Facture facture) {
		// Validate structureId before proceeding
		if (facture.getStructureId() == null || facture.getStructureId().trim().isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de la structure est requis");
		}

		String structureId = facture.getStructureId();

		// The helper is a private call, so it runs inside this method's transaction. The structure
		// lock it takes lasts until that transaction commits or rolls back.
		return createFactureInNewTransaction(facture, structureId);
	}

	/**
	 * Numerote et enregistre la facture en verrouillant la structure
	 * (PESSIMISTIC_WRITE) pendant le calcul du compteur.
	 */
	private Facture createFactureInNewTransaction(Facture facture, String structureId) {
		// PESSIMISTIC_WRITE locks the structure row until commit, so two concurrent creations for
		// the same structure read the counter one after the other and cannot get the same number.
		// A missing or soft-deleted structure is rejected before any number is consumed.
		Structure fresh = entityManager.find(Structure.class, structureId, LockModeType.PESSIMISTIC_WRITE);
		if (fresh == null) throw new IllegalArgumentException("Structure introuvable: " + structureId);
		if (fresh.getDeleteAt() != null) throw new IllegalArgumentException("Structure supprimée: " + structureId);

		// This must run after the lock is taken. Reading the counter before locking would let
		// concurrent calls compute the same value.
		int counter = computeNextFactureNumber(fresh);
		// Antidatage : si une date est positionnée en BackdateContext, elle sert de
		// date de création et de mise à jour de la facture ainsi que de date de la référence.
		boolean isBackdate = com.pelralio.suite.store.support.BackdateContext.isActive();
		// BackdateContext is read here rather than passed in. A caller that activated it
		// beforehand gets its date in createAt, updateAt and the yyMMdd part of the reference;
		// otherwise the current time is used for all three.
		java.time.OffsetDateTime effectiveDate = isBackdate
				? com.pelralio.suite.store.support.BackdateContext.getDate()
				: java.time.OffsetDateTime.now();

		String prefix = "FAC";
		String date = effectiveDate.toLocalDate()
				.format(java.time.format.DateTimeFormatter.ofPattern("yyMMdd"));
		// Example: counter 46 gives FAC-<yyMMdd>-46- followed by six characters from
		// StringUtils.generateRandomString. The random part makes it unlikely that two structures
		// with the same counter on the same day produce the same reference.
		String format = prefix + "-" + date + "-" + counter + "-" + StringUtils.generateRandomString(6);

		// noFacture holds only the bare counter as text. computeNextFactureNumber reads the
		// highest numeric value of this field back from the database.
		facture.setNoFacture(String.valueOf(counter));
		facture.setReference(format);
		facture.setCreateAt(effectiveDate);
		facture.setUpdateAt(effectiveDate);

		// The counter is written back and flushed before the facture is saved, while the lock is
		// still held. This keeps the stored counter at least equal to the last number issued.
		fresh.setFactureCounter(counter);
		structureRepository.saveAndFlush(fresh);
		return factureRepository.saveAndFlush(facture);
	}

	/**
	 * Computes the next facture number for a structure from the stored counter
	 * and the highest numeric noFacture in the database.
	 */
	private int computeNextFactureNumber(Structure structure) {
		// Takes the larger of the stored counter (null counts as 0) and the highest numeric
		// noFacture already saved for the structure, then adds one. Example: stored 41 and
		// database max 45 give 46; stored 50 and max 45 give 51. The result is always above both
		// sources even when they disagree.
		int maxDb = factureRepository.findMaxNumericNoFactureByStructureId(structure.getId());
		int stored = structure.getFactureCounter() == null ? 0 : structure.getFactureCounter();
		return Math.max(stored, maxDb) + 1;
	}

	/**
	 * Merges a partial facture into the stored one. The id is required, createAt always comes from
	 * the stored row, and each listed field left null in the request keeps its stored value.
	 * Fields not listed here are saved exactly as received, and the line items are not touched.
	 */
	@Override
	public Facture updateFacture(Facture facture) {
		// Vérifier que l'ID de la facture est renseigné
		if (facture.getId() == null || facture.getId().trim().isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de la facture est requis pour la mise à jour");
		}

		// Récupérer la facture existante
		Facture existingFacture = factureRepository.findById(facture.getId())
				.orElseThrow(() -> new EntityNotFoundException("Facture non trouvée avec l'ID: " + facture.getId()));

		// Préserver les champs auto-générés et immuables
		facture.setCreateAt(existingFacture.getCreateAt());

		// Préserver tous les autres champs non modifiables si null dans la requête
		if (facture.getApiObjetId() == null) {
			// Null in the request means "keep the stored value", so this method cannot clear one
			// of these fields to null. It can only replace a field with a non-null value.
			facture.setApiObjetId(existingFacture.getApiObjetId());
		}
		if (facture.getStructureId() == null) {
			facture.setStructureId(existingFacture.getStructureId());
		}
		if (facture.getReference() == null) {
			facture.setReference(existingFacture.getReference());
		}
		if (facture.getNoFacture() == null) {
			facture.setNoFacture(existingFacture.getNoFacture());
		}
		if (facture.getCodePromo() == null) {
			facture.setCodePromo(existingFacture.getCodePromo());
		}
		if (facture.getRecetteDescription() == null) {
			facture.setRecetteDescription(existingFacture.getRecetteDescription());
		}
		if (facture.getTacheId() == null) {
			facture.setTacheId(existingFacture.getTacheId());
		}
		if (facture.getDevisId() == null) {
			facture.setDevisId(existingFacture.getDevisId());
		}
		if (facture.getClientId() == null) {
			facture.setClientId(existingFacture.getClientId());
		}
		if (facture.getVendeurId() == null) {
			facture.setVendeurId(existingFacture.getVendeurId());
		}
		if (facture.getPrestataireId() == null) {
			facture.setPrestataireId(existingFacture.getPrestataireId());
		}
		if (facture.getDepositaireId() == null) {
			facture.setDepositaireId(existingFacture.getDepositaireId());
		}
		if (facture.getSpaceId() == null) {
			facture.setSpaceId(existingFacture.getSpaceId());
		}
		if (facture.getMontantTotal() == null) {
			facture.setMontantTotal(existingFacture.getMontantTotal());
		}
		if (facture.getMontantTotalHt() == null) {
			facture.setMontantTotalHt(existingFacture.getMontantTotalHt());
		}
		if (facture.getResteApayer() == null) {
			facture.setResteApayer(existingFacture.getResteApayer());
		}
		if (facture.getMontantMainOeuvre() == null) {
			facture.setMontantMainOeuvre(existingFacture.getMontantMainOeuvre());
		}
		if (facture.getMontantMargeMateriel() == null) {
			facture.setMontantMargeMateriel(existingFacture.getMontantMargeMateriel());
		}
		if (facture.getMontantRecu() == null) {
			facture.setMontantRecu(existingFacture.getMontantRecu());
		}
		if (facture.getMontantRemis() == null) {
			facture.setMontantRemis(existingFacture.getMontantRemis());
		}
		if (facture.getRemise() == null) {
			facture.setRemise(existingFacture.getRemise());
		}
		if (facture.getNotPrinted() == null) {
			facture.setNotPrinted(existingFacture.getNotPrinted());
		}
		if (facture.getFactureStatus() == null) {
			facture.setFactureStatus(existingFacture.getFactureStatus());
		}
		if (facture.getDeliveryStatus() == null) {
			facture.setDeliveryStatus(existingFacture.getDeliveryStatus());
		}
		// A null or empty payementTypes list in the request falls back to the stored list before
		// the next block runs.
		if (facture.getPayementTypes() == null || facture.getPayementTypes().isEmpty()) {
			facture.setPayementTypes(existingFacture.getPayementTypes());
		}
		// Keeps the request list, then tries the stored list, then defaults to ESPECE. ESPECE is
		// reached only when the request list is null or empty and the stored list is null. For
		// example, request [] with stored null gives [ESPECE], while request [] with stored []
		// stays [].
		if (facture.getPayementTypes() != null && !facture.getPayementTypes().isEmpty()) {
			facture.setPayementTypes(facture.getPayementTypes());
		} else if (existingFacture.getPayementTypes() != null) {
			facture.setPayementTypes(existingFacture.getPayementTypes());
		} else {
			facture.setPayementTypes(List.of(PayementType.ESPECE));
		}
		if (facture.getDateDeLivraison() == null) {
			facture.setDateDeLivraison(existingFacture.getDateDeLivraison());
		}
		// Because a null deleteAt keeps the stored one, an update can set deleteAt but never clear
		// it. A soft-deleted facture therefore stays deleted through this method.
		if (facture.getDeleteAt() == null) {
			facture.setDeleteAt(existingFacture.getDeleteAt());
		}
		if (facture.getDeleteMotifDescription() == null) {
			facture.setDeleteMotifDescription(existingFacture.getDeleteMotifDescription());
		}
		if (facture.getSuiteDataVersion() == null) {
			facture.setSuiteDataVersion(existingFacture.getSuiteDataVersion());
		}

		// Liste d'équipements ignorée pour la mise à jour

		// Mettre à jour la date de modification
		facture.setUpdateAt(OffsetDateTime.now());

		// updateAt was set to the current time just before this save, even when no other field
		// changed.
		return factureRepository.save(facture);
	}

	@Override
	public void deleteFacture(String id, String motif) {
		// Soft-deletes in two steps. First it asks mouvementStockService to delete the stock
		// movements that match the stored line rows; then it sets the motif and deleteAt. The
		// facture must exist, deleted or not, otherwise EntityNotFoundException is thrown.
		Facture facture = factureRepository.findById(id)
				.orElseThrow(() -> new EntityNotFoundException("Facture non trouvée avec l'ID: " + id));

		// Récupérer les mouvements de stock pour chaque équipement de la facture
		try {
			// Any exception in the stock step is caught and printed to standard error. The soft
			// delete below still happens even if the movements were not removed.
			List<FactureEquipement> factureEquipements = factureEquipementRepository.findAllByFactureId(id);
			if (!factureEquipements.isEmpty()) {
				List<MouvementDetails> mouvementDetails = buildMouvementDetailsForFactureDeletion(factureEquipements);
				// Utiliser vendeurId si disponible, sinon structureId
				String employerId = facture.getVendeurId() != null ? facture.getVendeurId() : facture.getStructureId();
				// Falls back to the facture id when apiObjetId is null. antidaterFacture uses the
				// same fallback to find sale movements but also treats a blank apiObjetId as
				// missing.
				String apiObjetId = facture.getApiObjetId() != null ? facture.getApiObjetId() : facture.getId();
				// Supprimer les mouvements de stock associés
				if (!mouvementDetails.isEmpty()) {
					// Reached only when at least one detail was built. A facture made only of
					// SERVICE_DIRECT lines makes no stock call.
					mouvementStockService.deleteMouvementFacture(employerId, facture.getStructureId(), apiObjetId,
							mouvementDetails);
				}
			}
		} catch (Exception e) {
			// En cas d'erreur, on continue quand même la suppression de la facture
			System.err.println("Erreur lors de la suppression des mouvements de stock pour la facture " + id + ": "
					+ e.getMessage());
		}

		// Soft delete : marquer la facture comme supprimée
		facture.setDeleteMotifDescription(motif);
		// The row stays in the table. getFactureByIdWithDeleted and
		// findAllDeletedFacturesByCreateDateBetween still find it, while the DeleteAtIsNull
		// lookups skip it.
		facture.setDeleteAt(OffsetDateTime.now());
		factureRepository.save(facture);
	}

	@Override
	public Optional<Facture> getFactureById(String id) {
		// Only a non-deleted facture is returned, and it is hydrated. getFactureByDevisId and
		// getFactureByIdWithDeleted follow the same pattern with different lookups.
		Optional<Facture> opt = factureRepository.findByIdAndDeleteAtIsNull(id);
		if (opt.isPresent()) {
			Facture f = opt.get();
			hydratateFacture(f);
			return Optional.of(f);
		}
		return opt;
	}

	@Override
	public Optional<Facture> getFactureByDevisId(String devisId) {
		Optional<Facture> opt = factureRepository.findByDevisId(devisId);
		if (opt.isPresent()) {
			Facture f = opt.get();
			hydratateFacture(f);
			return Optional.of(f);
		}
		return opt;
	}

	/**
	 * Récupère une facture par son ID (y compris les supprimées).
	 * Hydrate les équipements et le dépositaire.
	 */
	@Override
	public Optional<Facture> getFactureByIdWithDeleted(String id) {
		Optional<Facture> opt = factureRepository.findById(id); // Inclut les supprimées
		if (opt.isPresent()) {
			Facture f = opt.get();
			hydratateFacture(f);
			return Optional.of(f);
		}
		return opt;
	}

	@Override
	public Page<Facture> findAllFactures(String structureId, Pageable pageable) {
		// Hydrates each facture of the page in place and returns the same page object.
		Page<Facture> factures = factureRepository.findAllByStructureIdAndDeleteAtIsNull(structureId, pageable);
		return hydrateFacturePage(factures);
	}

	@Override
	public Page<Facture> findAllFacturesByClientId(String clientId, String structureId, Pageable pageable) {
		Page<Facture> factures = factureRepository.findAllByClientIdAndStructureIdAndDeleteAtIsNull(clientId,
				structureId, pageable);
		return hydrateFacturePage(factures);
	}

	@Override
	public Page<Facture> findAllFacturesByTacheId(String tacheId, String structureId, Pageable pageable) {
		// Unlike the structure and client listings, this page is returned without hydration.
		// Equipements and depositaire stay unset, and a negative resteApayer is not clamped.
		return factureRepository.findAllByTacheIdAndStructureIdAndDeleteAtIsNull(tacheId, structureId, pageable);
	}

	@Override
	public Page<Facture> findAllFacturesByFactureStatus(FactureStatus factureStatus, String structureId,
			Pageable pageable) {
		// Returned without hydration, like findAllFacturesByTacheId.
		return factureRepository.findAllByFactureStatusAndStructureIdAndDeleteAtIsNull(factureStatus, structureId,
				pageable);
	}

	@Override
	public Page<Facture> findAllFacturesByCreateDateBetween(String structureId, OffsetDateTime startDate,
			OffsetDateTime endDate, String filter, List<String> categoryIds, List<String> departementIds,
			List<String> userIds, List<String> clientIds, List<String> fournisseurIds,
			List<TypeFilterOptionDTO> typeFilterOptions, Pageable pageable) {

		// Utiliser les specifications pour construire la requête dynamiquement
		Specification<Facture> spec = FactureSpecification.findByDateRangeWithFilters(structureId, startDate, endDate,
				filter, categoryIds, departementIds, userIds, clientIds, fournisseurIds, typeFilterOptions);

		// FactureSpecification builds the criteria from the date range and the filter lists. The
		// resulting page is hydrated.
		Page<Facture> factures = factureRepository.findAll(spec, pageable);
		return hydrateFacturePage(factures);
	}

	@Override
	public Page<Facture> findAllDeletedFacturesByCreateDateBetween(String structureId, OffsetDateTime startDate,
			OffsetDateTime endDate, String filter, Pageable pageable) {
		Specification<Facture> spec = FactureSpecification.findByDateRangeDeleted(structureId, startDate, endDate,
				filter);
		// Deleted factures are returned without hydration.
		return factureRepository.findAll(spec, pageable);
	}

	@Override
	public Page<Facture> findAllFacturesByCreateDateBetweenAndPasToutPaye(String structureId, OffsetDateTime startDate,
			OffsetDateTime endDate, Pageable pageable) {
		// The selection of factures not fully paid is done in the repository query. Hydration then
		// shows any negative resteApayer as 0.
		Page<Facture> factures = factureRepository.findAllByStructureIdAndCreateDateBetweenAndPasToutPaye(structureId,
				startDate, endDate, pageable);
		return hydrateFacturePage(factures);
	}

	@Override
	public Page<Facture> findAllFacturesByCreateDateBetweenAndStatus(String structureId, OffsetDateTime startDate,
			OffsetDateTime endDate, FactureStatus factureStatus, Pageable pageable) {
		Page<Facture> factures = factureRepository.findAllByStructureIdAndCreateDateBetweenAndStatus(structureId,
				startDate, endDate, factureStatus, pageable);
		return hydrateFacturePage(factures);
	}

	@Override
	public Page<Facture> findAllFacturesByDateDeLivraisonBetween(String structureId, OffsetDateTime startDate,
			OffsetDateTime endDate, Pageable pageable) {
		// Returned without hydration; the range applies to dateDeLivraison, not createAt.
		return factureRepository.findAllByStructureIdAndDateDeLivraisonBetween(structureId, startDate, endDate,
				pageable);
	}

	@Override
	public Facture updateFactureLivre(String id) {
		// The lookup includes soft-deleted rows. Only deliveryStatus and updateAt change;
		// dateDeLivraison is left as stored.
		Facture facture = factureRepository.findById(id)
				.orElseThrow(() -> new EntityNotFoundException("Facture non trouvée avec l'ID: " + id));

		facture.setDeliveryStatus(DeliveryStatus.LIVRE);
		facture.setUpdateAt(OffsetDateTime.now());

		return factureRepository.save(facture);
	}

	@Override
	public List<Equipement> findFactureEquipements(String factureId) {
		// Each stored line row is turned into an Equipement by ModelMapper. The mapped id is then
		// replaced by equipementId, so callers see the catalogue id rather than the line row id.
		List<FactureEquipement> factureEquipements = factureEquipementRepository.findAllByFactureId(factureId);
		return factureEquipements.stream().map(fe -> {
			Equipement equipement = modelMapper.map(fe, Equipement.class);

			equipement.setId(fe.getEquipementId());

			// deleteAt reprend celui du produit réel ; produit introuvable = considéré supprimé
			String equipementId = fe.getEquipementId();
			// A line with a null or empty equipementId keeps whatever deleteAt ModelMapper copied
			// from the row. Otherwise one catalogue lookup runs per line.
			if (equipementId != null && !equipementId.isEmpty()) {
				Optional<Equipement> realProduct = equipementRepository.findById(equipementId);
				if (realProduct.isPresent()) {
					equipement.setDeleteAt(realProduct.get().getDeleteAt());
				} else {
					// When the catalogue product no longer exists, the line's own deleteAt is
					// used, or the current time if that is null. Such a product always appears
					// deleted.
					equipement.setDeleteAt(fe.getDeleteAt() != null ? fe.getDeleteAt() : OffsetDateTime.now());
				}
			}

			return equipement;
		}).collect(Collectors.toList());
	}

	@Override
	public List<FactureEquipement> insertFactureEquipements(String factureId, List<Equipement> equipements) {
		// Replaces rather than appends: every existing line of the facture is deleted first. The
		// list passed in must therefore be the complete set, and an empty list leaves the facture
		// with no lines.
		factureEquipementRepository.deleteByFactureId(factureId);

		List<FactureEquipement> factureEquipements = new ArrayList<>();
		for (Equipement equipement : equipements) {
			// Each incoming item is resolved against the catalogue, and a catalogue record may be
			// created along the way.
			Equipement actualEquipement = resolveActualEquipementForFacture(equipement);

			if (actualEquipement.getEquipementType() == EquipementType.FORFAITS) {
				// The parent id is generated here rather than on save so that child rows can carry
				// it in parentFactureEquipementId before saveAll runs.
				String parentId = UUID.randomUUID().toString();
				FactureEquipement parentFe = buildFactureEquipementRow(factureId, actualEquipement, null);
				parentFe.setId(parentId);
				factureEquipements.add(parentFe);

				// Components come from the forfait definition stored now. Each child quantity is
				// the pack quantity times the component quantity: 3 packs of a forfait holding 2
				// units of a component give a child row of 6. Components that don't resolve, or
				// whose total is zero or less, are skipped.
				List<ProduitForfaits> pfs = produitForfaitsService.getProduitForfaitsByForfaitId(actualEquipement.getId());
				double qtePack = actualEquipement.getQteSelectionne() != null ? actualEquipement.getQteSelectionne() : 0.0;
				// A forfait without a structureId passes "" to the structure-scoped lookup.
				// resolveComponentEquipementForFacture then falls back to a lookup by id alone.
				String structureId = actualEquipement.getStructureId() != null ? actualEquipement.getStructureId() : "";
				for (ProduitForfaits pf : pfs) {
					Equipement dbComp = resolveComponentEquipementForFacture(pf.getEquipementId(), structureId);
					if (dbComp == null) {
						continue;
					}
					double qteLigne = pf.getQteSelectionne() != null ? pf.getQteSelectionne() : 0.0;
					double qteTot = qtePack * qteLigne;
					if (qteTot <= 0.0) {
						continue;
					}
					// Children start as copies of the catalogue component. Quantity, prices,
					// margin and type are then overwritten from the forfait component.
					FactureEquipement childFe = buildFactureEquipementRow(factureId, dbComp, parentId);
					childFe.setId(UUID.randomUUID().toString());
					childFe.setQteSelectionne(qteTot);
					// Prices come from the forfait component, with prix as purchase price and
					// costumPrix as sale price. Margin is (pv - pa) / pa * 100, so pa 80 and pv
					// 100 give 25. It is 0 when pa is 0 or pv is null.
					childFe.setPrix(pf.getPrix() != null ? pf.getPrix() : 0.0);
					Double pv = pf.getCostumPrix();
					childFe.setCostumPrix(pv);
					double pa = pf.getPrix() != null ? pf.getPrix() : 0.0;
					childFe.setMargeProduit(pa > 0.0 && pv != null ? ((pv - pa) / pa) * 100.0 : 0.0);
					// The type comes from the forfait component, with PRODUIT as the default when
					// it is null.
					childFe.setEquipementType(pf.getEquipementType() != null ? pf.getEquipementType() : EquipementType.PRODUIT);
					factureEquipements.add(childFe);
				}
			} else {
				factureEquipements.add(buildFactureEquipementRow(factureId, actualEquipement, null));
			}
		}
		// Parents and children are saved in one call, and the saved rows are returned.
		return factureEquipementRepository.saveAll(factureEquipements);
	}

	/**
	 * Returns the incoming object unchanged when it matches a catalogue record in its structure,
	 * or when its id exists in the catalogue at all. Returning the incoming object keeps the
	 * request's qteSelectionne and prices on the line. Otherwise the object is null-filled, its id
	 * is cleared, it is created as a new record and then passed to deleteEquipement, and the
	 * created record is returned. Any failure on that path propagates as a RuntimeException.
	 */
	private Equipement resolveActualEquipementForFacture(Equipement equipement) {
		Optional<Equipement> optionalEquipement = equipementService.findByIdAndStructureId(equipement.getId(),
				equipement.getStructureId());
		if (optionalEquipement.isEmpty()) {
			if (equipement.getId() != null && !equipement.getId().isEmpty()
					&& equipementRepository.findById(equipement.getId()).isPresent()) {
				return equipement;
			}
			try {
				sanitizeEquipement(equipement);
				equipement.setId(null);
				Equipement created = equipementService.createEquipement(equipement);
				equipementService.deleteEquipement(created.getId(), "");
				return created;
			} catch (Exception e) {
				throw new RuntimeException("Failed to create equipement: " + e.getMessage(), e);
			}
		}
		return equipement;
	}

	/**
	 * Tries the forfait's structure first, then any non-deleted record with that id. It returns
	 * null for a blank id or when neither lookup matches, which makes the caller skip the
	 * component. Nothing is created here, unlike the top-level path.
	 */
	private Equipement resolveComponentEquipementForFacture(String equipementId, String structureId) {
		if (equipementId == null || equipementId.isEmpty()) {
			return null;
		}
		Optional<Equipement> opt = equipementService.findByIdAndStructureId(equipementId, structureId);
		if (opt.isPresent()) {
			return opt.get();
		}
		return equipementRepository.findByIdAndDeleteAtIsNull(equipementId).orElse(null);
	}

	/**
	 * Copies the equipement into a new line row, turning null text into "", null numbers into 0,
	 * availableOnWeb into false and departementList into an empty list. costumPrix, remisePrix,
	 * the promotion dates and perimeAt are copied as they are and may stay null. The row id is
	 * left unset here.
	 */
	private FactureEquipement buildFactureEquipementRow(String factureId, Equipement actualEquipement,
			String parentFactureEquipementId) {
		FactureEquipement fe = new FactureEquipement();
		fe.setFactureId(factureId);
		fe.setParentFactureEquipementId(parentFactureEquipementId);
		fe.setEquipementId(actualEquipement.getId());
		fe.setQteSelectionne(
				actualEquipement.getQteSelectionne() != null ? actualEquipement.getQteSelectionne() : 0.0);
		fe.setEquipementType(actualEquipement.getEquipementType() != null ? actualEquipement.getEquipementType()
				: EquipementType.PRODUIT);
		fe.setApiObjetId(actualEquipement.getApiObjetId() != null ? actualEquipement.getApiObjetId() : "");
		fe.setStructureId(actualEquipement.getStructureId() != null ? actualEquipement.getStructureId() : "");
		fe.setFourniseurId(actualEquipement.getFourniseurId() != null ? actualEquipement.getFourniseurId() : "");
		fe.setCategoryId(actualEquipement.getCategoryId() != null ? actualEquipement.getCategoryId() : "");
		fe.setUniteId(actualEquipement.getUniteId() != null ? actualEquipement.getUniteId() : "");
		fe.setGarantyId(actualEquipement.getGarantyId() != null ? actualEquipement.getGarantyId() : "");
		fe.setSourceId(actualEquipement.getSourceId() != null ? actualEquipement.getSourceId() : "");
		fe.setName(actualEquipement.getName() != null ? actualEquipement.getName() : "");
		fe.setTrockName(actualEquipement.getTrockName() != null ? actualEquipement.getTrockName() : "");
		fe.setSubCategory(actualEquipement.getSubCategory() != null ? actualEquipement.getSubCategory() : "");
		fe.setCodeBar(actualEquipement.getCodeBar() != null ? actualEquipement.getCodeBar() : "");
		fe.setCodeNPIU(actualEquipement.getCodeNPIU() != null ? actualEquipement.getCodeNPIU() : "");
		fe.setNumeroDeLot(actualEquipement.getNumeroDeLot() != null ? actualEquipement.getNumeroDeLot() : "");
		fe.setDescription(actualEquipement.getDescription() != null ? actualEquipement.getDescription() : "");
		fe.setCategory(actualEquipement.getCategory() != null ? actualEquipement.getCategory() : "");
		fe.setGaranty(actualEquipement.getGaranty() != null ? actualEquipement.getGaranty() : "");
		fe.setUnite(actualEquipement.getUnite() != null ? actualEquipement.getUnite() : "");
		fe.setUrlMedia(actualEquipement.getUrlMedia() != null ? actualEquipement.getUrlMedia() : "");
		fe.setQteInitial(
				actualEquipement.getQteInitial() != null ? actualEquipement.getQteInitial() : 0.0);
		fe.setQteRestante(
				actualEquipement.getQteRestante() != null ? actualEquipement.getQteRestante() : 0.0);
		fe.setQteAlertStock(
				actualEquipement.getQteAlertStock() != null ? actualEquipement.getQteAlertStock() : 0.0);
		fe.setNbreVente(
				actualEquipement.getNbreVente() != null ? actualEquipement.getNbreVente() : 0.0);
		fe.setNbreArticleVendu(
				actualEquipement.getNbreArticleVendu() != null ? actualEquipement.getNbreArticleVendu() : 0.0);
		fe.setPrix(actualEquipement.getPrix() != null ? actualEquipement.getPrix() : 0.0);
		// A null costumPrix stays null. The statistics SQL treats null as "compute from prix,
		// margin and tva"; factureEquipementToMouvementDetail does the same for null or 0.
		fe.setCostumPrix(actualEquipement.getCostumPrix());
		fe.setRemisePrix(actualEquipement.getRemisePrix());
		fe.setMargeProduit(
				actualEquipement.getMargeProduit() != null ? actualEquipement.getMargeProduit() : 0.0);
		// tvaVente always comes from the row's structure, never from the equipement. A row with an
		// empty structureId gets 0.
		fe.setTvaVente(resolveStructureTva(fe.getStructureId()));
		fe.setDebutPromotion(actualEquipement.getDebutPromotion());
		fe.setFinPromotion(actualEquipement.getFinPromotion());
		fe.setAvailableOnWeb(
				actualEquipement.getAvailableOnWeb() != null ? actualEquipement.getAvailableOnWeb() : false);
		fe.setNombreLivree(
				actualEquipement.getNombreLivree() != null ? actualEquipement.getNombreLivree() : 0.0);
		fe.setPriority(actualEquipement.getPriority() != null ? actualEquipement.getPriority() : 0);
		fe.setServiceRangeType(
				actualEquipement.getServiceRangeType() != null ? actualEquipement.getServiceRangeType() : "");
		fe.setAlertPeremption(
				actualEquipement.getAlertPeremption() != null ? actualEquipement.getAlertPeremption() : 0);
		fe.setDepartementList(
				actualEquipement.getDepartementList() != null ? actualEquipement.getDepartementList() : new ArrayList<>());
		fe.setPerimeAt(actualEquipement.getPerimeAt());
		return fe;
	}

	/**
	 * Builds the stock quantities to reverse when a facture is deleted. SERVICE_DIRECT lines are
	 * skipped, and child rows are used directly. A FORFAITS parent that has children is skipped so
	 * its components aren't counted twice, while a FORFAITS parent without children is expanded
	 * from the forfait's component list. Every other line maps one to one.
	 */
	private List<MouvementDetails> buildMouvementDetailsForFactureDeletion(List<FactureEquipement> factureEquipements) {
		List<MouvementDetails> mouvementDetails = new ArrayList<>();
		for (FactureEquipement fe : factureEquipements) {
			if (fe.getEquipementType() == EquipementType.SERVICE_DIRECT) {
				continue;
			}
			if (fe.getParentFactureEquipementId() != null) {
				mouvementDetails.add(factureEquipementToMouvementDetail(fe));
				continue;
			}
			if (fe.getEquipementType() == EquipementType.FORFAITS) {
				// A parent whose id is null can never match a child, so it is expanded.
				boolean hasChild = factureEquipements.stream().anyMatch(
						x -> fe.getId() != null && fe.getId().equals(x.getParentFactureEquipementId()));
				if (hasChild) {
					continue;
				}
				// Expansion reads the composition stored now for that forfait and multiplies
				// quantities as on insert: 2 packs times 3 units give 6. Components with a total
				// of 0 or less, and SERVICE_DIRECT components, are skipped.
				List<ProduitForfaits> pfs = produitForfaitsService.getProduitForfaitsByForfaitId(fe.getEquipementId());
				double qtePack = fe.getQteSelectionne() != null ? fe.getQteSelectionne() : 0.0;
				for (ProduitForfaits pf : pfs) {
					double qte = qtePack * (pf.getQteSelectionne() != null ? pf.getQteSelectionne() : 0.0);
					if (qte <= 0.0) {
						continue;
					}
					EquipementType et = pf.getEquipementType() != null ? pf.getEquipementType() : EquipementType.PRODUIT;
					if (et == EquipementType.SERVICE_DIRECT) {
						continue;
					}
					MouvementDetails d = new MouvementDetails();
					d.setEquipementId(pf.getEquipementId());
					d.setQuantite(qte);
					d.setEquipementType(et);
					Double prixAchat = pf.getPrix() != null ? pf.getPrix() : 0.0;
					Double prixVente = pf.getCostumPrix() != null ? pf.getCostumPrix() : 0.0;
					// prixAchat 50 and prixVente 60 give a margin of 20; a purchase price of 0
					// gives 0. A null costumPrix becomes a sale price of 0 here, whereas
					// factureEquipementToMouvementDetail computes a price instead.
					double marge = prixAchat > 0 ? ((prixVente - prixAchat) / prixAchat) * 100.0 : 0.0;
					d.setPrixAchat(prixAchat);
					d.setPrixVente(prixVente);
					d.setMargeProduit(marge);
					mouvementDetails.add(d);
				}
				continue;
			}
			mouvementDetails.add(factureEquipementToMouvementDetail(fe));
		}
		return mouvementDetails;
	}

	/**
	 * The sale price is the line's costumPrix when it is set and non-zero. Otherwise
	 * pricingFormulaService computes a TTC price from prix, margin and the structure tva. Null
	 * quantity, prix and margin count as 0.
	 */
	private MouvementDetails factureEquipementToMouvementDetail(FactureEquipement fe) {
		MouvementDetails detail = new MouvementDetails();
		detail.setEquipementId(fe.getEquipementId());
		detail.setQuantite(fe.getQteSelectionne() != null ? fe.getQteSelectionne() : 0.0);
		detail.setEquipementType(fe.getEquipementType());
		Double prixAchat = fe.getPrix() != null ? fe.getPrix() : 0.0;
		Double marge = fe.getMargeProduit() != null ? fe.getMargeProduit() : 0.0;
		double tva = resolveStructureTva(fe.getStructureId());
		Double prixVente = (fe.getCostumPrix() != null && fe.getCostumPrix() != 0.0) ? fe.getCostumPrix()
				: pricingFormulaService.computeSalePriceTtc(prixAchat, marge, tva);
		detail.setPrixAchat(prixAchat);
		detail.setMargeProduit(marge);
		detail.setPrixVente(prixVente);
		return detail;
	}

	/**
	 * Changes the object in place before createEquipement. Every listed null field becomes "", 0,
	 * false, PRODUIT or an empty list, and fields that are already set are kept.
	 */
	private void sanitizeEquipement(Equipement equipement) {
		if (equipement.getApiObjetId() == null)
			equipement.setApiObjetId("");
		if (equipement.getFourniseurId() == null)
			equipement.setFourniseurId("");
		if (equipement.getCategoryId() == null)
			equipement.setCategoryId("");
		if (equipement.getUniteId() == null)
			equipement.setUniteId("");
		if (equipement.getGarantyId() == null)
			equipement.setGarantyId("");
		if (equipement.getSourceId() == null)
			equipement.setSourceId("");
		if (equipement.getName() == null)
			equipement.setName("");
		if (equipement.getTrockName() == null)
			equipement.setTrockName("");
		if (equipement.getSubCategory() == null)
			equipement.setSubCategory("");
		if (equipement.getCodeBar() == null)
			equipement.setCodeBar("");
		if (equipement.getCodeNPIU() == null)
			equipement.setCodeNPIU("");
		if (equipement.getNumeroDeLot() == null)
			equipement.setNumeroDeLot("");
		if (equipement.getDescription() == null)
			equipement.setDescription("");
		if (equipement.getCategory() == null)
			equipement.setCategory("");
		if (equipement.getGaranty() == null)
			equipement.setGaranty("");
		if (equipement.getUnite() == null)
			equipement.setUnite("");
		if (equipement.getUrlMedia() == null)
			equipement.setUrlMedia("");
		if (equipement.getServiceRangeType() == null)
			equipement.setServiceRangeType("");
		if (equipement.getQteSelectionne() == null)
			equipement.setQteSelectionne(0.0);
		if (equipement.getQteInitial() == null)
			equipement.setQteInitial(0.0);
		if (equipement.getQteRestante() == null)
			equipement.setQteRestante(0.0);
		if (equipement.getQteAlertStock() == null)
			equipement.setQteAlertStock(0.0);
		if (equipement.getNbreVente() == null)
			equipement.setNbreVente(0.0);
		if (equipement.getNbreArticleVendu() == null)
			equipement.setNbreArticleVendu(0.0);
		if (equipement.getPrix() == null)
			equipement.setPrix(0.0);
		if (equipement.getMargeProduit() == null)
			equipement.setMargeProduit(0.0);
		if (equipement.getAvailableOnWeb() == null)
			equipement.setAvailableOnWeb(false);
		if (equipement.getNombreLivree() == null)
			equipement.setNombreLivree(0.0);
		if (equipement.getPriority() == null)
			equipement.setPriority(0);
		if (equipement.getAlertPeremption() == null)
			equipement.setAlertPeremption(0);
		if (equipement.getEquipementType() == null)
			equipement.setEquipementType(EquipementType.PRODUIT);
		if (equipement.getDepartementList() == null)
			equipement.setDepartementList(new ArrayList<>());
	}

	@Override
	public Page<ProduitStats> findAllProduitStats(String structureId, String filter, OffsetDateTime startDate,
			OffsetDateTime endDate, String sortBy, Boolean isAscending, Pageable pageable) {

		// Extract pagination parameters from Pageable
		int offset = (int) pageable.getOffset();
		// Offset and size come from the Pageable: page 2 with size 20 gives offset 40. The offset
		// is narrowed to int.
		int size = pageable.getPageSize();

		sortBy = Utils.snakeToCamel(sortBy);

		// ORDER BY clause: only a plain column/alias identifier is accepted, otherwise the default
		String orderBy = (sortBy != null && !sortBy.trim().isEmpty() && sortBy.matches("[A-Za-z_][A-Za-z0-9_.]*"))
			? sortBy
			: "fe.name";
		// orderBy is concatenated into the SQL text rather than bound, so only a value matching
		// the identifier pattern is used. The pattern allows letters, digits, underscore and dot,
		// and the first character must not be a digit. Anything else, including null or blank,
		// falls back to fe.name. Direction is DESC unless isAscending is true.
		String direction = (isAscending != null && isAscending) ? "ASC" : "DESC";

		// Convert OffsetDateTime to ISO format strings for parameter binding
		String startDateStr = startDate.toString();
		// startDate and endDate must not be null, since toString is called on them. Their ISO-8601
		// text, offset included, is cast to TIMESTAMPTZ in the SQL.
		String endDateStr = endDate.toString();

		// The CTE yields the structure tva, with 0 when the column is null. The unit sale price is
		// costumPrix when present, else prix * (1 + (marge + tva) / 100), with margin and tva
		// added rather than compounded: prix 100, marge 20 and tva 18 give 138. prixTotalHt
		// divides that by 1 + tva/100, giving about 116.95. margeTotal then subtracts prix and
		// remise_prix, giving 16.95, and each of these is multiplied by qte_selectionne.
		String query = "WITH structure_tva AS (\n"
			+ "    SELECT COALESCE(tva, 0) AS tva\n"
			+ "    FROM structure\n"
			+ "    WHERE id = :structureId\n"
			+ "    LIMIT 1\n"
			+ ")\n"
			+ "SELECT\n"
			+ "    fe.equipement_id AS equipementId,\n"
			+ "    '' AS factureId,\n" // Aggregated data - no specific facture
			+ "    e.code_bar AS referenceProduit,\n"
			+ "    fe.structure_id AS structureId,\n"
			+ "    COALESCE(e.name, fe.name) AS nom,\n"
			+ "    COALESCE(e.category, fe.category) AS categorie,\n"
			+ "    COALESCE(e.fourniseur_id, fe.fourniseur_id) AS fourniseur,\n"
			+ "\n"
			+ "    COUNT(DISTINCT fe.facture_id) AS nbrVente,\n"
			+ "    SUM(fe.qte_selectionne) AS nbreArticleVendu,\n"
			+ "    SUM(fe.qte_selectionne) AS quantite,\n"
			+ "    SUM(\n"
			+ "        (CASE\n"
			+ "            WHEN fe.costum_prix IS NOT NULL THEN fe.costum_prix\n"
			+ "            ELSE COALESCE(fe.prix, 0) * (1 + (COALESCE(fe.marge_produit, 0) + (SELECT tva FROM structure_tva)) / 100.0)\n"
			+ "        END) * fe.qte_selectionne\n"
			+ "    ) AS prixTotal,\n"
			+ "    SUM(\n"
			+ "        (\n"
			+ "            (CASE\n"
			+ "                WHEN fe.costum_prix IS NOT NULL THEN fe.costum_prix\n"
			+ "                ELSE COALESCE(fe.prix, 0) * (1 + (COALESCE(fe.marge_produit, 0) + (SELECT tva FROM structure_tva)) / 100.0)\n"
			+ "            END) / NULLIF(1 + (SELECT tva FROM structure_tva) / 100.0, 0)\n"
			+ "            - COALESCE(fe.prix, 0)\n"
			+ "            - COALESCE(fe.remise_prix, 0)\n"
			+ "        ) * fe.qte_selectionne\n"
			+ "    ) AS margeTotal,\n"
			+ "\n"
			+ "    AVG(fe.prix) AS prixUReel,\n"
			+ "    AVG(fe.prix_promotion) AS prixUTheorique,\n"
			+ "\n"
			+ "    COALESCE(e.equipement_type, fe.equipement_type) AS equipementType,\n"
			+ "    SUM(COALESCE(fe.remise_prix, 0)) AS remiseTotal,\n"
			+ "    SUM(COALESCE(fe.nombre_livree, 0)) AS nbrOffert,\n"
			+ "    0.0 AS nbrDegustation,\n"
			+ "    '' AS factureRef,\n" // Aggregated data - no specific facture reference
			+ "    SUM(\n"
			+ "        (\n"
			+ "            (CASE\n"
			+ "                WHEN fe.costum_prix IS NOT NULL THEN fe.costum_prix\n"
			+ "                ELSE COALESCE(fe.prix, 0) * (1 + (COALESCE(fe.marge_produit, 0) + (SELECT tva FROM structure_tva)) / 100.0)\n"
			+ "            END) / NULLIF(1 + (SELECT tva FROM structure_tva) / 100.0, 0)\n"
			+ "        ) * fe.qte_selectionne\n"
			+ "    ) AS prixTotalHt\n"
			+ "FROM facture_equipement fe\n"
			+ "LEFT JOIN equipement e ON e.id = fe.equipement_id AND e.delete_at IS NULL\n"
			+ "WHERE\n"
			+ "    fe.delete_at IS NULL\n"
			+ "    AND fe.parent_facture_equipement_id IS NULL\n"
			+ "    AND fe.structure_id = :structureId\n"
			+ "    AND fe.create_at BETWEEN CAST(:startDate as TIMESTAMPTZ) AND CAST(:endDate as TIMESTAMPTZ)\n"
			+ "    AND (COALESCE(:filter, '') = '' OR LOWER(fe.name) LIKE LOWER(CONCAT('%', CAST(:filter AS text), '%')))\n"
			+ "GROUP BY\n"
			+ "    fe.equipement_id,\n"
			+ "    e.code_bar,\n"
			+ "    e.name,\n"
			+ "    fe.name,\n"
			+ "    e.category,\n"
			+ "    fe.category,\n"
			+ "    e.fourniseur_id,\n"
			+ "    fe.fourniseur_id,\n"
			+ "    e.equipement_type,\n"
			+ "    fe.equipement_type,\n"
			+ "    fe.structure_id\n"
			+ "\n"
			+ "ORDER BY\n"
			+ orderBy + " " + direction + "\n"
			+ "LIMIT :size OFFSET :offset\n";

		// Native query with named parameters
		Query nativeQuery = this.entityManager.createNativeQuery(query);
		// Only lines that are not deleted, are not forfait children, belong to the structure and
		// were created in the range are counted, so a forfait is counted as its own line. A null
		// or empty filter disables the name match; otherwise fe.name must contain it, ignoring
		// case. Grouping includes line name, category, supplier and type, so a renamed line can
		// form a second row for the same equipementId.
		nativeQuery.setParameter("structureId", structureId);
		nativeQuery.setParameter("filter", filter);
		nativeQuery.setParameter("startDate", startDateStr);
		nativeQuery.setParameter("endDate", endDateStr);
		nativeQuery.setParameter("size", size);
		nativeQuery.setParameter("offset", offset);

		// Execute the query and map results directly from Object[]
		@SuppressWarnings("unchecked")
		List<Object[]> results = nativeQuery.getResultList();
		List<ProduitStats> produitStatsList = new ArrayList<>();

		// The indexes follow the SELECT column order. Adding, removing or moving a column in the
		// query shifts every index below. Columns 3 (structureId), 15 (remiseTotal), 17
		// (nbrDegustation) and 18 (factureRef) are intentionally not read.
		for (Object[] row : results) {
			ProduitStats stats = new ProduitStats();
			// Direct mapping based on query column order
			stats.setEquipementId((String) row[0]); // equipement_id
			stats.setFactureId((String) row[1]); // factureId
			stats.setReferenceProduit((String) row[2]); // reference_produit
			// structure_id returned but not mapped to ProduitStats
			stats.setNom((String) row[4]); // nom
			stats.setCategorie((String) row[5]); // categorie
			stats.setFourniseur((String) row[6]); // fourniseur
			// nbrVente counts distinct facture ids. nbreArticleVendu and quantite both hold the
			// summed quantity.
			stats.setNbrVente(((Number) row[7]).intValue()); // nbr_vente
			stats.setNbreArticleVendu(((Number) row[8]).doubleValue()); // nbre_article_vendu
			stats.setQuantite(((Number) row[9]).doubleValue()); // quantite
			stats.setPrixTotal(((Number) row[10]).doubleValue()); // prix_total
			stats.setMargeTotal(((Number) row[11]).doubleValue()); // marge_total
			stats.setPrixUReel(((Number) row[12]).doubleValue()); // prix_u_reel
			stats.setPrixUTheorique(row[13] != null ? ((Number) row[13]).doubleValue() : 0.0); // prix_u_theorique
			// The type column is read as the enum name text through valueOf, and NULL maps to
			// PRODUIT.
			stats.setEquipementType(row[14] != null ? EquipementType.valueOf((String) row[14]) : EquipementType.PRODUIT); // equipement_type
			stats.setNbrOffert(row[16] != null ? ((Number) row[16]).doubleValue() : 0.0); // nbr_offert
			stats.setNbrDegustation(0.0); // nbr_degustation not available in query
			stats.setPrixTotalHt(row[19] != null ? ((Number) row[19]).doubleValue() : 0.0); // prix_total_ht

			produitStatsList.add(stats);
		}

		// Query for total count for pagination
		String countQuery = "SELECT COUNT(*) AS total\n"
			+ "FROM (\n"
			+ "    SELECT fe.equipement_id\n"
			+ "    FROM facture_equipement fe\n"
			+ "    LEFT JOIN equipement e ON e.id = fe.equipement_id AND e.delete_at IS NULL\n"
			+ "    WHERE fe.delete_at IS NULL\n"
			+ "        AND fe.parent_facture_equipement_id IS NULL\n"
			+ "        AND fe.structure_id = :structureId\n"
			+ "        AND fe.create_at BETWEEN CAST(:startDate as TIMESTAMPTZ) AND CAST(:endDate as TIMESTAMPTZ)\n"
			+ "        AND (COALESCE(:filter, '') = '' OR LOWER(fe.name) LIKE LOWER(CONCAT('%', CAST(:filter AS text), '%')))\n"
			+ "    GROUP BY\n"
			+ "        fe.equipement_id,\n"
			+ "        e.code_bar,\n"
			+ "        e.name,\n"
			+ "        fe.name,\n"
			+ "        e.category,\n"
			+ "        fe.category,\n"
			+ "        e.fourniseur_id,\n"
			+ "        fe.fourniseur_id,\n"
			+ "        e.equipement_type,\n"
			+ "        fe.equipement_type,\n"
			+ "        fe.structure_id\n"
			+ ") AS subquery\n";

		// Counts the grouped rows of the main query without LIMIT or OFFSET. Its WHERE and GROUP
		// BY must stay identical to the main query, or the page total will not match the rows
		// returned.
		Query countNativeQuery = this.entityManager.createNativeQuery(countQuery);
		countNativeQuery.setParameter("structureId", structureId);
		countNativeQuery.setParameter("filter", filter);
		countNativeQuery.setParameter("startDate", startDateStr);
		countNativeQuery.setParameter("endDate", endDateStr);

		// Get the total count from the first column of the result
		Object totalObj = countNativeQuery.getSingleResult();
		long total = ((Number) totalObj).longValue();

		// The total is the number of product groups: 57 groups with size 20 give 3 pages.
		return new PageImpl<>(produitStatsList, pageable, total);
	}

	// ==================== Hydratation des relations ====================

	private void hydratateFacture(Facture facture) {
		// Fills display data on the facture. The depositaire account is set when depositaireId is
		// present (null if not found), and the line items are set only when there is at least one,
		// costing one extra catalogue lookup per line.
		if (facture == null)
			return;
		if (facture.getDepositaireId() != null && !facture.getDepositaireId().isEmpty()) {
			facture.setDepositaire(userAccountRepository.findById(facture.getDepositaireId()).orElse(null));
		}
		// Hydratation des equipements de la facture (uniquement si la liste n'est pas vide)
		List<Equipement> equipements = findFactureEquipements(facture.getId());
		if (equipements != null && !equipements.isEmpty()) {
			facture.setEquipements(equipements);
		}

		// A negative resteApayer is detached first, so clamping it to 0 below changes only the
		// returned object and is not flushed. A stored -500 is shown as 0 and stays -500 in the
		// row; for a non-negative value the Math.max leaves it unchanged.
		if (facture.getResteApayer() < 0) {
			entityManager.detach(facture);
		}
		facture.setResteApayer(Math.max(0, facture.getResteApayer()));
	}

	private void hydrateFactures(List<Facture> factures) {
		if (factures == null || factures.isEmpty())
			return;

		factures.forEach(this::hydratateFacture);
	}

	private Page<Facture> hydrateFacturePage(Page<Facture> page) {
		// A null or empty page is returned as is.
		if (page == null || !page.hasContent())
			return page;

		hydrateFactures(page.getContent());

		return page;
	}

	// ==================== getNouveauPayementData ====================

	@Override
	public NouveauPayementDTO getNouveauPayementData(String factureId, String structureId) {

		// 1. Récupérer la facture depuis la base de données
		Optional<Facture> factureOpt = factureRepository.findByIdAndStructureIdAndDeleteAtIsNull(factureId, structureId);
		// The facture must belong to the given structure and not be soft-deleted; otherwise
		// EntityNotFoundException is thrown.
		if (!factureOpt.isPresent()) {
			throw new EntityNotFoundException("Facture non trouvée avec l'ID: " + factureId);
		}

		Facture facture = factureOpt.get();

		// 2. Récupérer l'historique des paiements
		Page<Transaction> transactionsPage = transactionRepository.findAllByFactureIdAndStructureId(factureId,
				structureId, org.springframework.data.domain.Pageable.unpaged());
		// All payments are loaded in one unpaged request. The facture put in the DTO is not
		// hydrated; its line items are supplied separately in the equipements field.
		List<Transaction> payementHistorie = transactionsPage.getContent();

		// 3. Récupérer les équipements de la facture
		List<Equipement> equipements = findFactureEquipements(factureId);

		// 4. Construire le DTO avec tous les données requis
		return NouveauPayementDTO.builder().facture(facture).payementHistorie(payementHistorie)
				.client(facture.getClient()).equipements(equipements).build();
	}

	// ==================== Antidatage de facture ====================

	/**
	 * Antidate une facture : met à jour createAt / updateAt sur la facture elle-même,
	 * ses FactureEquipement, les mouvements de stock de vente liés et les transactions
	 * de paiement, ainsi que la dateOperation des écritures et saisies comptables
	 * dont le numero_dossier == factureId.
	 *
	 * Un enregistrement d'audit est créé.
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public Facture antidaterFacture(String id, java.time.OffsetDateTime newDate, String userId) {
		// A null id or date is refused, and so is a date after now; a date equal to now passes.
		// Only non-deleted factures can be antidated.
		if (id == null || id.trim().isEmpty())
			throw new IllegalArgumentException("L'identifiant de la facture est requis");
		if (newDate == null)
			throw new IllegalArgumentException("La nouvelle date est requise");
		if (newDate.isAfter(java.time.OffsetDateTime.now()))
			throw new IllegalArgumentException("La date d'antidatage ne peut pas être dans le futur");

		Facture facture = factureRepository.findByIdAndDeleteAtIsNull(id)
				.orElseThrow(() -> new EntityNotFoundException("Facture non trouvée avec l'ID: " + id));

		// oldDate is read before any update so that the audit keeps the previous createAt.
		java.time.OffsetDateTime oldDate = facture.getCreateAt();
		String structureId = facture.getStructureId();
		// A null or blank apiObjetId falls back to the facture id. Sale movements are matched on
		// this value together with the structure.
		String apiObjetId = (facture.getApiObjetId() != null && !facture.getApiObjetId().isBlank())
				? facture.getApiObjetId()
				: facture.getId();

		// 1. Facture
		entityManager.createNativeQuery(
				"UPDATE facture SET create_at = :d, update_at = :d WHERE id = :id")
				.setParameter("d", newDate).setParameter("id", id).executeUpdate();

		// 2. FactureEquipement
		entityManager.createNativeQuery(
				"UPDATE facture_equipement SET create_at = :d, update_at = :d WHERE facture_id = :id")
				.setParameter("d", newDate).setParameter("id", id).executeUpdate();

		// 3. MouvementStock (mouvements de vente générés par la facture)
		entityManager.createNativeQuery(
				"UPDATE mouvement_stock SET create_at = :d, update_at = :d "
						+ "WHERE api_objet_id = :apiObjetId AND structure_id = :structureId "
						+ "AND mouvement_raison_type = 'vente'")
				.setParameter("d", newDate)
				.setParameter("apiObjetId", apiObjetId)
				.setParameter("structureId", structureId).executeUpdate();

		// 4. Transactions de paiement
		entityManager.createNativeQuery(
				"UPDATE transaction SET create_at = :d, update_at = :d WHERE facture_id = :id")
				.setParameter("d", newDate).setParameter("id", id).executeUpdate();

		// 5. Écritures comptables liées à la facture (numero_dossier == factureId)
		entityManager.createNativeQuery(
				"UPDATE compta_ecriture SET date_operation = :d WHERE numero_dossier = :id")
				.setParameter("d", newDate).setParameter("id", id).executeUpdate();

		// 6. Saisies comptables liées à la facture
		entityManager.createNativeQuery(
				"UPDATE compta_saisie SET date_operation = :d WHERE numero_dossier = :id")
				.setParameter("d", newDate).setParameter("id", id).executeUpdate();

		// 7. Enregistrement d'audit
		FactureBackdateAudit audit = new FactureBackdateAudit();
		// The native UPDATEs above bypass the persistence context, so the managed facture still
		// holds its old dates in memory. The audit records source LISTE and the time of the
		// change.
		audit.setFactureId(id);
		audit.setFactureReference(facture.getReference());
		audit.setStructureId(structureId);
		audit.setUserId(userId);
		audit.setOldDate(oldDate);
		audit.setNewDate(newDate);
		audit.setSource("LISTE");
		audit.setModifiedAt(java.time.OffsetDateTime.now());
		factureBackdateAuditRepository.save(audit);

		// flush pushes pending writes such as the audit. clear then drops the stale managed
		// facture, so the following lookup reloads the new createAt from the database.
		entityManager.flush();
		entityManager.clear();

		// If the reload finds nothing, the old in-memory facture with its earlier dates is
		// returned. In either case the result is hydrated.
		Facture updated = factureRepository.findByIdAndDeleteAtIsNull(id).orElse(facture);
		hydratateFacture(updated);
		return updated;
	}

}
