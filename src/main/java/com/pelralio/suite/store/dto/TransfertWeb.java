package com.pelralio.suite.store.dto;

import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Structure;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Quick-transfer lookup: the source structure, the other structures of the same business, the
 * source products (one page) and their counterparts (same sourceId) in those structures.
 * In the per-product list, sourceId names the product the row is about.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TransfertWeb {

	private String structureId;

	private String sourceId;

	/**
	 * The lists start empty, not null, after the no-args constructor or JSON without them. The
	 * all-args constructor can still set null.
	 */
	private List<Structure> structures = new ArrayList<>();

	private List<Equipement> equipements = new ArrayList<>();

	/**
	 * Counterparts in the other structures, matched to source products by a shared sourceId.
	 */
	private List<Equipement> equipementsLies = new ArrayList<>();

	/**
	 * Paging totals for the equipements page only.
	 */
	private long totalElements;

	private int totalPages;
}
