package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.TransfertWeb;
import com.pelralio.suite.store.models.Equipement;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.enums.EquipementType;
import com.pelralio.suite.store.repositories.EquipementRepository;
import com.pelralio.suite.store.repositories.StructureRepository;
import com.pelralio.suite.store.services.TransfertWebService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Lookups of the quick transfer (transfert rapide): the products of a source structure, the other
 * structures of the same business (same apiObjetId) and, for each product, its counterparts in
 * those structures. A product and its counterparts share a key: the sourceId, or the id of the
 * original when the sourceId is blank.
 */
@Service
public class TransfertWebServiceImpl implements TransfertWebService {

	@Autowired
	private EquipementRepository equipementRepository;

	@Autowired
	private StructureRepository structureRepository;

	/**
	 * One row per product of the page (PRODUIT only), with its counterparts in the other
	 * structures. The argument is the source structure id.
	 */
	@Override
	public List<TransfertWeb> getTransfertInformationsVSourceId(String structureId, Pageable pageable) {
		Structure source = requireStructure(structureId);
		List<Structure> autres = autresStructures(source);
		// No name filter is passed here. The caller's sort is kept, else the page is sorted by
		// name.
		Page<Equipement> page = equipementRepository.findAllEquipementsApprovissionnement(source.getId(), null,
				sortedByName(pageable));
		// Counterparts are looked up once for the whole page, not once per row.
		Map<String, List<Equipement>> lies = counterparts(page.getContent(), autres);

		List<TransfertWeb> rows = new ArrayList<>();
		for (Equipement produit : page.getContent()) {
			TransfertWeb row = new TransfertWeb();
			row.setStructureId(source.getId());
			row.setSourceId(key(produit));
			row.setStructures(autres);
			// Each row holds only its own product, in a list that can be changed.
			row.setEquipements(new ArrayList<>(List.of(produit)));
			// A product without counterparts, or a source without other structures, gets an empty
			// list of its own.
			row.setEquipementsLies(lies.getOrDefault(produit.getId(), new ArrayList<>()));
			// The totals are those of the whole query and are repeated on every row.
			row.setTotalElements(page.getTotalElements());
			row.setTotalPages(page.getTotalPages());
			rows.add(row);
		}
		return rows;
	}

	/**
	 * The target structures; with ismenu (withEquipement) also one page of the source products
	 * whose name, bar code, lot... contains name, and their counterparts.
	 */
	@Override
	public TransfertWeb getTransfertInformationsVAll(String structureId, Pageable pageable, String name, boolean ismenu) {
		Structure source = requireStructure(structureId);
		List<Structure> autres = autresStructures(source);
		TransfertWeb result = new TransfertWeb();
		result.setStructureId(source.getId());
		result.setStructures(autres);
		if (ismenu) {
			Page<Equipement> page = equipementRepository.findAllEquipementsApprovissionnement(source.getId(),
					normalize(name), sortedByName(pageable));
			fill(result, page, autres);
		}
		return result;
	}

	/**
	 * The target structures and the listed products of the source structure (PRODUIT only),
	 * filtered by name, with their counterparts.
	 */
	@Override
	public TransfertWeb getTransfertInformationsByEquipementIds(String structureId, Pageable pageable, String name,
			List<String> equipementIds) {
		Structure source = requireStructure(structureId);
		// Nulls and blanks are removed, ids trimmed and duplicates dropped before the emptiness
		// check, so a list holding only blanks is rejected too.
		List<String> ids = equipementIds == null ? List.of()
				: equipementIds.stream().filter(Objects::nonNull).map(String::trim).filter(s -> !s.isEmpty()).distinct().toList();
		if (ids.isEmpty()) {
			throw new IllegalArgumentException("La liste des identifiants des produits est requise");
		}
		List<Structure> autres = autresStructures(source);
		Page<Equipement> page = equipementRepository.findByListIdAndStructureIdWithFilter(ids.toArray(new String[0]),
				normalize(name), sortedByName(pageable), source.getId());
		TransfertWeb result = new TransfertWeb();
		result.setStructureId(source.getId());
		result.setStructures(autres);
		fill(result, page, autres);
		return result;
	}

