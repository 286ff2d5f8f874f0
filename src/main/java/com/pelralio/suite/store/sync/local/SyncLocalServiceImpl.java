/*
 * Runs a manual, on-demand sync of one structure's local data with a central API in two phases:
 * push, then pull. The push sends locally changed rows in pages of 100. After each page the server
 * accepts, it clears their local_change flag. A 413 response makes it split the page in halves,
 * recursively, down to single rows; an oversized single row is retried with its large image/base64
 * fields nulled, or recorded as a local issue and dropped. The pull then fetches remote changes
 * page by page, starting from the version stored by the last successful run, and applies them. A
 * single in-progress flag rejects overlapping runs, and progress from 0 to 100 is published
 * throughout.
 */
package com.pelralio.suite.store.sync.local;

import com.pelralio.suite.store.models.CompletedInitialDatas;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.services.AbonnementService;
import com.pelralio.suite.store.services.CompletedInitialDatasService;
import com.pelralio.suite.store.services.RemoteApiProxyService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.sync.dto.SyncChangesResponse;
import com.pelralio.suite.store.sync.dto.SyncPullRequest;
import com.pelralio.suite.store.sync.dto.SyncPushRequest;
import com.pelralio.suite.store.sync.dto.SyncPushResponse;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Implémentation de la synchronisation locale « manuelle ». Déclenchée à la demande.
 */
@Slf4j
@Service
@Profile("local")
/*
 * Synchronisation locale manuelle : - PUSH : envoie les modifications locales vers l'API centrale -
 * PULL : récupère les mises à jour depuis l'API centrale et les applique en local
 */
public class SyncLocalServiceImpl implements SyncLocalService {

	/**
	 * The abonnement's apiObjetId is appended after a "/" to build the merge URL.
	 */
	private static final String MERGE_INITIAL_DATAS_PATH = "/api/abonnement/merge/all";
	private static final String PUSH_PATH = "/api/sync/manual/push";
	private static final String PULL_PATH = "/api/sync/manual/pull";
	/**
	 * Serves both as the push page size and as the pull limit; a pull page with fewer items than
	 * this ends the pull.
	 */
	private static final int PAGE_SIZE = 100;
	/**
	 * Upper bound on pull page indexes (0 to 4999); reaching it ends the loop as a success with
	 * whatever was applied.
	 */
	private static final int PULL_MAX_PAGES = 5000;
	/**
	 * A string value is nulled only if it is longer than this and its key and content also look
	 * like an image or base64.
	 */
	private static final int BASE64_FIELD_MAX_LENGTH = 350_000;

	private final RemoteApiProxyService remoteApiProxyService;
	private final SyncMetadataLocalService syncMetadataLocalService;
	private final SyncOrderProvider syncOrderProvider;
	private final LocalChangesCollector localChangesCollector;
	private final PullApplier pullApplier;
	private final SyncManualConflictService conflictService;
	private final TransactionTemplate transactionTemplate;
	/**
	 * Built with REQUIRES_NEW, so each use suspends the caller's transaction and commits or rolls
	 * back on its own.
	 */
	private final TransactionTemplate perTableTransactionTemplate;
	private final SyncProgressService syncProgressService;
	private final CompletedInitialDatasService completedInitialDatasService;
	private final AbonnementService abonnementService;
	private final StructureService structureService;
	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * Shared by every caller of this bean, for any structure: a second call during a run is
	 * refused, not queued.
	 */
	private final AtomicBoolean syncInProgress = new AtomicBoolean(false);

