package com.pelralio.suite.store.controllers.utils;

/**
 * Conversions between the API's camelCase sort keys and the tables' snake_case column names.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * "create_at" gives "createAt"; a key with no underscore is returned as is, null stays null.
     */
    public static String snakeToCamel(String value) {
        if (value == null || value.indexOf('_') < 0) {
            return value;
        }
        StringBuilder sb = new StringBuilder(value.length());
        boolean upper = false;
        // Trimming happens only here, so a value with an underscore loses its outer spaces but one
        // without keeps them.
        for (char c : value.trim().toCharArray()) {
            if (c == '_') {
                // Leading underscores are dropped without capitalizing ("_id" gives "id"); doubled
                // underscores count as one ("a__b" gives "aB"), and a trailing one is lost.
                upper = sb.length() > 0;
            } else if (upper) {
                sb.append(Character.toUpperCase(c));
                upper = false;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * "createAt" gives "create_at" and "codeNPIU" gives "code_n_p_i_u" (one underscore before each
     * capital, as Hibernate names the columns); null stays null.
     */
    public static String camelToSnakeCase(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        StringBuilder sb = new StringBuilder(trimmed.length() + 8);
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (Character.isUpperCase(c)) {
                // No underscore is added at the start or after an existing one: "CreateAt" gives
                // "create_at", and "a_B" gives "a_b".
                if (i > 0 && sb.charAt(sb.length() - 1) != '_') {
                    sb.append('_');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
