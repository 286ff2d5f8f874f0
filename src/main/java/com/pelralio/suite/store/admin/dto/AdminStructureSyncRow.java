package com.pelralio.suite.store.admin.dto;

import java.time.OffsetDateTime;

/**
 * Une structure et ses derniers push/pull réussis (sync_historique) ; syncActive quand l'un des deux
 * date de moins de 24 h. Les dates sont nulles sans historique.
 */
public record AdminStructureSyncRow(
        String structureId,
        String structureName,
        OffsetDateTime lastPushAt,
        OffsetDateTime lastPullAt,
        boolean syncActive
) {
    public static final int ACTIVE_WINDOW_HOURS = 24;

    /**
     * Both bounds are inclusive: a pull exactly 24 h before now still counts as active. A null
     * date never counts.
     */
    public static boolean isActive(OffsetDateTime pullAt, OffsetDateTime pushAt, OffsetDateTime now) {
        OffsetDateTime since = now.minusHours(ACTIVE_WINDOW_HOURS);
        return (pullAt != null && !pullAt.isBefore(since)) || (pushAt != null && !pushAt.isBefore(since));
    }
}
