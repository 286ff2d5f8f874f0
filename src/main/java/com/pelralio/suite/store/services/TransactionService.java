/*
 * Declares transaction creation, deletion and lookup by id, plus three paged queries: one over a
 * structure's date range with list filters, and two scoped to one invoice by factureId.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.dto.TypeFilterOptionDTO;
import com.pelralio.suite.store.models.Transaction;
import com.pelralio.suite.store.models.enums.PayementType;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface TransactionService {

    Transaction createTransaction(Transaction transaction);

    void deleteTransaction(String transactionId);

    Optional<Transaction> findTransactionById(String transactionId);

    /**
     * Besides paging and sort, takes list filters for invoice, buyer, type, payment type and
     * user-account ids, plus searchQuery and showAll.
     */
    Page<Transaction> findAllTransactionsByDate(
            String structureId,
            OffsetDateTime startDate,
            OffsetDateTime endDate,
            int page,
            int size,
            String sortBy,
            Boolean ascending,
            List<String> factureIds,
            List<String> buyersIds,
            List<TypeFilterOptionDTO> typeFilters,
            List<PayementType> payementTypes,
            String searchQuery,
            Boolean showAll,
            List<String> userAcountIds);

    Page<Transaction> findAllFactureTransactions(
            String factureId,
            String structureId,
            int page,
            int size,
            String sortBy,
            Boolean ascending,
            Pageable pageable);

    /**
     * Has the same parameters as findAllFactureTransactions, so callers choose between the two by
     * name alone.
     */
    Page<Transaction> findAllFactureTransactionsWithDeleted(
            String factureId,
            String structureId,
            int page,
            int size,
            String sortBy,
            Boolean ascending,
            Pageable pageable);
}
