/*
 * Holds the Spring Security authority strings derived from administrator account rights. Each
 * constant carries the ROLE_ prefix, so hasRole checks can name them without it. They are grouped
 * like the AdminAccount flags: admin and migration management, app updates and metrics,
 * subscriptions, structures, business users and support.
 */
package com.pelralio.suite.store.admin.security;

/**
 * Rôles Spring Security dérivés des droits des comptes administrateurs.
 */
public final class AdminPermissionRoles {

    /**
     * Private constructor, since the class only holds constants and cannot be instantiated from
     * outside.
     */
    private AdminPermissionRoles() {
    }

    /**
     * SUPER corresponds by name to none of the flags in AdminAccountPermissions.
     */
    public static final String SUPER = "ROLE_ADMIN_SUPER";

    public static final String MANAGE_ADMINS = "ROLE_ADMIN_MANAGE_ADMINS";
    public static final String MANAGE_MIGRATION = "ROLE_ADMIN_MANAGE_MIGRATION";
    /**
     * Named after the aggregate manageAppUpdates flag, which AdminAccountPermissions.applyTo sets
     * when upload or delete is allowed; the next two match the single flags.
     */
    public static final String MANAGE_APP_UPDATES = "ROLE_ADMIN_MANAGE_APP_UPDATES";
    public static final String VIEW_APP_UPDATES = "ROLE_ADMIN_VIEW_APP_UPDATES";
    public static final String UPLOAD_APP_UPDATE = "ROLE_ADMIN_UPLOAD_APP_UPDATE";
    public static final String DELETE_APP_UPDATE = "ROLE_ADMIN_DELETE_APP_UPDATE";
    /**
     * Named after the viewMetrics flag, which applyTo raises when any of the three view flags that
     * follow is set.
     */
    public static final String VIEW_METRICS = "ROLE_ADMIN_VIEW_METRICS";
    public static final String VIEW_SYNC_STATUS = "ROLE_ADMIN_VIEW_SYNC_STATUS";
    public static final String VIEW_INSTANCES = "ROLE_ADMIN_VIEW_INSTANCES";
    public static final String VIEW_DATABASE_STATS = "ROLE_ADMIN_VIEW_DATABASE_STATS";

    public static final String VIEW_SUBSCRIPTIONS = "ROLE_ADMIN_VIEW_SUBSCRIPTIONS";
    public static final String VIEW_SUBSCRIPTION_DETAIL = "ROLE_ADMIN_VIEW_SUBSCRIPTION_DETAIL";
    public static final String RENEW_SUBSCRIPTION = "ROLE_ADMIN_RENEW_SUBSCRIPTION";
    public static final String ACTIVATE_SUBSCRIPTION_LICENCE = "ROLE_ADMIN_ACTIVATE_SUBSCRIPTION_LICENCE";
    public static final String PURGE_SUBSCRIPTION = "ROLE_ADMIN_PURGE_SUBSCRIPTION";
    /**
     * Named after manageSubscriptions, which applyTo raises when renew, licence activation or
     * purge is allowed.
     */
    public static final String MANAGE_SUBSCRIPTIONS = "ROLE_ADMIN_MANAGE_SUBSCRIPTIONS";

    public static final String VIEW_STRUCTURES = "ROLE_ADMIN_VIEW_STRUCTURES";
    public static final String VIEW_STRUCTURE_DETAIL = "ROLE_ADMIN_VIEW_STRUCTURE_DETAIL";
    public static final String PURGE_STRUCTURE = "ROLE_ADMIN_PURGE_STRUCTURE";
    /**
     * Named after manageStructures, which applyTo sets from the structure purge right alone.
     */
    public static final String MANAGE_STRUCTURES = "ROLE_ADMIN_MANAGE_STRUCTURES";

    public static final String VIEW_BUSINESS_USERS = "ROLE_ADMIN_VIEW_BUSINESS_USERS";
    public static final String VIEW_BUSINESS_USER_DETAIL = "ROLE_ADMIN_VIEW_BUSINESS_USER_DETAIL";
    /**
     * These two business role constants and MANAGE_BUSINESS_ROLES have no counterpart among the
     * flags of AdminAccountPermissions.
     */
    public static final String VIEW_BUSINESS_ROLES = "ROLE_ADMIN_VIEW_BUSINESS_ROLES";
    public static final String VIEW_BUSINESS_ROLE_DETAIL = "ROLE_ADMIN_VIEW_BUSINESS_ROLE_DETAIL";
    public static final String MANAGE_BUSINESS_ROLES = "ROLE_ADMIN_MANAGE_BUSINESS_ROLES";
    /**
     * Named after manageBusinessUsers, which applyTo copies from the business user detail view.
     */
    public static final String MANAGE_BUSINESS_USERS = "ROLE_ADMIN_MANAGE_BUSINESS_USERS";

    public static final String MANAGE_SUPPORT = "ROLE_ADMIN_MANAGE_SUPPORT";
    /**
     * Named after supportViewTickets, which normalization raises whenever manageSupport or any
     * support action is set.
     */
    public static final String SUPPORT_VIEW = "ROLE_ADMIN_SUPPORT_VIEW";
    public static final String SUPPORT_CREATE = "ROLE_ADMIN_SUPPORT_CREATE";
    public static final String SUPPORT_CHANGE_STATUS = "ROLE_ADMIN_SUPPORT_CHANGE_STATUS";
    public static final String SUPPORT_ASSIGN = "ROLE_ADMIN_SUPPORT_ASSIGN";
    public static final String SUPPORT_MESSAGES = "ROLE_ADMIN_SUPPORT_MESSAGES";
    public static final String SUPPORT_INTERNAL_NOTES = "ROLE_ADMIN_SUPPORT_INTERNAL_NOTES";
    public static final String SUPPORT_EDIT = "ROLE_ADMIN_SUPPORT_EDIT";
    /** Fermer une demande de support. */
    public static final String SUPPORT_CLOSE = "ROLE_ADMIN_SUPPORT_CLOSE";
    /**
     * Named after supportSubscribeTickets, which manageSupport also grants during normalization.
     */
    public static final String SUPPORT_SUBSCRIBE = "ROLE_ADMIN_SUPPORT_SUBSCRIBE";
}
