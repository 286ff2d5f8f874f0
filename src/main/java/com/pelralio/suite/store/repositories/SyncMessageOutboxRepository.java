/*
 * Stores and queries outgoing sync messages keyed by UUID; callers pass the status strings in,
 * since none are fixed here.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.SyncMessageOutbox;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SyncMessageOutboxRepository extends JpaRepository<SyncMessageOutbox, UUID> {

    boolean existsByRapportVenteIdAndMessageTypeAndStatusIn(String rapportVenteId, String messageType, Iterable<String> statuses);

    /** Lets the scheduler skip a run, and its connectivity check, when nothing is waiting. */
    boolean existsByStatus(String status);

    /**
     * Bulk JPQL update that returns how many rows changed and must run in a transaction. It
     * flushes pending changes first and clears the persistence context afterwards, so managed
     * entities are not read back with a stale status. A row created exactly at cutoff stays
     * pending, because the test is strict.
     */
    @Modifying(clearAutomatically = true, flushAutomatically = true)
    @Query("UPDATE SyncMessageOutbox m SET m.status = :vieux WHERE m.status = :pending AND m.createdAt < :cutoff")
    int markStalePendingAsVieux(@Param("vieux") String vieux,
                                @Param("pending") String pending,
                                @Param("cutoff") OffsetDateTime cutoff);

    /**
     * Returns rows oldest first from createdAt onward, and the Pageable caps the batch size.
     */
    List<SyncMessageOutbox> findByStatusAndCreatedAtGreaterThanEqualOrderByCreatedAtAsc(
            String status, OffsetDateTime createdAt, Pageable pageable);
}