	public SyncLocalServiceImpl(final RemoteApiProxyService remoteApiProxyService,
			final SyncMetadataLocalService syncMetadataLocalService, final SyncOrderProvider syncOrderProvider,
			final LocalChangesCollector localChangesCollector, final PullApplier pullApplier,
			final SyncManualConflictService conflictService, final PlatformTransactionManager transactionManager,
			final CompletedInitialDatasService completedInitialDatasService,
			final AbonnementService abonnementService, final StructureService structureService,
			final SyncProgressService syncProgressService) {
		this.remoteApiProxyService = remoteApiProxyService;
		this.syncMetadataLocalService = syncMetadataLocalService;
		this.syncOrderProvider = syncOrderProvider;
		this.localChangesCollector = localChangesCollector;
		this.pullApplier = pullApplier;
		this.conflictService = conflictService;
		// Default propagation (REQUIRED): joins a running transaction if there is one, otherwise
		// opens one.
		this.transactionTemplate = new TransactionTemplate(transactionManager);
		this.perTableTransactionTemplate = new TransactionTemplate(transactionManager);
		this.perTableTransactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		this.syncProgressService = syncProgressService;
		this.completedInitialDatasService = completedInitialDatasService;
		this.abonnementService = abonnementService;
		this.structureService = structureService;
	}

	@Override
	public SyncLocalResult sync(final UUID structureId, final boolean resetBefore) {
		log.info("Lancement de la Synchronisation structure id ->: {}", structureId);
		// Returns before taking the flag, so the finally block never resets a flag this call did
		// not set.
		if (!remoteApiProxyService.isEnabled()) {
			return new SyncLocalResult(0, 0, 0, 0L, false, "API distante non configurée (remote.api.base-url)");
		}
		// Only the caller that switches false to true proceeds; the flag is cleared in the finally
		// block below.
		if (!syncInProgress.compareAndSet(false, true)) {
			log.debug("Synchronisation déjà en cours, demande ignorée");
			return new SyncLocalResult(0, 0, 0, 0L, false, "Synchronisation déjà en cours");
		}

		try {
			syncProgressService.publish(structureId, new SyncProgress(true, true, 0, "start", false, ""));

			UUID deviceId = syncMetadataLocalService.getOrCreateDeviceId(structureId);
			List<String> syncOrder = syncOrderProvider.getSyncOrder();
			// With nothing to sync, the call reports success with zero counts and makes no remote
			// call.
			if (syncOrder.isEmpty()) {
				log.warn("Aucune table dans l'ordre de sync");
				syncProgressService.publish(structureId, new SyncProgress(false, false, 100, "done", false, ""));
				return new SyncLocalResult(0, 0, 0, 0L, true, null);
			}
			// Runs before lastPulled is read, so the pull below starts from the reset version.
			// Every row with local_change becomes eligible for the push.
			if (resetBefore) {
				syncMetadataLocalService.resetLastPulledVersion(structureId);
				markAllLocalChangeTrue(structureId);
			}
			syncProgressService.publish(structureId, new SyncProgress(true, true, 2, "collect-local", false, ""));
			long lastPulled = syncMetadataLocalService.getLastPulledVersion(deviceId, structureId);

			// On a push error the pull is skipped and the stored version is left as is. The result
			// still carries the counts of pages pushed before the failure.
			PhasePush push = runPush(deviceId, structureId, syncOrder);
			if (push.errorMessage() != null) {
				final String err = "error: " + push.errorMessage();
				syncProgressService.publish(structureId, new SyncProgress(false, false, 100, "error", true, err));
				return new SyncLocalResult(push.applied(), push.conflicts(), 0, 0L, false, push.errorMessage());
			}
			syncProgressService.publish(structureId, new SyncProgress(true, false, 38, "after-push", false, ""));

			// On a pull error the version is not stored, so the next run pulls again from the same
			// lastPulled. Changes already applied stay applied.
			PhasePull pull = runPull(deviceId, structureId, syncOrder, lastPulled);
			if (pull.errorMessage() != null) {
				final String err = "error: " + pull.errorMessage();
				syncProgressService.publish(structureId, new SyncProgress(false, false, 100, "error", true, err));
				return new SyncLocalResult(push.applied(), push.conflicts(), pull.applied(), pull.latestVersion(),
						false, pull.errorMessage());
			}
			// Reached only when both phases succeeded.
			syncMetadataLocalService.updateLastPulledVersion(deviceId, structureId, pull.latestVersion());

			if (push.applied() > 0 || push.conflicts() > 0 || pull.applied() > 0) {
				log.info("Sync: {} poussés ({} conflits), {} récupérés, v{}", push.applied(), push.conflicts(),
						pull.applied(), pull.latestVersion());
			}
			syncProgressService.publish(structureId, new SyncProgress(false, false, 100, "done", false, ""));
			return new SyncLocalResult(push.applied(), push.conflicts(), pull.applied(), pull.latestVersion(), true,
					null);
		} catch (Exception e) {
			log.error("Erreur sync locale", e);
			final String errorMsg = "error: " + e.getMessage();
			syncProgressService.publish(structureId, new SyncProgress(false, false, 100, "error", true, errorMsg));
			return new SyncLocalResult(0, 0, 0, 0L, false, e.getMessage());
		} finally {
			// Runs on every path after the flag was taken, including the early returns inside the
			// try block.
			syncInProgress.set(false);
		}
	}

