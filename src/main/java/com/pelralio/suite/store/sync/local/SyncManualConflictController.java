/*
 * REST endpoints, active only in the local profile, that list the sync conflicts recorded for a
 * structure and device and mark one conflict resolved. Listing defaults to unresolved conflicts
 * for this installation's own device id.
 */
package com.pelralio.suite.store.sync.local;

import java.util.List;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/sync/local/conflicts")
@Profile("local")
public class SyncManualConflictController {

	private final SyncManualConflictService conflictService;
	private final SyncMetadataLocalService syncMetadataLocalService;

	public SyncManualConflictController(SyncManualConflictService conflictService,
			SyncMetadataLocalService syncMetadataLocalService) {
		this.conflictService = conflictService;
		this.syncMetadataLocalService = syncMetadataLocalService;
	}

	@GetMapping
	public ResponseEntity<List<SyncManualConflict>> list(@RequestParam("structureId") UUID structureId,
			@RequestParam(name = "deviceId", required = false) UUID deviceId,
			@RequestParam(name = "onlyUnresolved", defaultValue = "true") boolean onlyUnresolved) {
		// With no deviceId given, this uses the id that sync also uses when saving conflicts,
		// creating it if it does not exist yet.
		UUID effectiveDeviceId = deviceId != null ? deviceId : syncMetadataLocalService.getOrCreateDeviceId(structureId);
		// onlyUnresolved defaults to true; false returns resolved conflicts too.
		List<SyncManualConflict> result = onlyUnresolved ? conflictService.listUnresolved(structureId, effectiveDeviceId)
				: conflictService.listAll(structureId, effectiveDeviceId);
		return ResponseEntity.ok(result);
	}

	@PostMapping("/{id}/resolve")
	public ResponseEntity<Void> resolve(@PathVariable("id") UUID conflictId) {
		// Answers 204 with no body; what happens for an unknown id is left to the service.
		conflictService.markResolved(conflictId);
		return ResponseEntity.noContent().build();
	}
}
