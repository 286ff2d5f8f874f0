package com.pelralio.suite.store.sync.dto;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Demande des lignes d'une structure modifiées depuis une version, page par page. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SyncPullRequest {

    private String structureId;
    private UUID deviceId;
    private Long since;
    /**
     * Defaults apply through the no-args constructor and JSON binding. The all-args constructor
     * takes whatever is passed, null included.
     */
    private Integer page = 0;
    private Integer limit = 100;
    private List<String> syncOrder;
}
