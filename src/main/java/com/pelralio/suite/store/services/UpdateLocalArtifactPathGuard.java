package com.pelralio.suite.store.services;

import com.pelralio.suite.store.services.impl.UpdaterManager;

import jakarta.annotation.PostConstruct;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Contrôle les chemins des fichiers de mise à jour locaux.
 *
 * <p>Racines autorisées : {@code app.update.serve.allowed-roots}, {@code app.deployment.directory},
 * et le répertoire des installeurs en attente de mise à jour.</p>
 */
@Component
@Profile("local")
@Slf4j
public class UpdateLocalArtifactPathGuard {

	@Value("${app.update.serve.allowed-roots:}")
	private String allowedRootsRaw;

	@Value("${app.deployment.directory:}")
	private String deploymentDirectory;

	/**
	 * Stays empty until init runs, so every path is refused before then.
	 */
	private List<Path> allowedRoots = List.of();

	@PostConstruct
	void init() {
		// Entries are made absolute and normalized so startsWith comparisons are component-wise on
		// clean paths.
		List<Path> roots = new ArrayList<>();
		if (allowedRootsRaw != null && !allowedRootsRaw.isBlank()) {
			// Comma-separated list; blank entries after trimming are skipped.
			for (String raw : allowedRootsRaw.split(",")) {
				String trimmed = raw.trim();
				if (!trimmed.isBlank()) {
					roots.add(Paths.get(trimmed).toAbsolutePath().normalize());
				}
			}
		}
		if (deploymentDirectory != null && !deploymentDirectory.isBlank()) {
			roots.add(Paths.get(deploymentDirectory).toAbsolutePath().normalize());
		}
		// The pending update directory is always allowed, even with no configuration.
		roots.add(UpdaterManager.getPendingUpdateDirectory().toAbsolutePath().normalize());
		allowedRoots = List.copyOf(roots);
	}

	/**
	 * Normalise et valide un chemin de fichier avant lecture.
	 *
	 * @param absolutePath chemin du fichier
	 * @return chemin absolu normalisé
	 * @throws IllegalArgumentException si le chemin est vide, hors périmètre autorisé, ou si le fichier
	 *                                  est introuvable ou illisible
	 */
	public Path requireReadableArtifact(String absolutePath) {
		if (absolutePath == null || absolutePath.isBlank()) {
			throw new IllegalArgumentException("Chemin de fichier requis");
		}
		// Normalizing removes ".." segments before the root check, so a path like root/../other is
		// judged by where it really lands.
		Path resolved = Paths.get(absolutePath).toAbsolutePath().normalize();
		if (!isUnderAllowedRoot(resolved)) {
			throw new IllegalArgumentException("Chemin non autorise : " + resolved);
		}
		// Checked only after the root test, so files outside the roots are refused without
		// touching them.
		if (!Files.isRegularFile(resolved) || !Files.isReadable(resolved)) {
			throw new IllegalArgumentException("Fichier introuvable ou illisible : " + resolved);
		}
		return resolved;
	}

	private boolean isUnderAllowedRoot(Path resolved) {
		for (Path root : allowedRoots) {
			// Path.startsWith matches whole name components, so /data/app2 is not under /data/app.
			if (resolved.startsWith(root)) {
				return true;
			}
		}
		return false;
	}
}
