/*
 * Wraps a stored AdminAccount as the admin portal's Spring Security principal and turns its
 * permission flags into granted authorities. AdminLoginController and AdminAuthorityRefreshFilter
 * build it from a loaded account and pass authorities() to the authentication token, so roles
 * follow the account as last read. The name exposed to Spring Security is the account's username.
 */
package com.pelralio.suite.store.admin.security;

import com.pelralio.suite.store.admin.dto.AdminAccountPermissions;
import com.pelralio.suite.store.models.AdminAccount;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.springframework.security.core.AuthenticatedPrincipal;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/** Administrateur connecté : le compte stocké et les rôles ROLE_ADMIN_* tirés de ses droits. */
@Getter
public class AdminPrincipal implements AuthenticatedPrincipal {

    private final AdminAccount account;

    public AdminPrincipal(AdminAccount account) {
        this.account = account;
    }

    @Override
    public String getName() {
        return account.getUsername();
    }

    /** Rôles du compte : ROLE_ADMIN_SUPER si superAdmin, puis un rôle par droit normalisé (et les rôles agrégés). */
    public List<GrantedAuthority> authorities() {
        // Flags are normalized first, so roles come from the normalized set rather than the raw
        // stored fields.
        AdminAccountPermissions p = AdminAccountPermissions.fromAccount(account).normalized();
        List<String> r = new ArrayList<>();
        // The super role depends only on the superAdmin field, not on any permission flag.
        if (account.isSuperAdmin()) r.add(AdminPermissionRoles.SUPER);
        if (p.manageAdmins()) r.add(AdminPermissionRoles.MANAGE_ADMINS);
        if (p.manageMigration()) r.add(AdminPermissionRoles.MANAGE_MIGRATION);
        if (p.viewAppUpdates()) r.add(AdminPermissionRoles.VIEW_APP_UPDATES);
        if (p.appUpload()) r.add(AdminPermissionRoles.UPLOAD_APP_UPDATE);
        if (p.appDelete()) r.add(AdminPermissionRoles.DELETE_APP_UPDATE);
        // Aggregate role granted when either upload or delete is allowed; for example, upload
        // alone yields UPLOAD_APP_UPDATE and MANAGE_APP_UPDATES.
        if (p.appUpload() || p.appDelete()) r.add(AdminPermissionRoles.MANAGE_APP_UPDATES);
        if (p.viewSyncStatus()) r.add(AdminPermissionRoles.VIEW_SYNC_STATUS);
        if (p.viewInstances()) r.add(AdminPermissionRoles.VIEW_INSTANCES);
        if (p.viewDatabaseStats()) r.add(AdminPermissionRoles.VIEW_DATABASE_STATS);
        // Aggregate metrics role: any one of the three view flags grants it.
        if (p.viewSyncStatus() || p.viewInstances() || p.viewDatabaseStats()) r.add(AdminPermissionRoles.VIEW_METRICS);
        if (p.viewSubscriptions()) r.add(AdminPermissionRoles.VIEW_SUBSCRIPTIONS);
        if (p.viewSubscriptionDetail()) r.add(AdminPermissionRoles.VIEW_SUBSCRIPTION_DETAIL);
        if (p.subscriptionRenew()) r.add(AdminPermissionRoles.RENEW_SUBSCRIPTION);
        if (p.subscriptionActivateLicence()) r.add(AdminPermissionRoles.ACTIVATE_SUBSCRIPTION_LICENCE);
        if (p.subscriptionPurge()) r.add(AdminPermissionRoles.PURGE_SUBSCRIPTION);
        // Any of renew, activate licence or purge grants the subscription management role.
        if (p.subscriptionRenew() || p.subscriptionActivateLicence() || p.subscriptionPurge()) {
            r.add(AdminPermissionRoles.MANAGE_SUBSCRIPTIONS);
        }
        if (p.viewStructures()) r.add(AdminPermissionRoles.VIEW_STRUCTURES);
        if (p.viewStructureDetail()) r.add(AdminPermissionRoles.VIEW_STRUCTURE_DETAIL);
        // Structure management is granted only together with purge, not by a flag of its own.
        if (p.structurePurge()) {
            r.add(AdminPermissionRoles.PURGE_STRUCTURE);
            r.add(AdminPermissionRoles.MANAGE_STRUCTURES);
        }
        if (p.viewBusinessUsers()) r.add(AdminPermissionRoles.VIEW_BUSINESS_USERS);
        // Business user management comes with the detail view flag, not a separate flag.
        if (p.viewBusinessUserDetail()) {
            r.add(AdminPermissionRoles.VIEW_BUSINESS_USER_DETAIL);
            r.add(AdminPermissionRoles.MANAGE_BUSINESS_USERS);
        }
        if (p.manageSupport()) r.add(AdminPermissionRoles.MANAGE_SUPPORT);
        if (p.supportViewTickets()) r.add(AdminPermissionRoles.SUPPORT_VIEW);
        if (p.supportCreateTickets()) r.add(AdminPermissionRoles.SUPPORT_CREATE);
        if (p.supportChangeStatus()) r.add(AdminPermissionRoles.SUPPORT_CHANGE_STATUS);
        if (p.supportAssignTickets()) r.add(AdminPermissionRoles.SUPPORT_ASSIGN);
        if (p.supportTicketMessages()) r.add(AdminPermissionRoles.SUPPORT_MESSAGES);
        if (p.supportInternalNotes()) r.add(AdminPermissionRoles.SUPPORT_INTERNAL_NOTES);
        if (p.supportEditTicket()) r.add(AdminPermissionRoles.SUPPORT_EDIT);
        if (p.supportCloseTickets()) r.add(AdminPermissionRoles.SUPPORT_CLOSE);
        if (p.supportSubscribeTickets()) r.add(AdminPermissionRoles.SUPPORT_SUBSCRIBE);
        // Each name becomes a SimpleGrantedAuthority in the order of the checks above;
        // Stream.toList returns an unmodifiable list.
        return r.stream().<GrantedAuthority>map(SimpleGrantedAuthority::new).toList();
    }
}
