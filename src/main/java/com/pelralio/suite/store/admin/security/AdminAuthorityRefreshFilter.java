/*
 * Re-reads the signed-in administrator's account from the database on each request and rebuilds
 * the authentication from it, so changes to permissions or enablement apply on the next request
 * rather than at the next login. A missing or disabled account clears the security context,
 * invalidates the session and redirects to the login page with the logout flag, without continuing
 * the chain. Otherwise the rebuilt context replaces the current one and is saved back to the HTTP
 * session. Requests without an AdminPrincipal pass through unchanged.
 */
package com.pelralio.suite.store.admin.security;

import com.pelralio.suite.store.models.AdminAccount;
import com.pelralio.suite.store.repositories.AdminAccountRepository;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Optional;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/** Recharge à chaque requête les droits de l'administrateur connecté ; un compte supprimé ou désactivé est déconnecté. */
@Component
public class AdminAuthorityRefreshFilter extends OncePerRequestFilter {

    private final AdminAccountRepository adminAccountRepository;
    /**
     * Writes the refreshed context into the session so the next request starts from the updated
     * authorities.
     */
    private final SecurityContextRepository securityContextRepository = new HttpSessionSecurityContextRepository();

    public AdminAuthorityRefreshFilter(AdminAccountRepository adminAccountRepository) {
        this.adminAccountRepository = adminAccountRepository;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null && auth.getPrincipal() instanceof AdminPrincipal current) {
            Optional<AdminAccount> stored = adminAccountRepository.findById(current.getAccount().getId())
                    .filter(AdminAccount::isEnabled);
            if (stored.isEmpty()) {
                SecurityContextHolder.clearContext();
                // getSession(false) avoids creating a session only to invalidate it.
                HttpSession session = request.getSession(false);
                if (session != null) {
                    session.invalidate();
                }
                response.sendRedirect(request.getContextPath() + "/admin/login?logout");
                return;
            }
            // A new principal wraps the freshly loaded entity, so authorities() reflects its
            // current flags.
            AdminPrincipal principal = new AdminPrincipal(stored.get());
            UsernamePasswordAuthenticationToken refreshed =
                    UsernamePasswordAuthenticationToken.authenticated(principal, null, principal.authorities());
            // Keeps the original request details, such as those built at login, on the new token.
            refreshed.setDetails(auth.getDetails());
            SecurityContext context = SecurityContextHolder.createEmptyContext();
            context.setAuthentication(refreshed);
            SecurityContextHolder.setContext(context);
            securityContextRepository.saveContext(context, request, response);
        }
        chain.doFilter(request, response);
    }
}
