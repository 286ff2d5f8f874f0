/*
 * Looks up admin accounts by username without regard to case, and counts them.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.AdminAccount;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AdminAccountRepository extends JpaRepository<AdminAccount, String> {
    Optional<AdminAccount> findByUsernameIgnoreCase(String username);

    /**
     * The same total count that CrudRepository already provides.
     */
    @Override
    long count();
}
