package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.FactureBackdateAudit;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Repository for the audit rows of backdated factures.
 */
@Repository
public interface FactureBackdateAuditRepository extends JpaRepository<FactureBackdateAudit, String> {
}
