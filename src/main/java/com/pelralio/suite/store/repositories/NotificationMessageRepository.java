package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.NotificationMessage;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Repository for NotificationMessage; every finder except by id excludes soft-deleted rows.
 */
@Repository
public interface NotificationMessageRepository extends JpaRepository<NotificationMessage, String> {

    Page<NotificationMessage> findByStructureIdAndDeleteAtIsNull(String structureId, Pageable pageable);

    /**
     * Filters on the see flag only; the opened flag is not checked here.
     */
    Page<NotificationMessage> findBySeeAndStructureIdAndDeleteAtIsNull(Boolean see, String structureId, Pageable pageable);

    Page<NotificationMessage> findBySenderIdAndStructureIdAndDeleteAtIsNull(String senderId, String structureId, Pageable pageable);

    Page<NotificationMessage> findByTypeAndStructureIdAndDeleteAtIsNull(String type, String structureId, Pageable pageable);

    Page<NotificationMessage> findByUserIdAndStructureIdAndDeleteAtIsNull(String userId, String structureId, Pageable pageable);

    /**
     * Covers unseen notifications for the user in every structure, with no paging.
     */
    List<NotificationMessage> findByUserIdAndDeleteAtIsNullAndSeeIsFalse(String userId);

    /**
     * Returns true once at least one live notification matches section, user and type; the entity
     * field is section_id, not sectionId.
     */
    @Query("SELECT CASE WHEN COUNT(n) > 0 THEN true ELSE false END\n" +
            "FROM NotificationMessage n\n" +
            "WHERE n.section_id = :sectionId\n" +
            "  AND n.userId = :userId\n" +
            "  AND n.type = :type\n" +
            "  AND n.deleteAt IS NULL\n")
    boolean existsActiveReminderForTask(
           @Param("sectionId") String sectionId,
           @Param("userId") String userId,
           @Param("type") String type
    );

    /**
     * Compte le nombre total de notifications non vues et non lues pour une structure
     * (notifications disponibles)
     * 
     * @param structureId L'identifiant de la structure
     * @return Le nombre total de notifications disponibles
     */
    @Query("SELECT COUNT(nm) FROM NotificationMessage nm " +
            "WHERE nm.structureId = :structureId " +
            "AND nm.see = false " +
            "AND nm.opened = false " +
            "AND nm.deleteAt IS NULL")
    long countAllAvailableNotificationWithUserId(@Param("structureId") String structureId);

    /**
     * Compte le nombre de notifications non vues et non lues pour chaque utilisateur
     * dans une structure
     * 
     * @param structureId L'identifiant de la structure
     * @return Une liste d'objets contenant userId et notificationCount
     */
    @Query("SELECT nm.userId AS userId, COUNT(nm) AS notificationCount " +
            "FROM NotificationMessage nm " +
            "WHERE nm.structureId = :structureId " +
            "AND nm.see = false " +
            "AND nm.opened = false " +
            "AND nm.deleteAt IS NULL " +
            "GROUP BY nm.userId")
    List<NotificationCountByUserProjection> countAvailableNotificationsByUserId(
            @Param("structureId") String structureId);

    /**
     * Projection pour le compte de notifications par utilisateur
     */
    public interface NotificationCountByUserProjection {
        /**
         * The getter names must match the query aliases userId and notificationCount for the
         * projection to be filled.
         */
        String getUserId();
        Long getNotificationCount();
    }

    /**
     * Both bounds are inclusive; the parameter order differs from the other date-range finders,
     * which put structureId first.
     */
    @Query("SELECT n FROM NotificationMessage n WHERE n.structureId = :structureId AND n.deleteAt IS NULL AND n.createAt BETWEEN :startDate AND :endDate")
    Page<NotificationMessage> findAllByCreateDateBetween(@Param("startDate") OffsetDateTime startDate,
            @Param("endDate") OffsetDateTime endDate, @Param("structureId") String structureId,
            Pageable pageable);

    /**
     * Vérifie si une notification avec le même type, structureId, userId existe déjà dans une plage horaire
     * @param type Le type de notification
     * @param structureId L'identifiant de la structure
     * @param userId L'identifiant de l'utilisateur
     * @param startDate Date de début de la plage horaire
     * @param endDate Date de fin de la plage horaire
     * @return true si une notification existe déjà dans cette plage, false sinon
     */
    boolean existsByTypeAndStructureIdAndUserIdAndCreateAtBetweenAndDeleteAtIsNull(
            String type,
            String structureId,
            String userId,
            OffsetDateTime startDate,
            OffsetDateTime endDate
    );
}
