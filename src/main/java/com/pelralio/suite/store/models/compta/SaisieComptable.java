/*
 * JPA entity for one accounting entry in table compta_saisie, linked to a structure and an
 * exercice by their ids. Before the first insert, onCreate fills a random UUID id, both timestamps
 * and empty or zero defaults. Before each update, onUpdate refreshes updateAt. While
 * MigrationImportContext reports an active import, neither callback touches the timestamps, so the
 * values already on the entity are written as given.
 */
package com.pelralio.suite.store.models.compta;

import com.pelralio.suite.store.support.MigrationImportContext;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "compta_saisie")
public class SaisieComptable {

	@Id
	private String id;

	@Column(name = "structure_id", nullable = false)
	private String structureId;

	@Column(name = "exercice_id", nullable = false)
	private String exerciceId;

	@Column(name = "date_operation")
	private OffsetDateTime dateOperation;

	@Column(name = "reference")
	private String reference;

	@Column(name = "numero_dossier")
	private String numeroDossier;

	@Column(name = "suite_data_version")
	private Integer suiteDataVersion;

	@Column(name = "create_at", nullable = false)
	private OffsetDateTime createAt;

	@Column(name = "update_at", nullable = false)
	private OffsetDateTime updateAt;

	@Column(name = "delete_at")
	private OffsetDateTime deleteAt;

	@PrePersist
	protected void onCreate() {
		// A caller-supplied id is kept; only a null or empty id is replaced by a UUID.
		if (id == null || id.isEmpty()) {
			id = UUID.randomUUID().toString();
		}
		// During a migration import the original timestamps are kept
		if (!MigrationImportContext.isActive()) {
			// Two separate now() calls, so createAt and updateAt can differ slightly.
			createAt = OffsetDateTime.now();
			updateAt = OffsetDateTime.now();
		}
		// Only onCreate applies these defaults; a null set afterwards is not replaced on update.
		if (reference == null) {
			reference = "";
		}
		if (numeroDossier == null) {
			numeroDossier = "";
		}
		if (suiteDataVersion == null) {
			suiteDataVersion = 0;
		}
	}

	@PreUpdate
	protected void onUpdate() {
		if (!MigrationImportContext.isActive()) {
			updateAt = OffsetDateTime.now();
		}
	}
}
