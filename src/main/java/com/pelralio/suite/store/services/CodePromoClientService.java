/*
 * Contract for client promo codes: create, update, delete and lookup by id, lookup of a code
 * within one apiObjetId, and paged listings filtered by a state String.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.CodePromoClient;

import java.time.OffsetDateTime;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface CodePromoClientService {
    CodePromoClient createCodePromoClient(CodePromoClient codePromoClient);
    CodePromoClient updateCodePromoClient(CodePromoClient codePromoClient);
    void deleteCodePromoClient(String id);
    Optional<CodePromoClient> getCodePromoClientById(String id);
    /**
     * Scoped by apiObjetId, so the same code string is looked up separately per scope; the result
     * is an Optional.
     */
    Optional<CodePromoClient> getCodePromoClientByCode(String code,String apiObjetId);
    Page<CodePromoClient> findAllCodePromoClients(String apiObjetId, Pageable pageable, String state);
    Page<CodePromoClient> findAllCodePromoClientsByCreateDateBetween(String apiObjetId,OffsetDateTime startDate, OffsetDateTime endDate, Pageable pageable,String state);
}
