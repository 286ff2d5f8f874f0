/*
 * Serves the admin login page and checks posted credentials in the controller itself. On success
 * it rotates the session id, builds an AdminPrincipal with its authorities, stores the
 * authentication in the security context and the HTTP session, then redirects by role. Any failure
 * (blank username, unknown or disabled account, missing password hash, wrong password) gives the
 * same redirect to /admin/login-error, which re-renders the login page with a loginError flag.
 */
package com.pelralio.suite.store.admin.web;

import com.pelralio.suite.store.admin.security.AdminPermissionRoles;
import com.pelralio.suite.store.admin.security.AdminPrincipal;
import com.pelralio.suite.store.models.AdminAccount;
import com.pelralio.suite.store.repositories.AdminAccountRepository;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Optional;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/** Connexion au portail admin : page de connexion et vérification du compte (mot de passe BCrypt). */
@Controller
public class AdminLoginController {

    private final AdminAccountRepository adminAccountRepository;
    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();
    /**
     * Persists the context into the HTTP session so later requests stay signed in.
     */
    private final SecurityContextRepository securityContextRepository = new HttpSessionSecurityContextRepository();

    public AdminLoginController(AdminAccountRepository adminAccountRepository) {
        this.adminAccountRepository = adminAccountRepository;
    }

    @GetMapping("/admin/login")
    public String loginPage() {
        return "admin/login";
    }

    @GetMapping("/admin/login-error")
    public String loginError(Model model) {
        model.addAttribute("loginError", true);
        return "admin/login";
    }

    @PostMapping("/admin/login")
    public String login(
            @RequestParam(defaultValue = "") String username,
            @RequestParam(defaultValue = "") String password,
            HttpServletRequest request,
            HttpServletResponse response) {
        // A blank username skips the lookup; otherwise the trimmed name is matched ignoring case.
        Optional<AdminAccount> account = username.isBlank()
                ? Optional.empty()
                : adminAccountRepository.findByUsernameIgnoreCase(username.trim());
        // A null stored hash is rejected before the BCrypt comparison runs.
        if (account.isEmpty()
                || !account.get().isEnabled()
                || account.get().getPassword() == null
                || !passwordEncoder.matches(password, account.get().getPassword())) {
            return "redirect:/admin/login-error";
        }
        // Nouvel identifiant de session à la connexion (fixation de session).
        if (request.getSession(false) != null) {
            request.changeSessionId();
        }
        AdminPrincipal principal = new AdminPrincipal(account.get());
        UsernamePasswordAuthenticationToken auth =
                UsernamePasswordAuthenticationToken.authenticated(principal, null, principal.authorities());
        // Records the remote address and the session id, taken after the id change; the refresh
        // filter copies these details onto each rebuilt token.
        auth.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(auth);
        SecurityContextHolder.setContext(context);
        // Without this save the context would last only for the current request.
        securityContextRepository.saveContext(context, request, response);
        // Seule la page de synchronisation est servie pour l'instant ; les autres vont à leur page par défaut.
        if (AdminSecurityUtils.hasAnyRole(AdminPermissionRoles.VIEW_SYNC_STATUS)) {
            return "redirect:/admin/sync";
        }
        return "redirect:" + AdminSecurityUtils.defaultLandingPath();
    }
}
