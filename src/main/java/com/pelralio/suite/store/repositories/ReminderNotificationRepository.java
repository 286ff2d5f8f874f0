/*
 * Spring Data repository for ReminderNotification rows with String ids, offering only inherited
 * CRUD and paging.
 */
package com.pelralio.suite.store.repositories;

import com.pelralio.suite.store.models.ReminderNotification;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ReminderNotificationRepository extends JpaRepository<ReminderNotification, String> {
}
