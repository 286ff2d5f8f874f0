package com.pelralio.suite.store.config;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stores a List&lt;String&gt; as one comma-separated text column. Null or blank text reads back as
 * an empty list; entries are trimmed and blanks dropped.
 */
@Converter
public class StringListConverter implements AttributeConverter<List<String>, String> {

    private static final String SEPARATOR = ",";

    @Override
    public String convertToDatabaseColumn(List<String> list) {
        // An empty list is stored as "" rather than null, and reads back as an empty list.
        if (list == null || list.isEmpty()) return "";
        // Entries are trimmed on write too, so [" a", ""] is stored as "a".
        return String.join(SEPARATOR, list.stream()
                .filter(s -> s != null && !s.isBlank())
                .map(String::trim)
                .toList());
    }

    @Override
    public List<String> convertToEntityAttribute(String text) {
        if (text == null || text.isBlank()) return new ArrayList<>();
        // Reading also splits on ";", though writing only uses ",", so "a;b" gives [a, b]. An
        // entry containing a comma does not survive a round trip.
        return new ArrayList<>(Arrays.stream(text.split("[,;]"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .toList());
    }
}
