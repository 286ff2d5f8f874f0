/*
 * Static helpers that read the current Spring Security authentication from the security context to
 * identify the logged-in admin and to check roles. hasRole is the base check and treats
 * ROLE_ADMIN_SUPER as satisfying any role. hasAnyRole, requireAnyRole and defaultLandingPath all
 * build on hasRole. The identity methods return data from the AdminPrincipal, or throw
 * IllegalStateException when none is present.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.admin.security.AdminPrincipal;

import java.util.Arrays;
import java.util.Optional;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public final class AdminSecurityUtils {

    private AdminSecurityUtils() {
    }

    /**
     * Returns empty when there is no authentication, when it is not authenticated, or when its
     * principal is not an AdminPrincipal.
     */
    public static Optional<AdminPrincipal> currentAdmin() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null && auth.isAuthenticated() && auth.getPrincipal() instanceof AdminPrincipal p) {
            return Optional.of(p);
        }
        return Optional.empty();
    }

    /**
     * Throws IllegalStateException rather than an access-denied error, so callers get a generic
     * failure when no admin is logged in.
     */
    public static String currentUsernameOrThrow() {
        return currentAdmin()
                .map(a -> a.getAccount().getUsername())
                .orElseThrow(() -> new IllegalStateException("Non authentifié"));
    }

    public static String currentAdminIdOrThrow() {
        return currentAdmin()
                .map(a -> a.getAccount().getId())
                .orElseThrow(() -> new IllegalStateException("Non authentifié"));
    }

    /**
     * Role names must be full authority strings with the ROLE_ prefix, e.g.
     * ROLE_ADMIN_VIEW_INSTANCES; the result is true for that exact authority or for a super admin.
     */
    public static boolean hasRole(String role) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null || !auth.isAuthenticated()) {
            return false;
        }
        boolean superOk = false;
        boolean roleOk = false;
        for (GrantedAuthority a : auth.getAuthorities()) {
            String authority = a.getAuthority();
            if ("ROLE_ADMIN_SUPER".equals(authority)) {
                superOk = true;
            }
            if (role.equals(authority)) {
                roleOk = true;
            }
        }
        return superOk || roleOk;
    }

    /**
     * When called with no arguments, this returns false.
     */
    public static boolean hasAnyRole(String... roles) {
        return Arrays.stream(roles).anyMatch(AdminSecurityUtils::hasRole);
    }

    /**
     * Raises Spring Security's AccessDeniedException when the user holds none of the given roles
     * and is not a super admin.
     */
    public static void requireAnyRole(String... roles) {
        if (!hasAnyRole(roles)) {
            throw new AccessDeniedException("Droits insuffisants.");
        }
    }

    /**
     * Checks run in order and the first match wins, e.g. a user holding both
     * ROLE_ADMIN_SUPPORT_VIEW and ROLE_ADMIN_PURGE_SUBSCRIPTION lands on /admin/tickets; a user
     * matching no group, including one with no roles, also ends up on /admin/tickets.
     */
    public static String defaultLandingPath() {
        if (hasAnyRole(
                "ROLE_ADMIN_SUPER",
                "ROLE_ADMIN_VIEW_SUBSCRIPTIONS",
                "ROLE_ADMIN_VIEW_STRUCTURES",
                "ROLE_ADMIN_VIEW_BUSINESS_USERS",
                "ROLE_ADMIN_VIEW_SYNC_STATUS",
                "ROLE_ADMIN_VIEW_INSTANCES",
                "ROLE_ADMIN_VIEW_DATABASE_STATS")) {
            return "/admin";
        }
        /** Support FeatSuite (tickets) : porte d’entrée pour les rôles dédiés. */
        if (hasAnyRole("ROLE_ADMIN_SUPPORT_VIEW")) {
            return "/admin/tickets";
        }
        if (hasAnyRole(
                "ROLE_ADMIN_VIEW_SUBSCRIPTION_DETAIL",
                "ROLE_ADMIN_RENEW_SUBSCRIPTION",
                "ROLE_ADMIN_ACTIVATE_SUBSCRIPTION_LICENCE",
                "ROLE_ADMIN_PURGE_SUBSCRIPTION")) {
            return "/admin/abonnements";
        }
        if (hasAnyRole("ROLE_ADMIN_VIEW_STRUCTURE_DETAIL", "ROLE_ADMIN_PURGE_STRUCTURE")) {
            return "/admin/structures";
        }
        if (hasAnyRole("ROLE_ADMIN_VIEW_BUSINESS_USER_DETAIL")) {
            return "/admin/accounts";
        }
        if (hasAnyRole("ROLE_ADMIN_VIEW_APP_UPDATES", "ROLE_ADMIN_UPLOAD_APP_UPDATE")) {
            return "/admin/app-updates";
        }
        if (hasAnyRole("ROLE_ADMIN_MANAGE_MIGRATION")) {
            return "/admin/migration";
        }
        if (hasAnyRole("ROLE_ADMIN_MANAGE_ADMINS")) {
            return "/admin/users";
        }
        return "/admin/tickets";
    }
}
