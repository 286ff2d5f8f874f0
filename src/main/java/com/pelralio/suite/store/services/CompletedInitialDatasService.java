/*
 * Contract for account bootstrap data: retrieval by phone, password and MAC address, licence
 * resend, reset-code request and password reset, lookup by apiObjetId and local saving.
 */
package com.pelralio.suite.store.services;

import com.pelralio.suite.store.models.CompletedInitialDatas;

import org.springframework.http.ResponseEntity;

public interface CompletedInitialDatasService {
    ResponseEntity<?> getCompletedInitialDatasByPhoneAndPassword(String phone, String password, String macAdress);
    CompletedInitialDatas getCompletedInitialDatasByApiObjetId(String apiObjetId);
    ResponseEntity<?> resendLicence(String apiObjectId, String phoneNumber);
    ResponseEntity<?> getResetCode(String phone);
    ResponseEntity<?> validateResetCodeAndUpdatePassword(String phone, String code, String password);
    void saveCompletedInitialDatasToLocal(CompletedInitialDatas completedInitialDatas);
    
}