	/**
	 * A null errorMessage means the phase succeeded; the counts are kept in both cases.
	 */
	private record PhasePush(int applied, int conflicts, String errorMessage) {
	}

	private record PhasePull(int applied, long latestVersion, String errorMessage) {
	}

	/**
	 * skipped counts rows dropped by pushSingleOversizedItem; each such row also counts as one
	 * conflict.
	 */
	private record PushBatchResult(int applied, int conflicts, int skipped) {
	}

	// progress global (0..100), push occupe [3..35], pull occupe [40..99]
	private static final int PUSH_PROGRESS_START = 3;
	private static final int PUSH_PROGRESS_END = 35;
	private static final int PULL_PROGRESS_START = 40;

	/**
	 * Applique le bulk push à l'API centrale.
	 */
	public PhasePush runPush(final UUID deviceId, final UUID structureId, final List<String> syncOrder) {
		// All changes are collected once; each page is a subList view over this list.
		List<SyncPushRequest.ChangeItem> localChanges = localChangesCollector.collectLocalChanges(structureId, syncOrder);
		log.debug("runPush: {} changements à pousser", localChanges.size());
		int applied = 0;
		int conflicts = 0;
		int skipped = 0;

		// Nothing to push: no request is sent and no push progress is published.
		if (localChanges.isEmpty()) {
			return new PhasePush(0, 0, null);
		}

		int pageSize = PAGE_SIZE;
		// Ceiling division; for example, 250 changes gives (250 + 99) / 100 = 3 pages of 100, 100
		// and 50.
		int totalPushPages = Math.max(1, (localChanges.size() + pageSize - 1) / pageSize);
		for (int offset = 0; offset < localChanges.size(); offset += pageSize) {
			int currentPage = offset / pageSize;
			List<SyncPushRequest.ChangeItem> pageItems = localChanges.subList(offset,
					Math.min(offset + pageSize, localChanges.size()));
			log.trace("runPush: page {}/{}", currentPage + 1, totalPushPages);

			ResponseEntity<?> resp = forwardPush(deviceId, structureId, syncOrder, pageItems);
			// Both a 2xx status and a SyncPushResponse body are needed. A 2xx with another body
			// type falls to the final else branch as an error.
			if (resp.getStatusCode().is2xxSuccessful() && resp.getBody() instanceof SyncPushResponse pr) {
				applied += pr.getAppliedCount();
				conflicts += pr.getConflictCount();
				// A failure to store conflicts is only logged. The page still counts as pushed and
				// is still cleared, so those conflicts are not sent again.
				try {
					conflictService.saveConflicts(structureId, deviceId, pr.getConflicts());
				} catch (Exception e) {
					log.warn("Enregistrement des conflits de sync échoué: {}", e.getMessage());
				}
				// Every item of the page is cleared, whether the server applied it or reported a
				// conflict for it.
				List<SyncPushRequest.ChangeItem> toClear = List.copyOf(pageItems);
				transactionTemplate.executeWithoutResult(s -> clearLocalChangeForPushed(toClear));
				// Integer arithmetic, multiplying before dividing: with 3 pages, pages 1, 2 and 3
				// give 3 + 32 / 3 = 13, 3 + 64 / 3 = 24 and 3 + 96 / 3 = 35.
				int pushProgress = PUSH_PROGRESS_START
						+ ((PUSH_PROGRESS_END - PUSH_PROGRESS_START) * (currentPage + 1) / totalPushPages);
				String pushMsg = "push " + (currentPage + 1) + "/" + totalPushPages;
				syncProgressService.publish(structureId,
						new SyncProgress(true, true, pushProgress, pushMsg, false, pushMsg));
			} else if (resp.getStatusCode() == HttpStatus.PAYLOAD_TOO_LARGE) {
				// Counts from the split are added like a normal page. A non-2xx, non-413 status
				// inside the split throws and leaves runPush through sync's catch.
				PushBatchResult oversizedResult = pushWithPayloadTooLargeHandling(deviceId, structureId, syncOrder, pageItems);
				applied += oversizedResult.applied();
				conflicts += oversizedResult.conflicts();
				skipped += oversizedResult.skipped();
				int pushProgress = PUSH_PROGRESS_START
						+ ((PUSH_PROGRESS_END - PUSH_PROGRESS_START) * (currentPage + 1) / totalPushPages);
				String pushMsg = "push " + (currentPage + 1) + "/" + totalPushPages;
				syncProgressService.publish(structureId,
						new SyncProgress(true, true, pushProgress, pushMsg, false, pushMsg));
			} else {
				// Stops at the first failing page. Pages cleared before it stay cleared, and their
				// counts are returned.
				String err = "Push échoué: " + resp.getStatusCode() + " - " + resp.getBody();
				log.warn("{}", err);
				return new PhasePush(applied, conflicts, err);
			}
		}
		// Skipped rows are only logged here; their details are kept through saveLocalIssue.
		if (skipped > 0) {
			log.warn("runPush: {} ligne(s) ignorée(s) car payload image/base64 trop volumineux", skipped);
		}
		return new PhasePush(applied, conflicts, null);
	}

