/*
 * Links two structures of the same account in both directions inside one transaction.
 * linkStructureTogether checks the pair with activeStructure and findActiveLink, saves the
 * requested link, then adds the reverse link when none is active. Because both saves share the
 * transaction, a failure after the first save rolls both back. A link counts as active only while
 * its deleteAt is null.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.StructureAssocier;
import com.pelralio.suite.store.repositories.StructureAssocierRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.StructureAssocierService;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class StructureAssocierServiceImpl implements StructureAssocierService {

    @Autowired
    private StructureAssocierRepository structureAssocierRepository;

    @Autowired
    private StructureRepository structureRepository;

    @Override
    @Transactional
    public StructureAssocier linkStructureTogether(StructureAssocier structureAssocier) {
        String sourceId = structureAssocier.getStructureSourceId();
        String destinationId = structureAssocier.getStructureDestinationId();
        // sourceId must be non-null here, since equals is called on it; a structure cannot be
        // linked to itself.
        if (sourceId.equals(destinationId)) {
            throw new IllegalArgumentException("Une structure ne peut pas être liée à elle-même");
        }
        Structure source = activeStructure(sourceId, "source");
        Structure destination = activeStructure(destinationId, "destination");
        String apiObjetId = structureAssocier.getApiObjetId();
        // The requested apiObjetId must match the account of both structures, so a link never
        // joins two accounts.
        if (!apiObjetId.equals(source.getApiObjetId()) || !apiObjetId.equals(destination.getApiObjetId())) {
            throw new IllegalArgumentException("Les deux structures doivent appartenir au même compte (apiObjetId)");
        }
        // Only an active link in this direction blocks the request; a soft-deleted one does not.
        if (findActiveLink(sourceId, destinationId).isPresent()) {
            throw new IllegalArgumentException("Ces structures sont déjà liées");
        }

        // A caller-chosen id is accepted only if no row uses it yet, so save cannot turn the
        // creation into an overwrite.
        if (structureAssocier.getId() != null && structureAssocierRepository.existsById(structureAssocier.getId())) {
            throw new IllegalArgumentException("Une liaison avec cet identifiant existe déjà: " + structureAssocier.getId());
        }
        // The owning structureId is forced to the source, and deleteAt is cleared so that the new
        // link is active.
        structureAssocier.setStructureId(sourceId);
        structureAssocier.setDeleteAt(null);
        StructureAssocier saved = structureAssocierRepository.save(structureAssocier);

        // Liaison réciproque, pour que la destination voie aussi la source.
        if (findActiveLink(destinationId, sourceId).isEmpty()) {
            // The reverse link copies the account and user but gets its own id, with the
            // destination as owner and source: requesting A→B also creates B→A.
            StructureAssocier reverse = new StructureAssocier();
            reverse.setApiObjetId(apiObjetId);
            reverse.setStructureId(destinationId);
            reverse.setStructureSourceId(destinationId);
            reverse.setStructureDestinationId(sourceId);
            reverse.setUserId(structureAssocier.getUserId());
            structureAssocierRepository.save(reverse);
        }
        return saved;
    }

    /**
     * Loads a structure and treats a soft-deleted one as missing; role only names it in the error
     * text.
     */
    private Structure activeStructure(String id, String role) {
        return structureRepository.findById(id)
                .filter(s -> s.getDeleteAt() == null)
                .orElseThrow(() -> new IllegalArgumentException("Structure " + role + " introuvable: " + id));
    }

    /**
     * Scans all of the source's links in memory and keeps the first non-deleted one whose
     * destination matches.
     */
    private Optional<StructureAssocier> findActiveLink(String sourceId, String destinationId) {
        return structureAssocierRepository.findByStructureSourceId(sourceId).stream()
                .filter(l -> l.getDeleteAt() == null && destinationId.equals(l.getStructureDestinationId()))
                .findFirst();
    }
}