	private void fill(TransfertWeb result, Page<Equipement> page, List<Structure> autres) {
		// Only PRODUIT items get counterparts, but the equipements list keeps every item of the
		// page.
		List<Equipement> produits = page.getContent().stream().filter(p -> p.getEquipementType() == EquipementType.PRODUIT).toList();
		Map<String, List<Equipement>> lies = counterparts(produits, autres);
		// A counterpart shared by several products is listed once, in first-seen order.
		Set<Equipement> tousLies = new LinkedHashSet<>();
		lies.values().forEach(tousLies::addAll);
		result.setEquipements(new ArrayList<>(page.getContent()));
		result.setEquipementsLies(new ArrayList<>(tousLies));
		result.setTotalElements(page.getTotalElements());
		result.setTotalPages(page.getTotalPages());
	}

	private Structure requireStructure(String structureId) {
		// A null or blank id is rejected before any lookup. The lookup uses the trimmed id.
		if (structureId == null || structureId.trim().isEmpty()) {
			throw new IllegalArgumentException("L'identifiant de la structure est requis");
		}
		// A soft-deleted structure is treated as not found.
		return structureRepository.findById(structureId.trim())
				.filter(s -> s.getDeleteAt() == null)
				.orElseThrow(() -> new IllegalArgumentException("Structure introuvable: " + structureId));
	}

	/** Live structures of the same business, the source excluded. */
	private List<Structure> autresStructures(Structure source) {
		// Without apiObjetId there is no business to share, so there are no targets and no
		// counterparts.
		if (source.getApiObjetId() == null || source.getApiObjetId().isEmpty()) {
			return new ArrayList<>();
		}
		return structureRepository.findByApiObjetIdAndDeleteAtIsNull(source.getApiObjetId()).stream()
				.filter(s -> !s.getId().equals(source.getId()))
				.toList();
	}

	/**
	 * Counterparts of each product (by product id) among the products of the other structures:
	 * same key, or the product's own id as key (copies made from it), or the product's key as id
	 * (the original it was copied from).
	 */
	private Map<String, List<Equipement>> counterparts(List<Equipement> produits, List<Structure> autres) {
		Map<String, List<Equipement>> result = new LinkedHashMap<>();
		// With no products or no other structures the repository is not queried at all.
		if (produits.isEmpty() || autres.isEmpty()) {
			return result;
		}
		// One query loads every equipement of all target structures. Matching then runs in memory,
		// at products × candidates comparisons.
		List<Equipement> candidats = equipementRepository.findAllByStructureIds(autres.stream().map(Structure::getId).toList());
		for (Equipement produit : produits) {
			String k = key(produit);
			List<Equipement> lies = candidats.stream()
					.filter(c -> k.equals(key(c)) || produit.getId().equals(key(c)) || k.equals(c.getId()))
					.toList();
			result.put(produit.getId(), new ArrayList<>(lies));
		}
		return result;
	}

	private static String key(Equipement e) {
		// A blank sourceId counts as none, so the equipement is its own key.
		return e.getSourceId() != null && !e.getSourceId().isBlank() ? e.getSourceId() : e.getId();
	}

	private static String normalize(String name) {
		// A null or blank name becomes null; otherwise it is trimmed.
		return name != null && !name.trim().isEmpty() ? name.trim() : null;
	}

	private static Pageable sortedByName(Pageable pageable) {
		// An explicit sort from the caller wins. Otherwise page number and size are kept and the
		// page is sorted by name ascending.
		if (pageable.getSort().isSorted()) {
			return pageable;
		}
		return PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), Sort.by(Sort.Direction.ASC, "name"));
	}
}