	/**
	 * Recursive bisection. Each half goes through pushBatchOrSplit, which calls back here on
	 * another 413; a single item goes to the oversized-item path. With mid = size / 2, 100 items
	 * become 50 + 50, and 3 items become 1 + 2, so both halves are never empty and the recursion
	 * ends.
	 */
	private PushBatchResult pushWithPayloadTooLargeHandling(UUID deviceId, UUID structureId,
			List<String> syncOrder, List<SyncPushRequest.ChangeItem> items) {
		if (items == null || items.isEmpty()) {
			return new PushBatchResult(0, 0, 0);
		}

		if (items.size() == 1) {
			return pushSingleOversizedItem(deviceId, structureId, syncOrder, items.get(0));
		}

		int mid = items.size() / 2;
		// Copying the sublists gives each recursive level its own list, detached from the parent
		// page's view.
		PushBatchResult left = pushBatchOrSplit(deviceId, structureId, syncOrder, new ArrayList<>(items.subList(0, mid)));
		PushBatchResult right = pushBatchOrSplit(deviceId, structureId, syncOrder,
				new ArrayList<>(items.subList(mid, items.size())));
		return new PushBatchResult(left.applied() + right.applied(), left.conflicts() + right.conflicts(),
				left.skipped() + right.skipped());
	}

