/*
 * Adds layout data to the model of every controller request whose path, once the servlet context
 * path is removed, starts with /admin. That data is the path itself, a configuration switch for
 * the migration tool, and a set of boolean permission flags. The flags come from the authorities
 * of the current Spring Security authentication, which currentRoles reads once per request. Each
 * fine-grained right is granted by its own role or by ROLE_ADMIN_SUPER, and the navigation,
 * dashboard and home-access flags are then derived as OR-combinations of those rights. Requests
 * outside /admin return before any attribute is added, so their models carry none of these keys.
 */
package com.pelralio.suite.store.admin.web;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashSet;
import java.util.Set;

import org.springframework.core.env.Environment;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

/** Injecte le chemin de requête et les indicateurs du layout pour les pages admin. */
@ControllerAdvice
public class AdminModelAdvice {

    /**
     * Source of the migration.tool.enabled property, which is read again on each admin request.
     */
    private final Environment environment;

    public AdminModelAdvice(Environment environment) {
        this.environment = environment;
    }

    @ModelAttribute
    public void adminLayoutFlags(Model model, HttpServletRequest request) {
        String uri = request.getRequestURI();
        String ctx = request.getContextPath();
        // Strips the context path so the /admin test works whether or not the app is deployed
        // under a prefix, e.g. URI /store/admin/sync with context /store gives /admin/sync.
        String path = uri.startsWith(ctx) ? uri.substring(ctx.length()) : uri;
        if (!path.startsWith("/admin")) {
            return;
        }
        model.addAttribute("layoutReqPath", path);

        // Only a case-insensitive "true" enables the tool; an absent property falls back to
        // "false", and values such as "yes" or "1" also count as disabled.
        boolean migrationToolEnabled = "true".equalsIgnoreCase(environment.getProperty("migration.tool.enabled", "false"));
        model.addAttribute("migrationToolEnabled", migrationToolEnabled);

        // A request with no authentication, or one not marked authenticated, yields an empty set,
        // so every flag below is false.
        Set<String> roles = currentRoles();
        // ROLE_ADMIN_SUPER is OR-ed into every right that follows, so a super admin gets all of
        // them regardless of other roles; AdminSecurityUtils.hasRole keeps the same rule.
        boolean superAdmin = roles.contains("ROLE_ADMIN_SUPER");
        boolean canManageAdmins = superAdmin || roles.contains("ROLE_ADMIN_MANAGE_ADMINS");
        boolean canManageMigration = superAdmin || roles.contains("ROLE_ADMIN_MANAGE_MIGRATION");
        boolean canViewAppUpdates = superAdmin || roles.contains("ROLE_ADMIN_VIEW_APP_UPDATES");
        boolean canUploadAppUpdates = superAdmin || roles.contains("ROLE_ADMIN_UPLOAD_APP_UPDATE");
        boolean canDeleteAppUpdates = superAdmin || roles.contains("ROLE_ADMIN_DELETE_APP_UPDATE");
        boolean canViewSyncStatus = superAdmin || roles.contains("ROLE_ADMIN_VIEW_SYNC_STATUS");
        boolean canViewInstances = superAdmin || roles.contains("ROLE_ADMIN_VIEW_INSTANCES");
        boolean canViewDatabaseStats = superAdmin || roles.contains("ROLE_ADMIN_VIEW_DATABASE_STATS");
        boolean canViewSubscriptions = superAdmin || roles.contains("ROLE_ADMIN_VIEW_SUBSCRIPTIONS");
        boolean canViewSubscriptionDetail = superAdmin || roles.contains("ROLE_ADMIN_VIEW_SUBSCRIPTION_DETAIL");
        boolean canRenewSubscriptions = superAdmin || roles.contains("ROLE_ADMIN_RENEW_SUBSCRIPTION");
        boolean canActivateSubscriptionLicence =
                superAdmin || roles.contains("ROLE_ADMIN_ACTIVATE_SUBSCRIPTION_LICENCE");
        boolean canPurgeSubscriptions = superAdmin || roles.contains("ROLE_ADMIN_PURGE_SUBSCRIPTION");
        boolean canViewStructures = superAdmin || roles.contains("ROLE_ADMIN_VIEW_STRUCTURES");
        boolean canViewStructureDetail = superAdmin || roles.contains("ROLE_ADMIN_VIEW_STRUCTURE_DETAIL");
        boolean canPurgeStructures = superAdmin || roles.contains("ROLE_ADMIN_PURGE_STRUCTURE");
        boolean canViewBusinessUsers = superAdmin || roles.contains("ROLE_ADMIN_VIEW_BUSINESS_USERS");
        boolean canViewBusinessUserDetail = superAdmin || roles.contains("ROLE_ADMIN_VIEW_BUSINESS_USER_DETAIL");

        /** Tickets « Support FeatSuite ». */
        boolean canViewTickets = superAdmin || roles.contains("ROLE_ADMIN_SUPPORT_VIEW");
        boolean canCreateTickets = superAdmin || roles.contains("ROLE_ADMIN_SUPPORT_CREATE");
        boolean canChangeTicketStatus = superAdmin || roles.contains("ROLE_ADMIN_SUPPORT_CHANGE_STATUS");
        boolean canAssignTickets = superAdmin || roles.contains("ROLE_ADMIN_SUPPORT_ASSIGN");
        boolean canTicketMessages = superAdmin || roles.contains("ROLE_ADMIN_SUPPORT_MESSAGES");
        boolean canInternalNotes = superAdmin || roles.contains("ROLE_ADMIN_SUPPORT_INTERNAL_NOTES");
        boolean canEditTicket = superAdmin || roles.contains("ROLE_ADMIN_SUPPORT_EDIT");
        boolean canCloseTickets = superAdmin || roles.contains("ROLE_ADMIN_SUPPORT_CLOSE");
        boolean canSubscribeTickets = superAdmin || roles.contains("ROLE_ADMIN_SUPPORT_SUBSCRIBE");

        // A navigation section is shown when the user holds any right inside it, not just the list
        // view, e.g. a user with only ROLE_ADMIN_PURGE_SUBSCRIPTION still sees the subscriptions
        // entry.
        boolean navShowSubscriptions =
                canViewSubscriptions
                        || canViewSubscriptionDetail
                        || canRenewSubscriptions
                        || canActivateSubscriptionLicence
                        || canPurgeSubscriptions;
        boolean navShowStructures = canViewStructures || canViewStructureDetail || canPurgeStructures;

        boolean navShowAppUpdates = canViewAppUpdates || canUploadAppUpdates || canDeleteAppUpdates;
        // navShowMetrics also feeds the platform dashboard block and the home-access condition
        // below.
        boolean navShowMetrics = canViewSyncStatus || canViewInstances || canViewDatabaseStats;

        /** Bloc Finances du dashboard : accessible avec le droit de voir les abonnements. */
        boolean canViewDashboardFinance = canViewSubscriptions;
        /** Bloc Plateforme du dashboard : structures/utilisateurs métier/métriques. */
        boolean canViewDashboardPlatform = canViewStructures || canViewBusinessUsers || navShowMetrics;

        /** Condition d'accès au « home admin » (/admin). Autorisé si l'on peut voir au moins une grande zone. */
        boolean canAccessAdminHome = superAdmin
                || canManageAdmins
                || canManageMigration
                || navShowAppUpdates
                || navShowMetrics
                || navShowSubscriptions
                || navShowStructures
                || canViewBusinessUsers
                || canViewTickets;

        model.addAttribute("adminNavShowMetrics", navShowMetrics);
        model.addAttribute("adminNavShowSync", canViewSyncStatus);
        model.addAttribute("adminNavShowInstances", canViewInstances);
        model.addAttribute("adminNavShowDatabaseStats", canViewDatabaseStats);
        model.addAttribute("adminNavShowAppUpdates", navShowAppUpdates);
        model.addAttribute("adminNavShowAdmins", canManageAdmins);
        // The migration entry needs both the configuration switch and the right, so even a super
        // admin does not see it while the property is not true.
        model.addAttribute("adminNavShowMigration", migrationToolEnabled && canManageMigration);
        model.addAttribute("adminNavShowSubscriptions", navShowSubscriptions);
        model.addAttribute("adminNavShowStructures", navShowStructures);
        // Unlike adminCanViewBusinessUsers, this entry also appears for a user who holds only the
        // detail right.
        model.addAttribute("adminNavShowBusinessUsers", canViewBusinessUsers || canViewBusinessUserDetail);
        model.addAttribute("adminNavShowSupport", canViewTickets);
        // The CRM entry has no dedicated role and is shown only to super admins.
        model.addAttribute("adminNavShowCrm", superAdmin);

        model.addAttribute("adminCanViewSubscriptions", canViewSubscriptions);
        model.addAttribute("adminCanViewSubscriptionDetail", canViewSubscriptionDetail);
        model.addAttribute("adminCanRenewSubscriptions", canRenewSubscriptions);
        model.addAttribute("adminCanActivateSubscriptionLicence", canActivateSubscriptionLicence);
        model.addAttribute("adminCanPurgeSubscriptions", canPurgeSubscriptions);
        model.addAttribute("adminCanViewStructures", canViewStructures);
        model.addAttribute("adminCanViewStructureDetail", canViewStructureDetail);
        model.addAttribute("adminCanPurgeStructures", canPurgeStructures);
        model.addAttribute("adminCanViewBusinessUsers", canViewBusinessUsers);
        model.addAttribute("adminCanViewBusinessUserDetail", canViewBusinessUserDetail);
        /** Tickets / Support FeatSuite. */
        model.addAttribute("adminCanViewTickets", canViewTickets);
        model.addAttribute("adminCanCreateTickets", canCreateTickets);
        model.addAttribute("adminCanChangeTicketStatus", canChangeTicketStatus);
        model.addAttribute("adminCanAssignTickets", canAssignTickets);
        model.addAttribute("adminCanTicketMessages", canTicketMessages);
        model.addAttribute("adminCanInternalNotes", canInternalNotes);
        model.addAttribute("adminCanEditTicket", canEditTicket);
        // Media can be added by anyone who may edit or create support items; no separate role
        // exists for it.
        model.addAttribute("adminCanAddTicketMedia", canEditTicket || canCreateTickets);
        model.addAttribute("adminCanCloseTickets", canCloseTickets);
        model.addAttribute("adminCanSubscribeTickets", canSubscribeTickets);

        model.addAttribute("adminCanViewAppUpdates", canViewAppUpdates);
        model.addAttribute("adminCanUploadAppUpdates", canUploadAppUpdates);
        model.addAttribute("adminCanDeleteAppUpdates", canDeleteAppUpdates);
        model.addAttribute("adminCanManageMigration", canManageMigration);
        model.addAttribute("adminCanManageAdmins", canManageAdmins);

        /** Visibilité des blocs du dashboard (accueil admin). */
        model.addAttribute("adminCanViewDashboardFinance", canViewDashboardFinance);
        model.addAttribute("adminCanViewDashboardPlatform", canViewDashboardPlatform);

        /** Accès à /admin (dashboard). */
        model.addAttribute("adminCanAccessAdminHome", canAccessAdminHome);
    }

    /**
     * Copies the authority strings into a set for constant-time lookups, and returns an empty set
     * when there is no authentication or it is not marked authenticated.
     */
    private static Set<String> currentRoles() {
        Set<String> roles = new HashSet<>();
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null && auth.isAuthenticated()) {
            for (GrantedAuthority a : auth.getAuthorities()) {
                roles.add(a.getAuthority());
            }
        }
        return roles;
    }
}
