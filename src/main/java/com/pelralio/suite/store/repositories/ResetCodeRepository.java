package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.ResetCode;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Repository pour la gestion des codes de réinitialisation de mot de passe
 */
@Repository
public interface ResetCodeRepository extends JpaRepository<ResetCode, String> {

    /**
     * Trouve le code de réinitialisation valide le plus récent pour un numéro de téléphone
     */
    default Optional<ResetCode> findLatestValidByPhone(String phone) {
        return findValidByPhoneOrderByLatest(phone).stream().findFirst();
    }

    /**
     * Trouve les codes de réinitialisation valides pour un numéro de téléphone, du plus récent au plus ancien
     */
    @Query("SELECT r FROM ResetCode r WHERE r.phone = :phone AND r.used = false AND r.expiresAt > CURRENT_TIMESTAMP ORDER BY r.createAt DESC")
    List<ResetCode> findValidByPhoneOrderByLatest(@Param("phone") String phone);

    /**
     * Trouve le dernier code de ce téléphone ayant cette valeur (un même code peut revenir)
     */
    Optional<ResetCode> findFirstByPhoneAndCodeOrderByCreateAtDesc(String phone, String code);

    /**
     * Trouve tous les codes de réinitialisation pour un numéro de téléphone
     */
    List<ResetCode> findByPhoneOrderByCreateAtDesc(String phone);

    /**
     * Trouve les codes expirés ou déjà utilisés (nettoyage)
     */
    @Query("SELECT r FROM ResetCode r WHERE r.used = true OR r.expiresAt < CURRENT_TIMESTAMP")
    List<ResetCode> findExpiredAndUsedCodes();
}
