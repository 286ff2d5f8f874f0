package com.pelralio.suite.store.services;

import java.util.List;
import java.util.Map;

/**
 * Notifications adressées aux utilisateurs d'une structure.
 */
public interface NotificationMessageService {

    /**
     * Nombre de notifications non vues et non lues par utilisateur de la structure :
     * une entrée {userId, notificationCount} par utilisateur qui en a au moins une.
     */
    List<Map<String, Object>> countAvailableNotificationsByUserId(String structureId);
}
