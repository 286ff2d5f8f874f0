/*
 * Carries the criteria for a paged, sortable search of stock movements over a list of reason
 * types, optionally limited by free text and a date window; Lombok generates accessors and both
 * constructors.
 */
package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.enums.MouvementStockRaisonType;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Movement search over several reasons, paged (page 0 and size 20 when absent).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FindByRaisonTypeListRequest {

	private String structureId;

	private List<MouvementStockRaisonType> mouvementRaisonTypes;

	/**
	 * page and size are primitive ints, so JSON that omits them keeps the initializer values 0 and
	 * 20, but the all-args constructor overwrites them with whatever it is given.
	 */
	private int page = 0;

	private int size = 20;

	private String sortBy;

	private Boolean isAscending;

	private String filter;

	private OffsetDateTime startDate;

	private OffsetDateTime endDate;
}
