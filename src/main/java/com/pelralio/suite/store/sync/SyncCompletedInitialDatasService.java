/*
 * Merges a client's initial data into the server database and then sends back the server's view of
 * one subscription. syncAndReturn first resolves the subscription, which fails before any write if
 * it is unknown. It then passes the structure, role, account and link lists, in that order,
 * through the generic upsertAll. Each list has its own hook that adjusts a row just before it is
 * saved. Every row is written in its own transaction from the shared TransactionTemplate, and
 * loadServerData then reads the result back in one further transaction.
 */
package com.pelralio.suite.store.sync;

import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.CompletedInitialDatas;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.repositories.AbonnementRepository;
import com.pelralio.suite.store.repositories.AccessRoleRepository;
import com.pelralio.suite.store.repositories.RoleIdStructureIdRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;

import jakarta.persistence.EntityNotFoundException;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Fusion des données initiales (comptes, structures, rôles, liaisons) d'un desktop avec celles du
 * serveur : chaque ligne envoyée est insérée ou mise à jour par id, sauf si la ligne serveur est plus
 * récente ou appartient à un autre abonnement ; renvoie ensuite les données serveur de l'abonnement.
 */
@Slf4j
@Service
public class SyncCompletedInitialDatasService {

    private final AbonnementRepository abonnementRepository;
    private final StructureRepository structureRepository;
    private final UserAccountRepository userAccountRepository;
    private final AccessRoleRepository accessRoleRepository;
    private final RoleIdStructureIdRepository roleIdStructureIdRepository;
    /**
     * Built from the injected transaction manager in the constructor and shared by the per-row
     * writes in upsertAll and the read in loadServerData.
     */
    private final TransactionTemplate transactionTemplate;

