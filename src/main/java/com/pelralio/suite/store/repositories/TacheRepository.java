/*
 * Looks up tasks, and its custom queries skip soft-deleted rows. The reminder query picks tasks
 * whose startAt lies in the half-open window [start, end) and whose reminder flag is null or
 * false. For start 09:00 and end 10:00, a task starting at 09:00 is returned and one at 10:00 is
 * left for the next window.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.Tache;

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
 * JpaSpecificationExecutor adds findAll overloads that take a Specification, for filters built at
 * run time.
 */
@Repository
public interface TacheRepository extends JpaRepository<Tache, String>, JpaSpecificationExecutor<Tache> {


    /**
     * Find Tache by ID and non-deleted
     */
    Optional<Tache> findByIdAndDeleteAtIsNull(String id);

    /**
     * Find all Taches by structure
     */
    @Query("SELECT t FROM Tache t WHERE t.structureId = :structureId AND t.deleteAt IS NULL")
    Page<Tache> findAllByStructureId(@Param("structureId") String structureId, Pageable pageable);

    /**
     * Tâches non supprimées dont le début tombe dans [start, end) et dont le rappel utilisateur n'a pas été envoyé.
     */
    @Query("SELECT t\n" +
            "FROM Tache t\n" +
            "WHERE t.deleteAt IS NULL\n" +
            "  AND t.startAt IS NOT NULL\n" +
            "  AND t.startAt >= :start\n" +
            "  AND t.startAt < :end\n" +
            "  AND (t.userReminderSend IS NULL OR t.userReminderSend = false)\n")
    List<Tache> findTasksToNotifyForUserReminder(@Param("start") OffsetDateTime start,
                                                 @Param("end") OffsetDateTime end);

}