	private ResponseEntity<?> forwardPush(UUID deviceId, UUID structureId, List<String> syncOrder,
			List<SyncPushRequest.ChangeItem> items) {
		// Every page carries the same device, structure and sync order; only the change list
		// differs.
		SyncPushRequest req = new SyncPushRequest();
		req.setDeviceId(deviceId);
		req.setStructureId(structureId);
		req.setSyncOrder(syncOrder);
		req.setChanges(items);
		return remoteApiProxyService.forwardPost(PUSH_PATH, req, SyncPushResponse.class);
	}

	/**
	 * Handles a half from a split. Success stores conflicts (failures only logged) and clears the
	 * half's rows; another 413 splits again. Any other status throws, so the remaining halves are
	 * not sent.
	 */
	private PushBatchResult pushBatchOrSplit(UUID deviceId, UUID structureId, List<String> syncOrder,
			List<SyncPushRequest.ChangeItem> items) {
		ResponseEntity<?> resp = forwardPush(deviceId, structureId, syncOrder, items);
		if (resp.getStatusCode().is2xxSuccessful() && resp.getBody() instanceof SyncPushResponse pr) {
			try {
				conflictService.saveConflicts(structureId, deviceId, pr.getConflicts());
			} catch (Exception e) {
				log.warn("Enregistrement des conflits de sync échoué: {}", e.getMessage());
			}
			transactionTemplate.executeWithoutResult(s -> clearLocalChangeForPushed(items));
			return new PushBatchResult(pr.getAppliedCount(), pr.getConflictCount(), 0);
		}
		if (resp.getStatusCode() == HttpStatus.PAYLOAD_TOO_LARGE) {
			return pushWithPayloadTooLargeHandling(deviceId, structureId, syncOrder, items);
		}
		throw new IllegalStateException("Push échoué: " + resp.getStatusCode() + " - " + resp.getBody());
	}

	private PushBatchResult pushSingleOversizedItem(UUID deviceId, UUID structureId, List<String> syncOrder,
			SyncPushRequest.ChangeItem originalItem) {
		// Sanitizing returns the same instance when nothing was nulled, so the identity check
		// below tells whether a smaller copy exists.
		SyncPushRequest.ChangeItem sanitizedItem = sanitizeLargeBase64Fields(originalItem);
		boolean sanitized = sanitizedItem != originalItem;

		if (sanitized) {
			// The server receives the row with its large image fields set to null. The flag is
			// cleared on the original item, which carries the same table and id.
			ResponseEntity<?> retryResp = forwardPush(deviceId, structureId, syncOrder, List.of(sanitizedItem));
			if (retryResp.getStatusCode().is2xxSuccessful() && retryResp.getBody() instanceof SyncPushResponse pr) {
				try {
					conflictService.saveConflicts(structureId, deviceId, pr.getConflicts());
				} catch (Exception e) {
					log.warn("Enregistrement des conflits de sync échoué: {}", e.getMessage());
				}
				transactionTemplate.executeWithoutResult(s -> clearLocalChangeForPushed(List.of(originalItem)));
				log.warn("Item poussé après neutralisation des champs image/base64 trop volumineux: {}#{}",
						originalItem.getTableName(), originalItem.getId());
				return new PushBatchResult(pr.getAppliedCount(), pr.getConflictCount(), 0);
			}
		}

		// Reached when nothing could be nulled, or when the retry got any non-success response
		// (not only 413).
		String tableName = originalItem.getTableName() != null ? originalItem.getTableName() : "unknown_table";
		String rowId = originalItem.getId() != null ? originalItem.getId() : "unknown_id";
		String errorCode = "PAYLOAD_TOO_LARGE_BASE64";
		String errorMessage = sanitized
				? "Payload trop volumineux (413) même après neutralisation de champs base64"
				: "Payload trop volumineux (413), aucun champ base64 image identifiable à neutraliser";
		// Not wrapped like saveConflicts: an exception here skips the clearing below and
		// propagates up to sync's catch.
		conflictService.saveLocalIssue(structureId, deviceId, tableName, rowId, errorCode, errorMessage);
		// The row is cleared even though it was never pushed, so it is not retried until
		// local_change is set again.
		transactionTemplate.executeWithoutResult(s -> clearLocalChangeForPushed(List.of(originalItem)));
		log.warn("Item ignoré pour éviter blocage de sync ({}#{}): {}", tableName, rowId, errorMessage);
		// The dropped row counts as one conflict and one skipped, with nothing applied.
		return new PushBatchResult(0, 1, 1);
	}

