package com.pelralio.suite.store.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stock transfer from a source structure to one target (structureTargetId) or, for the quick
 * transfer, to several (structureTargetIds, each line naming its targetStructureId).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TransfertRequest {

	private String structureSourceId;

	/**
	 * Used for a single-target transfer. The quick transfer uses structureTargetIds and each
	 * line's targetStructureId instead.
	 */
	private String structureTargetId;

	private List<String> structureTargetIds;

	private String employerId;

	private String apiObjetId;

	private List<MouvementDetailsTransfer> details;
}
