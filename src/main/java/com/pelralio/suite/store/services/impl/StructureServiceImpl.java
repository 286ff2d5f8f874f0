/*
 * Manages structures (creation, update, VAT change, soft delete) and the queries that list them
 * for an account, a subscription or a user. Deletion only sets deleteAt, so the list queries keep
 * only rows whose deleteAt is null, while getStructureById still returns deleted rows. The paged
 * lists all go through search, which builds one JPA Specification from the account, the
 * exclusions, the id lists and a text filter. The user-based lists merge ids from the user account
 * and from active role links. Changing the VAT rewrites each active product's margin so that its
 * sale price stays fixed.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.StructureAssocier;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.RoleIdStructureIdRepository;
import com.pelralio.suite.store.repositories.StructureAssocierRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.PricingFormulaService;
import com.pelralio.suite.store.services.StructureService;

import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StructureServiceImpl implements StructureService {

    /**
     * Canonical 8-4-4-4-12 hex form with hyphens, in either case, matched against the whole
     * string. A 32-digit id without hyphens does not match.
     */
    private static final Pattern UUID_PATTERN =
            Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

    @Autowired
    private StructureRepository structureRepository;

    @Autowired
    private StructureAssocierRepository structureAssocierRepository;

    @Autowired
    private UserAccountRepository userAccountRepository;

    @Autowired
    private RoleIdStructureIdRepository roleIdStructureIdRepository;

    @Autowired
    private EquipementRepository equipementRepository;

    @Autowired
    private PricingFormulaService pricingFormulaService;

    @Override
    public Optional<Structure> getStructureById(String id) {
        // Null or blank ids return empty without reaching findById; deleted structures are still
        // returned.
        if (id == null || id.isBlank()) return Optional.empty();
        return structureRepository.findById(id);
    }

    @Override
    public List<Structure> getStructuresByApiObjetId(String apiObjetId) {
        if (apiObjetId == null || apiObjetId.isBlank()) return List.of();
        return structureRepository.findByApiObjetIdAndDeleteAtIsNull(apiObjetId);
    }

    @Override
    public List<Structure> getStructuresByAbonnementId(String abonnementId) {
        if (abonnementId == null || abonnementId.isBlank()) return List.of();
        // Soft-deleted structures are filtered out in memory after the repository call.
        return structureRepository.findByAbonnementId(abonnementId).stream()
                .filter(s -> s.getDeleteAt() == null)
                .toList();
    }

    @Override
    @Transactional
    public Structure createStructure(Structure structure) {
        if (structure == null) throw new IllegalArgumentException("La structure est requise");
        requireName(structure);
        String id = structure.getId();
        // A supplied id must be a UUID that is not used yet. A blank id goes to the else branch
        // and is reset to null.
        if (id != null && !id.isBlank()) {
            // Le trigger de version convertit l'id de la structure en UUID.
            if (!isUuid(id)) throw new IllegalArgumentException("L'identifiant de la structure doit être un UUID: " + id);
            if (structureRepository.existsById(id)) {
                throw new IllegalArgumentException("Une structure avec cet identifiant existe déjà: " + id);
            }
        } else {
            structure.setId(null); // généré par @PrePersist
        }
        // The name is stored trimmed, and a null VAT and a null invoice counter default to 0. A
        // new structure always starts active, whatever deleteAt was sent.
        structure.setName(structure.getName().trim());
        if (structure.getTva() == null) structure.setTva(0.0);
        if (structure.getFactureCounter() == null) structure.setFactureCounter(0);
        structure.setDeleteAt(null);
        return structureRepository.save(structure);
    }

    @Override
    @Transactional
    public Structure updateStructure(Structure structure) {
        // An update needs an id. requireName runs before the lookup, so an update without a name
        // fails even for a known structure.
        if (structure == null || structure.getId() == null || structure.getId().isBlank()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        requireName(structure);
        Optional<Structure> existing = structureRepository.findById(structure.getId());
        // An unknown id is refused only when it is not a UUID. An unknown UUID goes on to save,
        // which then inserts a new row.
        if (existing.isEmpty() && !isUuid(structure.getId())) {
            throw new IllegalArgumentException("L'identifiant de la structure doit être un UUID: " + structure.getId());
        }
        // Champs absents de la requête : on garde ceux de la ligne enregistrée.
        existing.ifPresent(old -> {
            // Only these six fields fall back to the stored values when null. Every other field,
            // including nulls, is saved exactly as the caller sent it.
            if (structure.getCreateAt() == null) structure.setCreateAt(old.getCreateAt());
            if (structure.getApiObjetId() == null) structure.setApiObjetId(old.getApiObjetId());
            if (structure.getAbonnementId() == null) structure.setAbonnementId(old.getAbonnementId());
            if (structure.getFactureCounter() == null) structure.setFactureCounter(old.getFactureCounter());
            if (structure.getDernierRegressementStockAt() == null) {
                structure.setDernierRegressementStockAt(old.getDernierRegressementStockAt());
            }
            if (structure.getSuiteDataVersion() == null) structure.setSuiteDataVersion(old.getSuiteDataVersion());
        });
        return structureRepository.save(structure);
    }

    @Override
    @Transactional
    public Structure updateTvaAndRecomputeMargins(String structureId, Double tva) {
        // VAT is a percentage from 0 to 100 inclusive, and the structure must exist and not be
        // soft-deleted.
        if (tva == null) throw new IllegalArgumentException("La TVA est requise");
        if (tva < 0 || tva > 100) throw new IllegalArgumentException("La TVA doit être comprise entre 0 et 100");
        Structure structure = getStructureById(structureId)
                .filter(s -> s.getDeleteAt() == null)
                .orElseThrow(() -> new IllegalArgumentException("Structure introuvable: " + structureId));

        // A stored null VAT counts as 0. Products are touched only when the rate really changes,
        // as compared with Double.compare.
        double oldTva = structure.getTva() != null ? structure.getTva() : 0.0;
        if (Double.compare(oldTva, tva) != 0) {
            // Le prix de vente TTC de chaque produit reste le même : seule la marge absorbe la TVA.
            List<Equipement> changed = new ArrayList<>();
            for (Equipement e : equipementRepository.findByStructureIdAndDeleteAtIsNull(structureId)) {
                // Products without a positive cost price are skipped and keep their margin.
                if (e.getPrix() == null || e.getPrix() <= 0) continue;
                // The current tax-inclusive price is the custom price when it is positive;
                // otherwise it is rebuilt from cost, margin and the old VAT. The margin is then
                // solved from that price and the new VAT. For example, a product with costumPrix
                // 1200 keeps 1200 as its price and only its margin changes.
                double ttc = e.getCostumPrix() != null && e.getCostumPrix() > 0
                        ? e.getCostumPrix()
                        : pricingFormulaService.computeSalePriceTtc(e.getPrix(), e.getMargeProduit(), oldTva);
                e.setMargeProduit(pricingFormulaService.computeMarginPercent(e.getPrix(), ttc, tva));
                changed.add(e);
            }
            // The changed products are saved in one batch, in the same transaction as the new VAT,
            // so both roll back together.
            equipementRepository.saveAll(changed);
        }
        structure.setTva(tva);
        return structureRepository.save(structure);
    }

    @Override
    @Transactional
    public void updateDernierRegressementStockAt(String structureId, OffsetDateTime date) {
        // Unlike the VAT update, this also works on soft-deleted structures.
        Structure structure = getStructureById(structureId)
                .orElseThrow(() -> new IllegalArgumentException("Structure introuvable: " + structureId));
        structure.setDernierRegressementStockAt(date);
        // Flush : les appelants vident le contexte de persistance juste après.
        structureRepository.saveAndFlush(structure);
    }

    @Override
    @Transactional
    public void deleteStructure(String id) {
        Structure structure = getStructureById(id)
                .orElseThrow(() -> new IllegalArgumentException("Structure introuvable: " + id));
        // Deleting twice keeps the first deletion time; a missing id throws.
        if (structure.getDeleteAt() == null) {
            structure.setDeleteAt(OffsetDateTime.now());
            structureRepository.save(structure);
        }
    }

    @Override
    public Page<Structure> findAllStructures(String apiObjetId, String currentStructureId, Pageable pageable, String filter) {
        // currentStructureId is not passed on, so the current structure can appear in this
        // listing.
        return search(apiObjetId, null, null, null, filter, pageable);
    }

    @Override
    public Page<Structure> findAllStructuresLiason(String apiObjetId, String currentStructureId,
            List<String> linkedStructureIds, Pageable pageable, String filter) {
        // Leaves out the current structure and every id in linkedStructureIds. A null or empty
        // list excludes nothing more.
        return search(apiObjetId, currentStructureId, null, linkedStructureIds, filter, pageable);
    }

    @Override
    public Page<Structure> findAllStructuresTransfer(String apiObjetId, String currentStructureId, Pageable pageable, String filter) {
        // These are the destination ids of the current structure's active links, without
        // duplicates. Only these ids can appear in the result, and an empty list gives an empty
        // page through search.
        List<String> linkedIds = structureAssocierRepository.findByStructureSourceId(currentStructureId).stream()
                .filter(l -> l.getDeleteAt() == null)
                .map(StructureAssocier::getStructureDestinationId)
                .distinct()
                .toList();
        return search(apiObjetId, currentStructureId, linkedIds, null, filter, pageable);
    }

    @Override
    public List<Structure> getAllMyStructuresMongo(String userId) {
        Optional<UserAccount> user = userAccountRepository.findByIdAndDeleteAtIsNull(userId);
        if (user.isEmpty()) return List.of();
        // The LinkedHashSet drops duplicates and keeps insertion order, with structureListIds
        // first and the main structureId last.
        Set<String> ids = new LinkedHashSet<>();
        if (user.get().getStructureListIds() != null) ids.addAll(user.get().getStructureListIds());
        if (user.get().getStructureId() != null) ids.add(user.get().getStructureId());
        return findActiveByIds(ids);
    }

    @Override
    public List<Structure> getAllStructuresByUserId(String userId) {
        return findActiveByIds(roleStructureIds(userId));
    }

    @Override
    public Page<Structure> getAllStructuresNoByUserId(String userId, Pageable pageable) {
        Optional<UserAccount> user = userAccountRepository.findByIdAndDeleteAtIsNull(userId);
        if (user.isEmpty() || user.get().getApiObjetId() == null) return Page.empty(pageable);
        // The excluded set joins role-linked, listed and main structure ids. Null is removed
        // because a null inside a SQL NOT IN list makes it match no row.
        Set<String> associated = new LinkedHashSet<>(roleStructureIds(userId));
        if (user.get().getStructureListIds() != null) associated.addAll(user.get().getStructureListIds());
        if (user.get().getStructureId() != null) associated.add(user.get().getStructureId());
        associated.remove(null);
        // When there is nothing to exclude, the call goes to the overload that takes only the
        // account, with no id list.
        return associated.isEmpty()
                ? structureRepository.findByIdNotInAndDeleteAtIsNullAndApiObjetId(user.get().getApiObjetId(), pageable)
                : structureRepository.findByIdNotInAndDeleteAtIsNullAndApiObjetId(
                        new ArrayList<>(associated), user.get().getApiObjetId(), pageable);
    }

    /**
     * Collects structure ids from the user's non-deleted role links, skipping nulls and keeping
     * repository order.
     */
    private Set<String> roleStructureIds(String userId) {
        Set<String> ids = new LinkedHashSet<>();
        for (RoleIdStructureId link : roleIdStructureIdRepository.findByUserAccountIdAndDeleteAtIsNull(userId)) {
            if (link.getStructureId() != null) ids.add(link.getStructureId());
        }
        return ids;
    }

    private List<Structure> findActiveByIds(Collection<String> ids) {
        // Null, blank and duplicate ids are dropped; an empty list skips the query and returns an
        // empty list.
        List<String> list = ids.stream().filter(id -> id != null && !id.isBlank()).distinct().toList();
        return list.isEmpty() ? List.of() : structureRepository.findByIdInAndDeleteAtIsNull(list);
    }

    /**
     * Structures actives de apiObjetId, sans excludedId, limitées à onlyIds (si non null) et hors
     * exceptIds, dont le nom, la ville, l'email ou le téléphone contient filter.
     */
    private Page<Structure> search(String apiObjetId, String excludedId, Collection<String> onlyIds,
            Collection<String> exceptIds, String filter, Pageable pageable) {
        // An empty onlyIds means no structure can match, so the query is skipped; a null onlyIds
        // means no restriction.
        if (onlyIds != null && onlyIds.isEmpty()) return Page.empty(pageable);
        Specification<Structure> spec = (root, query, cb) -> {
            List<Predicate> p = new ArrayList<>();
            p.add(cb.equal(root.get("apiObjetId"), apiObjetId));
            p.add(cb.isNull(root.get("deleteAt")));
            if (excludedId != null) p.add(cb.notEqual(root.get("id"), excludedId));
            if (onlyIds != null) p.add(root.get("id").in(onlyIds));
            // An empty exceptIds adds no predicate, so no empty NOT IN list is built.
            if (exceptIds != null && !exceptIds.isEmpty()) p.add(cb.not(root.get("id").in(exceptIds)));
            if (filter != null && !filter.isBlank()) {
                // The filter is trimmed and lower-cased, then matched anywhere in the lower-cased
                // name, city, email or phone; " Paris " becomes %paris%. A % or _ typed in the
                // filter keeps its LIKE meaning.
                String like = "%" + filter.trim().toLowerCase() + "%";
                p.add(cb.or(
                        cb.like(cb.lower(root.get("name")), like),
                        cb.like(cb.lower(root.get("ville")), like),
                        cb.like(cb.lower(root.get("email")), like),
                        cb.like(cb.lower(root.get("phone")), like)));
            }
            // All predicates are joined with AND; paging and sorting come from pageable.
            return cb.and(p.toArray(new Predicate[0]));
        };
        return structureRepository.findAll(spec, pageable);
    }

    private static void requireName(Structure structure) {
        if (structure.getName() == null || structure.getName().isBlank()) {
            throw new IllegalArgumentException("Le nom de la structure est requis");
        }
    }

    /**
     * Matches the whole value against UUID_PATTERN; value must be non-null.
     */
    private static boolean isUuid(String value) {
        return UUID_PATTERN.matcher(value).matches();
    }
}
