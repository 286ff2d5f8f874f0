package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.UpdateConfig;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface UpdateConfigRepository extends JpaRepository<UpdateConfig, String> {

    /** Plusieurs lignes avec le même lien font échouer l'appel. */
    Optional<UpdateConfig> findByDownloadLink(String downloadLink);

    /**
     * Returns every row, newest first, whatever isNewUpdate holds; rows with equal createAt come
     * in no fixed order.
     */
    List<UpdateConfig> findAllByOrderByCreateAtDesc();

    /**
     * Versions dont isNewUpdate vaut la valeur donnée, la plus récente d'abord ; l'appelant garde
     * la première de chaque application.
     */
    @Query("SELECT u FROM UpdateConfig u WHERE u.isNewUpdate = :isNewUpdate ORDER BY u.createAt DESC")
    List<UpdateConfig> findLatestByDistinctApp(@Param("isNewUpdate") boolean isNewUpdate);
}
