package com.pelralio.suite.store.support;

/**
 * Marks the current thread as running an import: entities then keep the timestamps they carry
 * instead of stamping now().
 */
public final class MigrationImportContext {

    /**
     * Each thread starts inactive, so isActive() never returns null.
     */
    private static final ThreadLocal<Boolean> ACTIVE = ThreadLocal.withInitial(() -> false);

    private MigrationImportContext() {
    }

    public static boolean isActive() {
        return ACTIVE.get();
    }
}