    public SyncCompletedInitialDatasService(AbonnementRepository abonnementRepository,
            StructureRepository structureRepository,
            UserAccountRepository userAccountRepository,
            AccessRoleRepository accessRoleRepository,
            RoleIdStructureIdRepository roleIdStructureIdRepository,
            PlatformTransactionManager transactionManager) {
        this.abonnementRepository = abonnementRepository;
        this.structureRepository = structureRepository;
        this.userAccountRepository = userAccountRepository;
        this.accessRoleRepository = accessRoleRepository;
        this.roleIdStructureIdRepository = roleIdStructureIdRepository;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    /**
     * Fusionne localData dans la base serveur puis renvoie l'état serveur de l'abonnement apiObjetId.
     * L'abonnement lui-même n'est pas modifié (le serveur en est la référence).
     *
     * @throws EntityNotFoundException si le serveur ne connaît pas l'abonnement
     */
    public CompletedInitialDatas syncAndReturn(CompletedInitialDatas localData, String apiObjetId) {
        // This is resolved before anything is written, so an unknown apiObjetId throws without
        // changing any row.
        Abonnement abonnement = findAbonnement(apiObjetId);

        // With null localData nothing is merged, but the caller still receives the current server
        // data.
        if (localData != null) {
            int structures = upsertAll("structure", localData.getStructureList(), structureRepository,
                    Structure::getId, Structure::getApiObjetId, Structure::setApiObjetId, Structure::getUpdateAt,
                    apiObjetId,
                    (incoming, existing) -> {
                        // The incoming abonnementId is always replaced. An existing row keeps its
                        // server value, and a new row is attached to the resolved subscription, so
                        // a client cannot move a structure to another subscription.
                        incoming.setAbonnementId(existing != null ? existing.getAbonnementId() : abonnement.getId());
                    });
            // Roles need no adjustment before saving, so the hook does nothing.
            int roles = upsertAll("access_role", localData.getAccessRoleList(), accessRoleRepository,
                    AccessRole::getId, AccessRole::getApiObjetId, AccessRole::setApiObjetId, AccessRole::getUpdateAt,
                    apiObjetId, (incoming, existing) -> { });
            int users = upsertAll("user_account", localData.getUserAccountList(), userAccountRepository,
                    UserAccount::getId, UserAccount::getApiObjetId, UserAccount::setApiObjetId, UserAccount::getUpdateAt,
                    apiObjetId,
                    (incoming, existing) -> {
                        // Un mot de passe absent du JSON ne doit pas effacer celui du serveur.
                        if (existing != null && (incoming.getPassword() == null || incoming.getPassword().isBlank())) {
                            // This applies only when the server already has the row; a new account
                            // is saved with whatever password it carries.
                            incoming.setPassword(existing.getPassword());
                        }
                    });
            int links = upsertAll("role_id_structure_id", localData.getRoleIdStructureIdList(), roleIdStructureIdRepository,
                    RoleIdStructureId::getId, RoleIdStructureId::getApiObjetId, RoleIdStructureId::setApiObjetId,
                    RoleIdStructureId::getUpdateAt, apiObjetId, (incoming, existing) -> { });
            // The counts include only rows actually saved; rows skipped for a missing id, another
            // owner, an older timestamp or an error are not counted.
            log.info("Merge données initiales {} : {} structures, {} rôles, {} comptes, {} liaisons",
                    apiObjetId, structures, roles, users, links);
        }

        // The returned data comes from the database, so it includes server rows the client never
        // sent and the server versions of skipped rows.
        return loadServerData(abonnement);
    }

    private Abonnement findAbonnement(String apiObjetId) {
        // Rows arrive newest first by updateAt, then by createAt.
        List<Abonnement> abonnements = abonnementRepository.findAllByApiObjetIdOrderByUpdateAtDescCreateAtDesc(apiObjetId);
        if (abonnements.isEmpty()) {
            throw new EntityNotFoundException("Abonnement introuvable: " + apiObjetId);
        }
        // The newest row that is not deleted wins. If every row is deleted, the newest one is
        // still returned rather than failing. For example, [deleted X, active Y, active Z] gives
        // Y.
        return abonnements.stream()
                .filter(a -> a.getDeleteAt() == null)
                .findFirst()
                .orElse(abonnements.getFirst());
    }

    /** Même contenu que CompletedInitialDatasService.getCompletedInitialDatasByApiObjetId (lignes supprimées comprises). */
    private CompletedInitialDatas loadServerData(Abonnement abonnement) {
        // All reads run in one transaction so lazy associations stay usable while the lists are
        // built.
        return transactionTemplate.execute(status -> {
            List<Structure> structureList = structureRepository.findByAbonnementId(abonnement.getId());
            List<UserAccount> userAccountList = new ArrayList<>();
            List<AccessRole> accessRoleList = new ArrayList<>();
            List<RoleIdStructureId> roleIdStructureIdList = new ArrayList<>();
            // Structures without an id are left out. Each remaining structure costs three queries,
            // so 5 structures make 15 queries.
            for (String structureId : structureList.stream().map(Structure::getId).filter(Objects::nonNull).toList()) {
                userAccountList.addAll(userAccountRepository.findByStructureId(structureId));
                accessRoleList.addAll(accessRoleRepository.findByStructureId(structureId));
                roleIdStructureIdList.addAll(roleIdStructureIdRepository.findByStructureId(structureId));
            }
            CompletedInitialDatas data = new CompletedInitialDatas();
            data.setAbonnement(abonnement);
            data.setStructureList(structureList);
            data.setUserAccountList(userAccountList);
            data.setAccessRoleList(accessRoleList);
            data.setRoleIdStructureIdList(roleIdStructureIdList);
            return data;
        });
    }

    /**
     * Upsert par id, une transaction par ligne (une ligne en erreur n'empêche pas les autres).
     * Une ligne est ignorée si elle n'a pas d'id, si elle (ou la ligne serveur) appartient à un autre
     * apiObjetId, ou si la ligne serveur a un updateAt plus récent. Une ligne enregistrée sans apiObjetId
     * reçoit apiObjetId avant prepare.
     *
     * @return le nombre de lignes enregistrées
     */
    private <T> int upsertAll(String label, List<T> rows, JpaRepository<T, String> repository,
            Function<T, String> idOf, Function<T, String> apiObjetIdOf, BiConsumer<T, String> setApiObjetId,
            Function<T, OffsetDateTime> updateAtOf, String apiObjetId, BiConsumer<T, T> prepare) {
        // Returns 0 without touching the repository when the list is null or empty.
        if (rows == null || rows.isEmpty()) {
            return 0;
        }
        int saved = 0;
        for (T incoming : rows) {
            // A null entry is treated like a row with no id and is skipped.
            String id = incoming != null ? idOf.apply(incoming) : null;
            if (id == null || id.isBlank()) {
                continue;
            }
            String incomingApi = apiObjetIdOf.apply(incoming);
            // Ownership of the incoming row is checked before a transaction is opened. A row with
            // no apiObjetId passes this check and is claimed later.
            if (incomingApi != null && !incomingApi.equals(apiObjetId)) {
                log.warn("Merge {} {} ignoré : apiObjetId {} différent de {}", label, id, incomingApi, apiObjetId);
                continue;
            }
            try {
                // One transaction per row, so a failure rolls back only that row and earlier saves
                // stay committed.
                Boolean ok = transactionTemplate.execute(status -> {
                    Optional<T> existingOpt = repository.findById(id);
                    T existing = existingOpt.orElse(null);
                    if (existing != null) {
                        String serverApi = apiObjetIdOf.apply(existing);
                        // A server row owned by another subscription is never overwritten, even if
                        // the incoming row claims this one.
                        if (serverApi != null && !serverApi.equals(apiObjetId)) {
                            log.warn("Merge {} {} ignoré : appartient à un autre abonnement", label, id);
                            return false;
                        }
                        OffsetDateTime serverAt = updateAtOf.apply(existing);
                        OffsetDateTime incomingAt = updateAtOf.apply(incoming);
                        // The client loses only if the server has a timestamp and the incoming row
                        // has none, or the server's is strictly later. Server 10:00 against
                        // incoming 10:00 saves; incoming 09:59 is skipped; a server row with no
                        // timestamp is always overwritten.
                        if (serverAt != null && (incomingAt == null || serverAt.isAfter(incomingAt))) {
                            return false;
                        }
                    }
                    // The stamp is applied only after every check has passed, so skipped rows are
                    // left unmodified.
                    if (incomingApi == null) {
                        setApiObjetId.accept(incoming, apiObjetId);
                    }
                    // The hook runs after stamping and before save, with existing set to null for
                    // a new row.
                    prepare.accept(incoming, existing);
                    repository.save(incoming);
                    return true;
                });
                // Boolean.TRUE.equals also treats a null result from execute as not saved.
                if (Boolean.TRUE.equals(ok)) {
                    saved++;
                }
            } catch (Exception e) {
                // The error is logged and the loop moves on to the next row; the template has
                // already rolled back this row's transaction.
                log.warn("Merge {} {} échoué : {}", label, id, e.getMessage());
            }
        }
        return saved;
    }
}
