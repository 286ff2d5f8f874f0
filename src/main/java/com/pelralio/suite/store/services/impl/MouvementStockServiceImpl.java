/*
 * Records stock movements for equipment in a structure and keeps each equipment's qte_restante
 * equal to the signed sum of its active movements. The business operations (sale, invoice
 * deletion, destocking, damage, restocking, transfer, return, expiry, product creation) turn their
 * input lines into MouvementStockRequest objects and pass them to ajoutStock. ajoutStock validates
 * the request, saves one movement and calls the regressement overload, which recomputes quantities
 * with native SQL UPDATE statements and then clears the EntityManager. Several operations also
 * pair the saved movements, index by index, with HistoriqueApprovDetails to build a supply report.
 * The read methods page through movements and compute per-equipment inventory statistics with
 * native PostgreSQL queries.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.controllers.utils.Utils;
import com.pelralio.suite.store.dto.MouvementDetails;
import com.pelralio.suite.store.dto.MouvementDetailsTransfer;
import com.pelralio.suite.store.dto.MouvementStockRequest;
import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.HistoriqueApprov;
import com.pelralio.suite.store.models.HistoriqueApprovDetails;
import com.pelralio.suite.store.models.MouvementStock;
import com.pelralio.suite.store.models.RapportApprovisionnement;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;
import com.pelralio.suite.store.models.enums.MouvementStockType;
import com.pelralio.suite.store.repositories.ClientRepository;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.HistoriqueApprovRepository;
import com.pelralio.suite.store.repositories.MouvementStockRepository;
import com.pelralio.suite.store.services.CustomPriseService;
import com.pelralio.suite.store.services.EquipementService;
import com.pelralio.suite.store.services.MouvementStockService;
import com.pelralio.suite.store.services.PricingFormulaService;
import com.pelralio.suite.store.services.RapportApprovisionnementService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.services.UserAccountService;
import com.pelralio.suite.store.support.StockLotFefoAllocator;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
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

@Service
@Slf4j
public class MouvementStockServiceImpl implements MouvementStockService {

	// Expression CASE partagée pour le calcul de qte_restante depuis les mouvements
	private static final String SUM_QTE_MOUVEMENT_CASE =
			"SUM(CASE WHEN ms.mouvement_type = 'AJOUT' THEN ms.quantite " +
			"WHEN ms.mouvement_type = 'RETRAIT' THEN -ms.quantite " +
			"WHEN ms.mouvement_type = 'REBON' THEN ms.quantite ELSE 0 END)";

	/**
	 * Holds the movement rows that the native recalculation sums. Every write path saves through
	 * this repository before asking for a recalculation, so the new or changed row is already in
	 * the database when the quantity is recomputed.
	 */
	@Autowired
	private MouvementStockRepository mouvementStockRepository;

	@Autowired
	private CustomPriseService customPriseService;

	@Autowired
	private ClientRepository clientRepository;

	/**
	 * Supplies the supply-lot records used to split sale lines by lot. It also supplies the most
	 * recent dated lot that is used when a sale line ends up with no lot at all.
	 */
	@Autowired
	private HistoriqueApprovRepository historiqueApprovRepository;

	/**
	 * Used directly for two lookups that the service does not offer here: the ids of equipment
	 * updated after a threshold, which drive the partial recalculation, and an unscoped findById
	 * for equipment that can no longer be found inside the structure.
	 */
	@Autowired
	private EquipementRepository equipementRepository;

	/**
	 * Structure-scoped equipment lookups, equipment creation and updates, and the final re-reads
	 * that return fresh quantities to callers after the native recalculation has run.
	 */
	@Autowired
	private EquipementService equipementService;

	@Autowired
	private RapportApprovisionnementService rapportApprovisionnementService;

	@Autowired
	private UserAccountService userAccountService;

	@Autowired
	private StructureService structureService;

	/**
	 * Computes a tax-inclusive sale price from a purchase price, a margin and a TVA rate. It is
	 * only used when the caller gave no explicit sale price.
	 */
	@Autowired
	private PricingFormulaService pricingFormulaService;

	/**
	 * Runs the native UPDATE and SELECT statements of this class. The regressement paths clear it
	 * afterwards so that later reads load the recomputed quantities rather than cached entities.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * Copies the source equipment into a new target equipment when a single-structure transfer
	 * finds no matching equipment in the target structure.
	 */
	@Autowired
	ModelMapper modelMapper;

	/**
	 * Saves a fully populated movement after the field checks in validateMouvementStock and
	 * recomputes the quantity of its equipment. Unlike ajoutStock, it makes no stock-availability
	 * check and sets no timestamps or price defaults, so the caller must supply them.
	 */
	@Override
	public MouvementStock createMouvementStock(MouvementStock mouvementStock) {
		// A null movement is rejected here because validateMouvementStock dereferences its
		// argument without a check.
		if (mouvementStock == null) {
			throw new IllegalArgumentException("Les informations du mouvement de stock est requises");
		}

		validateMouvementStock(mouvementStock);

		// The save comes before the recalculation because the native UPDATE reads the movement
		// rows from the database; the recalculation is limited to this one equipment id.
		MouvementStock saved = mouvementStockRepository.save(mouvementStock);
		// Recalcul partiel : uniquement l'équipement concerné par ce mouvement
		regressement(saved.getStructureId(), List.of(saved.getEquipementId()), false);
		return saved;
	}

	/**
	 * Builds a one-line supply report for a newly created product so that its initial quantity
	 * appears as a lot. It returns silently for null arguments, for non-PRODUIT equipment and for
	 * an initial quantity that is null or not positive; for example, a product created with
	 * qteRestante 0 gets no report.
	 */
	@Override
	public void createHistoriqueApprovisionnementCreationProduit(MouvementStock mouvementStockCree, Equipement equipementCree) {
		if (mouvementStockCree == null || equipementCree == null) return;
		if (equipementCree.getEquipementType() != EquipementType.PRODUIT) return;
		double qte = equipementCree.getQteRestante() != null ? equipementCree.getQteRestante().doubleValue() : 0;
		if (qte <= 0) return;

		HistoriqueApprovDetails detail = new HistoriqueApprovDetails();
		detail.setEquipementId(equipementCree.getId());
		// A missing purchase price or margin is treated as 0 before the sale price is computed, so
		// the pricing formula never receives null.
		double pa = equipementCree.getPrix() != null ? equipementCree.getPrix().doubleValue() : 0;
		detail.setPrixAchat(pa);
		double marge = equipementCree.getMargeProduit() != null ? equipementCree.getMargeProduit().doubleValue() : 0;
		// Falls back to a TVA of 0 when the equipment has no structure id or the structure cannot
		// be found (see resolveStructureTva).
		double tva = resolveStructureTva(equipementCree.getStructureId());
		detail.setPrixVente(pricingFormulaService.computeSalePriceTtc(pa, marge, tva));
		detail.setPerimeAt(equipementCree.getPerimeAt());
		detail.setNumeroDeLot(equipementCree.getNumeroDeLot() != null ? equipementCree.getNumeroDeLot() : "");
		detail.setQuantityAjouter(qte);
		// The previous quantity is 0 because this report describes the first lot of a product that
		// did not exist before.
		detail.setQuantityPrecedente(0.0);
		detail.setFournisseurId(equipementCree.getFourniseurId() != null ? equipementCree.getFourniseurId() : "");
		detail.setEquipementType(EquipementType.PRODUIT);

		// The title embeds the current time so that reports made for successive product creations
		// can be told apart.
		String titre = "Création produit — lot initial (" +
				OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + ")";

		// Pairs the single movement with the single detail. The six-argument overload passes
		// updateEquipementPrices = true, so equipementService.updateEquipementByIdApprov is also
		// called with this detail.
		createRapportApprovisionnementFromMouvements(
				List.of(mouvementStockCree), List.of(detail),
				equipementCree.getApiObjetId(), equipementCree.getStructureId(),
				mouvementStockCree.getEmployerId(), titre);
	}

	/**
	 * Overwrites the editable fields of an active movement and recomputes its equipment. The
	 * structure, equipment, employer, prices and client are kept from the stored row, so the
	 * recalculation always targets the equipment the movement was already on.
	 */
	@Override
	public MouvementStock updateMouvementStock(MouvementStock mouvementStock) {
		if (mouvementStock == null || mouvementStock.getId() == null || mouvementStock.getId().isEmpty()) {
			throw new IllegalArgumentException("L'identifiant du mouvement de stock est requis pour la mise à jour");
		}

		// Only movements without deleteAt can be updated; a soft-deleted or unknown id raises
		// EntityNotFoundException instead of reviving the row.
		MouvementStock existingMouvementStock = mouvementStockRepository.findByIdAndDeleteAtIsNull(mouvementStock.getId())
				.orElseThrow(() -> new jakarta.persistence.EntityNotFoundException(
						"Mouvement de stock introuvable avec l'identifiant: " + mouvementStock.getId()));

		// Mettre à jour les champs modifiables
		existingMouvementStock.setQuantite(mouvementStock.getQuantite());
		existingMouvementStock.setNumeroDeLot(mouvementStock.getNumeroDeLot());
		existingMouvementStock.setReference(mouvementStock.getReference());
		existingMouvementStock.setMotif(mouvementStock.getMotif());
		existingMouvementStock.setMouvementRaisonType(mouvementStock.getMouvementRaisonType());
		existingMouvementStock.setMouvementType(mouvementStock.getMouvementType());
		existingMouvementStock.setEquipementType(mouvementStock.getEquipementType());

		// Définir la date de mise à jour
		existingMouvementStock.setUpdateAt(OffsetDateTime.now());
		// Recomputation runs after the save so that a changed quantity or a switch between AJOUT
		// and RETRAIT is reflected at once; for example, changing a RETRAIT of 3 to an AJOUT of 3
		// raises the stored quantity by 6.
		MouvementStock saved = mouvementStockRepository.save(existingMouvementStock);
		regressement(saved.getStructureId(), List.of(saved.getEquipementId()), false);
		return saved;
	}

	/**
	 * Returns 0.0 for a null or blank id and for a structure that cannot be found, so price
	 * computations always receive a number.
	 */
	private double resolveStructureTva(String structureId) {
		if (structureId == null || structureId.isBlank()) return 0.0;
		return structureService.getStructureById(structureId).map(Structure::getTva).orElse(0.0);
	}

	/**
	 * Soft-deletes a movement by setting deleteAt and then recomputes its equipment. The
	 * recalculation queries only sum rows with delete_at IS NULL, so the deleted row stops
	 * counting; for example, an equipment with AJOUT 10 and RETRAIT 3 goes from 7 to 10 when the
	 * RETRAIT is deleted.
	 */
	@Override
	public void deleteMouvementStock(String id) {
		if (id == null || id.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant du mouvement de stock est requis");
		}
		MouvementStock mouvementStock = mouvementStockRepository.findByIdAndDeleteAtIsNull(id)
				.orElseThrow(() -> new jakarta.persistence.EntityNotFoundException(
						"Mouvement de stock introuvable avec l'identifiant: " + id));
		// The ids are read before the save because the recalculation needs them after the row has
		// been marked deleted.
		String structureId = mouvementStock.getStructureId();
		String equipementId = mouvementStock.getEquipementId();
		mouvementStock.setDeleteAt(OffsetDateTime.now());
		mouvementStockRepository.save(mouvementStock);
		regressement(structureId, List.of(equipementId), false);
	}

	/**
	 * Same soft delete as the one-argument version, but the movement must belong to the given
	 * structure and the whole operation runs in one transaction rolled back on any exception.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void deleteMouvementStock(String id, String structureId) {
		if (id == null || id.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant du mouvement de stock est requis");
		}
		if (structureId == null || structureId.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de la structure est requis");
		}
		MouvementStock mouvementStock = mouvementStockRepository.findByIdAndDeleteAtIsNull(id)
				.orElseThrow(() -> new jakarta.persistence.EntityNotFoundException(
						"Mouvement de stock introuvable avec l'identifiant: " + id));
		// The ownership check comes before deleteAt is set, so a mismatched structure leaves the
		// movement untouched.
		if (!mouvementStock.getStructureId().equals(structureId)) {
			throw new IllegalArgumentException("Le mouvement de stock n'appartient pas à la structure spécifiée");
		}
		String equipementId = mouvementStock.getEquipementId();
		mouvementStock.setDeleteAt(OffsetDateTime.now());
		mouvementStockRepository.save(mouvementStock);
		regressement(structureId, List.of(equipementId), false);
	}

	/**
	 * Unlike the other finders, a null or empty id yields an empty Optional instead of an
	 * exception.
	 */
	@Override
	public Optional<MouvementStock> getMouvementStockById(String id) {
		if (id == null || id.isEmpty()) {
			return Optional.empty();
		}
		return mouvementStockRepository.findByIdAndDeleteAtIsNull(id);
	}

	/**
	 * Returns the active movements of one equipment; a blank id is rejected rather than returning
	 * all movements.
	 */
	@Override
	public List<MouvementStock> getAllMouvementStocksByEquipementId(String equipementId) {
		if (equipementId == null || equipementId.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant du produit est requis");
		}
		return mouvementStockRepository.findAllActiveByEquipementId(equipementId);
	}

	/**
	 * Returns the active movements of one structure; a blank id is rejected rather than returning
	 * all movements.
	 */
	@Override
	public List<MouvementStock> getAllMouvementStocksByStructureId(String structureId) {
		if (structureId == null || structureId.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de la structure est requis");
		}
		return mouvementStockRepository.findAllActiveByStructureId(structureId);
	}

	/**
	 * UPDATE JOIN-based regressement — TOUS les équipements de la structure.
	 *
	 * PostgreSQL UPDATE…FROM (sub-requête GROUP BY) est équivalent au UPDATE+JOIN de MySQL :
	 * la sub-requête agrège une seule fois les mouvements, puis le FROM opère comme un JOIN.
	 * Le WHERE IS DISTINCT FROM évite les écritures inutiles quand la valeur n'a pas changé.
	 */
	private void applyRegressementAll(String structureId) {
		// The CASE adds AJOUT and REBON quantities and subtracts RETRAIT; any other type counts 0.
		// For example, active rows AJOUT 10, RETRAIT 3 and REBON 2 give a total of 9.
		String aggSub = "SELECT ms.equipement_id, " + SUM_QTE_MOUVEMENT_CASE + " AS total " +
				"FROM mouvement_stock ms " +
				"WHERE ms.structure_id = :structureId " +
				"AND ms.delete_at IS NULL " +
				"GROUP BY ms.equipement_id";

		// Équipements qui ont des mouvements : qte_restante = SUM des mouvements
		String updateWithMovements =
				"UPDATE equipement e " +
				"SET qte_restante = sub.total, update_at = CURRENT_TIMESTAMP " +
				"FROM (" + aggSub + ") sub " +
				"WHERE e.id = sub.equipement_id " +
				"AND e.structure_id = :structureId " +
				"AND e.delete_at IS NULL " +
				"AND e.qte_restante IS DISTINCT FROM sub.total";

		// Only equipment with at least one active movement in the structure is touched. IS
		// DISTINCT FROM also treats a NULL qte_restante as different, so a NULL is overwritten
		// with the sum.
		entityManager.createNativeQuery(updateWithMovements)
				.setParameter("structureId", structureId)
				.executeUpdate();

		// Équipements sans aucun mouvement actif : qte_restante = 0
		String updateNoMovements =
				"UPDATE equipement e " +
				"SET qte_restante = 0, update_at = CURRENT_TIMESTAMP " +
				"WHERE e.structure_id = :structureId " +
				"AND e.delete_at IS NULL " +
				"AND NOT EXISTS (" +
				"    SELECT 1 FROM mouvement_stock ms" +
				"     WHERE ms.equipement_id = e.id" +
				" AND ms.structure_id = :structureId" +
				" AND ms.delete_at IS NULL" +
				") " +
				"AND e.qte_restante IS DISTINCT FROM 0";

		// This second pass handles equipment that the join above cannot reach, such as equipment
		// whose last movement was just soft-deleted. Without it the old quantity would remain;
		// with it the quantity becomes 0.
		entityManager.createNativeQuery(updateNoMovements)
				.setParameter("structureId", structureId)
				.executeUpdate();
	}

	/**
	 * UPDATE JOIN-based regressement — SUBSET d'équipements uniquement.
	 */
	private void applyRegressementPartial(String structureId, List<String> equipementIds) {
		// Same two-step recalculation as applyRegressementAll, restricted to the given ids. Ids
		// that are not in the structure or that are soft-deleted are ignored by the structure_id
		// and delete_at predicates. The list is expected to be non-empty, which both callers
		// ensure.
		String aggSub = "SELECT ms.equipement_id, " + SUM_QTE_MOUVEMENT_CASE + " AS total " +
				"FROM mouvement_stock ms " +
				"WHERE ms.structure_id = :structureId " +
				"AND ms.delete_at IS NULL " +
				"AND ms.equipement_id IN :equipementIds " +
				"GROUP BY ms.equipement_id";

		String updateWithMovements =
				"UPDATE equipement e " +
				"SET qte_restante = sub.total, update_at = CURRENT_TIMESTAMP " +
				"FROM (" + aggSub + ") sub " +
				"WHERE e.id = sub.equipement_id " +
				"AND e.structure_id = :structureId " +
				"AND e.delete_at IS NULL " +
				"AND e.qte_restante IS DISTINCT FROM sub.total";

		// Both statements bind the same id list, so equipment that is in the list but has no
		// active movement is zeroed by the next statement.
		entityManager.createNativeQuery(updateWithMovements)
				.setParameter("structureId", structureId)
				.setParameter("equipementIds", equipementIds)
				.executeUpdate();

		String updateNoMovements =
				"UPDATE equipement e " +
				"SET qte_restante = 0, update_at = CURRENT_TIMESTAMP " +
				"WHERE e.structure_id = :structureId " +
				"AND e.delete_at IS NULL " +
				"AND e.id IN :equipementIds " +
				"AND NOT EXISTS (" +
				"    SELECT 1 FROM mouvement_stock ms" +
				"     WHERE ms.equipement_id = e.id" +
				" AND ms.structure_id = :structureId" +
				" AND ms.delete_at IS NULL" +
				") " +
				"AND e.qte_restante IS DISTINCT FROM 0";

		// Zeroes listed equipment that has no active movement left, mirroring the full variant.
		entityManager.createNativeQuery(updateNoMovements)
				.setParameter("structureId", structureId)
				.setParameter("equipementIds", equipementIds)
				.executeUpdate();
	}

	/**
	 * Entry point that never forces a full run. Retries up to 3 attempts, 200 ms apart, when the
	 * database reports a lock or deadlock failure.
	 */
	@Override
	@Retryable(
			value = {
					CannotAcquireLockException.class,
					DeadlockLoserDataAccessException.class,
					org.hibernate.exception.LockAcquisitionException.class
			},
			maxAttempts = 3,
			backoff = @Backoff(delay = 200)
	)
	@Transactional(rollbackFor = Exception.class)
	public void regressement(String structureId) {
		executeRegressement(structureId, false);
	}

	/**
	 * Same retry and transaction settings as the one-argument version; forceFull = true skips the
	 * dirty-window logic and recomputes every equipment of the structure.
	 */
	@Override
	@Retryable(
			value = {
					CannotAcquireLockException.class,
					DeadlockLoserDataAccessException.class,
					org.hibernate.exception.LockAcquisitionException.class
			},
			maxAttempts = 3,
			backoff = @Backoff(delay = 200)
	)
	@Transactional(rollbackFor = Exception.class)
	public void regressement(String structureId, boolean forceFull) {
		executeRegressement(structureId, forceFull);
	}

	/**
	 * Chooses between a full and a partial recalculation based on the structure's last full-run
	 * timestamp. Only full runs move that timestamp here.
	 */
	private void executeRegressement(String structureId, boolean forceFull) {
		if (structureId == null || structureId.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de la structure est requis");
		}

		boolean ranFull = false;

		// The forced path does not load the structure, so it also works when the caller only knows
		// the id.
		if (forceFull) {
			applyRegressementAll(structureId);
			ranFull = true;
		} else {
			// On the non-forced path the structure must exist, since its timestamp decides which
			// equipment needs recomputing.
			Structure structure = structureService.getStructureById(structureId)
					.orElseThrow(() -> new IllegalArgumentException("Structure introuvable: " + structureId));

			// A structure that has never been fully recomputed gets a full run, so that every
			// equipment starts from the summed value.
			if (structure.getDernierRegressementStockAt() == null) {
				// Jamais de recalcul complet : on le force pour initialiser la structure
				applyRegressementAll(structureId);
				ranFull = true;
			} else {
				// Recalcul partiel : uniquement les équipements modifiés depuis le dernier recalcul (avec une marge d'une heure)
				List<String> dirtyIds = equipementRepository
						.findIdsByStructureIdAndUpdateAtAfter(structureId,
								structure.getDernierRegressementStockAt().minusHours(1L).minusMinutes(1L));
				// Only equipment whose update_at is later than the last run minus 1 hour 1 minute
				// is recomputed; for a stamp of 14:00 the threshold is 12:59. When no equipment
				// qualifies, no UPDATE is issued at all.
				if (!dirtyIds.isEmpty()) {
					applyRegressementPartial(structureId, dirtyIds);
				}
			}
		}

		// A partial run leaves the stamp unchanged, so the dirty window stays anchored at the last
		// full run.
		if (ranFull) {
			structureService.updateDernierRegressementStockAt(structureId, OffsetDateTime.now());
		}

		// The native UPDATEs bypass the persistence context, so entities already loaded would
		// still hold the old qte_restante. Clearing detaches them and forces later reads to load
		// fresh rows.
		entityManager.clear();
	}

	/**
	 * Recomputes the given ids, or the whole structure when isAllEquipement is true or the list is
	 * null or empty. Unlike executeRegressement, it always stamps the structure, even after a
	 * partial run, which moves the anchor used by the dirty-window logic.
	 */
	@Override
	@Retryable(
			value = {
					CannotAcquireLockException.class,
					DeadlockLoserDataAccessException.class,
					org.hibernate.exception.LockAcquisitionException.class
			},
			maxAttempts = 3,
			backoff = @Backoff(delay = 200)
	)
	@Transactional(rollbackFor = Exception.class)
	public void regressement(String structureId, List<String> equipementIds, boolean isAllEquipement) {
		if (structureId == null || structureId.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de la structure est requis");
		}

		// An empty list means "everything" here; passing List.of() therefore triggers a full
		// recalculation, not a no-op.
		boolean isFull = isAllEquipement || equipementIds == null || equipementIds.isEmpty();

		if (isFull) {
			applyRegressementAll(structureId);
		} else {
			applyRegressementPartial(structureId, equipementIds);
		}

		// The stamp is written after the UPDATEs and before the clear, inside the same retried
		// transaction.
		structureService.updateDernierRegressementStockAt(structureId, OffsetDateTime.now());
		entityManager.clear();
	}

	/**
	 * Central write path used by most business operations. It validates the request, checks the
	 * available stock for product withdrawals, fills in the lot and price defaults from the
	 * equipment, saves one movement and recomputes that equipment's quantity. The equipment must
	 * exist in the given structure, otherwise EntityNotFoundException is thrown.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public MouvementStock ajoutStock(MouvementStockRequest request) {
		if (request == null) {
			throw new IllegalArgumentException("La requête est requise");
		}

		// The quantity, employee, structure, equipment, both movement types and the equipment type
		// are all required. A negative quantity is only rejected for PRODUIT lines.
		if (request.getQuantite() == null) {
			throw new IllegalArgumentException("La quantité est requise");
		}

		if (request.getEmployerId() == null || request.getEmployerId().isEmpty()) {
			throw new IllegalArgumentException("L'employé est requis");
		}

		if (request.getStructureId() == null || request.getStructureId().isEmpty()) {
			throw new IllegalArgumentException("La structure est requise");
		}
		if (request.getEquipementId() == null || request.getEquipementId().isEmpty()) {
			throw new IllegalArgumentException("L'équipement est requis");
		}

		if (request.getEquipementType() == null) {
			throw new IllegalArgumentException("Le type d'équipement est requis");
		}

		if (request.getMouvementRaisonType() == null) {
			throw new IllegalArgumentException("Le type de raison du mouvement est requis");
		}
		if (request.getMouvementType() == null) {
			throw new IllegalArgumentException("Le type de mouvement est requis");
		}
		//Vérifier si La Qte du produite à inserer ou à retirer et Valide ou Pas
		if (request.getEquipementType() == EquipementType.PRODUIT && request.getQuantite() < 0) {
			throw new IllegalArgumentException("La quantité ne peut pas être négative pour un produit");
		}

		// The lookup is scoped to the structure and happens before any write. It supplies the
		// stock figure for the check below and the lot, name and prices used as defaults.
		Equipement equipement  = equipementService.findByIdAndStructureId(request.getEquipementId(), request.getStructureId())
						.orElseThrow(() -> new jakarta.persistence.EntityNotFoundException(
								"Équipement introuvable avec l'identifiant: " + request.getEquipementId() +
										" et la structure: " + request.getStructureId()));
		// Vérifier le stock disponible avant le retrait d'un produit
		if (request.getMouvementType() == MouvementStockType.RETRAIT && request.getEquipementType() == EquipementType.PRODUIT) {

			// A PRODUIT withdrawal needs qteRestante >= quantite unless isRetraitNegative is true;
			// a null qteRestante counts as insufficient. For example, stock 5 with a withdrawal of
			// 8 throws, while the same request with isRetraitNegative = true is saved and leaves
			// the stock at -3 after recalculation.
			if ((equipement.getQteRestante() == null || equipement.getQteRestante() < request.getQuantite())
					&& (request.getIsRetraitNegative() == null || !request.getIsRetraitNegative())) {

				throw new IllegalArgumentException("La quantité de "+equipement.getName()+" à retirer (" + request.getQuantite() + ") est supérieure à la quantité restante (" + (equipement.getQteRestante() != null ? equipement.getQteRestante() : 0) + ")");
			}
		}

		MouvementStock mouvementStock = new MouvementStock();
		// Defaults the API object id to the structure id when the request has none.
		mouvementStock.setApiObjetId(request.getApiObjetId() != null ? request.getApiObjetId() : request.getStructureId());
		mouvementStock.setStructureId(request.getStructureId());
		mouvementStock.setEquipementId(request.getEquipementId());
		mouvementStock.setEmployerId(request.getEmployerId());
		mouvementStock.setQuantite(request.getQuantite());

		// Lot precedence: the request value, then the equipment's lot, then an empty string, so
		// the saved movement never has a null lot.
		String resolvedLot = request.getNumeroDeLot();
		if (resolvedLot == null || resolvedLot.isEmpty()) {
			resolvedLot = equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "";
		}
		mouvementStock.setNumeroDeLot(resolvedLot);

		// A blank supply-record id is left unset rather than stored as an empty link.
		if (request.getHistoriqueApprovId() != null && !request.getHistoriqueApprovId().isBlank()) {
			mouvementStock.setHistoriqueApprovId(request.getHistoriqueApprovId());
		}
		// The reference is the equipment name at the time of the movement, so renaming the
		// equipment later does not change old movements.
		mouvementStock.setReference(equipement.getName() != null ? equipement.getName() : "");
		mouvementStock.setMotif(request.getMotif());
		mouvementStock.setMouvementRaisonType(request.getMouvementRaisonType());
		mouvementStock.setMouvementType(request.getMouvementType());
		mouvementStock.setEquipementType(request.getEquipementType());
		mouvementStock.setCategoryId(request.getCategoryId());

		// Prices come from the request first, then from the equipment, then default to 0. The sale
		// price is computed only when absent: with no request prices, equipment prix 100 and no
		// margin, prixAchat is 100, the margin is 0 and prixVente is computeSalePriceTtc(100, 0,
		// structure TVA).
		Double prixAchat  = request.getPrixAchat()  != null ? request.getPrixAchat()  :
				(equipement.getPrix()          != null ? equipement.getPrix()          : 0.0);
		Double margeProduit = request.getMargeProduit() != null ? request.getMargeProduit() :
				(equipement.getMargeProduit() != null ? equipement.getMargeProduit() : 0.0);
		Double prixVente  = request.getPrixVente()  != null ? request.getPrixVente()  :
				pricingFormulaService.computeSalePriceTtc(prixAchat, margeProduit, resolveStructureTva(request.getStructureId()));

		mouvementStock.setPrixAchat(prixAchat);
		mouvementStock.setMargeProduit(margeProduit);
		mouvementStock.setPrixVente(prixVente);
		mouvementStock.setClientId(request.getClientId());

		// Both timestamps are set here because the movement is built from scratch; create_at is
		// what the paged and statistics queries filter on.
		mouvementStock.setCreateAt(OffsetDateTime.now());
		mouvementStock.setUpdateAt(OffsetDateTime.now());

		// Saving first lets the native UPDATE include this row. Only this equipment is recomputed,
		// and the structure's regression timestamp is moved by that call.
		MouvementStock savedMouvementStock = mouvementStockRepository.save(mouvementStock);
		regressement(request.getStructureId(), List.of(request.getEquipementId()), false);
		return savedMouvementStock;
	}

	/**
	 * Saves a movement for equipment that can no longer be found in the structure, keeping a trace
	 * of the sale or invoice deletion. There is no stock check and no recalculation, and
	 * deletedEquipement may be null, in which case the lot, reference and prices fall back to the
	 * request or to empty and zero values.
	 */
	private MouvementStock saveTraceabilityMouvementForDeletedProduct(MouvementStockRequest request, Equipement deletedEquipement) {
		MouvementStock mouvementStock = new MouvementStock();
		mouvementStock.setApiObjetId(request.getApiObjetId() != null ? request.getApiObjetId() : request.getStructureId());
		mouvementStock.setStructureId(request.getStructureId());
		mouvementStock.setEquipementId(request.getEquipementId());
		mouvementStock.setEmployerId(request.getEmployerId());
		mouvementStock.setQuantite(request.getQuantite());

		String resolvedLot = request.getNumeroDeLot();
		// The equipment's lot is only consulted when the request has none and the equipment row
		// was found at all.
		if ((resolvedLot == null || resolvedLot.isEmpty()) && deletedEquipement != null) {
			resolvedLot = deletedEquipement.getNumeroDeLot() != null ? deletedEquipement.getNumeroDeLot() : "";
		}
		mouvementStock.setNumeroDeLot(resolvedLot != null ? resolvedLot : "");

		if (request.getHistoriqueApprovId() != null && !request.getHistoriqueApprovId().isBlank()) {
			mouvementStock.setHistoriqueApprovId(request.getHistoriqueApprovId());
		}
		// The reference falls back to an empty string when the equipment row or its name is
		// missing.
		mouvementStock.setReference(deletedEquipement != null && deletedEquipement.getName() != null ? deletedEquipement.getName() : "");
		mouvementStock.setMotif(request.getMotif());
		mouvementStock.setMouvementRaisonType(request.getMouvementRaisonType());
		mouvementStock.setMouvementType(request.getMouvementType());
		mouvementStock.setEquipementType(request.getEquipementType());
		mouvementStock.setCategoryId(request.getCategoryId());

		// Same precedence as ajoutStock for purchase price and margin, with a null-safe guard
		// because the equipment may be absent.
		Double prixAchat   = request.getPrixAchat()   != null ? request.getPrixAchat()   :
				(deletedEquipement != null && deletedEquipement.getPrix() != null ? deletedEquipement.getPrix() : 0.0);
		Double margeProduit = request.getMargeProduit() != null ? request.getMargeProduit() :
				(deletedEquipement != null && deletedEquipement.getMargeProduit() != null ? deletedEquipement.getMargeProduit() : 0.0);

		mouvementStock.setPrixAchat(prixAchat);
		mouvementStock.setMargeProduit(margeProduit);
		// The sale price is not computed from a formula here; it is the request value or 0.
		mouvementStock.setPrixVente(request.getPrixVente() != null ? request.getPrixVente() : 0.0);
		mouvementStock.setClientId(request.getClientId());

		mouvementStock.setCreateAt(OffsetDateTime.now());
		mouvementStock.setUpdateAt(OffsetDateTime.now());

		return mouvementStockRepository.save(mouvementStock);
	}

	/**
	 * Turns sale lines into per-lot lines. Each line must have an equipment id, a quantity and a
	 * type. Non-PRODUIT lines pass through unchanged, while PRODUIT lines are replaced by the
	 * lines that StockLotFefoAllocator.allocateVenteLine returns, so the output can be longer than
	 * the input. The input order of lines is preserved.
	 */
	private List<MouvementDetails> expandVenteDetailsFefo(String structureId, List<MouvementDetails> details) {
		List<MouvementDetails> expanded = new ArrayList<>();
		for (MouvementDetails detail : details) {
			if (detail.getEquipementId() == null || detail.getEquipementId().isEmpty()) {
				throw new IllegalArgumentException("L'identifiant de l'équipement est requis pour chaque détail");
			}
			if (detail.getQuantite() == null) {
				throw new IllegalArgumentException("La quantité est requise pour chaque détail");
			}
			if (detail.getEquipementType() == null) {
				throw new IllegalArgumentException("Le type d'équipement est requis pour chaque détail");
			}
			// Only products are split by lot; services and other types are passed through as
			// given.
			if (detail.getEquipementType() != EquipementType.PRODUIT) {
				expanded.add(detail);
				continue;
			}

			// The lots come in the order the repository method returns them, and the allocator
			// receives them in that order.
			List<HistoriqueApprov> lots = historiqueApprovRepository
					.findForStockAllocationOrderByFefo(detail.getEquipementId(), structureId);
			// The callback gives the allocator the quantity already withdrawn against each supply
			// record, with a null sum treated as 0 so that a lot with no withdrawals is reported
			// as untouched.
			List<MouvementDetails> allocated = StockLotFefoAllocator.allocateVenteLine(detail, lots,
					haId -> {
						Double v = mouvementStockRepository.sumRetraitQuantiteByHistoriqueApprovId(haId);
						return v != null ? v : 0.0;
					});
			// The fallback runs per equipment, after allocation, so it can only fill lines that
			// the allocator left without any lot information.
			applyHybridFallbackLastDatedLot(structureId, detail.getEquipementId(), allocated);
			expanded.addAll(allocated);
		}
		return expanded;
	}

	/**
	 * Assigns the most recent dated lot to allocated lines that have neither a supply-record id
	 * nor a lot number. The repository is queried only when such a line exists, with a page of one
	 * row. When nothing is found, the lines stay unassigned. The lines are modified in place.
	 */
	private void applyHybridFallbackLastDatedLot(String structureId, String equipementId,
			List<MouvementDetails> allocated) {
		if (allocated == null || allocated.isEmpty()) return;
		boolean needsFallback = allocated.stream()
				.anyMatch(d -> (d.getHistoriqueApprovId() == null || d.getHistoriqueApprovId().isBlank())
						&& (d.getNumeroDeLot() == null || d.getNumeroDeLot().isBlank()));
		if (!needsFallback) return;

		List<HistoriqueApprov> latest = historiqueApprovRepository.findLatestDatedLotForEquipement(
				equipementId, structureId, PageRequest.of(0, 1));
		// A null or empty result, or a null first element, leaves the lines as they were instead
		// of failing the sale.
		if (latest == null || latest.isEmpty() || latest.get(0) == null) return;

		HistoriqueApprov fallback = latest.get(0);
		// Lines that already carry either a supply-record id or a lot number keep their own
		// values; only fully empty lines receive the fallback lot.
		for (MouvementDetails line : allocated) {
			if ((line.getHistoriqueApprovId() == null || line.getHistoriqueApprovId().isBlank())
					&& (line.getNumeroDeLot() == null || line.getNumeroDeLot().isBlank())) {
				line.setHistoriqueApprovId(fallback.getId());
				line.setNumeroDeLot(fallback.getNumeroDeLot());
			}
		}
	}

	/**
	 * Records a sale as one RETRAIT movement per allocated lot line, with retry on lock failures.
	 * Any exception propagates, and with rollbackFor = Exception the transaction of this call is
	 * rolled back. It returns true when every line has been recorded.
	 */
	@Override
	@Retryable(
			value = {
					CannotAcquireLockException.class,
					DeadlockLoserDataAccessException.class
			},
			maxAttempts = 3,
			backoff = @Backoff(delay = 200)
	)
	@Transactional(rollbackFor = Exception.class)
	public boolean insertMouvementStockVente(boolean isRetraitNegative, String employerId,
											 String structureId, String apiObjetId, List<MouvementDetails> details) {
		if (details == null || details.isEmpty()) {
			throw new IllegalArgumentException("La liste des détails est requise");
		}

		if (employerId == null || employerId.isEmpty()) {
			throw new IllegalArgumentException("L'employé est requis");
		}

		if (structureId == null || structureId.isEmpty()) {
			throw new IllegalArgumentException("La structure est requise");
		}

		if (apiObjetId == null || apiObjetId.isEmpty()) {
			throw new IllegalArgumentException("L'apiObjetId est requise");
		}

		List<MouvementStock> mouvementsCrees = new ArrayList<>();
		// Lot allocation happens for all lines before any withdrawal in this call is saved, so the
		// withdrawn sums seen by the allocator do not include this sale's own lines.
		List<MouvementDetails> expanded = expandVenteDetailsFefo(structureId, details);

		// The lines are validated again because the allocator produces new line objects whose
		// fields could differ from the validated input.
		for (MouvementDetails detail : expanded) {
			if (detail.getEquipementId() == null || detail.getEquipementId().isEmpty()) {
				throw new IllegalArgumentException("L'identifiant de l'équipement est requis pour chaque détail");
			}

			if (detail.getQuantite() == null) {
				throw new IllegalArgumentException("La quantité est requise pour chaque détail");
			}

			if (detail.getEquipementType() == null) {
				throw new IllegalArgumentException("Le type d'équipement est requis pour chaque détail");
			}

			// isRetraitNegative is passed through, so the caller decides whether a sale may drive
			// a product's stock below zero.
			MouvementStockRequest request = new MouvementStockRequest();
			request.setQuantite(detail.getQuantite());
			request.setEquipementId(detail.getEquipementId());
			request.setEquipementType(detail.getEquipementType());
			request.setMouvementRaisonType(MouvementStockRaisonType.vente);
			request.setMouvementType(MouvementStockType.RETRAIT);
			request.setIsRetraitNegative(isRetraitNegative);
			request.setStructureId(structureId);
			request.setApiObjetId(apiObjetId);
			request.setEmployerId(employerId);
			request.setPrixAchat(detail.getPrixAchat());
			request.setPrixVente(detail.getPrixVente());
			request.setMargeProduit(detail.getMargeProduit());
			request.setNumeroDeLot(detail.getNumeroDeLot());
			request.setHistoriqueApprovId(detail.getHistoriqueApprovId());
			request.setClientId(detail.getClientId());

			// A line whose equipment is not in the structure is not rejected; it goes to the
			// traceability branch below.
			Equipement equipement = equipementService.findByIdAndStructureId(detail.getEquipementId(), structureId).orElse(null);

			if (equipement == null) {
				// The unscoped lookup may still find the row, which supplies the category and the
				// price and lot defaults for the trace.
				Equipement deletedEquipement = equipementRepository.findById(detail.getEquipementId()).orElse(null);
				if (deletedEquipement != null && deletedEquipement.getCategoryId() != null) {
					request.setCategoryId(deletedEquipement.getCategoryId());
				}
				mouvementsCrees.add(saveTraceabilityMouvementForDeletedProduct(request, deletedEquipement));
				continue;
			}

			// The category is copied onto the movement so the category filter of the paged query
			// can find it.
			if (equipement.getCategoryId() != null) {
				request.setCategoryId(equipement.getCategoryId());
			}

			// Each line triggers its own recalculation of one equipment; several lot lines of the
			// same product recompute that product once per line.
			MouvementStock mouvement = ajoutStock(request);
			mouvementsCrees.add(mouvement);
		}

		return true;
	}


	/**
	 * Reverses an invoice by adding back each line as an AJOUT movement with reason deleteFacture.
	 * No lot allocation is done. Equipment found in the structure goes through ajoutStock, which
	 * takes the lot and prices from the equipment; equipment not found gets a traceability row
	 * built from the detail's own prices, lot and client.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public boolean deleteMouvementFacture(String employerId, String structureId,
											 String apiObjetId, List<MouvementDetails> details) {
		if (details == null || details.isEmpty()) {
			throw new IllegalArgumentException("La liste des détails est requise");
		}
		
		if (employerId == null || employerId.isEmpty()) {
			throw new IllegalArgumentException("L'employé est requis");
		}
		
		if (structureId == null || structureId.isEmpty()) {
			throw new IllegalArgumentException("La structure est requise");
		}
		
		if (apiObjetId == null || apiObjetId.isEmpty()) {
			throw new IllegalArgumentException("L'apiObjetId est requise");
		}
		
		for (MouvementDetails detail : details) {
			if (detail.getEquipementId() == null || detail.getEquipementId().isEmpty()) {
				throw new IllegalArgumentException("L'identifiant de l'équipement est requis pour chaque détail");
			}
			
			if (detail.getQuantite() == null) {
				throw new IllegalArgumentException("La quantité est requise pour chaque détail");
			}
			
			if (detail.getEquipementType() == null) {
				throw new IllegalArgumentException("Le type d'équipement est requis pour chaque détail");
			}
			
			MouvementStockRequest request = new MouvementStockRequest();
			request.setQuantite(detail.getQuantite());
			request.setEquipementId(detail.getEquipementId());
			request.setEquipementType(detail.getEquipementType());
			// The deleteFacture reason is what the inventory statistics query uses to subtract
			// these lines from the period's withdrawals and sales.
			request.setMouvementRaisonType(MouvementStockRaisonType.deleteFacture);
			request.setMouvementType(MouvementStockType.AJOUT);
			// The flag has no effect on an AJOUT, since ajoutStock only checks stock for RETRAIT.
			request.setIsRetraitNegative(false);
			request.setStructureId(structureId);
			request.setApiObjetId(apiObjetId);
			request.setEmployerId(employerId);

			Equipement equipementDelete = equipementService.findByIdAndStructureId(detail.getEquipementId(), structureId).orElse(null);

			// Prices, lot and client are copied from the detail only in this branch; the
			// ajoutStock branch does not receive them from the detail.
			if (equipementDelete == null) {
				request.setPrixAchat(detail.getPrixAchat());
				request.setPrixVente(detail.getPrixVente());
				request.setMargeProduit(detail.getMargeProduit());
				request.setNumeroDeLot(detail.getNumeroDeLot());
				request.setClientId(detail.getClientId());

				Equipement deletedEquipement = equipementRepository.findById(detail.getEquipementId()).orElse(null);
				if (deletedEquipement != null && deletedEquipement.getCategoryId() != null) {
					request.setCategoryId(deletedEquipement.getCategoryId());
				}
				saveTraceabilityMouvementForDeletedProduct(request, deletedEquipement);
				continue;
			}

			if(equipementDelete.getCategoryId() != null) {
				request.setCategoryId(equipementDelete.getCategoryId());
			}
			
			// ajoutStock recomputes the equipment's quantity, so the returned stock appears at
			// once.
			ajoutStock(request);
		}
		
		return true;
	}

	/**
	 * Helper method to create historique approvisionnement from mouvements stock and details
	 */
	private void createRapportApprovisionnementFromMouvements(List<MouvementStock> mouvementStockList,
														 List<HistoriqueApprovDetails> details, String apiObjetId,
														 String structureId, String employerId, String titre) {
		// Convenience overload that also updates equipment prices from the details.
		createRapportApprovisionnementFromMouvements(mouvementStockList, details, apiObjetId, structureId, employerId, titre, true);
	}

	/**
	 * Builds one RapportApprovisionnement whose entries pair mouvementStockList[i] with
	 * details[i]. details must therefore have at least as many entries as the movement list; extra
	 * details are ignored for the entries but are still passed to updateEquipementByIdApprov. An
	 * empty or null list on either side makes the method do nothing.
	 */
	private void createRapportApprovisionnementFromMouvements(List<MouvementStock> mouvementStockList,
														 List<HistoriqueApprovDetails> details, String apiObjetId,
														 String structureId, String employerId, String titre,
														 boolean updateEquipementPrices) {
		if (mouvementStockList == null || mouvementStockList.isEmpty() || details == null || details.isEmpty()) {
			return;
		}

		RapportApprovisionnement historiqueApprovisionnement = new RapportApprovisionnement();

		// Build list of HistoriqueApprov from mouvements stock
		List<HistoriqueApprov> listHistoriqueApprov = IntStream.range(0, mouvementStockList.size())
				.mapToObj(i -> {
					// Quantity, lot, motif and ids come from the saved movement, while supplier,
					// prices, previous quantity and expiry come from the paired detail; null
					// values become empty strings or 0.
					MouvementStock mouvementStock = mouvementStockList.get(i);
					HistoriqueApprovDetails detail = details.get(i);

					HistoriqueApprov historiqueApprov = new HistoriqueApprov();
					historiqueApprov.setApiObjetId(mouvementStock.getApiObjetId());
					historiqueApprov.setStructureId(mouvementStock.getStructureId());
					historiqueApprov.setEmployerId(mouvementStock.getEmployerId());
					historiqueApprov.setEquipementId(mouvementStock.getEquipementId());
					historiqueApprov.setMotif(mouvementStock.getMotif() != null ? mouvementStock.getMotif() : "");
					historiqueApprov.setQuantityModifier(mouvementStock.getQuantite() != null ? mouvementStock.getQuantite() : 0.0);
					historiqueApprov.setNumeroDeLot(mouvementStock.getNumeroDeLot() != null ? mouvementStock.getNumeroDeLot() : "");
					historiqueApprov.setFourniseurId(detail.getFournisseurId() != null ? detail.getFournisseurId() : "");
					historiqueApprov.setPrixAchat(detail.getPrixAchat() != null ? detail.getPrixAchat() : 0.0);
					historiqueApprov.setPrixVente(detail.getPrixVente() != null ? detail.getPrixVente() : 0.0);
					historiqueApprov.setQuantitePrecedente(detail.getQuantityPrecedente() != null ? detail.getQuantityPrecedente() : 0.0);
					historiqueApprov.setPerimeAt(detail.getPerimeAt());

					return historiqueApprov;
				})
				.collect(Collectors.toList());

		// Get user account info
		UserAccount userAccount = userAccountService.getUserAccountById(employerId)
				.orElseThrow(() -> new RuntimeException("Cette utilisateur n'existe pas"));

		// The report is attributed to the employee by first and last name. An unknown employee
		// raises a RuntimeException before anything is saved, which rolls back a caller running
		// with rollbackFor = Exception.
		historiqueApprovisionnement.setApiObjetId(apiObjetId);
		historiqueApprovisionnement.setStructureId(structureId);
		historiqueApprovisionnement.setUserId(employerId);
		historiqueApprovisionnement.setFaitPar(userAccount.getFirstName() + " " + userAccount.getLastName());
		historiqueApprovisionnement.setListApprovisionnement(listHistoriqueApprov);
		// The report is created without an attached file.
		historiqueApprovisionnement.setFileUrl("");
		historiqueApprovisionnement.setTitre(titre);

		rapportApprovisionnementService.createRapportApprovisionnement(historiqueApprovisionnement);

		// Destocking, damage and transfer reports pass false, so only restocking and product
		// creation change equipment prices through the details.
		if (updateEquipementPrices) {
			equipementService.updateEquipementByIdApprov(details, employerId);
		}
	}

	/**
	 * Records a withdrawal with reason destockage for each detail, fills missing detail fields
	 * from the equipment, builds one supply report for the batch and returns the equipment re-read
	 * after recalculation. An equipment missing from the structure aborts the whole batch.
	 */
	@Override
	@Retryable(
			value = {
					CannotAcquireLockException.class,
					DeadlockLoserDataAccessException.class
			},
			maxAttempts = 3,
			backoff = @Backoff(delay = 200)
	)
	@Transactional(rollbackFor = Exception.class)
	public List<com.pelralio.suite.store.models.Equipement> insertMouvementStockDestockage(
			String employerId,
			String structureId,
			String apiObjetId,
			List<com.pelralio.suite.store.models.HistoriqueApprovDetails> details) {

		// Validation
		if (details == null || details.isEmpty()) {
			throw new IllegalArgumentException("La liste des détails est requise");
		}

		if (employerId == null || employerId.isEmpty()) {
			throw new IllegalArgumentException("L'employé est requis");
		}

		if (structureId == null || structureId.isEmpty()) {
			throw new IllegalArgumentException("La structure est requise");
		}

		if (apiObjetId == null || apiObjetId.isEmpty()) {
			throw new IllegalArgumentException("L'apiObjetId est requise");
		}

		List<com.pelralio.suite.store.models.Equipement> updatedEquipements = new ArrayList<>();
		List<com.pelralio.suite.store.models.MouvementStock> mouvementStockList = new ArrayList<>();
		List<com.pelralio.suite.store.models.HistoriqueApprovDetails> historiqueDetails = new ArrayList<>();

		for (com.pelralio.suite.store.models.HistoriqueApprovDetails detail : details) {
			// Valider et récupérer l'équipement
			if (detail.getEquipementId() == null || detail.getEquipementId().isEmpty()) {
				throw new IllegalArgumentException("L'identifiant de l'équipement est requis pour chaque détail");
			}

			// Unlike a sale, destocking has no traceability fallback: an unknown equipment raises
			// EntityNotFoundException.
			com.pelralio.suite.store.models.Equipement equipement = equipementService.findByIdAndStructureId(detail.getEquipementId(), structureId)
					.orElseThrow(() -> new jakarta.persistence.EntityNotFoundException(
							"Équipement introuvable avec l'identifiant: " + detail.getEquipementId() +
									" et la structure: " + structureId));

			// Initialiser les valeurs par défaut si nécessaires
			if (detail.getPrixAchat() == null) {
				// The detail objects passed in are modified in place, so the caller's list shows
				// the filled-in defaults afterwards.
				detail.setPrixAchat(equipement.getPrix() != null ? equipement.getPrix() : 0.0);
			}

			if (detail.getPrixVente() == null) {
				// The default sale price here is the equipment's prix value, not a value computed
				// from margin and TVA.
				detail.setPrixVente(equipement.getPrix() != null ? equipement.getPrix() : 0.0);
			}

			if (detail.getNumeroDeLot() == null || detail.getNumeroDeLot().isEmpty()) {
				detail.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
			}

			if (detail.getQuantityPrecedente() == null) {
				// The previous quantity is read from the equipment as loaded before this
				// withdrawal, so the report shows the stock as it was before destocking.
				detail.setQuantityPrecedente(equipement.getQteRestante() != null ? equipement.getQteRestante() : 0.0);
			}

			if (detail.getFournisseurId() == null || detail.getFournisseurId().isEmpty()) {
				detail.setFournisseurId(equipement.getFourniseurId() != null ? equipement.getFourniseurId() : "");
			}

			if (detail.getEquipementType() == null) {
				detail.setEquipementType(equipement.getEquipementType());
			}

			// Pour le destockage : QuantityAjouter doit être négatif
			Double quantiteDestockage = detail.getQuantityAjouter() != null ? Math.abs(detail.getQuantityAjouter()) : 0.0;
			// The movement always gets the absolute quantity, while the report detail is made
			// negative. For example, a detail of 4 or -4 gives a RETRAIT of 4 and a report line of
			// -4.
			if (detail.getQuantityAjouter() != null && detail.getQuantityAjouter() > 0) {
				// Si positif, le rendre négatif pour la création du mouvement stock
				detail.setQuantityAjouter(-detail.getQuantityAjouter());
			}

			// Créer le mouvement de stock en utilisant ajoutStock (qui met à jour l'équipement)
			com.pelralio.suite.store.dto.MouvementStockRequest request = new com.pelralio.suite.store.dto.MouvementStockRequest();
			// A missing quantityAjouter gives a RETRAIT of 0, which is saved like any other
			// movement.
			request.setQuantite(quantiteDestockage);
			request.setEquipementId(detail.getEquipementId());
			request.setEquipementType(detail.getEquipementType());
			request.setMouvementRaisonType(MouvementStockRaisonType.destockage);
			request.setMouvementType(MouvementStockType.RETRAIT);
			request.setIsRetraitNegative(false);
			request.setStructureId(structureId);
			request.setApiObjetId(apiObjetId);
			request.setEmployerId(employerId);
			request.setPrixAchat(detail.getPrixAchat());
			request.setPrixVente(detail.getPrixVente());

			if(equipement.getCategoryId() != null) {
				request.setCategoryId(equipement.getCategoryId());
			}



			// With isRetraitNegative = false, a PRODUIT withdrawal larger than the stock throws
			// and rolls back the lines already recorded in this call.
			com.pelralio.suite.store.models.MouvementStock mouvementStock = ajoutStock(request);
			mouvementStockList.add(mouvementStock);
			historiqueDetails.add(detail);
			updatedEquipements.add(equipement);
		}

		// Créer l'historique d'approvisionnement avec tous les mouvements
		if (!mouvementStockList.isEmpty() && !historiqueDetails.isEmpty()) {
			// The report uses the false flag, so destocking never rewrites equipment prices.
			String titre = "Destockage - " + OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
			createRapportApprovisionnementFromMouvements(mouvementStockList, historiqueDetails, apiObjetId, structureId, employerId, titre, false);
		}

		// Récupérer les équipements mis à jour depuis la base de données pour avoir les valeurs à jour
		List<com.pelralio.suite.store.models.Equipement> result = new ArrayList<>();
		// The native recalculation does not update the equipment objects held in memory, so each
		// one is re-read; if the re-read finds nothing, the stale object is returned.
		for (com.pelralio.suite.store.models.Equipement equipement : updatedEquipements) {
			com.pelralio.suite.store.models.Equipement updated = equipementService.getEquipementById(equipement.getId())
					.orElse(equipement);
			result.add(updated);
		}

		return result;
	}

	/**
	 * Records a withdrawal with reason avarie for each line, builds a report with negative
	 * quantities and returns the re-read equipment. Each line must have an equipment id, a
	 * quantity and a type, and the equipment must exist in the structure.
	 */
	@Override
	@Retryable(
			value = {
					CannotAcquireLockException.class,
					DeadlockLoserDataAccessException.class
			},
			maxAttempts = 3,
			backoff = @Backoff(delay = 200)
	)
	@Transactional(rollbackFor = Exception.class)
	public List<com.pelralio.suite.store.models.Equipement> insertMouvementStockAvarie(
			String employerId,
			String structureId,
			String apiObjetId,
			List<MouvementDetails> details) {

		// Validation
		if (details == null || details.isEmpty()) {
			throw new IllegalArgumentException("La liste des détails est requise");
		}

		if (employerId == null || employerId.isEmpty()) {
			throw new IllegalArgumentException("L'employé est requis");
		}

		if (structureId == null || structureId.isEmpty()) {
			throw new IllegalArgumentException("La structure est requise");
		}

		if (apiObjetId == null || apiObjetId.isEmpty()) {
			throw new IllegalArgumentException("L'apiObjetId est requise");
		}

		List<com.pelralio.suite.store.models.Equipement> updatedEquipements = new ArrayList<>();
		List<com.pelralio.suite.store.models.MouvementStock> mouvementStockList = new ArrayList<>();
		List<com.pelralio.suite.store.models.HistoriqueApprovDetails> historiqueDetails = new ArrayList<>();

		for (MouvementDetails detail : details) {
			// Valider et récupérer l'équipement
			if (detail.getEquipementId() == null || detail.getEquipementId().isEmpty()) {
				throw new IllegalArgumentException("L'identifiant de l'équipement est requis pour chaque détail");
			}

			if (detail.getQuantite() == null) {
				throw new IllegalArgumentException("La quantité est requise pour chaque détail");
			}

			if (detail.getEquipementType() == null) {
				throw new IllegalArgumentException("Le type d'équipement est requis pour chaque détail");
			}

			com.pelralio.suite.store.models.Equipement equipement = equipementService.findByIdAndStructureId(detail.getEquipementId(), structureId)
					.orElseThrow(() -> new jakarta.persistence.EntityNotFoundException(
							"Équipement introuvable avec l'identifiant: " + detail.getEquipementId() +
									" et la structure: " + structureId));

			// Créer le mouvement de stock en utilisant ajoutStock (qui met à jour l'équipement)
			com.pelralio.suite.store.dto.MouvementStockRequest request = new com.pelralio.suite.store.dto.MouvementStockRequest();
			// The quantity is passed unchanged; ajoutStock rejects a negative one for PRODUIT
			// lines.
			request.setQuantite(detail.getQuantite());
			request.setEquipementId(detail.getEquipementId());
			request.setEquipementType(detail.getEquipementType());
			request.setMouvementRaisonType(MouvementStockRaisonType.avarie);
			request.setMouvementType(MouvementStockType.RETRAIT);
			request.setIsRetraitNegative(false);
			request.setStructureId(structureId);
			request.setApiObjetId(apiObjetId);
			request.setEmployerId(employerId);

			if(equipement.getCategoryId() != null) {
				request.setCategoryId(equipement.getCategoryId());
			}

			// ajoutStock enforces available stock for products because isRetraitNegative is false.
			com.pelralio.suite.store.models.MouvementStock mouvementStock = ajoutStock(request);
			mouvementStockList.add(mouvementStock);

			// Créer un historique pour l'avarie (quantité négative)
			com.pelralio.suite.store.models.HistoriqueApprovDetails historiqueDetail = new com.pelralio.suite.store.models.HistoriqueApprovDetails();
			// The report detail is built from the equipment values loaded before the withdrawal,
			// not from the request.
			historiqueDetail.setEquipementId(detail.getEquipementId());
			// Damage is shown as a negative addition; a damaged quantity of 3 becomes -3 in the
			// report.
			historiqueDetail.setQuantityAjouter(-detail.getQuantite());
			// This value was read before ajoutStock ran, and the native UPDATE does not modify
			// this in-memory object, so it is the stock before the damage.
			historiqueDetail.setQuantityPrecedente(equipement.getQteRestante() != null ? equipement.getQteRestante() : 0.0);
			// Both report prices are the equipment's prix value.
			historiqueDetail.setPrixAchat(equipement.getPrix() != null ? equipement.getPrix() : 0.0);
			historiqueDetail.setPrixVente(equipement.getPrix() != null ? equipement.getPrix() : 0.0);
			historiqueDetail.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
			historiqueDetail.setFournisseurId(equipement.getFourniseurId() != null ? equipement.getFourniseurId() : "");
			historiqueDetail.setEquipementType(detail.getEquipementType());
			historiqueDetail.setPerimeAt(equipement.getPerimeAt());

			historiqueDetails.add(historiqueDetail);
			updatedEquipements.add(equipement);
		}

		// Créer l'historique d'approvisionnement avec tous les mouvements
		if (!mouvementStockList.isEmpty()) {
			// The report uses the false flag, so recording damage leaves equipment prices
			// unchanged.
			String titre = "Avarie - " + OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
			createRapportApprovisionnementFromMouvements(mouvementStockList, historiqueDetails, apiObjetId, structureId, employerId, titre, false);
		}

		// Récupérer les équipements mis à jour depuis la base de données pour avoir les valeurs à jour
		List<com.pelralio.suite.store.models.Equipement> result = new ArrayList<>();
		// The equipment is re-read to return the quantity after recalculation.
		for (com.pelralio.suite.store.models.Equipement equipement : updatedEquipements) {
			com.pelralio.suite.store.models.Equipement updated = equipementService.getEquipementById(equipement.getId())
					.orElse(equipement);
			result.add(updated);
		}

		return result;
	}

	/**
	 * Adds stock for each detail. A detail without an equipment id creates a new equipment
	 * together with its initial movement; a detail with an id adds an AJOUT restockage to the
	 * existing equipment. Movements and report details are collected in two parallel lists, and
	 * one report is written when they match in size. Null details are skipped.
	 */
	@Override
	@Retryable(
			value = {
					CannotAcquireLockException.class,
					DeadlockLoserDataAccessException.class
			},
			maxAttempts = 3,
			backoff = @Backoff(delay = 200)
	)
	@Transactional(rollbackFor = Exception.class)
	public List<com.pelralio.suite.store.models.Equipement> insertMouvementStockRestockage(
			String employerId,
			String structureId,
			String apiObjetId,
			List<HistoriqueApprovDetails> details) {

		// Validation
		if (details == null || details.isEmpty()) {
			throw new IllegalArgumentException("La liste des détails est requise");
		}

		if (employerId == null || employerId.isEmpty()) {
			throw new IllegalArgumentException("L'employé est requis");
		}

		if (structureId == null || structureId.isEmpty()) {
			throw new IllegalArgumentException("La structure est requise");
		}

		if (apiObjetId == null || apiObjetId.isEmpty()) {
			throw new IllegalArgumentException("L'apiObjetId est requise");
		}

		List<com.pelralio.suite.store.models.Equipement> updatedEquipements = new ArrayList<>();
		List<com.pelralio.suite.store.models.MouvementStock> mouvementStockList = new ArrayList<>();
		List<com.pelralio.suite.store.models.HistoriqueApprovDetails> historiqueDetails = new ArrayList<>();

		for (HistoriqueApprovDetails detail : details) {
			if (detail == null) {
				continue;
			}

			// Si equipementId est null, créer un nouvel équipement
			if (detail.getEquipementId() == null || detail.getEquipementId().isEmpty()) {
				// Créer un nouvel équipement à partir du détail
				com.pelralio.suite.store.models.Equipement equipement = new com.pelralio.suite.store.models.Equipement();
				// The new equipment takes its purchase price from prixAchat, its custom price from
				// prixVente, and both its initial and remaining quantities from quantityAjouter.
				equipement.setApiObjetId(apiObjetId);
				equipement.setStructureId(structureId);
				equipement.setEquipementType(detail.getEquipementType());
				equipement.setFourniseurId(detail.getFournisseurId());
				equipement.setNumeroDeLot(detail.getNumeroDeLot());
				equipement.setPerimeAt(detail.getPerimeAt());
				equipement.setPrix(detail.getPrixAchat());
				equipement.setCostumPrix(detail.getPrixVente());
				equipement.setQteInitial(detail.getQuantityAjouter());
				equipement.setQteRestante(detail.getQuantityAjouter());
				equipement.setCategory(detail.getCategorie());
				equipement.setUnite(detail.getUnite());
				equipement.setName(detail.getNomProduit());
				// Category and unit ids are resolved and the margin is derived from the
				// tax-inclusive sale price before the equipment is created, so the creation sees
				// complete values.
				equipementService.resolveCategoryAndUnitIds(equipement);
				equipementService.applyMarginFromSalePriceTtc(equipement);

				// Créer l'équipement avec son mouvement de stock, puis récupérer ce mouvement
				// afin de garantir la cohérence avec le rapport d'approvisionnement
				com.pelralio.suite.store.models.Equipement created = equipementService.createEquipementWithMouvementStock(equipement, employerId);
				updatedEquipements.add(created);

				// Récupérer le mouvement de stock créé directement après createEquipementWithMouvementStock
				List<com.pelralio.suite.store.models.MouvementStock> msCreatedList =
						mouvementStockRepository.findAllActiveByEquipementId(created.getId());
				// The first active movement the repository returns for the new id is used.
				com.pelralio.suite.store.models.MouvementStock createdMovement =
						(msCreatedList != null && !msCreatedList.isEmpty()) ? msCreatedList.get(0) : null;

				// Both lists grow only when a movement was found, which keeps them aligned; an
				// equipment without a movement is still returned but has no report line.
				if (createdMovement != null) {
					mouvementStockList.add(createdMovement);
					HistoriqueApprovDetails hist = new HistoriqueApprovDetails();
					hist.setEquipementId(created.getId());
					hist.setPrixAchat(created.getPrix() != null ? created.getPrix() : 0.0);
					// Sale price precedence: the detail, then the read-back movement, then the
					// equipment's prix, then 0.
					hist.setPrixVente(detail.getPrixVente() != null ? detail.getPrixVente()
							: (createdMovement.getPrixVente() != null ? createdMovement.getPrixVente()
							: (created.getPrix() != null ? created.getPrix() : 0.0)));
					hist.setNumeroDeLot(created.getNumeroDeLot() != null ? created.getNumeroDeLot() : "");
					// Utiliser la quantité restante de l'équipement créé
					hist.setQuantityAjouter(created.getQteRestante() != null ? created.getQteRestante() : 0.0);
					hist.setQuantityPrecedente(0.0);
					hist.setFournisseurId(created.getFourniseurId() != null ? created.getFourniseurId() : "");
					hist.setEquipementType(created.getEquipementType());
					hist.setPerimeAt(created.getPerimeAt());
					historiqueDetails.add(hist);
				}
				continue;
			}

			// Valider et récupérer l'équipement existant
			com.pelralio.suite.store.models.Equipement equipement = equipementService.findByIdAndStructureId(detail.getEquipementId(), structureId)
					.orElseThrow(() -> new jakarta.persistence.EntityNotFoundException(
							"Équipement introuvable avec l'identifiant: " + detail.getEquipementId() +
									" et la structure: " + structureId));

			// Initialiser les valeurs par défaut si nécessaires
			if (detail.getPrixAchat() == null) {
				// The remaining lines fill missing detail fields from the equipment, modifying the
				// caller's objects.
				detail.setPrixAchat(equipement.getPrix() != null ? equipement.getPrix() : 0.0);
			}

			if (detail.getPrixVente() == null) {
				// Calculer le prix de vente depuis le prix d'achat et la marge
				if (detail.getPrixAchat() != null && equipement.getMargeProduit() != null && equipement.getMargeProduit() > 0) {
					// This formula applies the margin only, with no TVA. For example, a purchase
					// price of 100 with a margin of 25 gives 125; without a positive margin, the
					// equipment's prix is used.
					detail.setPrixVente(detail.getPrixAchat() * (1 + equipement.getMargeProduit() / 100.0));
				} else {
					detail.setPrixVente(equipement.getPrix() != null ? equipement.getPrix() : 0.0);
				}
			}

			if (detail.getNumeroDeLot() == null || detail.getNumeroDeLot().isEmpty()) {
				// The lot is first filled from the equipment, so the generated name below is only
				// used when both the detail and the equipment have none.
				detail.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
			}

			if (detail.getQuantityPrecedente() == null) {
				detail.setQuantityPrecedente(equipement.getQteRestante() != null ? equipement.getQteRestante() : 0.0);
			}

			if (detail.getFournisseurId() == null || detail.getFournisseurId().isEmpty()) {
				detail.setFournisseurId(equipement.getFourniseurId() != null ? equipement.getFourniseurId() : "");
			}

			if (detail.getEquipementType() == null) {
				detail.setEquipementType(equipement.getEquipementType());
			}

			// Générer un numéro de lot depuis la date de péremption si aucun n'est renseigné
			if (detail.getPerimeAt() != null) {
				// resolveLotNumber returns the lot unchanged when it is already set, so only an
				// empty lot is replaced by a name built from the expiry date.
				detail.setNumeroDeLot(resolveLotNumber(detail.getNumeroDeLot(), detail.getPerimeAt()));
			}

			// Mettre à jour costumPrix si le prix de vente est défini
			if (detail.getPrixVente() != null) {
				// The custom price is set on the loaded equipment object before the movement is
				// written.
				equipement.setCostumPrix(detail.getPrixVente());
			}

			// Créer le mouvement de stock en utilisant ajoutStock (qui met à jour l'équipement)
			com.pelralio.suite.store.dto.MouvementStockRequest request = new com.pelralio.suite.store.dto.MouvementStockRequest();
			// A missing quantity gives an AJOUT of 0, which is saved but does not change the
			// stock.
			request.setQuantite(detail.getQuantityAjouter() != null ? detail.getQuantityAjouter() : 0.0);
			request.setEquipementId(detail.getEquipementId());
			request.setEquipementType(detail.getEquipementType());
			request.setMouvementRaisonType(MouvementStockRaisonType.restockage);
			request.setMouvementType(MouvementStockType.AJOUT);
			request.setIsRetraitNegative(false);
			request.setStructureId(structureId);
			request.setApiObjetId(apiObjetId);
			request.setEmployerId(employerId);
			request.setPrixAchat(detail.getPrixAchat());
			request.setPrixVente(detail.getPrixVente());
			if(equipement.getCategoryId() != null) {
				request.setCategoryId(equipement.getCategoryId());
			}

			// ajoutStock receives the already-defaulted prices, so the movement and the report
			// line carry the same values.
			com.pelralio.suite.store.models.MouvementStock mouvementStock = ajoutStock(request);
			mouvementStockList.add(mouvementStock);
			updatedEquipements.add(equipement);

			// Créer l'entrée d'historique avec les valeurs réelles utilisées (après la création du mouvement)
			HistoriqueApprovDetails hist = new HistoriqueApprovDetails();
			// The report line is built after the movement from the same defaulted detail values,
			// keeping index i aligned with movement i.
			hist.setEquipementId(detail.getEquipementId());
			hist.setPrixAchat(detail.getPrixAchat() != null ? detail.getPrixAchat() : 0.0);
			hist.setPrixVente(detail.getPrixVente() != null ? detail.getPrixVente() : 0.0);
			hist.setNumeroDeLot(detail.getNumeroDeLot() != null ? detail.getNumeroDeLot() : "");
			hist.setQuantityAjouter(detail.getQuantityAjouter() != null ? detail.getQuantityAjouter() : 0.0);
			hist.setQuantityPrecedente(detail.getQuantityPrecedente() != null ? detail.getQuantityPrecedente() : 0.0);
			hist.setFournisseurId(detail.getFournisseurId() != null ? detail.getFournisseurId() : "");
			hist.setEquipementType(detail.getEquipementType());
			hist.setPerimeAt(detail.getPerimeAt());
			historiqueDetails.add(hist);
		}

		// Créer l'historique d'approvisionnement avec tous les mouvements.
		// Les deux listes sont construites en parallèle, donc leurs tailles doivent être identiques.
		if (!mouvementStockList.isEmpty() && !historiqueDetails.isEmpty()
				&& mouvementStockList.size() == historiqueDetails.size()) {
			// Restocking uses the six-argument overload, so the details also go to
			// equipementService.updateEquipementByIdApprov to update equipment prices.
			String titre = "Restockage - " + OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
			createRapportApprovisionnementFromMouvements(mouvementStockList, historiqueDetails, apiObjetId, structureId, employerId, titre);
		}

		// Récupérer les équipements mis à jour depuis la base de données pour avoir les valeurs à jour
		List<com.pelralio.suite.store.models.Equipement> result = new ArrayList<>();
		// The list mixes newly created and existing equipment, and each one is re-read for its
		// current quantity.
		for (com.pelralio.suite.store.models.Equipement equipement : updatedEquipements) {
			com.pelralio.suite.store.models.Equipement updated = equipementService.getEquipementById(equipement.getId())
					.orElse(equipement);
			result.add(updated);
		}

		return result;
	}

	/**
	 * Generate lot name from date if not provided
	 * Format: LOT-yyMMdd
	 */
	private static String resolveLotNumber(String existingLot, OffsetDateTime perimeAt) {
		// An existing lot is returned trimmed; only a blank or null lot falls through.
		if (existingLot != null && !existingLot.trim().isEmpty()) {
			return existingLot.trim();
		}
		// Without an expiry date there is nothing to derive a name from, so the result is the
		// trimmed input or an empty string.
		if (perimeAt == null) {
			return existingLot != null ? existingLot.trim() : "";
		}
		// Builds the name from the expiry as a two-digit year, month and day after the prefix, so
		// lots expiring on the same day get the same name.
		return "LOT-" + perimeAt.format(DateTimeFormatter.ofPattern("yyMMdd"));
	}

	/**
	 * Moves quantities from one structure to another. For each detail it finds the source
	 * equipment, finds or clones the target equipment, optionally updates the target's lot, price
	 * and margin, writes a RETRAIT in the source and an AJOUT in the target, and collects one
	 * report line per side. Two reports are written at the end, one per structure.
	 */
	@Override
	@Retryable(
			value = {
					CannotAcquireLockException.class,
					DeadlockLoserDataAccessException.class
			},
			maxAttempts = 3,
			backoff = @Backoff(delay = 200)
	)
	@Transactional(rollbackFor = Exception.class)
	public List<com.pelralio.suite.store.models.Equipement> insertMouvementStockTransfert(
			String structureSourceId,
			String structureTargetId,
			String employerId,
			String apiObjetId,
			List<MouvementDetailsTransfer> details) {

		// Validation
		if (details == null || details.isEmpty()) {
			throw new IllegalArgumentException("La liste des détails est requise");
		}

		if (structureSourceId == null || structureSourceId.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de la structure source est requis");
		}

		if (structureTargetId == null || structureTargetId.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de la structure target est requis");
		}

		if (employerId == null || employerId.isEmpty()) {
			throw new IllegalArgumentException("L'employé est requis");
		}

		// If apiObjetId is null or empty, use structureSourceId as fallback
		if (apiObjetId == null || apiObjetId.isEmpty()) {
			// Transfers fall back to the source structure id for the API object id instead of
			// rejecting the call.
			apiObjetId = structureSourceId;
		}

		// Récupérer les structures
		com.pelralio.suite.store.models.Structure structureSource = structureService.getStructureById(structureSourceId)
				.orElseThrow(() -> new RuntimeException("Structure non trouvée"));

		// Both structures must exist; their names are used in the report titles.
		com.pelralio.suite.store.models.Structure structureTarget = structureService.getStructureById(structureTargetId)
				.orElseThrow(() -> new RuntimeException("Structure non trouvée"));

		List<com.pelralio.suite.store.models.Equipement> updatedEquipements = new ArrayList<>();
		List<com.pelralio.suite.store.models.MouvementStock> mouvementStockListSource = new ArrayList<>();
		List<com.pelralio.suite.store.models.MouvementStock> mouvementStockListTarget = new ArrayList<>();
		List<com.pelralio.suite.store.models.HistoriqueApprovDetails> historiqueSource = new ArrayList<>();
		List<com.pelralio.suite.store.models.HistoriqueApprovDetails> historiqueTarget = new ArrayList<>();

		for (MouvementDetailsTransfer detail : details) {
			// Valider les détails
			if (detail.getEquipementIdSource() == null || detail.getEquipementIdSource().isEmpty()) {
				throw new IllegalArgumentException("L'identifiant de l'équipement source est requis");
			}

			if (detail.getEquipementIdTarget() == null || detail.getEquipementIdTarget().isEmpty()) {
				throw new IllegalArgumentException("L'identifiant de l'équipement target est requis");
			}

			// The quantity must be strictly positive; 0 or a negative value aborts the whole
			// batch.
			if (detail.getQuantite() == null || detail.getQuantite() <= 0) {
				throw new IllegalArgumentException("La quantité doit être positive");
			}

			// Récupérer les équipements
			com.pelralio.suite.store.models.Equipement equipementSource = equipementService.findByIdAndStructureId(detail.getEquipementIdSource(), structureSourceId)
					.orElseThrow(() -> new jakarta.persistence.EntityNotFoundException(
							"Équipement source introuvable avec l'identifiant: " + detail.getEquipementIdSource() +
									" et la structure: " + structureSourceId));

			// Récupérer ou créer l'équipement target
			com.pelralio.suite.store.models.Equipement equipementTarget = equipementService.findByIdAndStructureId(detail.getEquipementIdTarget(), structureTargetId)
					.orElseGet(() -> {
						// Créer un nouvel équipement dans la structure target avec les mêmes informations que l'équipement source
						com.pelralio.suite.store.models.Equipement mappedEquipement = modelMapper.map(equipementSource, com.pelralio.suite.store.models.Equipement.class);
						// Clearing the id makes the copy a new row; the structure is switched to
						// the target and the quantities start at 0, so the AJOUT below is the only
						// source of its stock.
						mappedEquipement.setId(null); // Réinitialiser l'ID pour créer un nouvel équipement
						mappedEquipement.setStructure(structureTarget);
						mappedEquipement.setQteInitial(0.0);
						mappedEquipement.setQteRestante(0.0);

						// Créer l'équipement dans une autre structure
						return equipementService.insertEquipementInOtherStructure(mappedEquipement);
					});

			// Vérifier et mettre à jour numeroDeLot et prixAchat de l'équipement target si nécessaire
			boolean needUpdate = false;

			// Vérifier si le numeroDeLot doit être mis à jour
			if (detail.getNumeroDeLot() != null && !detail.getNumeroDeLot().isEmpty()) {
				// The lot is only changed when the detail gives a non-empty value that differs
				// from the target's current lot.
				if (!detail.getNumeroDeLot().equals(equipementTarget.getNumeroDeLot())) {
					equipementTarget.setNumeroDeLot(detail.getNumeroDeLot());
					needUpdate = true;
				}
			}

			// Vérifier si le prixAchat doit être mis à jour
			if (detail.getPrixAchat() != null && detail.getPrixAchat() > 0) {
				// A purchase price of 0 or below is ignored, so a detail cannot reset the target
				// price to 0.
				if (!detail.getPrixAchat().equals(equipementTarget.getPrix())) {
					equipementTarget.setPrix(detail.getPrixAchat());
					needUpdate = true;
				}
			}

			// Vérifier si le prixVente impose de recalculer la marge
			if (detail.getPrixVente() != null && detail.getPrixVente() > 0) {
				// Si prixAchat est aussi fourni, calculer la marge
				if (detail.getPrixAchat() != null && detail.getPrixAchat() > 0) {
					// The margin is expressed as a percentage of the purchase price; a sale price
					// of 150 with a purchase price of 100 gives 50.
					Double marge = ((detail.getPrixVente() - detail.getPrixAchat()) / detail.getPrixAchat()) * 100.0;
					equipementTarget.setMargeProduit(marge);
				}
				// A positive sale price forces an update even when no purchase price was given, in
				// which case the margin stays as it was.
				needUpdate = true;
			}

			if (needUpdate) {
				// The target equipment is saved before its AJOUT, so the movement defaults taken
				// by ajoutStock reflect the new lot and price.
				equipementService.updateEquipement(equipementTarget, employerId);
			}

			// Créer le mouvement de stock source (RETRAIT)
			com.pelralio.suite.store.dto.MouvementStockRequest requestSource = new com.pelralio.suite.store.dto.MouvementStockRequest();
			// The source side is a normal RETRAIT: for a product with too little stock, ajoutStock
			// throws and the whole transfer is rolled back.
			requestSource.setQuantite(detail.getQuantite());
			requestSource.setEquipementId(detail.getEquipementIdSource());
			requestSource.setEquipementType(detail.getEquipementType() != null ? detail.getEquipementType() : equipementSource.getEquipementType());
			requestSource.setMouvementRaisonType(MouvementStockRaisonType.transfert);
			requestSource.setMouvementType(MouvementStockType.RETRAIT);
			requestSource.setIsRetraitNegative(false);
			requestSource.setStructureId(structureSourceId);
			requestSource.setApiObjetId(apiObjetId);
			requestSource.setEmployerId(employerId);

			if(equipementSource.getCategoryId() != null) {
				requestSource.setCategoryId(equipementSource.getCategoryId());
			}

			com.pelralio.suite.store.models.MouvementStock mouvementStockSource = ajoutStock(requestSource);
			mouvementStockListSource.add(mouvementStockSource);

			// Créer le mouvement de stock target (AJOUT)
			com.pelralio.suite.store.dto.MouvementStockRequest requestTarget = new com.pelralio.suite.store.dto.MouvementStockRequest();
			requestTarget.setQuantite(detail.getQuantite());
			// The target movement uses the resolved target id, which for a newly cloned equipment
			// differs from the detail's target id.
			requestTarget.setEquipementId(equipementTarget.getId());
			requestTarget.setEquipementType(detail.getEquipementType() != null ? detail.getEquipementType() : equipementTarget.getEquipementType());
			requestTarget.setMouvementRaisonType(MouvementStockRaisonType.transfert);
			requestTarget.setMouvementType(MouvementStockType.AJOUT);
			requestTarget.setIsRetraitNegative(false);
			requestTarget.setStructureId(structureTargetId);
			requestTarget.setApiObjetId(apiObjetId);
			requestTarget.setEmployerId(employerId);

			if(equipementTarget.getCategoryId() != null) {
				requestTarget.setCategoryId(equipementTarget.getCategoryId());
			}

			com.pelralio.suite.store.models.MouvementStock mouvementStockTarget = ajoutStock(requestTarget);
			mouvementStockListTarget.add(mouvementStockTarget); // Garder le mouvement côté target pour l'historique

			// Créer l'historique pour la structure source
			com.pelralio.suite.store.models.HistoriqueApprovDetails histSource = new com.pelralio.suite.store.models.HistoriqueApprovDetails();
			// The source report line shows a negative quantity and a sale price computed from the
			// source prix and margin, without TVA.
			histSource.setEquipementId(detail.getEquipementIdSource());
			histSource.setPrixAchat(equipementSource.getPrix());
			histSource.setPrixVente(equipementSource.getPrix() * (1 + equipementSource.getMargeProduit() / 100.0));
			histSource.setNumeroDeLot(equipementSource.getNumeroDeLot());
			histSource.setQuantityAjouter(-detail.getQuantite());	
			// The previous quantities on both sides come from the objects loaded before the
			// movements, so they show the stock before the transfer.
			histSource.setQuantityPrecedente(equipementSource.getQteRestante());
			histSource.setFournisseurId(equipementSource.getFourniseurId());
			histSource.setEquipementType(equipementSource.getEquipementType());
			historiqueSource.add(histSource);

			// Créer l'historique pour la structure target
			com.pelralio.suite.store.models.HistoriqueApprovDetails histTarget = new com.pelralio.suite.store.models.HistoriqueApprovDetails();
			histTarget.setEquipementId(detail.getEquipementIdTarget());
			histTarget.setPrixAchat(detail.getPrixAchat() != null ? detail.getPrixAchat() : equipementTarget.getPrix());
			histTarget.setPrixVente(detail.getPrixVente() != null ? detail.getPrixVente() : equipementTarget.getPrix());
			histTarget.setNumeroDeLot(detail.getNumeroDeLot() != null ? detail.getNumeroDeLot() : equipementTarget.getNumeroDeLot());	
			histTarget.setQuantityAjouter(detail.getQuantite());
			histTarget.setQuantityPrecedente(equipementTarget.getQteRestante());
			histTarget.setFournisseurId(equipementTarget.getFourniseurId());
			histTarget.setEquipementType(equipementTarget.getEquipementType());
			historiqueTarget.add(histTarget);

			updatedEquipements.add(equipementTarget);
		}

		// Créer l'historique d'approvisionnement pour la structure source
		String titreSource = "Transfert " + structureSource.getName() + " -> " + structureTarget.getName();
		// Both reports use the false flag, so transfers never rewrite equipment prices through the
		// report details.
		createRapportApprovisionnementFromMouvements(mouvementStockListSource, historiqueSource, apiObjetId, structureSourceId, employerId, titreSource, false);

		// Créer l'historique d'approvisionnement pour la structure target
		String titreTarget = "Reception depuis " + structureSource.getName();
		createRapportApprovisionnementFromMouvements(mouvementStockListTarget, historiqueTarget, apiObjetId, structureTargetId, employerId, titreTarget, false);

		// Récupérer les équipements mis à jour depuis la base de données pour avoir les valeurs à jour
		List<com.pelralio.suite.store.models.Equipement> result = new ArrayList<>();
		// Only target equipment is returned, re-read to show the quantities after the AJOUT.
		for (com.pelralio.suite.store.models.Equipement equipement : updatedEquipements) {
			com.pelralio.suite.store.models.Equipement updated = equipementService.getEquipementById(equipement.getId())
					.orElse(equipement);
			result.add(updated);
		}

		return result;
	}

	/**
	 * Transfers from one source structure to several targets, each detail naming its own target
	 * structure. A detail whose target is the source structure itself becomes a restocking AJOUT
	 * in the source instead of a transfer. One source report is written, plus one report per
	 * target that received movements.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public List<com.pelralio.suite.store.models.Equipement> insertMouvementStockTransfertMultipleStructure(
			String structureSourceId,
			List<String> structureTargetIds,
			String employerId,
			String apiObjetId,
			List<MouvementDetailsTransfer> details) {

		// Validation
		if (details == null || details.isEmpty()) {
			throw new IllegalArgumentException("La liste des détails est requise");
		}

		if (structureSourceId == null || structureSourceId.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de la structure source est requis");
		}

		if (structureTargetIds == null || structureTargetIds.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de la structure target est requis");
		}

		if (employerId == null || employerId.isEmpty()) {
			throw new IllegalArgumentException("L'employé est requis");
		}

		// Unlike the single-target transfer, a blank API object id is rejected here instead of
		// defaulted.
		if (apiObjetId == null || apiObjetId.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de la structure source est requis");
		}

		// Récupérer les structures
		com.pelralio.suite.store.models.Structure structureSource = structureService.getStructureById(structureSourceId)
				.orElseThrow(() -> new RuntimeException("Structure non trouvée"));

		// Récupérer toutes les structures target
		Map<String, com.pelralio.suite.store.models.Structure> targetStructuresMap = new HashMap<>();
		// All target structures are loaded before any movement is written, so an unknown target
		// fails before any write.
		for (String targetId : structureTargetIds) {
			com.pelralio.suite.store.models.Structure target = structureService.getStructureById(targetId)
					.orElseThrow(() -> new RuntimeException("Structure target non trouvée: " + targetId));
			targetStructuresMap.put(targetId, target);
		}

		List<com.pelralio.suite.store.models.Equipement> updatedEquipements = new ArrayList<>();
		Map<String, List<com.pelralio.suite.store.models.MouvementStock>> mouvementsByTargetStructure = new HashMap<>();
		Map<String, List<com.pelralio.suite.store.models.HistoriqueApprovDetails>> historiqueByTargetStructure = new HashMap<>();
		List<com.pelralio.suite.store.models.MouvementStock> mouvementStockListSource = new ArrayList<>();
		List<com.pelralio.suite.store.models.HistoriqueApprovDetails> historiqueSource = new ArrayList<>();

		for (MouvementDetailsTransfer detail : details) {
			String targetStructureId = detail.getTargetStructureId();

			// Valider les détails
			if (detail.getQuantite() == null || detail.getQuantite() <= 0) {
				throw new IllegalArgumentException("La quantité doit être positive");
			}

			// Récupérer l'équipement source
			com.pelralio.suite.store.models.Equipement equipementSource = equipementService.findByIdAndStructureId(detail.getEquipementIdSource(), structureSourceId)
					.orElseThrow(() -> new jakarta.persistence.EntityNotFoundException(
							"Équipement source introuvable avec l'identifiant: " + detail.getEquipementIdSource() +
									" et la structure: " + structureSourceId));

			// Récupérer ou créer l'équipement target
			com.pelralio.suite.store.models.Equipement equipementTarget;
			// Target resolution order: the explicit target id in the target structure (which must
			// exist), then an equipment of that structure matching the detail's sourceId, then a
			// new copy built by createEquipementFromSource.
			if (detail.getEquipementIdTarget() != null && !detail.getEquipementIdTarget().isEmpty()) {
				// L'équipement target existe déjà
				equipementTarget = equipementService.findByIdAndStructureId(detail.getEquipementIdTarget(), targetStructureId)
						.orElseThrow(() -> new jakarta.persistence.EntityNotFoundException(
								"Équipement target introuvable: " + detail.getEquipementIdTarget()));
			} else {
				// Créer un nouvel équipement dans la structure target
				equipementTarget = equipementService.findEquipementByStructureIdAndSourceId(targetStructureId, detail.getSourceId())
						.orElseGet(() -> {
							com.pelralio.suite.store.models.Equipement newEquipement = createEquipementFromSource(
									equipementSource, targetStructureId, detail);
							return equipementService.insertEquipementInOtherStructure(newEquipement);
						});
			}

			// Vérifier et mettre à jour numeroDeLot et prixAchat de l'équipement target si nécessaire
			boolean needUpdate = false;

			// Vérifier si le numeroDeLot doit être mis à jour
			if (detail.getNumeroDeLot() != null && !detail.getNumeroDeLot().isEmpty()) {
				// The lot, price and margin update follows the same rules as in the single-target
				// transfer.
				if (!detail.getNumeroDeLot().equals(equipementTarget.getNumeroDeLot())) {
					equipementTarget.setNumeroDeLot(detail.getNumeroDeLot());
					needUpdate = true;
				}
			}

			// Vérifier si le prixAchat doit être mis à jour
			if (detail.getPrixAchat() != null && detail.getPrixAchat() > 0) {
				if (!detail.getPrixAchat().equals(equipementTarget.getPrix())) {
					equipementTarget.setPrix(detail.getPrixAchat());
					needUpdate = true;
				}
			}

			// Vérifier si le prixVente impose de recalculer la marge
			if (detail.getPrixVente() != null && detail.getPrixVente() > 0) {
				// Si prixAchat est aussi fourni, calculer la marge
				if (detail.getPrixAchat() != null && detail.getPrixAchat() > 0) {
					Double marge = ((detail.getPrixVente() - detail.getPrixAchat()) / detail.getPrixAchat()) * 100.0;
					equipementTarget.setMargeProduit(marge);
				}
				needUpdate = true;
			}

			if (needUpdate) {
				equipementService.updateEquipement(equipementTarget, employerId);
			}

			// Comparing the detail's target with the source decides between a real transfer and a
			// same-structure restocking.
			if (!detail.getTargetStructureId().equals(structureSourceId))
			{
				// Créer le mouvement de stock source (RETRAIT)
				com.pelralio.suite.store.dto.MouvementStockRequest requestSource = new com.pelralio.suite.store.dto.MouvementStockRequest();
				requestSource.setQuantite(detail.getQuantite());
				requestSource.setEquipementId(detail.getEquipementIdSource());
				requestSource.setEquipementType(detail.getEquipementType() != null ? detail.getEquipementType() : equipementSource.getEquipementType());
				requestSource.setMouvementRaisonType(MouvementStockRaisonType.transfert);
				requestSource.setMouvementType(MouvementStockType.RETRAIT);
				requestSource.setIsRetraitNegative(false);
				requestSource.setStructureId(structureSourceId);
				requestSource.setApiObjetId(apiObjetId);
				requestSource.setEmployerId(employerId);

				if(equipementSource.getCategoryId() != null) {
					requestSource.setCategoryId(equipementSource.getCategoryId());
				}

				com.pelralio.suite.store.models.MouvementStock mouvementStockSource = ajoutStock(requestSource);
				mouvementStockListSource.add(mouvementStockSource);

				// Créer le mouvement de stock target (AJOUT)
				com.pelralio.suite.store.dto.MouvementStockRequest requestTarget = new com.pelralio.suite.store.dto.MouvementStockRequest();
				requestTarget.setQuantite(detail.getQuantite());
				requestTarget.setEquipementId(equipementTarget.getId());
				requestTarget.setEquipementType(detail.getEquipementType() != null ? detail.getEquipementType() : equipementTarget.getEquipementType());
				requestTarget.setMouvementRaisonType(MouvementStockRaisonType.transfert);
				requestTarget.setMouvementType(MouvementStockType.AJOUT);
				requestTarget.setIsRetraitNegative(false);
				requestTarget.setStructureId(targetStructureId);
				requestTarget.setApiObjetId(apiObjetId);
				requestTarget.setEmployerId(employerId);
				if(equipementTarget.getCategoryId() != null) {

					requestTarget.setCategoryId(equipementTarget.getCategoryId());
				}

				com.pelralio.suite.store.models.MouvementStock mouvementStockTarget = ajoutStock(requestTarget);
				// Target movements and their report lines are grouped under the same target key,
				// so each target's report pairs its own lists index by index.
				mouvementsByTargetStructure.computeIfAbsent(targetStructureId, k -> new ArrayList<>()).add(mouvementStockTarget);

				// Créer l'historique pour la structure source
				com.pelralio.suite.store.models.HistoriqueApprovDetails histSource = new com.pelralio.suite.store.models.HistoriqueApprovDetails();
				histSource.setEquipementId(detail.getEquipementIdSource());
				histSource.setPrixAchat(equipementSource.getPrix());
				histSource.setPrixVente(equipementSource.getPrix() * (1 + equipementSource.getMargeProduit() / 100.0));
				histSource.setNumeroDeLot(equipementSource.getNumeroDeLot());
				histSource.setQuantityAjouter(-detail.getQuantite());
				histSource.setQuantityPrecedente(equipementSource.getQteRestante());
				histSource.setFournisseurId(equipementSource.getFourniseurId());
				histSource.setEquipementType(equipementSource.getEquipementType());
				historiqueSource.add(histSource);

				// Créer l'historique pour la structure target
				com.pelralio.suite.store.models.HistoriqueApprovDetails histTarget = new com.pelralio.suite.store.models.HistoriqueApprovDetails();
				histTarget.setEquipementId(equipementTarget.getId());
				histTarget.setPrixAchat(detail.getPrixAchat() != null ? detail.getPrixAchat() : equipementTarget.getPrix());
				histTarget.setPrixVente(detail.getPrixVente() != null ? detail.getPrixVente() : equipementTarget.getPrix());
				histTarget.setNumeroDeLot(detail.getNumeroDeLot() != null ? detail.getNumeroDeLot() : equipementTarget.getNumeroDeLot());
				histTarget.setQuantityAjouter(detail.getQuantite());
				histTarget.setQuantityPrecedente(equipementTarget.getQteRestante());
				histTarget.setFournisseurId(equipementTarget.getFourniseurId());
				histTarget.setEquipementType(equipementTarget.getEquipementType());
				historiqueByTargetStructure.computeIfAbsent(targetStructureId, k -> new ArrayList<>()).add(histTarget);

				// Only equipment in a different structure is returned; same-structure restocking
				// lines add nothing to the result.
				updatedEquipements.add(equipementTarget);
			}else{
				// Créer le mouvement de stock source (AJOUT de restockage)
				com.pelralio.suite.store.dto.MouvementStockRequest requestSource = new com.pelralio.suite.store.dto.MouvementStockRequest();
				// The same-structure case records only an AJOUT restockage in the source, and its
				// report line carries a positive quantity.
				requestSource.setQuantite(detail.getQuantite());
				requestSource.setEquipementId(detail.getEquipementIdSource());
				requestSource.setEquipementType(detail.getEquipementType() != null ? detail.getEquipementType() : equipementSource.getEquipementType());
				requestSource.setMouvementRaisonType(MouvementStockRaisonType.restockage);
				requestSource.setMouvementType(MouvementStockType.AJOUT);
				requestSource.setIsRetraitNegative(false);
				requestSource.setStructureId(structureSourceId);
				requestSource.setApiObjetId(apiObjetId);
				requestSource.setEmployerId(employerId);

				if(equipementSource.getCategoryId() != null) {
					requestSource.setCategoryId(equipementSource.getCategoryId());
				}

				com.pelralio.suite.store.models.MouvementStock mouvementStockSource = ajoutStock(requestSource);
				mouvementStockListSource.add(mouvementStockSource);


				// Créer l'historique pour la structure source
				com.pelralio.suite.store.models.HistoriqueApprovDetails histSource = new com.pelralio.suite.store.models.HistoriqueApprovDetails();
				histSource.setEquipementId(detail.getEquipementIdSource());
				histSource.setPrixAchat(equipementSource.getPrix());
				histSource.setPrixVente(equipementSource.getPrix() * (1 + equipementSource.getMargeProduit() / 100.0));
				histSource.setNumeroDeLot(equipementSource.getNumeroDeLot());
				histSource.setQuantityAjouter(detail.getQuantite());
				histSource.setQuantityPrecedente(equipementSource.getQteRestante());
				histSource.setFournisseurId(equipementSource.getFourniseurId());
				histSource.setEquipementType(equipementSource.getEquipementType());
				historiqueSource.add(histSource);
			}

		}

		// Créer l'historique d'approvisionnement pour la structure source (une seule fois)
		StringBuilder stuctureNames = new StringBuilder("");
		// Each target name is put in front of the builder followed by a dash, so targets iterated
		// as A then B give "B-A-"; the order follows the HashMap's iteration order.
		for (Map.Entry<String, List<com.pelralio.suite.store.models.MouvementStock>> entry : mouvementsByTargetStructure.entrySet()) {
			String targetId = entry.getKey();
			com.pelralio.suite.store.models.Structure targetStructure = targetStructuresMap.get(targetId);
			stuctureNames.insert(0, targetStructure.getName() + "-");
		}
		String titreSource = "Transfert " + structureSource.getName() + " -> " + stuctureNames;
		// The source report includes both transfer withdrawals and same-structure restocking
		// additions, all under the transfer title.
		createRapportApprovisionnementFromMouvements(mouvementStockListSource, historiqueSource, apiObjetId, structureSourceId, employerId, titreSource, false);

		// Créer l'historique d'approvisionnement pour chaque structure target
		for (Map.Entry<String, List<com.pelralio.suite.store.models.MouvementStock>> entry : mouvementsByTargetStructure.entrySet()) {
			// Targets that received no movement have no entry in the map and therefore get no
			// report.
			String targetId = entry.getKey();
			List<com.pelralio.suite.store.models.MouvementStock> movements = entry.getValue();
			List<com.pelralio.suite.store.models.HistoriqueApprovDetails> historiques = historiqueByTargetStructure.get(targetId);

			String titreTarget = "Reception depuis " + structureSource.getName();
			createRapportApprovisionnementFromMouvements(movements, historiques, apiObjetId, targetId, employerId, titreTarget, false);
		}

		// Récupérer les équipements mis à jour depuis la base de données pour avoir les valeurs à jour
		List<com.pelralio.suite.store.models.Equipement> result = new ArrayList<>();
		for (com.pelralio.suite.store.models.Equipement equipement : updatedEquipements) {
			com.pelralio.suite.store.models.Equipement updated = equipementService.getEquipementById(equipement.getId())
					.orElse(equipement);
			result.add(updated);
		}

		return result;
	}
	
	/**
	 * Helper method to create a new equipement from source equipement for target structure
	 */
	private com.pelralio.suite.store.models.Equipement createEquipementFromSource(
			com.pelralio.suite.store.models.Equipement source,
			String targetStructureId,
			MouvementDetailsTransfer detail) {
		// Builds an unsaved equipment for the target structure by copying descriptive, category,
		// unit and pricing fields from the source. The purchase price and lot prefer the detail's
		// values, the quantities start at 0, and the equipment is hidden from the web. No id is
		// set, so the insert creates a new row.
		com.pelralio.suite.store.models.Equipement newEquipement = new com.pelralio.suite.store.models.Equipement();
		newEquipement.setApiObjetId(source.getApiObjetId());
		newEquipement.setStructureId(targetStructureId);
		newEquipement.setSourceId(detail.getSourceId());
		newEquipement.setName(source.getName());
		newEquipement.setTrockName(source.getTrockName());
		newEquipement.setCodeBar(source.getCodeBar());
		newEquipement.setDescription(source.getDescription());
		newEquipement.setCategory(source.getCategory());
		newEquipement.setCategoryId(source.getCategoryId());
		newEquipement.setUnite(source.getUnite());
		newEquipement.setUniteId(source.getUniteId());
		newEquipement.setEquipementType(source.getEquipementType());
		newEquipement.setServiceRangeType(source.getServiceRangeType());
		newEquipement.setQteInitial(0.0); // On commence avec 0 dans la target
		newEquipement.setQteRestante(0.0);
		newEquipement.setQteAlertStock(source.getQteAlertStock());
		newEquipement.setPrix(detail.getPrixAchat() != null ? detail.getPrixAchat() : source.getPrix());
		newEquipement.setMargeProduit(source.getMargeProduit());
		newEquipement.setNumeroDeLot(detail.getNumeroDeLot() != null ? detail.getNumeroDeLot() : source.getNumeroDeLot());
		newEquipement.setFourniseurId(source.getFourniseurId());
		newEquipement.setUrlMedia(source.getUrlMedia());
		newEquipement.setAvailableOnWeb(false); // Par défaut, non disponible sur le web
		return newEquipement;
	}

	/**
	 * Adds each returned product back as an AJOUT with reason retourProduit and returns the
	 * re-read equipment. The equipment lookup here only provides the category; ajoutStock performs
	 * its own scoped lookup and throws if the equipment is not in the structure.
	 */
	@Override
	@Retryable(
			value = {
					CannotAcquireLockException.class,
					DeadlockLoserDataAccessException.class
			},
			maxAttempts = 3,
			backoff = @Backoff(delay = 200)
	)
	@Transactional(rollbackFor = Exception.class)
	public List<Equipement> insertMouvementStockRetourProduit(String employerId, String structureId, String apiObjetId, List<MouvementDetails> details) {
		// Validation
		if (details == null || details.isEmpty()) {
			throw new IllegalArgumentException("La liste des détails est requise");
		}

		if (employerId == null || employerId.isEmpty()) {
			throw new IllegalArgumentException("L'employé est requis");
		}

		if (structureId == null || structureId.isEmpty()) {
			throw new IllegalArgumentException("La structure est requise");
		}

		if (apiObjetId == null || apiObjetId.isEmpty()) {
			throw new IllegalArgumentException("L'apiObjetId est requise");
		}

		List<Equipement> updatedEquipements = new ArrayList<>();

		for (MouvementDetails detail : details) {
			if (detail.getEquipementId() == null || detail.getEquipementId().isEmpty()) {
				throw new IllegalArgumentException("L'identifiant de l'équipement est requis pour chaque détail");
			}
			if (detail.getQuantite() == null) {
				throw new IllegalArgumentException("La quantité est requise pour chaque détail");
			}
			if (detail.getEquipementType() == null) {
				throw new IllegalArgumentException("Le type d'équipement est requis pour chaque détail");
			}

			// Create mouvement stock de type AJOUT
			MouvementStockRequest request = new MouvementStockRequest();
			request.setQuantite(detail.getQuantite());
			request.setEquipementId(detail.getEquipementId());
			request.setEquipementType(detail.getEquipementType());
			request.setMouvementRaisonType(MouvementStockRaisonType.retourProduit);
			request.setMouvementType(MouvementStockType.AJOUT);
			request.setIsRetraitNegative(false);
			request.setStructureId(structureId);
			request.setApiObjetId(apiObjetId);
			request.setEmployerId(employerId);
			Equipement equipementRetour = equipementService.findByIdAndStructureId(detail.getEquipementId(), structureId).orElse(null);
			if (equipementRetour != null && equipementRetour.getCategoryId() != null) {
				request.setCategoryId(equipementRetour.getCategoryId());
			}
			ajoutStock(request);
			// The equipment is collected after ajoutStock has recomputed its quantity; an id that
			// cannot be re-read is simply left out of the result.
			equipementService.getEquipementById(detail.getEquipementId()).ifPresent(updatedEquipements::add);
		}
		// Return updated equipments
		List<Equipement> result = new ArrayList<>();
		for (Equipement equipement : updatedEquipements) {
			Equipement updated = equipementService.getEquipementById(equipement.getId()).orElse(equipement);
			result.add(updated);
		}
		return result;
	}

	/**
	 * Removes expired quantities as RETRAIT movements with reason peremption and returns the
	 * re-read equipment. Since isRetraitNegative is false, a product line larger than the stock
	 * throws and rolls back the lines already written in this call.
	 */
	@Override
	@Retryable(
			value = {
					CannotAcquireLockException.class,
					DeadlockLoserDataAccessException.class
			},
			maxAttempts = 3,
			backoff = @Backoff(delay = 200)
	)
	@Transactional(rollbackFor = Exception.class)
	public List<Equipement> insertMouvementStockPeremption(String employerId, String structureId, String apiObjetId, List<MouvementDetails> details) {
		// Validation
		if (details == null || details.isEmpty()) {
			throw new IllegalArgumentException("La liste des détails est requise");
		}

		if (employerId == null || employerId.isEmpty()) {
			throw new IllegalArgumentException("L'employé est requis");
		}

		if (structureId == null || structureId.isEmpty()) {
			throw new IllegalArgumentException("La structure est requise");
		}

		if (apiObjetId == null || apiObjetId.isEmpty()) {
			throw new IllegalArgumentException("L'apiObjetId est requise");
		}

		List<Equipement> updatedEquipements = new ArrayList<>();

		for (MouvementDetails detail : details) {
			if (detail.getEquipementId() == null || detail.getEquipementId().isEmpty()) {
				throw new IllegalArgumentException("L'identifiant de l'équipement est requis pour chaque détail");
			}
			if (detail.getQuantite() == null) {
				throw new IllegalArgumentException("La quantité est requise pour chaque détail");
			}
			if (detail.getEquipementType() == null) {
				throw new IllegalArgumentException("Le type d'équipement est requis pour chaque détail");
			}

			// Create mouvement stock de type RETRAIT
			MouvementStockRequest request = new MouvementStockRequest();
			request.setQuantite(detail.getQuantite());
			request.setEquipementId(detail.getEquipementId());
			request.setEquipementType(detail.getEquipementType());
			request.setMouvementRaisonType(MouvementStockRaisonType.peremption);
			request.setMouvementType(MouvementStockType.RETRAIT);
			request.setIsRetraitNegative(false);
			request.setStructureId(structureId);
			request.setApiObjetId(apiObjetId);
			request.setEmployerId(employerId);
			Equipement equipementPerem = equipementService.findByIdAndStructureId(detail.getEquipementId(), structureId).orElse(null);
			if (equipementPerem != null && equipementPerem.getCategoryId() != null) {
				request.setCategoryId(equipementPerem.getCategoryId());
			}
			ajoutStock(request);
			// Equipment that cannot be re-read is omitted from the returned list rather than
			// failing the call.
			equipementService.getEquipementById(detail.getEquipementId()).ifPresent(updatedEquipements::add);
		}
		// Return updated equipments
		List<Equipement> result = new ArrayList<>();
		for (Equipement equipement : updatedEquipements) {
			Equipement updated = equipementService.getEquipementById(equipement.getId()).orElse(equipement);
			result.add(updated);
		}
		return result;
	}

	/**
	 * Records the initial stock of an existing equipment as an AJOUT with reason creationProduit.
	 * Missing prices are filled on the caller's detail object from the equipment; the sale price
	 * uses the margin only, so a purchase price of 80 with a margin of 25 gives 100.
	 */
	@Override
	@Retryable(
			value = {
					CannotAcquireLockException.class,
					DeadlockLoserDataAccessException.class
			},
			maxAttempts = 3,
			backoff = @Backoff(delay = 200)
	)
	@Transactional(rollbackFor = Exception.class)
	public MouvementStock insertMouvementStockCreationProduit(String employerId, String structureId, String apiObjetId, MouvementDetails detail) {
		if (detail == null) {
			throw new IllegalArgumentException("Le détail est requis");
		}
		if (employerId == null || employerId.isEmpty()) {
			throw new IllegalArgumentException("L'employé est requis");
		}
		if (structureId == null || structureId.isEmpty()) {
			throw new IllegalArgumentException("La structure est requise");
		}
		if (apiObjetId == null || apiObjetId.isEmpty()) {
			throw new IllegalArgumentException("L'apiObjetId est requise");
		}
		if (detail.getEquipementId() == null || detail.getEquipementId().isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
		}
		if (detail.getQuantite() == null) {
			throw new IllegalArgumentException("La quantité est requise");
		}
		if (detail.getEquipementType() == null) {
			throw new IllegalArgumentException("Le type d'équipement est requis");
		}

		// Récupérer l'équipement pour valider et utiliser ses informations
		com.pelralio.suite.store.models.Equipement equipement = equipementService.findByIdAndStructureId(detail.getEquipementId(), structureId)
				.orElseThrow(() -> new jakarta.persistence.EntityNotFoundException(
						"Équipement introuvable avec l'identifiant: " + detail.getEquipementId() +
								" et la structure: " + structureId));

		// Initialiser les valeurs par défaut si nécessaires
		if (detail.getPrixAchat() == null) {
			detail.setPrixAchat(equipement.getPrix() != null ? equipement.getPrix() : 0.0);
		}

		if (detail.getPrixVente() == null) {
			// Calculer le prix de vente depuis le prix d'achat et la marge
			if (detail.getPrixAchat() != null && equipement.getMargeProduit() != null && equipement.getMargeProduit() > 0) {
				detail.setPrixVente(detail.getPrixAchat() * (1 + equipement.getMargeProduit() / 100.0));
			} else {
				detail.setPrixVente(equipement.getPrix() != null ? equipement.getPrix() : 0.0);
			}
		}
		// Create mouvement stock de type AJOUT
		MouvementStockRequest request = new MouvementStockRequest();
		request.setQuantite(detail.getQuantite());
		request.setEquipementId(detail.getEquipementId());
		request.setEquipementType(detail.getEquipementType());
		request.setMouvementRaisonType(MouvementStockRaisonType.creationProduit);
		request.setMouvementType(MouvementStockType.AJOUT);
		request.setIsRetraitNegative(false);
		request.setStructureId(structureId);
		request.setApiObjetId(apiObjetId);
		request.setEmployerId(employerId);
		request.setPrixAchat(detail.getPrixAchat());
		request.setPrixVente(detail.getPrixVente());
		if(equipement.getCategoryId() != null) {
			request.setCategoryId(equipement.getCategoryId());
		}

		// ajoutStock saves the movement and recomputes the equipment, and that movement is
		// returned.
		return ajoutStock(request);
	}

	/**
	 * Returns a REBON movement for an equipment and an employee. When the latest REBON of that
	 * equipment, structure and employee is less than 90 days old it is returned unchanged and
	 * nothing is written; otherwise a new REBON is saved whose quantity is the sum of movements
	 * since the previous one, or since a fixed early instant when none exists.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public MouvementStock rebon(String equipementId, String structureId, String employerId, String apiObjetId) {
		// Validation
		if (equipementId == null || equipementId.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
		}

		if (structureId == null || structureId.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de la structure est requis");
		}

		if (employerId == null || employerId.isEmpty()) {
			throw new IllegalArgumentException("L'employé est requis");
		}

		if (apiObjetId == null || apiObjetId.isEmpty()) {
			throw new IllegalArgumentException("L'apiObjetId est requise");
		}

		// Récupérer le dernier rebon pour cet équipement et employé (peu importe la date)
		Optional<MouvementStock> lastRebonOpt = mouvementStockRepository
				.findLastRebonByEquipementAndEmployerAndStructure(equipementId, structureId, employerId);

		// Définir la période de recherche
		OffsetDateTime sinceDate;
		// Every path that reaches the code below this flag sets it to true; the recent-REBON path
		// returns before any write.
		boolean shouldCreateRebon = false;

		// For example, a REBON created 30 days ago is returned as is, while one created 120 days
		// ago leads to a new REBON covering the movements since its creation.
		if (lastRebonOpt.isPresent()) {
			// S'il existe un rebon mais qu'il date de plus de 3 mois ou plus, créer un nouveau
			MouvementStock lastRebon = lastRebonOpt.get();
			sinceDate = lastRebon.getCreateAt();

			OffsetDateTime ninetyDaysAgo = OffsetDateTime.now().minusDays(90);
			if (lastRebon.getCreateAt().isBefore(ninetyDaysAgo)) {
				shouldCreateRebon = true;
			} else {
				// Le rebon existe et date de moins de 3 mois, le retourner
				return lastRebon;
			}
		} else {
			// Aucun rebon n'existe, créer un nouveau
			sinceDate = OffsetDateTime.of(2000, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC); // Date très ancienne pour tout prendre en compte
			shouldCreateRebon = true;
		}

		// Calculer la somme des mouvements depuis la dernière période
		Double sommeMouvements = mouvementStockRepository.sumMouvementsSinceDate(equipementId, structureId, sinceDate);
		// No matching movements gives a REBON of quantity 0 rather than a null quantity.
		if (sommeMouvements == null) {
			sommeMouvements = 0.0;
		}

		// Récupérer l'équipement pour créer le mouvement
		com.pelralio.suite.store.models.Equipement equipement = equipementService.findByIdAndStructureId(equipementId, structureId)
				.orElseThrow(() -> new jakarta.persistence.EntityNotFoundException(
						"Équipement introuvable avec l'identifiant: " + equipementId));

		// Créer le nouveau mouvement de type REBON
		MouvementStock rebon = new MouvementStock();
		// The REBON copies the equipment's lot, name, type and category, and is recorded for the
		// employee passed in.
		rebon.setApiObjetId(apiObjetId);
		rebon.setStructureId(structureId);
		rebon.setEquipementId(equipementId);
		// IMPORTANT: Le rebon est enregistré pour l'employé passé
		rebon.setEmployerId(employerId);
		// IMPORTANT: quantite = somme des mouvements calculée (positif ajoute, négatif retire)
		rebon.setQuantite(sommeMouvements);
		// Null lot numbers and names are stored as empty strings.
		rebon.setNumeroDeLot(equipement.getNumeroDeLot() != null ? equipement.getNumeroDeLot() : "");
		rebon.setReference(equipement.getName() != null ? equipement.getName() : "");
		rebon.setMotif("Résumé des mouvements");
		rebon.setMouvementRaisonType(MouvementStockRaisonType.resume);
		rebon.setMouvementType(MouvementStockType.REBON);
		rebon.setEquipementType(equipement.getEquipementType());
		rebon.setCategoryId(equipement.getCategoryId());
		rebon.setCreateAt(OffsetDateTime.now());
		rebon.setUpdateAt(OffsetDateTime.now());

		// The REBON is saved and its equipment recomputed; the recalculation CASE adds REBON
		// quantities with a positive sign.
		MouvementStock savedRebon = mouvementStockRepository.save(rebon);
		regressement(structureId, List.of(equipementId), false);
		return savedRebon;
	}

	/**
	 * Looks up an active movement restricted to one structure; blank ids throw instead of
	 * returning empty.
	 */
	@Override
	public Optional<MouvementStock> findMouvementStockById(String id, String structureId) {
		if (id == null || id.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant du mouvement de stock est requis");
		}
		if (structureId == null || structureId.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de la structure est requis");
		}
		return mouvementStockRepository.findByIdAndStructureIdAndDeleteAtIsNull(id, structureId);
	}

	@Override
	public Optional<MouvementStock> findMouvementStockByEquipementId(String equipementId, String structureId) {
		if (equipementId == null || equipementId.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de l'équipement est requis");
		}
		if (structureId == null || structureId.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de la structure est requis");
		}
		// Returns the first active movement the repository lists for this equipment in the
		// structure, or empty when there is none.
		List<MouvementStock> mouvements = mouvementStockRepository.findAllActiveByEquipementIdAndStructureId(equipementId, structureId);
		return mouvements.isEmpty() ? Optional.empty() : Optional.of(mouvements.getFirst());
	}

	/**
	 * Pages movements with one reason type. The sort field is converted from camel case to snake
	 * case and defaults to create_at descending; the date bounds are handed to the repository
	 * unchanged.
	 */
	@Override
	public Page<MouvementStock> findMouvementStockByMouvementRaisonType(MouvementStockRaisonType mouvementRaisonType, String structureId, int page, int size, String sortBy, Boolean isAscending, OffsetDateTime startDate, OffsetDateTime endDate) {
		if (mouvementRaisonType == null) {
			throw new IllegalArgumentException("Le type de raison du mouvement est requis");
		}
		if (structureId == null || structureId.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de la structure est requis");
		}
		if (page < 0) {
			throw new IllegalArgumentException("Le numéro de page doit être supérieur ou égal à 0");
		}
		if (size <= 0) {
			throw new IllegalArgumentException("La taille de la page doit être supérieure à 0");
		}
		Sort sort;
		if (sortBy != null && !sortBy.trim().isEmpty()) {
			Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
			sort = Sort.by(direction, Utils.camelToSnakeCase(sortBy));
		} else {
			sort = Sort.by(Sort.Direction.DESC, "create_at");
		}
		Pageable pageable = PageRequest.of(page, size, sort);
		return mouvementStockRepository.findByMouvementRaisonType(structureId, mouvementRaisonType, startDate, endDate, pageable);
	}

	/**
	 * Pages movements matching several reason types with optional text, category, equipment, date,
	 * user and client filters. Both the data query and the count query are assembled from the same
	 * conditions, so a new filter must be added to both SQL strings and both parameter blocks to
	 * keep the total consistent with the rows.
	 */
	@Override
	public Page<MouvementStock> findMouvementStockByMouvementRaisonTypeList(List<MouvementStockRaisonType> mouvementRaisonTypes, String structureId, int page, int size, String sortBy, Boolean isAscending, String filter, OffsetDateTime startDate, OffsetDateTime endDate, List<String> userIds, List<String> clientIds, List<String> categoryId, List<String> equipementIds) {
		if (mouvementRaisonTypes == null || mouvementRaisonTypes.isEmpty()) {
			throw new IllegalArgumentException("La liste des types de raison du mouvement est requise");
		}
		if (structureId == null || structureId.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de la structure est requis");
		}
		if (page < 0) {
			throw new IllegalArgumentException("Le numéro de page doit être supérieur ou égal à 0");
		}
		if (size <= 0) {
			throw new IllegalArgumentException("La taille de la page doit être supérieure à 0");
		}

		// A blank filter is treated as no filter, so no LIKE clause is added.
		String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;

		Sort sortOrder;
		if (sortBy != null && !sortBy.trim().isEmpty()) {
			Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
			sortOrder = Sort.by(direction, Utils.camelToSnakeCase(sortBy));
		} else {
			sortOrder = Sort.by(Sort.Direction.DESC, "create_at");
		}

		Pageable pageable = PageRequest.of(page, size, sortOrder);

		StringBuilder sql = new StringBuilder();
		// The equipment is LEFT JOINed so the text filter can match its code_bar and name, while
		// movements whose equipment row is missing are still listed.
		sql.append("SELECT m.* FROM mouvement_stock m ");
		sql.append("LEFT JOIN equipement e ON e.id = m.equipement_id ");
		sql.append("WHERE m.structure_id = :structureId ");
		sql.append("AND m.mouvement_raison_type IN :mouvementRaisonTypes ");
		sql.append("AND m.delete_at IS NULL ");

		// The search text is bound as a parameter and wrapped in % by the SQL itself, matching
		// case-insensitively anywhere in the lot, barcode, name, reference or motif.
		if (normalizedFilter != null) {
			sql.append("AND (");
			sql.append("LOWER(m.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) ");
			sql.append("OR LOWER(COALESCE(e.code_bar, '')) LIKE LOWER(CONCAT('%', :filter, '%')) ");
			sql.append("OR LOWER(COALESCE(e.name, '')) LIKE LOWER(CONCAT('%', :filter, '%')) ");
			sql.append("OR LOWER(m.reference) LIKE LOWER(CONCAT('%', :filter, '%')) ");
			sql.append("OR LOWER(m.motif) LIKE LOWER(CONCAT('%', :filter, '%')) ");
			sql.append(") ");
		}

		// Category and equipment filters are added whenever the list is non-null, while the user
		// and client filters also require a non-empty list.
		if (categoryId != null) {
			sql.append("AND m.category_id IN (:categoryId) ");
		}
		if (equipementIds != null) {
			sql.append("AND m.equipement_id IN (:equipementIds) ");
		}
		if (startDate != null) {
			sql.append("AND m.create_at >= :startDate ");
		}
		if (endDate != null) {
			sql.append("AND m.create_at <= :endDate ");
		}
		if (userIds != null && !userIds.isEmpty()) {
			sql.append("AND m.employer_id IN (:userIds) ");
		}
		if (clientIds != null && !clientIds.isEmpty()) {
			sql.append("AND m.client_id IN (:clientIds) ");
		}

		// Apply sorting
		Sort pageableSort = pageable.getSort();
		// The Sort already holds the snake_case column name. Only the first order is used;
		// "createAt" is mapped to create_at, and anything other than letters, digits and
		// underscores falls back to create_at before being spliced into ORDER BY.
		if (pageableSort.isSorted()) {
			Sort.Order order = pageableSort.iterator().next();
			String sortColumn = order.getProperty().equals("createAt") ? "create_at" : order.getProperty();
			// Seuls les identifiants simples sont acceptés dans la clause ORDER BY
			if (!sortColumn.matches("[A-Za-z0-9_]+")) {
				sortColumn = "create_at";
			}
			sql.append("ORDER BY m.").append(sortColumn).append(" ")
					.append(order.getDirection() == Sort.Direction.ASC ? "ASC" : "DESC").append(" ");
		} else {
			sql.append("ORDER BY m.create_at DESC ");
		}

		// Create main query
		Query query = entityManager.createNativeQuery(sql.toString(), MouvementStock.class)
				.setParameter("structureId", structureId)
				.setParameter("mouvementRaisonTypes", mouvementRaisonTypes.stream().map(Enum::name).toList());

		// Each parameter is bound under exactly the same condition that added its clause, since a
		// clause without a bound parameter, or the reverse, fails at execution.
		if (normalizedFilter != null) {
			query.setParameter("filter", normalizedFilter);
		}
		if (categoryId != null) {
			query.setParameter("categoryId", categoryId);
		}
		if (equipementIds != null) {
			query.setParameter("equipementIds", equipementIds);
		}
		if (startDate != null) {
			query.setParameter("startDate", startDate);
		}
		if (endDate != null) {
			query.setParameter("endDate", endDate);
		}
		if (userIds != null && !userIds.isEmpty()) {
			query.setParameter("userIds", userIds);
		}
		if (clientIds != null && !clientIds.isEmpty()) {
			query.setParameter("clientIds", clientIds);
		}

		// Create count query
		StringBuilder countSql = new StringBuilder();
		// The count query repeats the WHERE clause of the data query without ORDER BY and without
		// pagination.
		countSql.append("SELECT COUNT(*) FROM mouvement_stock m ");
		countSql.append("LEFT JOIN equipement e ON e.id = m.equipement_id ");
		countSql.append("WHERE m.structure_id = :structureId ");
		countSql.append("AND m.mouvement_raison_type IN :mouvementRaisonTypes ");
		countSql.append("AND m.delete_at IS NULL ");

		if (normalizedFilter != null) {
			countSql.append("AND (");
			countSql.append("LOWER(m.numero_de_lot) LIKE LOWER(CONCAT('%', :filter, '%')) ");
			countSql.append("OR LOWER(COALESCE(e.code_bar, '')) LIKE LOWER(CONCAT('%', :filter, '%')) ");
			countSql.append("OR LOWER(COALESCE(e.name, '')) LIKE LOWER(CONCAT('%', :filter, '%')) ");
			countSql.append("OR LOWER(m.reference) LIKE LOWER(CONCAT('%', :filter, '%')) ");
			countSql.append("OR LOWER(m.motif) LIKE LOWER(CONCAT('%', :filter, '%')) ");
			countSql.append(") ");
		}

		if (categoryId != null) {
			countSql.append("AND m.category_id IN (:categoryId) ");
		}
		if (equipementIds != null) {
			countSql.append("AND m.equipement_id IN (:equipementIds) ");
		}
		if (startDate != null) {
			countSql.append("AND m.create_at >= :startDate ");
		}
		if (endDate != null) {
			countSql.append("AND m.create_at <= :endDate ");
		}
		if (userIds != null && !userIds.isEmpty()) {
			countSql.append("AND m.employer_id IN (:userIds) ");
		}
		if (clientIds != null && !clientIds.isEmpty()) {
			countSql.append("AND m.client_id IN (:clientIds) ");
		}

		Query countQuery = entityManager.createNativeQuery(countSql.toString())
				.setParameter("structureId", structureId)
				.setParameter("mouvementRaisonTypes", mouvementRaisonTypes.stream().map(Enum::name).toList());

		if (normalizedFilter != null) {
			countQuery.setParameter("filter", normalizedFilter);
		}
		if (categoryId != null) {
			countQuery.setParameter("categoryId", categoryId);
		}
		if (equipementIds != null) {
			countQuery.setParameter("equipementIds", equipementIds);
		}
		if (startDate != null) {
			countQuery.setParameter("startDate", startDate);
		}
		if (endDate != null) {
			countQuery.setParameter("endDate", endDate);
		}
		if (clientIds != null && !clientIds.isEmpty()) {
			countQuery.setParameter("clientIds", clientIds);
		}
		if (userIds != null && !userIds.isEmpty()) {
			countQuery.setParameter("userIds", userIds);
		}

		// The pageable's offset is page × size; page 3 with size 20 starts at row 60.
		query.setFirstResult((int) pageable.getOffset());
		query.setMaxResults(pageable.getPageSize());

		List<MouvementStock> results = query.getResultList();
		long total = ((Number) countQuery.getSingleResult()).longValue();

		// Clients are attached after paging, so only the rows of the current page are looked up.
		hydrateClients(results);

		return new org.springframework.data.domain.PageImpl<>(results, pageable, total);
	}

	/**
	 * Attaches a Client to each movement with one batched findAllById over the distinct non-null
	 * client ids. Movements without a client id, or whose client is not found, receive an empty
	 * Client object instead of null.
	 */
	private void hydrateClients(List<MouvementStock> mouvements) {
		if (mouvements == null || mouvements.isEmpty()) {
			return;
		}
		Set<String> clientIds = mouvements.stream()
				.map(MouvementStock::getClientId)
				.filter(Objects::nonNull)
				.collect(Collectors.toSet());
		// When no movement has a client id, the repository is not called at all.
		if (clientIds.isEmpty()) {
			mouvements.forEach(m -> m.setClient(new Client()));
			return;
		}
		Map<String, Client> clientMap = clientRepository.findAllById(clientIds).stream()
				.collect(Collectors.toMap(Client::getId, Function.identity()));
		mouvements.forEach(mouvement -> {
			Client client = mouvement.getClientId() != null
					? clientMap.getOrDefault(mouvement.getClientId(), new Client())
					: new Client();
			mouvement.setClient(client);
		});
	}

	/**
	 * Pages movements of one movement type. The sort field is converted to snake case and defaults
	 * to create_at descending; the date bounds go to the repository unchanged.
	 */
	@Override
	public Page<MouvementStock> findMouvementStockByMouvementType(MouvementStockType mouvementType, String structureId, int page, int size, String sortBy, Boolean isAscending, OffsetDateTime startDate, OffsetDateTime endDate) {
		if (mouvementType == null) {
			throw new IllegalArgumentException("Le type de mouvement est requis");
		}
		if (structureId == null || structureId.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de la structure est requis");
		}
		if (page < 0) {
			throw new IllegalArgumentException("Le numéro de page doit être supérieur ou égal à 0");
		}
		if (size <= 0) {
			throw new IllegalArgumentException("La taille de la page doit être supérieure à 0");
		}
		Sort sort;
		if (sortBy != null && !sortBy.trim().isEmpty()) {
			Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
			sort = Sort.by(direction, Utils.camelToSnakeCase(sortBy));
		} else {
			sort = Sort.by(Sort.Direction.DESC, "create_at");
		}
		Pageable pageable = PageRequest.of(page, size, sort);
		return mouvementStockRepository.findByMouvementType(structureId, mouvementType, startDate,endDate, pageable);
	}

	/**
	 * Pages movements matching both a movement type and a reason type, with the same validation
	 * and sort rules as the single-criterion finders.
	 */
	@Override
	public Page<MouvementStock> findMouvementStockByMouvementTypeAndMouvementRaisonType(MouvementStockType mouvementType, MouvementStockRaisonType mouvementRaisonType, String structureId, int page, int size, String sortBy, Boolean isAscending, OffsetDateTime startDate, OffsetDateTime endDate) {
		if (mouvementType == null) {
			throw new IllegalArgumentException("Le type de mouvement est requis");
		}
		if (mouvementRaisonType == null) {
			throw new IllegalArgumentException("Le type de raison du mouvement est requis");
		}
		if (structureId == null || structureId.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de la structure est requis");
		}
		if (page < 0) {
			throw new IllegalArgumentException("Le numéro de page doit être supérieur ou égal à 0");
		}
		if (size <= 0) {
			throw new IllegalArgumentException("La taille de la page doit être supérieure à 0");
		}
		Sort sort;
		if (sortBy != null && !sortBy.trim().isEmpty()) {
			Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
			sort = Sort.by(direction, Utils.camelToSnakeCase(sortBy));
		} else {
			sort = Sort.by(Sort.Direction.DESC, "create_at");
		}
		Pageable pageable = PageRequest.of(page, size, sort);
		return mouvementStockRepository.findByMouvementTypeAndMouvementRaisonType(structureId, mouvementType, mouvementRaisonType, startDate,endDate, pageable);
	}

	/**
	 * Pages all movements of a structure. Its default sort is "updateAt", unlike the other
	 * finders, which default to create_at.
	 */
	@Override
	public Page<MouvementStock> findMouvementStockByStructureId(String structureId, int page, int size, String sortBy, Boolean isAscending, OffsetDateTime startDate, OffsetDateTime endDate) {
		if (structureId == null || structureId.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de la structure est requis");
		}
		if (page < 0) {
			throw new IllegalArgumentException("Le numéro de page doit être supérieur ou égal à 0");
		}
		if (size <= 0) {
			throw new IllegalArgumentException("La taille de la page doit être supérieure à 0");
		}
		Sort sort;
		if (sortBy != null && !sortBy.trim().isEmpty()) {
			Sort.Direction direction = (isAscending != null && isAscending) ? Sort.Direction.ASC : Sort.Direction.DESC;
			sort = Sort.by(direction, Utils.camelToSnakeCase(sortBy));
		} else {
			sort = Sort.by(Sort.Direction.DESC, "updateAt");
		}
		Pageable pageable = PageRequest.of(page, size, sort);
		return mouvementStockRepository.findByStructureId(structureId, startDate, endDate, pageable);
	}

	/**
	 * Computes per-equipment inventory figures for a period in one PostgreSQL query: quantities
	 * before, during and at the end of the window, sales counts, and values at purchase and sale
	 * prices. Results are paged, and the total comes from a separate count over the same equipment
	 * filters.
	 */
	@Override
	public Page<com.pelralio.suite.store.models.InventaireStats> findAllInventaireStats(
			OffsetDateTime start,
			OffsetDateTime end,
			String structureId,
			int page,
			int size,
			String sortBy,
			Boolean isAscending,
			String filter,
			List<String> categoryIds,
			List<String> departementIds,
			List<String> fourniseurIds) {
		if (start == null || end == null) {
			throw new IllegalArgumentException("Les dates de début et de fin sont requises");
		}
		if (structureId == null || structureId.isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de la structure est requis");
		}
		if (page < 0) {
			throw new IllegalArgumentException("Le numéro de page doit être supérieur ou égal à 0");
		}
		if (size <= 0) {
			throw new IllegalArgumentException("La taille de la page doit être supérieure à 0");
		}

		// The filter is trimmed here and later lowercased and wrapped in % before binding.
		String normalizedFilter = (filter != null && !filter.trim().isEmpty()) ? filter.trim() : null;

		// Build SQL query with named parameters
		StringBuilder sql = new StringBuilder();
		// The structure's TVA is read once in a CTE, defaulting to 0, and reused by every
		// sale-price expression and by the margin computation.
		sql.append("WITH structure_tva AS (");
		sql.append("  SELECT COALESCE(tva, 0) AS tva FROM structure WHERE id = :structureId LIMIT 1");
		sql.append("), ");
		// One row per equipment: every sum is wrapped in COALESCE(..., 0), so equipment without
		// movements still appears with zero figures.
		sql.append("mouvement_stats_base AS (");
		sql.append("  SELECT ");
		sql.append("    e.id AS equipement_id, ");
		sql.append("    e.equipement_type, ");
		sql.append("    e.name AS nom_produits, ");
		sql.append("    COALESCE(e.code_bar, '') AS reference, ");
		sql.append("    e.category AS categorie, ");
		sql.append("    COALESCE(f.nom, e.fourniseur_id, '') AS fournisseur, ");
		sql.append("    e.create_at, ");
		sql.append("    e.update_at, ");
		sql.append("    e.delete_at, ");
		// Opening quantity: AJOUT minus RETRAIT before start, excluding deleteFacture movements.
		// For example, AJOUT 20 and RETRAIT 5 before start give 15.
		sql.append("    COALESCE(SUM(CASE ");
		sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
		sql.append("        AND ms.create_at < :start ");
		sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
		sql.append("      THEN ms.quantite ");
		sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
		sql.append("        AND ms.create_at < :start ");
		sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
		sql.append("      THEN -ms.quantite ");
		sql.append("      ELSE 0 END), 0) AS qte_precedente, ");
		// Quantity added during the window, excluding invoice-deletion additions, which are
		// subtracted from the withdrawals instead.
		sql.append("    COALESCE(SUM(CASE ");
		sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
		sql.append("        AND ms.create_at >= :start ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
		sql.append("      THEN ms.quantite ");
		sql.append("      ELSE 0 END), 0) AS qte_ajoute, ");
		// Quantity withdrawn during the window, net of invoice deletions: selling 10 and then
		// deleting an invoice for 4 in the window gives 6.
		sql.append("    COALESCE(SUM(CASE ");
		sql.append("      WHEN ms.mouvement_raison_type = 'deleteFacture' ");
		sql.append("        AND ms.create_at >= :start ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN -ABS(ms.quantite) ");
		sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
		sql.append("        AND ms.create_at >= :start ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN ABS(ms.quantite) ");
		sql.append("      ELSE 0 END), 0) AS qte_enleve, ");
		// Closing quantity: every AJOUT minus every RETRAIT up to end, including deleteFacture
		// rows. REBON rows are not counted in any of these sums.
		sql.append("    COALESCE(SUM(CASE ");
		sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN ms.quantite ");
		sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN -ms.quantite ");
		sql.append("      ELSE 0 END), 0) AS qte_actuelle, ");
		// Units sold in the window, net of deleted invoices, using absolute quantities so the sign
		// of the stored quantity does not matter.
		sql.append("    COALESCE(SUM(CASE ");
		sql.append("      WHEN ms.mouvement_raison_type = 'vente' ");
		sql.append("        AND ms.create_at >= :start ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN ABS(ms.quantite) ");
		sql.append("      WHEN ms.mouvement_raison_type = 'deleteFacture' ");
		sql.append("        AND ms.create_at >= :start ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN -ABS(ms.quantite) ");
		sql.append("      ELSE 0 END), 0) AS nbre_article_vendu, ");
		// Counts sale rows, not units: three sale lines minus one invoice-deletion line gives 2.
		sql.append("    COALESCE(SUM(CASE ");
		sql.append("      WHEN ms.mouvement_raison_type = 'vente' ");
		sql.append("        AND ms.create_at >= :start ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN 1 ");
		sql.append("      WHEN ms.mouvement_raison_type = 'deleteFacture' ");
		sql.append("        AND ms.create_at >= :start ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN -1 ");
		sql.append("      ELSE 0 END), 0) AS nbr_vente, ");
		// Prix achat fiche : mouvement si défini, sinon catalogue
		String invUnitPrixAchat = "COALESCE(NULLIF(ms.prix_achat, 0), e.prix, 0)";
		// Catalogue unit sale price: the unit purchase price (the movement's when non-zero, else
		// the equipment's) times 1 + (margin + TVA)/100. The margin and TVA are added, not
		// compounded: 100 with a margin of 20 and a TVA of 18 gives 138.
		String invUnitPrixVenteCatalog = "CASE WHEN (" + invUnitPrixAchat + ") > 0 "
				+ "THEN (" + invUnitPrixAchat + ") * (1 + (COALESCE(e.marge_produit, 0) + (SELECT tva FROM structure_tva)) / 100.0) ELSE 0 END";
		// Prix vente historique : stocké sur le mouvement, sinon achat × (1 + marge + TVA), jamais 0 si prix d'achat connu
		String invUnitPrixVenteReel = "COALESCE(NULLIF(ms.prix_vente, 0), "
				+ "CASE WHEN (" + invUnitPrixAchat + ") > 0 "
				+ "THEN (" + invUnitPrixAchat + ") * (1 + (COALESCE(e.marge_produit, 0) + (SELECT tva FROM structure_tva)) / 100.0) "
				+ "ELSE 0 END)";

		// The recorded sale price below uses the movement's stored prix_vente when it is non-zero,
		// otherwise the same catalogue formula; it is used only for the withdrawn and sold values.
		sql.append("    COALESCE(SUM(CASE ");
		sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
		sql.append("        AND ms.create_at < :start ");
		sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
		sql.append("      THEN ms.quantite * (").append(invUnitPrixAchat).append(") ");
		sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
		sql.append("        AND ms.create_at < :start ");
		sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
		sql.append("      THEN -ms.quantite * (").append(invUnitPrixAchat).append(") ");
		sql.append("      ELSE 0 END), 0) AS solde_precedent_achat, ");
		// Opening stock value at catalogue sale price, with the same row selection as
		// qte_precedente.
		sql.append("    COALESCE(SUM(CASE ");
		sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
		sql.append("        AND ms.create_at < :start ");
		sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
		sql.append("      THEN ms.quantite * (").append(invUnitPrixVenteCatalog).append(") ");
		sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
		sql.append("        AND ms.create_at < :start ");
		sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
		sql.append("      THEN -ms.quantite * (").append(invUnitPrixVenteCatalog).append(") ");
		sql.append("      ELSE 0 END), 0) AS solde_precedent_vente, ");
		// Value of additions in the window at purchase price; each row uses its own unit price, so
		// lots bought at different prices are valued separately.
		sql.append("    COALESCE(SUM(CASE ");
		sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
		sql.append("        AND ms.create_at >= :start ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
		sql.append("      THEN ms.quantite * (").append(invUnitPrixAchat).append(") ");
		sql.append("      ELSE 0 END), 0) AS solde_ajoute_achat, ");
		sql.append("    COALESCE(SUM(CASE ");
		sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
		sql.append("        AND ms.create_at >= :start ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("        AND ms.mouvement_raison_type != 'deleteFacture' ");
		sql.append("      THEN ms.quantite * (").append(invUnitPrixVenteCatalog).append(") ");
		sql.append("      ELSE 0 END), 0) AS solde_ajoute_vente, ");
		// Withdrawal value at purchase price, net of deleted invoices, mirroring qte_enleve.
		sql.append("    COALESCE(SUM(CASE ");
		sql.append("      WHEN ms.mouvement_raison_type = 'deleteFacture' ");
		sql.append("        AND ms.create_at >= :start ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN -ABS(ms.quantite) * (").append(invUnitPrixAchat).append(") ");
		sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
		sql.append("        AND ms.create_at >= :start ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN ABS(ms.quantite) * (").append(invUnitPrixAchat).append(") ");
		sql.append("      ELSE 0 END), 0) AS solde_retire_achat, ");
		// Withdrawal value at recorded sale price, so a withdrawal keeps the price stored on its
		// movement even if the catalogue changed.
		sql.append("    COALESCE(SUM(CASE ");
		sql.append("      WHEN ms.mouvement_raison_type = 'deleteFacture' ");
		sql.append("        AND ms.create_at >= :start ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN -ABS(ms.quantite) * (").append(invUnitPrixVenteReel).append(") ");
		sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
		sql.append("        AND ms.create_at >= :start ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN ABS(ms.quantite) * (").append(invUnitPrixVenteReel).append(") ");
		sql.append("      ELSE 0 END), 0) AS solde_retire_vente, ");
		// Closing stock value at purchase price; it is computed the same way as prix_total_achat
		// below.
		sql.append("    COALESCE(SUM(CASE ");
		sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN ms.quantite * (").append(invUnitPrixAchat).append(") ");
		sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN -ms.quantite * (").append(invUnitPrixAchat).append(") ");
		sql.append("      ELSE 0 END), 0) AS solde_stock_achat, ");
		sql.append("    COALESCE(SUM(CASE ");
		sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN ms.quantite * (").append(invUnitPrixVenteCatalog).append(") ");
		sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN -ms.quantite * (").append(invUnitPrixVenteCatalog).append(") ");
		sql.append("      ELSE 0 END), 0) AS solde_stock_vente, ");
		// Cost of goods sold in the window, net of deleted invoices, at purchase price.
		sql.append("    COALESCE(SUM(CASE ");
		sql.append("      WHEN ms.mouvement_raison_type = 'vente' ");
		sql.append("        AND ms.create_at >= :start ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN ABS(ms.quantite) * (").append(invUnitPrixAchat).append(") ");
		sql.append("      WHEN ms.mouvement_raison_type = 'deleteFacture' ");
		sql.append("        AND ms.create_at >= :start ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN -ABS(ms.quantite) * (").append(invUnitPrixAchat).append(") ");
		sql.append("      ELSE 0 END), 0) AS solde_vendu_achat, ");
		// Sales revenue in the window at recorded sale price, net of deleted invoices.
		sql.append("    COALESCE(SUM(CASE ");
		sql.append("      WHEN ms.mouvement_raison_type = 'vente' ");
		sql.append("        AND ms.create_at >= :start ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN ABS(ms.quantite) * (").append(invUnitPrixVenteReel).append(") ");
		sql.append("      WHEN ms.mouvement_raison_type = 'deleteFacture' ");
		sql.append("        AND ms.create_at >= :start ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN -ABS(ms.quantite) * (").append(invUnitPrixVenteReel).append(") ");
		sql.append("      ELSE 0 END), 0) AS solde_vendu_vente, ");
		// prix_total_achat and prix_total_vente repeat the closing stock values and feed
		// marge_total in the next CTE.
		sql.append("    COALESCE(SUM(CASE ");
		sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN ms.quantite * (").append(invUnitPrixAchat).append(") ");
		sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN -ms.quantite * (").append(invUnitPrixAchat).append(") ");
		sql.append("      ELSE 0 END), 0) AS prix_total_achat, ");
		sql.append("    COALESCE(SUM(CASE ");
		sql.append("      WHEN ms.mouvement_type = 'AJOUT' ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN ms.quantite * (").append(invUnitPrixVenteCatalog).append(") ");
		sql.append("      WHEN ms.mouvement_type = 'RETRAIT' ");
		sql.append("        AND ms.create_at <= :end ");
		sql.append("      THEN -ms.quantite * (").append(invUnitPrixVenteCatalog).append(") ");
		sql.append("      ELSE 0 END), 0) AS prix_total_vente ");
		// The movement filters sit in the LEFT JOIN condition rather than in WHERE, so equipment
		// with no active movement keeps its row instead of disappearing.
		sql.append("  FROM equipement e ");
		sql.append("  LEFT JOIN mouvement_stock ms ON ms.equipement_id = e.id AND ms.structure_id = :structureId AND ms.delete_at IS NULL ");
		sql.append("  LEFT JOIN fourniseur f ON f.id = e.fourniseur_id AND f.delete_at IS NULL ");
		sql.append("  WHERE e.structure_id = :structureId AND e.delete_at IS NULL ");
		// The optional equipment filters are applied in the base CTE, so they limit both the rows
		// and the figures.
		if (categoryIds != null && !categoryIds.isEmpty()) {
			sql.append("    AND e.category_id IN :categoryIds ");
		}
		if (departementIds != null && !departementIds.isEmpty()) {
			// Each department id is bound separately as :dept0, :dept1 and so on, and the array
			// overlap operator && keeps equipment sharing at least one department; three ids give
			// ARRAY[:dept0,:dept1,:dept2].
			sql.append("    AND e.departement_list && CAST(ARRAY[");
			for (int i = 0; i < departementIds.size(); i++) {
				if (i > 0) sql.append(",");
				sql.append(":dept").append(i);
			}
			sql.append("] AS TEXT[]) ");
		}
		if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
			sql.append("    AND e.fourniseur_id IN :fourniseurIds ");
		}
		// The same lowercase %text% pattern is matched against eight text columns; rows where a
		// column is NULL simply do not match on that column.
		if (normalizedFilter != null) {
			sql.append("    AND (");
			sql.append("      LOWER(e.name) LIKE :filter ");
			sql.append("      OR LOWER(e.trock_name) LIKE :filter ");
			sql.append("      OR LOWER(e.sub_category) LIKE :filter ");
			sql.append("      OR LOWER(e.code_bar) LIKE :filter ");
			sql.append("      OR LOWER(e.code_n_p_i_u) LIKE :filter ");
			sql.append("      OR LOWER(e.numero_de_lot) LIKE :filter ");
			sql.append("      OR LOWER(e.description) LIKE :filter ");
			sql.append("      OR LOWER(e.category) LIKE :filter ");
			sql.append("    ) ");
		}
		// The supplier name is part of the GROUP BY because it is selected next to the aggregates.
		sql.append("  GROUP BY e.id, e.equipement_type, e.name, e.code_bar, e.category, e.fourniseur_id, f.nom, e.create_at, e.update_at, e.delete_at ");
		sql.append("), ");
		// marge_total is only computed for PRODUIT: closing value at sale price with TVA removed,
		// minus closing value at purchase price. For example, 1180 at TVA 18 gives 1000, and minus
		// 800 gives 200; NULLIF avoids a division by zero.
		sql.append("mouvement_stats AS (");
		sql.append("  SELECT ");
		sql.append("    b.*, ");
		sql.append("    CASE WHEN b.equipement_type = 'PRODUIT' THEN ");
		sql.append("      COALESCE(b.prix_total_vente, 0) / NULLIF(1 + st.tva / 100.0, 0) - COALESCE(b.prix_total_achat, 0) ");
		sql.append("    ELSE 0 END AS marge_total ");
		sql.append("  FROM mouvement_stats_base b CROSS JOIN structure_tva st ");
		sql.append(") ");
		sql.append("SELECT * FROM mouvement_stats ");

		// Map sortBy to actual column name
		// Default to qte_actuelle if no sort specified
		String orderBy = "qte_actuelle";
		// The sort defaults to qte_actuelle. A requested field is converted to snake case and only
		// used when it consists of letters, digits and underscores; any other value keeps the
		// default.
		if (sortBy != null && !sortBy.trim().isEmpty()) {
			String requestedOrder = Utils.camelToSnakeCase(sortBy).trim();
			// Seuls les identifiants simples sont acceptés dans la clause ORDER BY
			if (requestedOrder.matches("[A-Za-z0-9_]+")) {
				orderBy = requestedOrder;
			}
		}
		String direction = (isAscending != null && isAscending) ? "ASC" : "DESC";
		sql.append("ORDER BY ").append(orderBy).append(" ").append(direction);

		// The start, end and structure parameters are always present, while the optional ones are
		// bound under the same conditions that added their clauses.
		Query query = entityManager.createNativeQuery(sql.toString())
				.setParameter("structureId", structureId)
				.setParameter("start", start)
				.setParameter("end", end);

		// Add optional parameters
		if (categoryIds != null && !categoryIds.isEmpty()) {
			query.setParameter("categoryIds", categoryIds);
		}
		if (departementIds != null && !departementIds.isEmpty()) {
			for (int i = 0; i < departementIds.size(); i++) {
				query.setParameter("dept" + i, departementIds.get(i));
			}
		}
		if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
			query.setParameter("fourniseurIds", fourniseurIds);
		}
		if (normalizedFilter != null) {
			query.setParameter("filter", "%" + normalizedFilter.toLowerCase() + "%");
		}


		// Apply pagination - calculate offset from page
		int offset = page * size;
		// The offset is computed from page and size directly; page 2 with size 50 skips 100 rows.
		query.setFirstResult(offset);
		query.setMaxResults(size);

		// Execute query and map results
		List<Object[]> rawResults = query.getResultList();
		List<com.pelralio.suite.store.models.InventaireStats> results = new ArrayList<>();

		// Columns are read by position following the SELECT * order: nine equipment columns (0 to
		// 8), eighteen sums (9 to 26) and marge_total (27). Adding or reordering a column in the
		// SQL shifts these indexes.
		for (Object[] row : rawResults) {
			com.pelralio.suite.store.models.InventaireStats stats = new com.pelralio.suite.store.models.InventaireStats();
			stats.setEquipementId(row[0] != null ? row[0].toString() : null);

			// Handle enum mapping - database returns string, enum expects specific values
			if (row[1] != null) {
				// An equipment type value that is not a known enum constant becomes null instead
				// of failing the whole page.
				try {
					stats.setEquipementType(com.pelralio.suite.store.models.enums.EquipementType.valueOf(row[1].toString()));
				} catch (Exception e) {
					// If enum mapping fails, set to null
					stats.setEquipementType(null);
				}
			}

			stats.setNomProduits(row[2] != null ? row[2].toString() : null);
			stats.setReference(row[3] != null ? row[3].toString() : null);
			stats.setCategorie(row[4] != null ? row[4].toString() : null);
			stats.setFournisseur(row[5] != null ? row[5].toString() : null);

			// Convert timestamps to OffsetDateTime
			stats.setCreateAt(convertToLocalDateTime(row[6]));
			// The timestamp columns 6 to 8 go through convertToLocalDateTime, because the driver
			// may return several different date types.
			stats.setUpdateAt(convertToLocalDateTime(row[7]));
			stats.setDeleteAt(convertToLocalDateTime(row[8]));

			// Numeric sums may arrive as BigDecimal or another Number type, so each one is read
			// through Number and null becomes 0.
			stats.setQtePrecedente(row[9] != null ? ((Number) row[9]).doubleValue() : 0.0);
			stats.setQteAjoute(row[10] != null ? ((Number) row[10]).doubleValue() : 0.0);
			stats.setQteEnleve(row[11] != null ? ((Number) row[11]).doubleValue() : 0.0);
			stats.setQteActuelle(row[12] != null ? ((Number) row[12]).doubleValue() : 0.0);
			stats.setNbreArticleVendu(row[13] != null ? ((Number) row[13]).doubleValue() : 0.0);
			// The sale count is read as an int, while every other figure is read as a double.
			stats.setNbrVente(row[14] != null ? ((Number) row[14]).intValue() : 0);
			stats.setSoldePrecedentAchat(row[15] != null ? ((Number) row[15]).doubleValue() : 0.0);
			stats.setSoldePrecedentVente(row[16] != null ? ((Number) row[16]).doubleValue() : 0.0);
			stats.setSoldeAjouteAchat(row[17] != null ? ((Number) row[17]).doubleValue() : 0.0);
			stats.setSoldeAjouteVente(row[18] != null ? ((Number) row[18]).doubleValue() : 0.0);
			stats.setSoldeRetireAchat(row[19] != null ? ((Number) row[19]).doubleValue() : 0.0);
			stats.setSoldeRetireVente(row[20] != null ? ((Number) row[20]).doubleValue() : 0.0);
			stats.setSoldeStockAchat(row[21] != null ? ((Number) row[21]).doubleValue() : 0.0);
			stats.setSoldeStockVente(row[22] != null ? ((Number) row[22]).doubleValue() : 0.0);
			stats.setSoldeVenduAchat(row[23] != null ? ((Number) row[23]).doubleValue() : 0.0);
			stats.setSoldeVenduVente(row[24] != null ? ((Number) row[24]).doubleValue() : 0.0);
			stats.setPrixTotalAchat(row[25] != null ? ((Number) row[25]).doubleValue() : 0.0);
			stats.setPrixTotalVente(row[26] != null ? ((Number) row[26]).doubleValue() : 0.0);
			stats.setMargeTotal(row[27] != null ? ((Number) row[27]).doubleValue() : 0.0);

			results.add(stats);
		}

		// Count query - count equipements and apply filters directly
		StringBuilder countSql = new StringBuilder();
		// The count uses the same equipment filters as the base CTE but no movement join, so it
		// equals the number of equipment rows the main query can return.
		countSql.append("SELECT COUNT(DISTINCT e.id) ");
		countSql.append("FROM equipement e ");
		countSql.append("WHERE e.structure_id = :structureId AND e.delete_at IS NULL ");
		if (categoryIds != null && !categoryIds.isEmpty()) {
			countSql.append("AND e.category_id IN :categoryIds ");
		}
		if (departementIds != null && !departementIds.isEmpty()) {
			countSql.append("AND e.departement_list && CAST(ARRAY[");
			for (int i = 0; i < departementIds.size(); i++) {
				if (i > 0) countSql.append(",");
				countSql.append(":dept").append(i);
			}
			countSql.append("] AS TEXT[]) ");
		}
		if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
			countSql.append("AND e.fourniseur_id IN :fourniseurIds ");
		}
		if (normalizedFilter != null) {
			countSql.append("AND (");
			countSql.append("  LOWER(e.name) LIKE :filter ");
			countSql.append("  OR LOWER(e.trock_name) LIKE :filter ");
			countSql.append("  OR LOWER(e.sub_category) LIKE :filter ");
			countSql.append("  OR LOWER(e.code_bar) LIKE :filter ");
			countSql.append("  OR LOWER(e.code_n_p_i_u) LIKE :filter ");
			countSql.append("  OR LOWER(e.numero_de_lot) LIKE :filter ");
			countSql.append("  OR LOWER(e.description) LIKE :filter ");
			countSql.append("  OR LOWER(e.category) LIKE :filter ");
			countSql.append(") ");
		}

		Query countQuery = entityManager.createNativeQuery(countSql.toString())
				.setParameter("structureId", structureId);

		if (categoryIds != null && !categoryIds.isEmpty()) {
			countQuery.setParameter("categoryIds", categoryIds);
		}
		if (departementIds != null && !departementIds.isEmpty()) {
			for (int i = 0; i < departementIds.size(); i++) {
				countQuery.setParameter("dept" + i, departementIds.get(i));
			}
		}
		if (fourniseurIds != null && !fourniseurIds.isEmpty()) {
			countQuery.setParameter("fourniseurIds", fourniseurIds);
		}
		if (normalizedFilter != null) {
			countQuery.setParameter("filter", "%" + normalizedFilter.toLowerCase() + "%");
		}

		long total = ((Number) countQuery.getSingleResult()).longValue();
		// The returned Pageable carries no sort; the ordering was already applied in SQL.
		Pageable pageable = PageRequest.of(page, size);

		return new org.springframework.data.domain.PageImpl<>(results, pageable, total);
	}

	/**
	 * Checks the fields createMouvementStock relies on: the ids, both types, the equipment type
	 * and the quantity must be present. It does not check the sign of the quantity or the
	 * available stock.
	 */
	private void validateMouvementStock(MouvementStock mouvementStock) {
		if (mouvementStock.getApiObjetId() == null || mouvementStock.getApiObjetId().isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de l'objet API est requis");
		}
		if (mouvementStock.getStructureId() == null || mouvementStock.getStructureId().isEmpty()) {
			throw new IllegalArgumentException("La structure est requise");
		}
		if (mouvementStock.getEquipementId() == null || mouvementStock.getEquipementId().isEmpty()) {
			throw new IllegalArgumentException("Le produit est requis");
		}
		if (mouvementStock.getEmployerId() == null || mouvementStock.getEmployerId().isEmpty()) {
			throw new IllegalArgumentException("L'employé est requis");
		}
		if (mouvementStock.getMouvementRaisonType() == null) {
			throw new IllegalArgumentException("Le type de raison du mouvement est requis");
		}
		if (mouvementStock.getMouvementType() == null) {
			throw new IllegalArgumentException("Le type de mouvement est requis");
		}
		if (mouvementStock.getEquipementType() == null) {
			throw new IllegalArgumentException("Le type d'équipement est requis");
		}
		if (mouvementStock.getQuantite() == null) {
			throw new IllegalArgumentException("La quantité est requise");
		}
	}

	/**
	 * Helper method to convert database timestamp to OffsetDateTime
	 */
	private OffsetDateTime convertToLocalDateTime(Object dateObj) {
		// Converts a timestamp value from a native query row. Null stays null. Timestamp is tested
		// before java.util.Date because it is a subclass, and so is java.sql.Date; Timestamps and
		// Instants are placed in UTC, and a java.sql.Date becomes midnight UTC. Any other object
		// is parsed from its string form or rejected with IllegalArgumentException.
		if (dateObj == null) {
			return null;
		}

		if (dateObj instanceof OffsetDateTime) {
			return (OffsetDateTime) dateObj;
		}
		if (dateObj instanceof java.time.ZonedDateTime) {
			return ((java.time.ZonedDateTime) dateObj).toOffsetDateTime();
		}
		if (dateObj instanceof java.time.Instant) {
			return OffsetDateTime.ofInstant((java.time.Instant) dateObj, ZoneOffset.UTC);
		}
		if (dateObj instanceof Timestamp) {
			return ((Timestamp) dateObj).toInstant().atOffset(ZoneOffset.UTC);
		}
		if (dateObj instanceof Date) {
			return ((Date) dateObj).toLocalDate().atStartOfDay().atOffset(ZoneOffset.UTC);
		}
		if (dateObj instanceof java.util.Date) {
			return OffsetDateTime.ofInstant(((java.util.Date) dateObj).toInstant(), ZoneOffset.UTC);
		}

		// Fallback: try to parse as string (ISO format)
		try {
			return OffsetDateTime.parse(dateObj.toString());
		} catch (Exception e) {
			throw new IllegalArgumentException("Type de date non supporté: " + dateObj.getClass().getName());
		}
	}
}
