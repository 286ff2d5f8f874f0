/*
 * Manages user accounts for a structure-based store. It creates, updates, soft-deletes and
 * restores users, hashes passwords with BCrypt, and tracks which structures, roles and departments
 * each user belongs to. Membership is stored in separate role/structure association rows and
 * department rows, which the methods create, replace or soft-delete next to the user row. The user
 * row also carries a current structure, a current role and a list of structure ids. Listing by
 * structure collects member ids from the association rows, filters users with a JPA specification
 * built on them, and then attaches each user's live roles to the returned page. Three
 * collaborators are optional: changing the current structure and changing a password use the sync
 * context, the sync service or the remote API only when these beans are present.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.ChangePasswordRequest;
import com.pelralio.suite.store.dto.CreateUserAccountRequest;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.DepartementStructureid;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.repositories.AccessRoleRepository;
import com.pelralio.suite.store.repositories.DepartementStructureidRepository;
import com.pelralio.suite.store.repositories.RoleIdStructureIdRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.repositories.SyncLocalContextRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.RemoteApiProxyService;
import com.pelralio.suite.store.services.UserAccountService;
import com.pelralio.suite.store.sync.local.SyncLocalContext;
import com.pelralio.suite.store.sync.local.SyncLocalService;

import jakarta.persistence.EntityNotFoundException;
import jakarta.persistence.criteria.Predicate;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class UserAccountServiceImpl implements UserAccountService {

    private static final Logger log = LoggerFactory.getLogger(UserAccountServiceImpl.class);

    @Autowired
    private UserAccountRepository userAccountRepository;

    @Autowired
    private RoleIdStructureIdRepository roleIdStructureIdRepository;

    @Autowired
    private StructureRepository structureRepository;

    @Autowired
    private AccessRoleRepository accessRoleRepository;

    @Autowired
    private DepartementStructureidRepository departementStructureidRepository;

    /**
     * Stays null when no such bean exists; only changeCurrentStructure reads it, and it checks for
     * null first.
     */
    @Autowired(required = false)
    private SyncLocalContextRepository syncLocalContextRepository;

    /**
     * Read only by changePassword, and only when it is non-null and reports itself enabled.
     */
    @Autowired(required = false)
    private RemoteApiProxyService remoteApiProxyService;

    /**
     * Null when absent; changeCurrentStructure skips the initial data sync in that case.
     */
    @Autowired(required = false)
    private SyncLocalService syncLocalService;

    /**
     * One encoder is shared by createUserAccountCollaborateur and changePassword. BCrypt salts
     * each hash, so encoding the same password twice gives different strings, and a check must use
     * matches rather than string equality.
     */
    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    @Override
    public UserAccount createUserAccount(UserAccount userAccount) {
        userAccount.setCreateAt(OffsetDateTime.now());
        userAccount.setUpdateAt(OffsetDateTime.now());
        return userAccountRepository.save(userAccount);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public UserAccount createUserAccountCollaborateur(CreateUserAccountRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("Les informations de l'utilisateur sont requises");
        }

        // Validation des champs obligatoires
        if (request.getFirstName() == null || request.getFirstName().trim().isEmpty()) {
            throw new IllegalArgumentException("Le prénom est requis");
        }
        if (request.getLastName() == null || request.getLastName().trim().isEmpty()) {
            throw new IllegalArgumentException("Le nom est requis");
        }

        if (request.getPhone() == null || request.getPhone().trim().isEmpty()) {
            throw new IllegalArgumentException("Le numéro de téléphone est requis");
        }
        if (request.getPassword() == null || request.getPassword().trim().isEmpty()) {
            throw new IllegalArgumentException("Le mot de passe est requis");
        }
        if (request.getStructureId() == null || request.getStructureId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        // Vérifier si l'utilisateur existe déjà
        if (userAccountRepository.existsByPhone(request.getPhone())) {
            throw new IllegalArgumentException("Un utilisateur avec ce numéro de téléphone existe déjà");
        }

        // Créer l'UserAccount
        UserAccount userAccount = new UserAccount();
        userAccount.setFirstName(request.getFirstName());
        userAccount.setLastName(request.getLastName());
        userAccount.setPhone(request.getPhone());
        userAccount.setRole(request.getRole());
        userAccount.setRoleId(request.getRoleId());
        userAccount.setProfileImage(request.getUrlImage());
        userAccount.setStructureId(request.getStructureId());
        userAccount.setApiObjetId(request.getApiObjetId());

        // A new account starts with all four account-status flags set to true.
        userAccount.setAccountNonExpired(true);
        userAccount.setCredentialsNonExpired(true);
        userAccount.setEnabled(true);
        userAccount.setAccountNonLocked(true);
        userAccount.setCreateAt(OffsetDateTime.now());
        userAccount.setUpdateAt(OffsetDateTime.now());
        userAccount.setLastConnectedAt(OffsetDateTime.now());

        // Encoder le mot de passe
        userAccount.setPassword(passwordEncoder.encode(request.getPassword()));

        // Générer une couleur de profil à partir du prénom
        userAccount.setColor(generateColorFromName(request.getFirstName()));

        // The user is saved first so that its generated id exists before the department rows
        // reference it.
        UserAccount createdUserAccount = userAccountRepository.save(userAccount);

        // Passing true lets the single departementId/departementName fields stand in when the list
        // yields no usable entry.
        syncUserDepartments(
                createdUserAccount.getId(),
                createdUserAccount.getApiObjetId(),
                createdUserAccount.getStructureId(),
                request.getStructureDepartementListIds(),
                request.getDepartementId(),
                request.getDepartementName(),
                true
        );

        return createdUserAccount;
    }

    @Override
    public UserAccount updateUserAccount(UserAccount userAccount) {
        if (userAccount == null || userAccount.getId() == null || userAccount.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        // Vérifier que l'utilisateur existe
        UserAccount existingUser = userAccountRepository.findById(userAccount.getId())
                .orElseThrow(() -> new EntityNotFoundException("Utilisateur introuvable avec l'identifiant: " + userAccount.getId()));

        // Conserver le mot de passe et la date de création existants
        userAccount.setPassword(existingUser.getPassword());
        userAccount.setCreateAt(existingUser.getCreateAt());
        userAccount.setUpdateAt(OffsetDateTime.now());

        UserAccount updatedUserAccount = userAccountRepository.save(userAccount);

        // A null list leaves the department rows untouched. An empty list deletes all of them,
        // because the fallback is off here.
        if (userAccount.getStructureDepartementListIds() != null) {
            syncUserDepartments(
                    updatedUserAccount.getId(),
                    updatedUserAccount.getApiObjetId(),
                    updatedUserAccount.getStructureId(),
                    userAccount.getStructureDepartementListIds(),
                    null,
                    null,
                    false
            );
        }

        return updatedUserAccount;
    }

    @Override
    public void deleteUserAccount(String id) {
        // Suppression logique (mutualisée avec softDeleteUser) :
        // l'utilisateur est conservé en base et désactivé.
        softDeleteUser(id);
    }

    @Override
    public Optional<UserAccount> getUserAccountById(String id) {
        return userAccountRepository.findById(id);
    }

    @Override
    public Optional<UserAccount> getUserAccountByPhone(String phone) {
        return userAccountRepository.findByPhone(phone);
    }

    @Override
    public Optional<UserAccount> getUserAccountByEmail(String email) {
        return userAccountRepository.findByEmail(email);
    }

    @Override
    public List<UserAccount> getAllUserAccounts() {
        return userAccountRepository.findAll();
    }

    @Override
    public List<UserAccount> findAllByApiObjetId(String apiObjetId) {
        return userAccountRepository.findAllByApiObjetId(apiObjetId);
    }

    @Override
    public Page<UserAccount> getUserAccountsByStructureId(String structureId, Pageable pageable) {
        return userAccountRepository.findByStructureId(structureId, pageable);
    }

    @Override
    public boolean existsByPhone(String phone) {
        return userAccountRepository.existsByPhone(phone);
    }

    @Override
    public boolean existsByEmail(String email) {
        return userAccountRepository.existsByEmail(email);
    }

    @Override
    public UserAccount associateUserToStructure(String userId, String structureId, String roleId, boolean changer) {
        // Trouve l'utilisateur et la structure
        UserAccount userAccount = userAccountRepository.findById(userId)
                .orElseThrow(() -> new RuntimeException("UserAccount not found"));

        Structure structure = structureRepository.findById(structureId)
                .orElseThrow(() -> new RuntimeException("Structure not found"));

        // Crée et sauvegarde l'association users <-> roles
        AccessRole accessRole = accessRoleRepository.findById(roleId)
                .orElseThrow(() -> new RuntimeException("AccessRole not found"));

        // These rows may include soft-deleted ones, which is why the kept row's deleteAt is
        // checked below.
        java.util.List<RoleIdStructureId> existingAssociations = roleIdStructureIdRepository.findByUserAccountIdAndStructureId(userId, structureId);
        java.util.Optional<RoleIdStructureId> existingWithSameRole = existingAssociations.stream()
                .filter(association -> roleId.equals(association.getRoleId()))
                .findFirst();

        if (existingAssociations.isEmpty()) {
            RoleIdStructureId roleIdStructureId = new RoleIdStructureId();
            roleIdStructureId.setApiObjetId(userAccount.getApiObjetId());
            roleIdStructureId.setUserAccountId(userAccount.getId());
            roleIdStructureId.setRoleId(accessRole.getId());
            roleIdStructureId.setStructureId(structure.getId());
            roleIdStructureId.setRoleName(accessRole.getRoleName());
            roleIdStructureId.setStructureName(structure.getName());
            roleIdStructureId.setCreateAt(OffsetDateTime.now());
            roleIdStructureId.setUpdateAt(OffsetDateTime.now());
            roleIdStructureIdRepository.save(roleIdStructureId);
        } else {
            // Example: rows A (role r1) and B (role r2). Asking for r2 keeps B and leaves it
            // unsaved if it is live. Asking for r3 keeps A, switches it to r3 and revives it. In
            // both cases the other row is soft-deleted.
            RoleIdStructureId associationToKeep = existingWithSameRole
                    .orElseGet(existingAssociations::getFirst);

            // Saves only when the role changes or the row was soft-deleted, so a matching live row
            // keeps its updateAt.
            if (!roleId.equals(associationToKeep.getRoleId()) || associationToKeep.getDeleteAt() != null) {
                associationToKeep.setRoleId(accessRole.getId());
                associationToKeep.setRoleName(accessRole.getRoleName());
                associationToKeep.setDeleteAt(null);
                associationToKeep.setUpdateAt(OffsetDateTime.now());
                roleIdStructureIdRepository.save(associationToKeep);
            }

            java.util.List<RoleIdStructureId> associationsToDelete = new java.util.ArrayList<>();
            for (RoleIdStructureId association : existingAssociations) {
                // Rows are told apart by their id.
                if (!association.getId().equals(associationToKeep.getId())) {
                    associationsToDelete.add(association);
                }
            }

            if (!associationsToDelete.isEmpty()) {
                // All rows soft-deleted in one call share a single timestamp. A row that was
                // already soft-deleted gets its deleteAt moved to this time.
                OffsetDateTime now = OffsetDateTime.now();
                for (RoleIdStructureId association : associationsToDelete) {
                    // Soft delete : deleteAt non nul.
                    association.setDeleteAt(now);
                    association.setUpdateAt(now);
                }
                roleIdStructureIdRepository.saveAll(associationsToDelete);
            }
        }

        // Met à jour la structure courante si nécessaire
        if (changer) {
            userAccount.setStructureId(structureId);
            userAccount.setRoleId(roleId);
        }
        
        // Met à jour la liste des structures
        if (userAccount.getStructureListIds() == null) {
            userAccount.setStructureListIds(new java.util.ArrayList<>());
        }
        if (!userAccount.getStructureListIds().contains(structureId)) {
            userAccount.getStructureListIds().add(structureId);
        }

        return userAccountRepository.save(userAccount);
    }

    @Override
    public UserAccount associateUserToStructureByPhone(String phone, String structureId, String roleId, boolean changer) {
        // Trouve l'utilisateur par numéro de téléphone
        UserAccount userAccount = userAccountRepository.findByPhone(phone)
                .orElseThrow(() -> new RuntimeException("UserAccount not found with phone: " + phone));

        // Appelle associateUserToStructure avec l'ID trouvé
        return associateUserToStructure(userAccount.getId(), structureId, roleId, changer);
    }

    @Override
    @Transactional
    public UserAccount dissociateUserToStructure(String userId, String structureId) {
        // Trouve l'utilisateur
        UserAccount userAccount = userAccountRepository.findById(userId)
                .orElseThrow(() -> new RuntimeException("UserAccount not found"));

        // Supprime l'association de la table roleIdStructureId
        roleIdStructureIdRepository.deleteByUserAccountIdAndStructureId(userId, structureId);

        // Met à jour la liste des structures de l'utilisateur
        if (userAccount.getStructureListIds() != null) {
            userAccount.getStructureListIds().remove(structureId);
        }

        // Si c'était la structure courante, la réinitialiser
        if (structureId.equals(userAccount.getStructureId())) {
            userAccount.setStructureId(null);
            userAccount.setRoleId(null);
        }

        return userAccountRepository.save(userAccount);
    }

    @Override
    public UserAccount changeCurrentStructure(String userId, String structureId) {
        // Trouve l'utilisateur
        UserAccount userAccount = userAccountRepository.findById(userId)
                .orElseThrow(() -> new RuntimeException("UserAccount not found"));

        // Vérifie que la structure existe
        if (!structureRepository.existsById(structureId)) {
            throw new RuntimeException("Structure not found");
        }

        // Vérifie que l'utilisateur est associé à cette structure
        java.util.List<RoleIdStructureId> associations = roleIdStructureIdRepository
                .findByUserAccountIdAndStructureId(userId, structureId).stream()
                .filter(association -> association.getDeleteAt() == null)
                .toList();
        
        // Throws if no live association row exists for this structure. Soft-deleted rows are
        // ignored.
        if (associations.isEmpty()) {
            throw new RuntimeException("User is not associated with this structure");
        }

        // Récupère le premier rôle pour cette structure
        RoleIdStructureId firstAssociation = associations.get(0);
        
        // Met à jour la structure courante et le rôle
        userAccount.setStructureId(structureId);
        userAccount.setRoleId(firstAssociation.getRoleId());
        
        userAccountRepository.save(userAccount);

        // Synchronise le contexte de synchronisation locale si disponible
        if (syncLocalContextRepository != null) {
            Structure structure = structureRepository.findById(structureId)
                    .orElseThrow(() -> new RuntimeException("Structure not found"));
            // A single context row with id "CURRENT" is reused, or created if missing, so each
            // switch overwrites the previous user and structure.
            SyncLocalContext ctx = syncLocalContextRepository.findById("CURRENT").orElseGet(() -> {
                SyncLocalContext c = new SyncLocalContext();
                c.setId("CURRENT");
                return c;
            });
            ctx.setUserId(userAccount.getId());
            ctx.setAbonnementId(structure.getAbonnementId());
            // If structureId is not a UUID, the context keeps the structureId it already had, or
            // null for a newly created one.
            try {
                ctx.setStructureId(UUID.fromString(structureId));
            } catch (IllegalArgumentException ignored) {
                // ignoré si structureId n'est pas un UUID
            }
            ctx.setUpdatedAt(OffsetDateTime.now());
            syncLocalContextRepository.save(ctx);
        }

        // Synchronise les données initiales avec le central si disponible
        if (syncLocalService != null) {
            // The structure is loaded again for this step. Here a missing structure raises
            // EntityNotFoundException instead of RuntimeException.
            Structure structure = structureRepository.findById(structureId)
                    .orElseThrow(() -> new EntityNotFoundException("Structure introuvable: " + structureId));
            syncLocalService.syncCompletedInitialDatasWithCentral(structure);
        }

        return userAccount;
    }

    @Override
    public Page<UserAccount> findAllUserAccounts(String structureId, String filter, Pageable pageable) {
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }

        Specification<UserAccount> spec = buildSpecification(structureId, filter);
        Page<UserAccount> page = userAccountRepository.findAll(spec, pageable);

        hydrateStructureRolesListForStructure(page, structureId);

        return page;
    }

    /**
     * Sets structureRolesListIds on each user of the page to that user's live rows for this
     * structure. It uses one batched query for the whole page instead of one query per user.
     */
    private void hydrateStructureRolesListForStructure(Page<UserAccount> page, String structureId) {
        java.util.List<UserAccount> users = page.getContent();
        if (users.isEmpty()) return;

        java.util.List<String> userIds = users.stream()
                .map(UserAccount::getId)
                .toList();

        java.util.List<RoleIdStructureId> associations =
                roleIdStructureIdRepository.findByStructureIdAndUserAccountIdInAndDeleteAtIsNull(structureId, userIds);

        // Example: rows (u1,r1), (u1,r2), (u2,r3) group to u1→[r1,r2] and u2→[r3]. A user u3 on
        // the same page gets a fresh empty list rather than null.
        Map<String, java.util.List<RoleIdStructureId>> byUserId = associations.stream()
                .collect(Collectors.groupingBy(RoleIdStructureId::getUserAccountId));

        for (UserAccount u : users) {
            java.util.List<RoleIdStructureId> roles = byUserId.get(u.getId());
            u.setStructureRolesListIds(roles != null ? roles : new java.util.ArrayList<>());
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public UserAccount disableUser(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        // 1. Trouver l'utilisateur
        UserAccount userAccount = userAccountRepository.findById(id)
                .orElseThrow(() -> new RuntimeException("Utilisateur introuvable avec l'identifiant: " + id));

        // 2. Désactiver l'utilisateur
        userAccount.setEnabled(false);
        userAccount.setUpdateAt(OffsetDateTime.now());
        return userAccountRepository.save(userAccount);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public UserAccount enableUser(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        // 1. Trouver l'utilisateur
        UserAccount userAccount = userAccountRepository.findById(id)
                .orElseThrow(() -> new RuntimeException("Utilisateur introuvable avec l'identifiant: " + id));

        // 2. Activer l'utilisateur
        userAccount.setEnabled(true);
        userAccount.setUpdateAt(OffsetDateTime.now());
        return userAccountRepository.save(userAccount);
    }

    @Override
    public java.util.List<RoleIdStructureId> getAllRoleIdStructureId(String userId) {
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }
        return roleIdStructureIdRepository.findByUserAccountIdAndDeleteAtIsNull(userId);
    }

    @Override
    public java.util.List<RoleIdStructureId> getRoleIdStructureIdsByUserAccountIdAndStructureId(String userId, String structureId) {
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }
        if (structureId == null || structureId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de la structure est requis");
        }
        return roleIdStructureIdRepository.findByUserAccountIdAndStructureId(userId, structureId);
    }

    @Override
    public java.util.List<DepartementStructureid> getAllDepartementStructureId(String userId) {
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }
        return departementStructureidRepository.findByUserId(userId);
    }

    @Override
    public java.util.List<DepartementStructureid> getAllDepartementStructureIdByApiObjetId(String apiObjetId) {
        if (apiObjetId == null || apiObjetId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant apiObjetId est requis");
        }
        return departementStructureidRepository.findByApiObjetId(apiObjetId);
    }

    @Override
    public java.util.List<UserAccount> saveAllUserAccounts(java.util.List<UserAccount> userAccounts) {
        if (userAccounts == null || userAccounts.isEmpty()) {
            return new java.util.ArrayList<>();
        }
        return userAccountRepository.saveAll(userAccounts);
    }

    @Override
    public java.util.List<DepartementStructureid> saveAllDepartementStructureIds(java.util.List<DepartementStructureid> departementStructureIds) {
        if (departementStructureIds == null || departementStructureIds.isEmpty()) {
            return new java.util.ArrayList<>();
        }
        return departementStructureidRepository.saveAll(departementStructureIds);
    }

    /**
     * Builds the predicate for findAllUserAccounts. A user must have an association row in the
     * structure, must not be soft-deleted, and, when a filter is given, must match it
     * case-insensitively as a substring of any of four fields.
     */
    private Specification<UserAccount> buildSpecification(String structureId, String filter) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            // Filtre principal : structureId (via roleIdStructureId)
            List<RoleIdStructureId> roleStructureIds = roleIdStructureIdRepository.findByStructureId(structureId);
            List<String> userIds = roleStructureIds.stream()
                    .map(RoleIdStructureId::getUserAccountId)
                    .distinct()
                    .toList();
            
            // An empty IN list is avoided by comparing id to an empty string instead.
            if (userIds.isEmpty()) {
                // Aucun utilisateur pour cette structure
                predicates.add(cb.equal(root.get("id"), ""));
            } else {
                predicates.add(root.get("id").in(userIds));
            }

            // Ne ramener que les utilisateurs non supprimés
            predicates.add(cb.isNull(root.get("deleteAt")));

            // Filtre optionnel pour rechercher par nom, prénom, téléphone ou email
            if (StringUtils.hasText(filter)) {
                // Example: filter "Ali" becomes the pattern "%ali%" and is compared with
                // lowercased columns, so a lastName of "Valiente" matches.
                Predicate firstNamePredicate = cb.like(cb.lower(root.get("firstName")), "%" + filter.toLowerCase() + "%");
                Predicate lastNamePredicate = cb.like(cb.lower(root.get("lastName")), "%" + filter.toLowerCase() + "%");
                Predicate phonePredicate = cb.like(cb.lower(root.get("phone")), "%" + filter.toLowerCase() + "%");
                Predicate emailPredicate = cb.like(cb.lower(root.get("email")), "%" + filter.toLowerCase() + "%");

                // The four field matches are ORed together, and that group is ANDed with the
                // membership and deleteAt predicates.
                predicates.add(cb.or(firstNamePredicate, lastNamePredicate, phonePredicate, emailPredicate));
            }

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public UserAccount changePassword(String userId, String newPassword) {
        if (userId == null || userId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }
        if (newPassword == null || newPassword.trim().isEmpty()) {
            throw new IllegalArgumentException("Le nouveau mot de passe est requis");
        }

        // Validation du mot de passe (minimum 6 caractères)
        if (newPassword.length() < 6) {
            throw new IllegalArgumentException("Le mot de passe doit contenir au moins 6 caractères");
        }

        // Remote-first si API externe configurée
        if (remoteApiProxyService != null && remoteApiProxyService.isEnabled()) {
            String path = "/api/user-account/" + userId + "/change-password";
            ChangePasswordRequest body = new ChangePasswordRequest(newPassword);
            ResponseEntity<?> res = remoteApiProxyService.forwardPut(path, body, UserAccount.class);
            if (!res.getStatusCode().is2xxSuccessful() || res.getBody() == null) {
                throw new RuntimeException("Impossible de modifier le mot de passe sans connexion internet");
            }
        }

        // Trouver l'utilisateur
        UserAccount userAccount = userAccountRepository.findById(userId)
                .orElseThrow(() -> new RuntimeException("Utilisateur introuvable avec l'identifiant: " + userId));

        // Encoder le nouveau mot de passe
        userAccount.setPassword(passwordEncoder.encode(newPassword));
        userAccount.setUpdateAt(OffsetDateTime.now());

        return userAccountRepository.save(userAccount);
    }

    @Override
    public Page<UserAccount> findActiveForAdmin(String q, Pageable pageable) {
        if (q != null && !q.isBlank()) {
            return userAccountRepository.searchActive(q.trim(), pageable);
        }
        return userAccountRepository.findAllByDeleteAtIsNullOrderByCreateAtDesc(pageable);
    }

    @Override
    public Page<UserAccount> findDeletedForAdmin(String q, Pageable pageable) {
        if (q != null && !q.isBlank()) {
            return userAccountRepository.searchDeleted(q.trim(), pageable);
        }
        return userAccountRepository.findAllByDeleteAtIsNotNullOrderByUpdateAtDesc(pageable);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public UserAccount softDeleteUser(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        UserAccount user = userAccountRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Utilisateur introuvable avec l'identifiant: " + id));

        if (user.getDeleteAt() != null) {
            // déjà supprimé: idempotent
            return user;
        }

        OffsetDateTime now = OffsetDateTime.now();
        user.setDeleteAt(now);
        user.setUpdateAt(now);
        user.setEnabled(false);
        user.setAccountNonLocked(false);

        userAccountRepository.save(user);
        return user;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public UserAccount restoreUser(String id) {
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("L'identifiant de l'utilisateur est requis");
        }

        UserAccount user = userAccountRepository.findById(id)
                .orElseThrow(() -> new EntityNotFoundException("Utilisateur introuvable avec l'identifiant: " + id));

        OffsetDateTime now = OffsetDateTime.now();
        user.setDeleteAt(null);
        user.setUpdateAt(now);
        user.setEnabled(true);
        user.setAccountNonLocked(true);

        return userAccountRepository.save(user);
    }

    /**
     * Derives a stable hex color from the name's hashCode. name must be non-null;
     * createUserAccountCollaborateur checks that before calling.
     */
    private String generateColorFromName(String name) {
        // Generate a color based on the hash of the name
        int hash = name.hashCode();
        // Masking before shifting keeps each channel in 0..255 even for a negative hash. Example:
        // "Al" hashes to 65*31+108 = 2123 = 0x84B, giving r=0, g=0x08, b=0x4B and the color
        // "#00084B".
        int r = (hash & 0xFF0000) >> 16;
        int g = (hash & 0x00FF00) >> 8;
        int b = hash & 0x0000FF;

        return String.format("#%02X%02X%02X", r, g, b);
    }

    /**
     * Replaces all department rows of a user. It builds new rows from the requested list, or from
     * the fallback id and name when that is allowed. It then deletes every existing row for the
     * user and saves the new ones. The delete runs even when nothing new was built.
     */
    private void syncUserDepartments(
            String userId,
            String apiObjetId,
            String defaultStructureId,
            List<DepartementStructureid> requestedDepartments,
            String fallbackDepartementId,
            String fallbackDepartementName,
            boolean fallbackIfEmpty
    ) {
        List<DepartementStructureid> departmentsToPersist = new ArrayList<>();

        if (requestedDepartments != null) {
            for (DepartementStructureid inputDepartment : requestedDepartments) {
                // Null entries and entries whose id and name are both blank are skipped. Example:
                // [null, {id "", name " "}, {id "D1"}] builds only the D1 row, with its blank name
                // stored as "".
                if (inputDepartment == null) {
                    continue;
                }

                String departementId = inputDepartment.getDepartementId();
                String departementName = inputDepartment.getDepartementName();

                if (!StringUtils.hasText(departementId) && !StringUtils.hasText(departementName)) {
                    continue;
                }

                DepartementStructureid department = new DepartementStructureid();
                // Each entry's structure and apiObjetId fall back to the user's values when blank.
                String structureId = StringUtils.hasText(inputDepartment.getStructureId())
                        ? inputDepartment.getStructureId()
                        : defaultStructureId;

                department.setApiObjetId(StringUtils.hasText(inputDepartment.getApiObjetId())
                        ? inputDepartment.getApiObjetId()
                        : apiObjetId);
                department.setUserId(userId);
                department.setStructureId(structureId);
                department.setDepartementId(StringUtils.hasText(departementId) ? departementId : "");
                department.setDepartementName(StringUtils.hasText(departementName) ? departementName : "");
                department.setStructureName(resolveStructureName(structureId, inputDepartment.getStructureName()));

                departmentsToPersist.add(department);
            }
        }

        // Example: on create, an empty list with departementId "D9" yields one D9 row in the
        // user's structure. On update, fallbackIfEmpty is false, so nothing is built.
        if (departmentsToPersist.isEmpty() && fallbackIfEmpty && (StringUtils.hasText(fallbackDepartementId) || StringUtils.hasText(fallbackDepartementName))) {
            DepartementStructureid department = new DepartementStructureid();
            department.setApiObjetId(apiObjetId);
            department.setUserId(userId);
            department.setStructureId(defaultStructureId);
            department.setDepartementId(StringUtils.hasText(fallbackDepartementId) ? fallbackDepartementId : "");
            department.setDepartementName(StringUtils.hasText(fallbackDepartementName) ? fallbackDepartementName : "");
            department.setStructureName(resolveStructureName(defaultStructureId, null));
            departmentsToPersist.add(department);
        }

        // Old rows are deleted before the new ones are saved, so the user ends up with exactly the
        // rows built above.
        List<DepartementStructureid> existingDepartments = departementStructureidRepository.findByUserId(userId);
        if (!existingDepartments.isEmpty()) {
            departementStructureidRepository.deleteAll(existingDepartments);
        }

        if (!departmentsToPersist.isEmpty()) {
            departementStructureidRepository.saveAll(departmentsToPersist);
        }
    }

    /**
     * A provided name wins. Otherwise the name is looked up from the structure, and a blank id, a
     * missing structure or a blank name all give "".
     */
    private String resolveStructureName(String structureId, String providedStructureName) {
        if (StringUtils.hasText(providedStructureName)) {
            return providedStructureName;
        }
        if (!StringUtils.hasText(structureId)) {
            return "";
        }

        return structureRepository.findById(structureId)
                .map(Structure::getName)
                .filter(StringUtils::hasText)
                .orElse("");
    }
}