	/**
	 * Reads the original map while writing into a copy, so the item passed in is never modified.
	 * For example, key "logoUrl" with a 400,000-character "data:image/png;base64,…" value is set
	 * to null, while a long text under "description" is kept.
	 */
	private SyncPushRequest.ChangeItem sanitizeLargeBase64Fields(SyncPushRequest.ChangeItem source) {
		if (source == null || source.getRowData() == null || source.getRowData().isEmpty()) {
			return source;
		}
		Map<String, Object> sanitizedRowData = new HashMap<>(source.getRowData());
		boolean changed = false;
		for (Map.Entry<String, Object> entry : source.getRowData().entrySet()) {
			Object value = entry.getValue();
			if (!(value instanceof String str)) {
				continue;
			}
			// All three tests must hold; the length is measured on the untrimmed value.
			if (looksLikeImageField(entry.getKey()) && looksLikeBase64Content(str) && str.length() > BASE64_FIELD_MAX_LENGTH) {
				sanitizedRowData.put(entry.getKey(), null);
				changed = true;
			}
		}
		if (!changed) {
			return source;
		}
		return new SyncPushRequest.ChangeItem(source.getTableName(), source.getId(), sanitizedRowData, source.getUpdateAt());
	}

	/**
	 * Case-insensitive substring match, so a key such as "photographer" also counts as an image
	 * field.
	 */
	private boolean looksLikeImageField(String key) {
		if (key == null) {
			return false;
		}
		String k = key.toLowerCase();
		return k.contains("image") || k.contains("photo") || k.contains("logo") || k.contains("avatar")
				|| k.contains("signature") || k.contains("base64");
	}

	/**
	 * Accepts a data:image/ prefix or a string made only of base64 characters, '=' and line
	 * breaks. A short plain word also passes, so the length limit in the caller is what restricts
	 * nulling.
	 */
	private boolean looksLikeBase64Content(String value) {
		if (value == null || value.isBlank()) {
			return false;
		}
		String trimmed = value.trim();
		return trimmed.startsWith("data:image/") || trimmed.matches("^[A-Za-z0-9+/=\\r\\n]+$");
	}

