/*
 * Looks up RegistrationPromoCode rows by id, skipping rows whose deleteAt is set, or by codePromo
 * value with no deleteAt condition.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.RegistrationPromoCode;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RegistrationPromoCodeRepository extends JpaRepository<RegistrationPromoCode, String> {

    Optional<RegistrationPromoCode> findByIdAndDeleteAtIsNull(String id);

    /**
     * If several rows share one codePromo, Spring Data throws
     * IncorrectResultSizeDataAccessException instead of choosing one.
     */
    Optional<RegistrationPromoCode> findByCodePromo(String codePromo);
}
