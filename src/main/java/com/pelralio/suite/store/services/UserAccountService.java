/*
 * Declares user account operations: creation, batch save, update and delete; lookups by id, phone,
 * email or apiObjetId; paged searches; enable and disable; role and department associations per
 * structure; structure membership changes; password change; and admin listings with soft delete
 * and restore.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.CreateUserAccountRequest;
import com.pelralio.suite.store.models.DepartementStructureid;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.UserAccount;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface UserAccountService {

	// Basic CRUD operations
	UserAccount createUserAccount(UserAccount userAccount);

	/**
	 * Takes a CreateUserAccountRequest rather than an entity, unlike createUserAccount.
	 */
	UserAccount createUserAccountCollaborateur(CreateUserAccountRequest request);

	List<UserAccount> saveAllUserAccounts(List<UserAccount> userAccounts);

	UserAccount updateUserAccount(UserAccount userAccount);

	void deleteUserAccount(String userAccountId);

	Optional<UserAccount> getUserAccountById(String userAccountId);

	Optional<UserAccount> getUserAccountByPhone(String phone);

	Optional<UserAccount> getUserAccountByEmail(String email);

	List<UserAccount> getAllUserAccounts();

	List<UserAccount> findAllByApiObjetId(String apiObjetId);

	// Pagination and filtering
	Page<UserAccount> getUserAccountsByStructureId(String structureId, Pageable pageable);

	Page<UserAccount> findAllUserAccounts(String searchText, String structureId, Pageable pageable);

	// User management operations
	UserAccount disableUser(String userAccountId);

	UserAccount enableUser(String userAccountId);

	// Role and department associations
	List<RoleIdStructureId> getAllRoleIdStructureId(String structureId);

	/**
	 * Filters role associations by both user and structure, whereas getAllRoleIdStructureId takes
	 * only the structure.
	 */
	List<RoleIdStructureId> getRoleIdStructureIdsByUserAccountIdAndStructureId(String userAccountId,
			String structureId);

	List<DepartementStructureid> getAllDepartementStructureId(String structureId);

	/**
	 * Keyed by apiObjetId instead of structureId, unlike getAllDepartementStructureId.
	 */
	List<DepartementStructureid> getAllDepartementStructureIdByApiObjetId(String apiObjetId);

	List<DepartementStructureid> saveAllDepartementStructureIds(List<DepartementStructureid> departementStructureIds);

	// Validation and existence checks
	boolean existsByPhone(String phone);

	boolean existsByEmail(String email);

	// Structure association operations
	UserAccount associateUserToStructure(String userAccountId, String structureId, String roleId, boolean active);

	/**
	 * Takes the same structure, role and active arguments as associateUserToStructure but
	 * identifies the user by phone.
	 */
	UserAccount associateUserToStructureByPhone(String phone, String structureId, String roleId, boolean active);

	UserAccount dissociateUserToStructure(String userAccountId, String structureId);

	UserAccount changeCurrentStructure(String userAccountId, String structureId);

	UserAccount changePassword(String userAccountId, String password);

	// Admin: user lifecycle management (soft delete / restore)
	org.springframework.data.domain.Page<UserAccount> findActiveForAdmin(String searchText,
			org.springframework.data.domain.Pageable pageable);

	/**
	 * Shares its search-and-page signature with findActiveForAdmin; the fully qualified Page and
	 * Pageable are the same types imported above.
	 */
	org.springframework.data.domain.Page<UserAccount> findDeletedForAdmin(String searchText,
			org.springframework.data.domain.Pageable pageable);

	/**
	 * Returns a UserAccount; restoreUser below takes the same id and is its counterpart in the
	 * admin lifecycle.
	 */
	UserAccount softDeleteUser(String userAccountId);

	UserAccount restoreUser(String userAccountId);

}
