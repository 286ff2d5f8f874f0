/*
 * Reads per-user notification counts for the given structure id from the repository inside a
 * read-only transaction. Each projection row becomes a map with exactly two keys, userId and
 * notificationCount. LinkedHashMap keeps that insertion order, so serialized output lists userId
 * first. The returned list comes from Stream.toList and cannot be modified.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.repositories.NotificationMessageRepository;
import com.pelralio.suite.store.services.NotificationMessageService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class NotificationMessageServiceImpl implements NotificationMessageService {

    private final NotificationMessageRepository notificationMessageRepository;

    @Override
    @Transactional(readOnly = true)
    public List<Map<String, Object>> countAvailableNotificationsByUserId(String structureId) {
        return notificationMessageRepository.countAvailableNotificationsByUserId(structureId).stream()
                .map(row -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("userId", row.getUserId());
                    m.put("notificationCount", row.getNotificationCount());
                    return m;
                })
                .toList();
    }
}
