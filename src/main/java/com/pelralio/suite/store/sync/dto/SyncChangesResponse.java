package com.pelralio.suite.store.sync.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Page de changements renvoyée par le pull, avec la dernière version de la structure. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SyncChangesResponse {

    /**
     * Highest version the server knows for the structure, independent of which page this is.
     */
    private Long latestSuiteDataVersion;
    private List<ChangeItem> changes;
    /** Nombre total de changements (toutes pages). */
    private int pullSize;

    /** Une ligne serveur modifiée, avec toutes ses colonnes en snake_case. */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ChangeItem {
        private String tableName;
        private String id;
        private Long suiteDataVersion;
        /**
         * Kept as text, in the form the server serialized it.
         */
        private String updateAt;
        private String modifiedByDeviceId;
        private String operation;
        private Map<String, Object> rowData;
    }
}
