package com.pelralio.suite.store.sync.dto;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Lot de lignes modifiées qu'un appareil envoie au serveur pour une structure. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SyncPushRequest {

    private UUID deviceId;
    /**
     * A UUID here, whereas the pull request carries the structure id as a String.
     */
    private UUID structureId;
    private List<String> syncOrder;
    private List<ChangeItem> changes;

    /** Une ligne modifiée : table, id, colonnes (camelCase ou snake_case) et date de modification. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ChangeItem {
        private String tableName;
        private String id;
        /**
         * Keys may be camelCase or snake_case, so the receiver must accept both spellings.
         */
        private Map<String, Object> rowData;
        private String updateAt;
    }
}