	// remet local_change=true pour les tables publiques (hors sync_*), filtrées par
	// structure_id quand la table possède cette colonne.
	@SuppressWarnings("unchecked")
	public void markAllLocalChangeTrue(final UUID structureId) {
		// Each UPDATE runs in its own transaction, and its failure is caught and logged so
		// one bad table does not stop the others.
		transactionTemplate.executeWithoutResult(status -> {
			// Lists tables in schema public that have a local_change column and a structure_id
			// column. Names matching LIKE 'sync_%' are excluded, where '_' matches any one
			// character.
			List<String> tablesWithStructure = entityManager.createNativeQuery(
					"SELECT DISTINCT c.table_name\n" + "FROM information_schema.columns c\n"
							+ "WHERE c.table_schema = 'public'\n" + "  AND c.column_name = 'local_change'\n"
							+ "  AND c.table_name NOT LIKE 'sync_%'\n" + "  AND EXISTS (\n"
							+ "    SELECT 1 FROM information_schema.columns c2\n"
							+ "    WHERE c2.table_schema = 'public'\n"
							+ "      AND c2.table_name = c.table_name\n"
							+ "      AND c2.column_name = 'structure_id'\n" + "  )\n")
					.getResultList();

			for (String tableName : tablesWithStructure) {
				// A table name cannot be bound as a parameter, so it is double-quoted with any
				// inner quotes doubled.
				String table = "\"" + tableName.replace("\"", "\"\"") + "\"";
				try {
					// The structure id is bound in its string form; a failure affects only this
					// table's update.
					perTableTransactionTemplate.executeWithoutResult(s -> entityManager
							.createNativeQuery("UPDATE " + table + " SET local_change = true WHERE structure_id = ?1")
							.setParameter(1, structureId.toString())
							.executeUpdate());
				} catch (Exception e) {
					log.warn("Reset local_change=true échoué pour {} (avec structure_id): {}", tableName, e.getMessage());
				}
			}

			// The other set: tables with local_change but no structure_id. These are updated for
			// every row, whatever the structure.
			List<String> tablesWithoutStructure = entityManager.createNativeQuery(
					"SELECT DISTINCT c.table_name\n" + "FROM information_schema.columns c\n"
							+ "WHERE c.table_schema = 'public'\n" + "  AND c.column_name = 'local_change'\n"
							+ "  AND c.table_name NOT LIKE 'sync_%'\n" + "  AND NOT EXISTS (\n"
							+ "    SELECT 1 FROM information_schema.columns c2\n"
							+ "    WHERE c2.table_schema = 'public'\n"
							+ "      AND c2.table_name = c.table_name\n"
							+ "      AND c2.column_name = 'structure_id'\n" + "  )\n")
					.getResultList();

			for (String tableName : tablesWithoutStructure) {
				String table = "\"" + tableName.replace("\"", "\"\"") + "\"";
				try {
					perTableTransactionTemplate.executeWithoutResult(s -> entityManager
							.createNativeQuery("UPDATE " + table + " SET local_change = true").executeUpdate());
				} catch (Exception e) {
					log.warn("Reset local_change=true échoué pour {} (sans structure_id): {}", tableName, e.getMessage());
				}
			}
		});
	}

	/**
	 * Récupère par pages les changements de l'API centrale et les applique en local.
	 */
	public PhasePull runPull(final UUID deviceId, final UUID structureId, final List<String> syncOrder,
			final long since) {
		int applied = 0;
		// Starts at since, so if no page reports a version, the version stored by sync stays the
		// same.
		long latestVersion = since;
		int page = 0;
		int totalPullPages = 1;

		while (page < PULL_MAX_PAGES) {
			log.trace("runPull: page {}", page);
			SyncPullRequest req = new SyncPullRequest();
			// since is the same for every page; the page number, not a moving version, moves
			// through the result.
			req.setSince(since);
			req.setDeviceId(deviceId);
			// Unlike the push request, the pull request carries the structure id as a string.
			req.setStructureId(structureId.toString());
			req.setLimit(PAGE_SIZE);
			req.setPage(page);
			req.setSyncOrder(syncOrder);

			ResponseEntity<?> resp = remoteApiProxyService.forwardPost(PULL_PATH, req, SyncChangesResponse.class);
			// Publishes the error progress itself before returning; sync then publishes it again.
			// Pages applied before the failure stay applied.
			if (!resp.getStatusCode().is2xxSuccessful() || !(resp.getBody() instanceof SyncChangesResponse body)) {
				String err = "Pull échoué: " + resp.getStatusCode() + " - " + resp.getBody();
				log.warn("{}", err);
				syncProgressService.publish(structureId,
						new SyncProgress(false, false, 100, "error", true, "error: " + err));
				return new PhasePull(applied, latestVersion, err);
			}

			if (body.getLatestSuiteDataVersion() != null) {
				latestVersion = body.getLatestSuiteDataVersion();
			}
			List<SyncChangesResponse.ChangeItem> pageChanges = body.getChanges() != null ? body.getChanges()
					: Collections.emptyList();
			// Each page is applied with the latest version known so far; the returned count is
			// added to applied.
			applied += pullApplier.applyPullChanges(pageChanges, latestVersion);

			int pullSize = body.getPullSize();
			if (pullSize > 0) {
				// Without a positive pullSize the previous total is kept (1 at first). For
				// example, pullSize 250 gives 3 pages, with progress 40 + 60 / 3 = 60, then 80,
				// then 100 capped to 99.
				totalPullPages = Math.max(1, (pullSize + PAGE_SIZE - 1) / PAGE_SIZE);
			}
			// progress pull à partir de 40, plafonné à 99 jusqu'à la fin
			int pullProgress = PULL_PROGRESS_START + ((100 - PULL_PROGRESS_START) * (page + 1) / totalPullPages);
			if (pullProgress > 99)
				pullProgress = 99;
			String pullMsg = "pull " + (page + 1) + "/" + totalPullPages;
			syncProgressService
					.publish(structureId, new SyncProgress(true, false, pullProgress, pullMsg, false, pullMsg));

			// A short page ends the loop. When the total is an exact multiple of 100, for example
			// 200, one more empty page (page 2) is fetched before stopping.
			if (pageChanges.size() < PAGE_SIZE) {
				break;
			}
			page++;
		}
		return new PhasePull(applied, latestVersion, null);
	}

