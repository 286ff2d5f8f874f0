package com.pelralio.suite.store.models;

import java.time.OffsetDateTime;

/**
 * Row that the sync exchanges between the desktop mode and the server: identified by its id,
 * owned by a structure, versioned by suite_data_version.
 */
public interface Syncable<ID> {

    ID getId();

    String getStructureId();

    /**
     * May be null. Transaction and StructureAssocier set no default for it on insert.
     */
    Integer getSuiteDataVersion();

    OffsetDateTime getUpdateAt();
}
