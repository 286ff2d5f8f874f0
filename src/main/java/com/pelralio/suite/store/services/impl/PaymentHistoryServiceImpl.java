/*
 * Wraps PaymentHistoryRepository, setting timestamps on both writes and rejecting blank licence
 * keys before querying. The other reads pass their argument straight to the repository.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.repositories.PaymentHistoryRepository;
import com.pelralio.suite.store.services.PaymentHistoryService;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class PaymentHistoryServiceImpl implements PaymentHistoryService {

    private final PaymentHistoryRepository paymentHistoryRepository;

    /** createAt est fixé ici : la clé de licence est calculée depuis cette date. */
    @Override
    public PaymentHistory createPaymentHistory(PaymentHistory paymentHistory) {
        // A single instant feeds both fields, so a new record has createAt equal to updateAt. A
        // createAt the caller already set is kept.
        OffsetDateTime now = OffsetDateTime.now();
        if (paymentHistory.getCreateAt() == null) {
            paymentHistory.setCreateAt(now);
        }
        paymentHistory.setUpdateAt(now);
        return paymentHistoryRepository.save(paymentHistory);
    }

    @Override
    public PaymentHistory updatePaymentHistory(PaymentHistory paymentHistory) {
        // This backfills createAt for records that lack one; otherwise only updateAt moves. The
        // two separate now() calls mean a backfilled createAt can differ slightly from updateAt.
        if (paymentHistory.getCreateAt() == null) {
            paymentHistory.setCreateAt(OffsetDateTime.now());
        }
        paymentHistory.setUpdateAt(OffsetDateTime.now());
        return paymentHistoryRepository.save(paymentHistory);
    }

    @Override
    public Optional<PaymentHistory> getPaymentHistoryById(String id) {
        return paymentHistoryRepository.findById(id);
    }

    @Override
    public Optional<PaymentHistory> getPaymentHistoryByLicenceKey(String licenceKey) {
        // A null or blank key returns empty without reaching the repository.
        if (licenceKey == null || licenceKey.isBlank()) {
            return Optional.empty();
        }
        return paymentHistoryRepository.findByLicenceKey(licenceKey);
    }

    @Override
    public List<PaymentHistory> getLastByAbonnementIdOrderByCreateAtDesc(String abonnementId) {
        return paymentHistoryRepository.findLastByAbonnementIdOrderByCreateAtDesc(abonnementId);
    }

    @Override
    public List<PaymentHistory> getLastByApiObjetIdOrderByCreateAtDesc(String apiObjetId) {
        return paymentHistoryRepository.findLastByApiObjetIdOrderByCreateAtDesc(apiObjetId);
    }

    @Override
    public List<PaymentHistory> getPaymentHistoriesByCustomerPhoneAndPaymentStatusSucceeded(String phone) {
        return paymentHistoryRepository.findByCustomerPhoneAndPaymentStatusSucceededOrderByCreateAtDesc(phone);
    }
}