	/**
	 * Callers run this inside transactionTemplate. Rows without an id are skipped. Each failing
	 * update, including a missing table name, is logged at debug level and the loop moves on.
	 */
	private void clearLocalChangeForPushed(List<SyncPushRequest.ChangeItem> items) {
		for (SyncPushRequest.ChangeItem item : items) {
			if (item.getId() == null) {
				continue;
			}
			try {
				String table = "\"" + item.getTableName().replace("\"", "\"\"") + "\"";
				entityManager.createNativeQuery("UPDATE " + table + " SET local_change = false WHERE id = ?1")
						.setParameter(1, item.getId()).executeUpdate();
			} catch (Exception e) {
				log.debug("Clear local_change failed {} {}: {}", item.getTableName(), item.getId(), e.getMessage());
			}
		}
		// Sends the pending updates to the database before the caller's transaction ends.
		entityManager.flush();
	}

	/**
	 * Synchronise les données initiales terminées (CompletedInitialDatas) avec le serveur central. Cette méthode appelle
	 * l'API /api/abonnement/merge/all/{apiObjetId} sur le serveur central pour fusionner les données et récupérer les
	 * données résultantes.
	 *
	 * @param structure La structure dont on veut synchroniser les données initiales
	 */
	@Override
	public void syncCompletedInitialDatasWithCentral(Structure structure) {
		// Not guarded by the sync flag, so it can run while a sync is in progress. Without an
		// apiObjetId, no request is made.
		String apiObjetId = structure.getApiObjetId();
		if (apiObjetId == null || apiObjetId.isBlank()) {
			log.warn("Structure sans apiObjetId, skip sync CompletedInitialDatas");
			return;
		}

		CompletedInitialDatas localData = completedInitialDatasService
				.getCompletedInitialDatasByApiObjetId(apiObjetId);
		String path = MERGE_INITIAL_DATAS_PATH + "/" + apiObjetId;

		System.err.println(structure);

		// The local record is posted as the body, and the merged result is expected back as the
		// same type.
		ResponseEntity<?> resp = remoteApiProxyService.forwardPost(path, localData, CompletedInitialDatas.class);

		// The server's merged version replaces the local one. A failure is only logged, and the
		// caller gets no signal.
		if (resp.getStatusCode().is2xxSuccessful() && resp.getBody() instanceof CompletedInitialDatas serverData) {
			completedInitialDatasService.saveCompletedInitialDatasToLocal(serverData);
			log.debug("CompletedInitialDatas central enregistré en local pour abonnement {}", apiObjetId);
		} else {
			log.warn("Merge CompletedInitialDatas échoué: {} - {}", resp.getStatusCode(), resp.getBody());
		}
	}

}
