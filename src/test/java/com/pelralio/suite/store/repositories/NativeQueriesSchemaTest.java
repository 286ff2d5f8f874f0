/*
 * Finds every interface under this package on the classpath, reads the native Spring Data @Query
 * annotations on their declared methods, and asks PostgreSQL to EXPLAIN each query and count query
 * with its parameters replaced by NULL. Failures are gathered with repository and method names
 * instead of stopping at the first one, so a single run lists them all. The count of planned
 * statements keeps the test from passing when the scan finds nothing.
 */
package com.pelralio.suite.store.repositories;

import static org.assertj.core.api.Assertions.assertThat;

import com.pelralio.suite.store.support.ApiTestSupport;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.dao.DataAccessException;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.data.jpa.repository.Query;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Plans (EXPLAIN, parameters as NULL) every native query of the repositories on the schema that
 * Hibernate and the start-up migrations made, so a wrong table or column name fails here.
 */
class NativeQueriesSchemaTest extends ApiTestSupport {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void everyNativeQueryPlansOnTheSchema() throws Exception {
        List<String> failures = new ArrayList<>();
        int planned = 0;
        for (Class<?> repository : repositoryInterfaces()) {
            for (Method method : repository.getDeclaredMethods()) {
                Query query = method.getAnnotation(Query.class);
                if (query == null || !query.nativeQuery()) continue;
                // countQuery is empty unless set, so blank entries are skipped and not counted.
                for (String sql : List.of(query.value(), query.countQuery())) {
                    if (sql.isBlank()) continue;
                    planned++;
                    try {
                        // EXPLAIN only plans the statement, so names are resolved against the
                        // schema without touching any rows.
                        jdbcTemplate.execute("EXPLAIN " + withNullParameters(sql));
                    } catch (DataAccessException e) {
                        failures.add(repository.getSimpleName() + "." + method.getName() + ": "
                                + e.getMostSpecificCause().getMessage());
                    }
                }
            }
        }
        // The floor of more than 40 planned statements catches a scan that finds few repositories
        // or none.
        assertThat(planned).isGreaterThan(40);
        assertThat(failures).isEmpty();
    }

    /**
     * The order matters: array_length parameters first, then SpEL :#{...}, then named parameters,
     * then positional ones. For example, "a = :id AND b = ?2" becomes "a = NULL AND b = NULL". The
     * lookbehind keeps a cast such as x::text from being read as a parameter named text.
     */
    private static String withNullParameters(String sql) {
        // array parameters are bound as text[] by the driver; a bare NULL would have no type there
        return sql.replaceAll("array_length\\(:[a-zA-Z_]+", "array_length(CAST(NULL AS text[])")
                .replaceAll(":#\\{[^}]*}", "NULL")
                .replaceAll("(?<!:):[a-zA-Z_][a-zA-Z0-9_]*", "NULL")
                .replaceAll("\\?[0-9]+", "NULL");
    }

    private static List<Class<?>> repositoryInterfaces() throws Exception {
        List<Class<?>> result = new ArrayList<>();
        String base = NativeQueriesSchemaTest.class.getPackageName().replace('.', '/');
        for (Resource r : new PathMatchingResourcePatternResolver().getResources("classpath*:" + base + "/**/*.class")) {
            String path = r.getURL().getPath();
            // The class name is cut from the URL path at the package path, and the .class suffix
            // is dropped; only interfaces are kept.
            String name = path.substring(path.lastIndexOf(base), path.length() - ".class".length()).replace('/', '.');
            Class<?> c = Class.forName(name);
            if (c.isInterface()) result.add(c);
        }
        return result;
    }
}
