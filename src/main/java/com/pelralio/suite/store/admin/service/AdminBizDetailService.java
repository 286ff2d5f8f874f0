/*
 * Builds detail views for the admin screens: one for a subscription (abonnement), one for a
 * structure and one for a user account, plus a flat usage-stats snapshot of a subscription. Each
 * loader fetches its root record by id and keeps it only while its deleteAt is null, otherwise
 * throwing EntityNotFoundException. It then resolves related records through the other
 * repositories, leaving an optional link empty when its id is null, blank or points to a
 * soft-deleted row. loadAbonnementUsageStats takes the same Optional that loadStructureDetail
 * returns, so a caller can chain the two without checking for a subscription first.
 */
package com.pelralio.suite.store.admin.service;

import com.pelralio.suite.store.admin.dto.AdminAbonnementUsageStats;
import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.repositories.AbonnementRepository;
import com.pelralio.suite.store.repositories.AccessRoleRepository;
import com.pelralio.suite.store.repositories.PaymentHistoryRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class AdminBizDetailService {

    /**
     * Caps the payment history at the newest 30 entries, taken as the first page of that size with
     * creation dates in descending order.
     */
    private static final int PAYMENT_HISTORY_LIMIT = 30;

    private final AbonnementRepository abonnementRepository;
    private final StructureRepository structureRepository;
    private final UserAccountRepository userAccountRepository;
    private final AccessRoleRepository accessRoleRepository;
    private final PaymentHistoryRepository paymentHistoryRepository;

    public AdminBizDetailService(
            AbonnementRepository abonnementRepository,
            StructureRepository structureRepository,
            UserAccountRepository userAccountRepository,
            AccessRoleRepository accessRoleRepository,
            PaymentHistoryRepository paymentHistoryRepository
    ) {
        this.abonnementRepository = abonnementRepository;
        this.structureRepository = structureRepository;
        this.userAccountRepository = userAccountRepository;
        this.accessRoleRepository = accessRoleRepository;
        this.paymentHistoryRepository = paymentHistoryRepository;
    }

    /**
     * Result of loadAbonnementDetail: structures are the non-deleted ones sorted by name, and
     * payments are the capped newest-first history.
     */
    public record AbonnementDetailView(
            Abonnement abonnement,
            List<Structure> structures,
            List<PaymentHistory> paymentHistory
    ) {}

    /**
     * abonnement is empty when the structure has no subscription id, or when that subscription is
     * missing or soft-deleted.
     */
    public record StructureDetailView(
            Structure structure,
            Optional<Abonnement> abonnement,
            List<UserAccount> users,
            List<AccessRole> roles
    ) {}

    /**
     * primaryStructure and accessRole are empty on a null, blank, missing or soft-deleted link,
     * and linkedStructures follows the order of the user's structure id list.
     */
    public record AccountDetailView(
            UserAccount user,
            Optional<Structure> primaryStructure,
            Optional<AccessRole> accessRole,
            List<Structure> linkedStructures
    ) {}

    public AbonnementDetailView loadAbonnementDetail(String abonnementId) {
        Abonnement abonnement = abonnementRepository.findById(abonnementId)
                .filter(a -> a.getDeleteAt() == null)
                .orElseThrow(() -> new EntityNotFoundException("Abonnement introuvable"));
        // Null names sort after all others and the comparison ignores case, so 'alpha', 'Beta' and
        // a null name come out in that order.
        List<Structure> structures = structureRepository.findByAbonnementId(abonnementId).stream()
                .filter(s -> s.getDeleteAt() == null)
                .sorted(Comparator.comparing(Structure::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)))
                .toList();
        List<PaymentHistory> payments = paymentHistoryRepository
                .findByAbonnementIdOrderByCreateAtDesc(abonnementId, PageRequest.of(0, PAYMENT_HISTORY_LIMIT))
                .getContent();
        return new AbonnementDetailView(abonnement, structures, payments);
    }

    public StructureDetailView loadStructureDetail(String structureId) {
        Structure structure = structureRepository.findById(structureId)
                .filter(s -> s.getDeleteAt() == null)
                .orElseThrow(() -> new EntityNotFoundException("Structure introuvable"));
        Optional<Abonnement> abonnement = Optional.empty();
        // A blank id is treated like null, so no lookup is made for an empty reference.
        if (structure.getAbonnementId() != null && !structure.getAbonnementId().isBlank()) {
            abonnement = abonnementRepository.findById(structure.getAbonnementId())
                    .filter(a -> a.getDeleteAt() == null);
        }
        // Comptes actifs rattachés à l'objet API de la structure, du plus ancien au plus récent.
        List<UserAccount> users = userAccountRepository.findActiveByApiObjetIdOrderByCreateAtAsc(structure.getApiObjetId());
        // Roles are sorted the same way as structures: case-insensitive by role name, with nulls
        // last.
        List<AccessRole> roles = accessRoleRepository.findByStructureId(structureId).stream()
                .filter(r -> r.getDeleteAt() == null)
                .sorted(Comparator.comparing(AccessRole::getRoleName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)))
                .toList();
        return new StructureDetailView(structure, abonnement, users, roles);
    }

    // Compteurs d'utilisation/quotas de l'abonnement : lecture plate des compteurs persistés,
    // seul l'indicateur d'expiration est calculé.
    public Optional<AdminAbonnementUsageStats> loadAbonnementUsageStats(Optional<Abonnement> abonnement) {
        // An absent subscription gives absent stats rather than an exception.
        if (abonnement.isEmpty()) {
            return Optional.empty();
        }
        Abonnement a = abonnement.get();
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        // The subscription counts as expired only when expireAt is strictly before the current UTC
        // instant; a null expireAt never counts as expired.
        boolean expired = a.getExpireAt() != null && a.getExpireAt().isBefore(now);
        // Every other argument is copied straight from the entity, each usage count placed beside
        // its free-mode limit.
        return Optional.of(new AdminAbonnementUsageStats(
                a.getId(),
                a.getSubscriptionMode(),
                a.getExpireAt(),
                expired,
                a.getNbrUser(),
                a.getFreeModeMaxUser(),
                a.getNbrFacture(),
                a.getFreeModeMaxFacture(),
                a.getFactureAmountThisMonth(),
                a.getFreeModeMaxFactureAmountPeerMonth(),
                a.getCurrency(),
                a.getNbrShop(),
                a.getMaxStructure(),
                a.getNbrInventaireThisMonth(),
                a.getFreeModeMaxInventairePeerMonth(),
                a.getNbrRapportThisMonth(),
                a.getFreeModeMaxRapportPeerMonth()
        ));
    }

    public AccountDetailView loadAccountDetail(String userId) {
        UserAccount user = userAccountRepository.findByIdAndDeleteAtIsNull(userId)
                .orElseThrow(() -> new EntityNotFoundException("Compte introuvable"));
        Optional<Structure> primaryStructure = Optional.empty();
        if (user.getStructureId() != null && !user.getStructureId().isBlank()) {
            primaryStructure = structureRepository.findById(user.getStructureId())
                    .filter(s -> s.getDeleteAt() == null);
        }
        Optional<AccessRole> accessRole = Optional.empty();
        if (user.getRoleId() != null && !user.getRoleId().isBlank()) {
            accessRole = accessRoleRepository.findById(user.getRoleId())
                    .filter(r -> r.getDeleteAt() == null);
        }
        List<String> extraIds = user.getStructureListIds();
        // Stays an empty immutable list when the user has no extra structure ids.
        List<Structure> linkedStructures = List.of();
        if (extraIds != null && !extraIds.isEmpty()) {
            // The lookup gets a copy of the id list and returns only live structures, in whatever
            // order it likes. Keying them by id, and keeping the first on a duplicate key, lets
            // the next step restore the user's own order.
            Map<String, Structure> byId = structureRepository
                    .findByIdInAndDeleteAtIsNull(new ArrayList<>(extraIds)).stream()
                    .collect(Collectors.toMap(Structure::getId, s -> s, (a, b) -> a, LinkedHashMap::new));
            // Ids with no live structure map to null and are dropped, and an id listed twice
            // yields its structure twice. For example, ids [B, X, A] with X deleted give [B, A].
            linkedStructures = extraIds.stream()
                    .map(byId::get)
                    .filter(Objects::nonNull)
                    .toList();
        }
        return new AccountDetailView(user, primaryStructure, accessRole, linkedStructures);
    }
}
