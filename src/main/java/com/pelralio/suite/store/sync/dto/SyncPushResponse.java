package com.pelralio.suite.store.sync.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Résultat d'un push : lignes appliquées, conflits et dernière version allouée. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SyncPushResponse {

    private int appliedCount;
    private int conflictCount;
    private Long latestSuiteDataVersion;
    /**
     * Each reason may read "CODE: message". SyncManualConflictService splits it at the first
     * colon.
     */
    private List<ConflictItem> conflicts;

    /** Ligne refusée par le serveur, avec la raison et la ligne serveur quand elle existe. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ConflictItem {
        private String tableName;
        private String id;
        private String reason;
        /**
         * Empty or null when the server has no row for the id.
         */
        private Map<String, Object> serverRow;
    }
}
