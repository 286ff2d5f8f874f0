/*
 * Mirrors an AdminAccount's permission flags as an immutable record so they can be read, made
 * consistent and written back. fromAccount copies the flags out of an account. normalized derives
 * a new record in which each action flag also turns on the view flags it depends on. applyTo
 * writes that normalized set back into the account, together with the aggregate manage and metrics
 * flags the account stores separately. fullAccess builds a record with all 28 flags set.
 */
package com.pelralio.suite.store.admin.dto;

import com.pelralio.suite.store.models.AdminAccount;

public record AdminAccountPermissions(
        boolean manageAdmins,
        boolean manageMigration,
        boolean viewAppUpdates,
        boolean appUpload,
        boolean appDelete,
        boolean viewSyncStatus,
        boolean viewInstances,
        boolean viewDatabaseStats,
        boolean viewSubscriptions,
        boolean viewSubscriptionDetail,
        boolean subscriptionRenew,
        boolean subscriptionActivateLicence,
        boolean subscriptionPurge,
        boolean viewStructures,
        boolean viewStructureDetail,
        boolean structurePurge,
        boolean viewBusinessUsers,
        boolean viewBusinessUserDetail,
        boolean manageSupport,
        boolean supportViewTickets,
        boolean supportCreateTickets,
        boolean supportChangeStatus,
        boolean supportAssignTickets,
        boolean supportTicketMessages,
        boolean supportInternalNotes,
        boolean supportEditTicket,
        boolean supportCloseTickets,
        boolean supportSubscribeTickets
) {
    /**
     * Reads the 28 flags in the record's component order, so argument order must follow the
     * component list exactly; a null account throws NullPointerException on the first getter.
     */
    public static AdminAccountPermissions fromAccount(AdminAccount a) {
        return new AdminAccountPermissions(
                a.isManageAdmins(),
                a.isManageMigration(),
                a.isViewAppUpdates(),
                a.isAppUpload(),
                a.isAppDelete(),
                a.isViewSyncStatus(),
                a.isViewInstances(),
                a.isViewDatabaseStats(),
                a.isViewSubscriptions(),
                a.isViewSubscriptionDetail(),
                a.isSubscriptionRenew(),
                a.isSubscriptionActivateLicence(),
                a.isSubscriptionPurge(),
                a.isViewStructures(),
                a.isViewStructureDetail(),
                a.isStructurePurge(),
                a.isViewBusinessUsers(),
                a.isViewBusinessUserDetail(),
                a.isManageSupport(),
                a.isSupportViewTickets(),
                a.isSupportCreateTickets(),
                a.isSupportChangeStatus(),
                a.isSupportAssignTickets(),
                a.isSupportTicketMessages(),
                a.isSupportInternalNotes(),
                a.isSupportEditTicket(),
                a.isSupportCloseTickets(),
                a.isSupportSubscribeTickets()
        );
    }

    /**
     * Returns a new record and leaves this one untouched; flags are only raised, never cleared, so
     * normalizing an already normalized record gives an equal record.
     */
    public AdminAccountPermissions normalized() {
        // manageSupport grants every one of the nine support flags below.
        boolean ms = manageSupport;
        boolean supportView = ms || supportViewTickets;
        boolean supportCreate = ms || supportCreateTickets;
        boolean supportStatus = ms || supportChangeStatus;
        boolean supportAssign = ms || supportAssignTickets;
        boolean supportMessages = ms || supportTicketMessages;
        boolean supportInternal = ms || supportInternalNotes;
        boolean supportEdit = ms || supportEditTicket;
        boolean supportClose = ms || supportCloseTickets;
        boolean supportSubscribe = ms || supportSubscribeTickets;
        // Any support action implies viewing tickets, e.g. with only supportCloseTickets true,
        // supportClose and supportView come out true and the other support flags false.
        if (supportCreate || supportStatus || supportAssign || supportMessages
                || supportInternal || supportEdit || supportClose || supportSubscribe) {
            supportView = true;
        }
        // Uploading or deleting app updates implies seeing them; the sync, instance and database
        // flags have no dependencies and pass through unchanged.
        boolean vApp = viewAppUpdates || appUpload || appDelete;
        boolean vSync = viewSyncStatus;
        boolean vInst = viewInstances;
        boolean vDb = viewDatabaseStats;
        // Renewing, activating a licence or purging implies both the list and the detail view, and
        // the detail view alone implies the list.
        boolean vSubs = viewSubscriptions || viewSubscriptionDetail
                || subscriptionRenew || subscriptionActivateLicence || subscriptionPurge;
        boolean vSubD = viewSubscriptionDetail || subscriptionRenew
                || subscriptionActivateLicence || subscriptionPurge;
        if (subscriptionRenew || subscriptionActivateLicence || subscriptionPurge) {
            vSubs = true;
            vSubD = true;
        }
        // Purging a structure implies its detail and list views; the detail view implies the list.
        boolean vStr = viewStructures || viewStructureDetail || structurePurge;
        boolean vStrD = viewStructureDetail || structurePurge;
        if (structurePurge) {
            vStr = true;
            vStrD = true;
        }
        // The business user detail view implies the list view.
        boolean vUs = viewBusinessUsers || viewBusinessUserDetail;
        boolean vUsD = viewBusinessUserDetail;
        if (vUsD) {
            vUs = true;
        }
        // Admin, migration and the action flags themselves are copied as they are; only view flags
        // and the support set are derived.
        return new AdminAccountPermissions(
                manageAdmins, manageMigration,
                vApp, appUpload, appDelete,
                vSync, vInst, vDb,
                vSubs, vSubD, subscriptionRenew, subscriptionActivateLicence, subscriptionPurge,
                vStr, vStrD, structurePurge,
                vUs, vUsD,
                ms, supportView, supportCreate, supportStatus, supportAssign,
                supportMessages, supportInternal, supportEdit, supportClose, supportSubscribe
        );
    }

    /**
     * Normalizes first, so the account receives no action flag without the view flags it needs; a
     * null account throws on the first setter.
     */
    public void applyTo(AdminAccount a) {
        AdminAccountPermissions p = normalized();
        a.setManageAdmins(p.manageAdmins());
        a.setManageMigration(p.manageMigration());
        a.setViewAppUpdates(p.viewAppUpdates());
        a.setAppUpload(p.appUpload());
        a.setAppDelete(p.appDelete());
        // The account's manage flags are derived here and not kept in the record: app updates
        // count as managed when upload or delete is allowed.
        a.setManageAppUpdates(p.appUpload() || p.appDelete());
        a.setViewSyncStatus(p.viewSyncStatus());
        a.setViewInstances(p.viewInstances());
        a.setViewDatabaseStats(p.viewDatabaseStats());
        // Metrics view is on when any of the sync, instance or database flags is on.
        a.setViewMetrics(p.viewSyncStatus() || p.viewInstances() || p.viewDatabaseStats());
        a.setViewSubscriptions(p.viewSubscriptions());
        a.setViewSubscriptionDetail(p.viewSubscriptionDetail());
        a.setSubscriptionRenew(p.subscriptionRenew());
        a.setSubscriptionActivateLicence(p.subscriptionActivateLicence());
        a.setSubscriptionPurge(p.subscriptionPurge());
        // Subscription management is on when any of the three subscription actions is allowed.
        a.setManageSubscriptions(p.subscriptionRenew() || p.subscriptionActivateLicence() || p.subscriptionPurge());
        a.setViewStructures(p.viewStructures());
        a.setViewStructureDetail(p.viewStructureDetail());
        a.setStructurePurge(p.structurePurge());
        // Structure management equals the purge right alone.
        a.setManageStructures(p.structurePurge());
        a.setViewBusinessUsers(p.viewBusinessUsers());
        a.setViewBusinessUserDetail(p.viewBusinessUserDetail());
        // Business user management follows the detail view, as the record has no separate action
        // flag for users.
        a.setManageBusinessUsers(p.viewBusinessUserDetail());
        a.setManageSupport(p.manageSupport());
        a.setSupportViewTickets(p.supportViewTickets());
        a.setSupportCreateTickets(p.supportCreateTickets());
        a.setSupportChangeStatus(p.supportChangeStatus());
        a.setSupportAssignTickets(p.supportAssignTickets());
        a.setSupportTicketMessages(p.supportTicketMessages());
        a.setSupportInternalNotes(p.supportInternalNotes());
        a.setSupportEditTicket(p.supportEditTicket());
        a.setSupportCloseTickets(p.supportCloseTickets());
        a.setSupportSubscribeTickets(p.supportSubscribeTickets());
    }

    /**
     * With every flag true, normalized returns an equal record and applyTo also sets all the
     * aggregate manage and metrics flags.
     */
    public static AdminAccountPermissions fullAccess() {
        return new AdminAccountPermissions(
                true, true,
                true, true, true,
                true, true, true,
                true, true, true, true, true,
                true, true, true,
                true, true,
                true,
                true, true, true, true, true, true, true, true, true
        );
    }
}
