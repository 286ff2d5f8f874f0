/*
 * Boots the whole application with the migration tool switched on and a second PostgreSQL database
 * named as the source. It then checks that the two JdbcTemplate beans reach different databases.
 * The default template serves the program's own database, and the qualified one reads the source
 * database and must reject writes.
 */
package com.pelralio.suite.store.migration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;

/** The migration tool on: the program runs on its database and reads the source one, read-only. */
@SpringBootTest(properties = {
        "migration.tool.enabled=true",
        "migration.source.url=jdbc:postgresql://127.0.0.1:5432/store_source",
        "migration.source.username=postgres",
        "migration.source.password=postgres"})
@ActiveProfiles("dev")
class MigrationDataSourcesTest {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    // The qualifier picks the template built on the source connection rather than the default one.
    @Autowired
    @Qualifier("migrationJdbcTemplate")
    private JdbcTemplate migrationJdbcTemplate;

    @Test
    void sourceAnswersReadOnlyBesideTheProgramsDatabase() {
        // current_database() reports the database the connection actually reached, so this proves
        // the migration template follows the migration.source.url property.
        assertThat(migrationJdbcTemplate.queryForObject("SELECT current_database()", String.class)).isEqualTo("store_source");
        // A DDL statement must surface as a Spring DataAccessException; if the statement ever
        // succeeded, the table would stay behind in the source database.
        assertThatThrownBy(() -> migrationJdbcTemplate.execute("CREATE TABLE written_by_migration (id int)"))
                .isInstanceOf(DataAccessException.class);
        // Only inequality is checked, so the test holds whatever the primary database of the dev
        // profile is called.
        assertThat(jdbcTemplate.queryForObject("SELECT current_database()", String.class)).isNotEqualTo("store_source");
    }
}
