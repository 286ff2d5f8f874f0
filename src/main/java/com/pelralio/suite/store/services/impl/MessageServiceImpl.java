/*
 * Looks up a key in Spring's MessageSource in the locale that LocaleContextHolder binds to the
 * current thread. A NoSuchMessageException becomes a plain string, so callers never see an
 * exception for a missing message.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.services.MessageService;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/** Lit messages.properties ; une clé absente est rendue telle quelle, suivie de ses arguments. */
@Service
@RequiredArgsConstructor
public class MessageServiceImpl implements MessageService {

    private final MessageSource messageSource;

    @Override
    public String get(String key, Object... args) {
        try {
            return messageSource.getMessage(key, args, LocaleContextHolder.getLocale());
        } catch (NoSuchMessageException e) {
            // With no arguments only the key comes back, so the result never ends in a dangling
            // separator.
            if (args == null || args.length == 0) {
                return key;
            }
            // Example: key k with args 3 and null yields "k : 3, null", because Objects.toString
            // prints null as the word null.
            return key + " : " + Arrays.stream(args).map(Objects::toString).collect(Collectors.joining(", "));
        }
    }
}
