package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Client;
import com.pelralio.suite.store.models.enums.ClientType;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Spring Data repository for Client rows keyed by a String id; every custom query here leaves out
 * soft-deleted rows, those with deleteAt set.
 */
@Repository
public interface ClientRepository extends JpaRepository<Client, String>, JpaSpecificationExecutor<Client> {

    @Query("SELECT c FROM Client c WHERE c.structureId = :structureId AND c.deleteAt IS NULL")
    Page<Client> findByStructureIdAndDeleteAtIsNull(@Param("structureId") String structureId, Pageable pageable);

    /**
     * BETWEEN includes both ends, so a client created exactly at endDate is returned. filter is a
     * lower-case LIKE pattern on name, email or phone; "%" matches every client.
     */
    @Query("SELECT c FROM Client c WHERE c.structureId = :structureId AND c.deleteAt IS NULL AND c.createAt BETWEEN :startDate AND :endDate"
            + " AND (LOWER(COALESCE(c.nomComplet, '')) LIKE :filter OR LOWER(COALESCE(c.email, '')) LIKE :filter"
            + " OR LOWER(COALESCE(c.telephone, '')) LIKE :filter)")
    Page<Client> findAllByStructureIdAndCreateDateBetween(
            @Param("structureId") String structureId,
            @Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate,
            @Param("filter") String filter,
            Pageable pageable);

    @Query("SELECT c FROM Client c WHERE c.structureId = :structureId AND c.clientType = :clientType AND c.deleteAt IS NULL")
    Page<Client> findAllByStructureIdAndClientType(@Param("structureId") String structureId,
            @Param("clientType") ClientType clientType, Pageable pageable);

    Optional<Client> findByIdAndDeleteAtIsNull(String id);

    /**
     * Like its neighbours, this query has a deleteAt check, so soft-deleted clients are
     * excluded. When unPaid is false every client of the type matches; when true only those with
     * nonPaye above zero.
     */
    @Query("""
                SELECT c
                FROM Client c
                WHERE c.structureId = :structureId
                  AND c.clientType = :clientType
                  AND c.deleteAt IS NULL
                  AND (
                        :unPaid = false
                        OR c.nonPaye > 0
                  )
            """)
    Page<Client> findAllByStructureIdAndClientTypeAndUnpaid(
            @Param("structureId") String structureId,
            @Param("clientType") ClientType clientType,
            @Param("unPaid") boolean unPaid,
            Pageable pageable);

    @Query("SELECT c FROM Client c WHERE c.id = :id AND c.structureId = :structureId AND c.deleteAt IS NULL")
    Optional<Client> findByIdAndStructureIdAndDeleteAtIsNull(@Param("id") String id,
            @Param("structureId") String structureId);

    /**
     * Name match ignores case on both sides, so "Dupont" and "DUPONT" find the same row. If two
     * live clients share a name, the Optional result cannot hold both and the call fails.
     */
    @Query("SELECT c FROM Client c WHERE c.structureId = :structureId AND LOWER(c.nomComplet) = LOWER(:nomComplet) AND c.deleteAt IS NULL")
    Optional<Client> findByStructureIdAndNomCompletAndDeleteAtIsNull(
            @Param("structureId") String structureId,
            @Param("nomComplet") String nomComplet);

    /**
     * Every live client of the structure.
     */
    @Query("SELECT c FROM Client c WHERE c.structureId = :structureId AND c.deleteAt IS NULL")
    List<Client> findByStructureIdAndDeleteAtIsNull(@Param("structureId") String structureId);
}
