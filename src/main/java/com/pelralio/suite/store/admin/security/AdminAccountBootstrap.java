/*
 * At startup, creates the first administrator account from admin.bootstrap.username and
 * admin.bootstrap.password, but only while the admin account table is empty. Once any account
 * exists, restarts leave accounts untouched, so changing these properties later does not reset a
 * password. The username is trimmed and the password stored as a BCrypt hash.
 */
package com.pelralio.suite.store.admin.security;

import com.pelralio.suite.store.admin.dto.AdminAccountPermissions;
import com.pelralio.suite.store.models.AdminAccount;
import com.pelralio.suite.store.repositories.AdminAccountRepository;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Component;

/** Crée le premier compte administrateur (super admin, tous les droits) depuis la configuration quand il n'y en a aucun. */
@Slf4j
@Component
public class AdminAccountBootstrap implements ApplicationRunner {

    private final AdminAccountRepository adminAccountRepository;
    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();
    private final String username;
    private final String password;

    public AdminAccountBootstrap(
            AdminAccountRepository adminAccountRepository,
            @Value("${admin.bootstrap.username:}") String username,
            @Value("${admin.bootstrap.password:}") String password) {
        this.adminAccountRepository = adminAccountRepository;
        this.username = username;
        this.password = password;
    }

    @Override
    public void run(ApplicationArguments args) {
        // Checked first, so a filled table returns before the missing-credentials warning can be
        // logged.
        if (adminAccountRepository.count() > 0) {
            return;
        }
        // Both properties default to an empty string, so an unset one ends here instead of failing
        // injection.
        if (username == null || username.isBlank() || password == null || password.isBlank()) {
            log.warn("Aucun compte administrateur et admin.bootstrap.username / admin.bootstrap.password non renseignés : aucun compte créé");
            return;
        }
        AdminAccount account = new AdminAccount();
        // Only the username is trimmed; the password is encoded exactly as configured, spaces
        // included.
        account.setUsername(username.trim());
        account.setPassword(passwordEncoder.encode(password));
        account.setSuperAdmin(true);
        account.setEnabled(true);
        // Copies the fullAccess() permission set onto the account beside the super admin flag;
        // AdminPrincipal.authorities() derives roles from these stored fields.
        AdminAccountPermissions.fullAccess().applyTo(account);
        adminAccountRepository.save(account);
        log.info("Premier compte administrateur créé : {}", account.getUsername());
    }
}
