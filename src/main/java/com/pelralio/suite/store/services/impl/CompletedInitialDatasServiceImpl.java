/*
 * Loads a subscription's whole data set at login (the subscription, its structures, their users,
 * access roles and role links), resends a licence key, and runs a password reset by WhatsApp code.
 * A deployment can answer these requests from local storage or hand them to a remote server. Login
 * checks the local account, password and subscription in that order. When the account is missing,
 * the password is wrong or no subscription is found, login falls back to the remote user service
 * if that service is present. A bundle that comes back from the remote service is copied locally
 * through saveCompletedInitialDatasToLocal. Resend and reset requests are forwarded to the remote
 * proxy whenever it is enabled, and only otherwise use local repositories. Validating a reset code
 * relies on getResetCode having stored that code first. Methods returning ResponseEntity turn
 * failures into error bodies built from messageService keys, while
 * getCompletedInitialDatasByApiObjetId throws instead.
 */
package com.pelralio.suite.store.services.impl;

import com.pelralio.suite.store.dto.ConnexionRequest;
import com.pelralio.suite.store.dto.GetCodeResetPassRequest;
import com.pelralio.suite.store.dto.ResetPasswordRequest;
import com.pelralio.suite.store.messaging.dto.MessagingResponse;
import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.CompletedInitialDatas;
import com.pelralio.suite.store.models.PaymentHistory;
import com.pelralio.suite.store.models.ResetCode;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.repositories.ResetCodeRepository;
import com.pelralio.suite.store.repositories.SyncLocalContextRepository;
import com.pelralio.suite.store.repositories.UserAccountRepository;
import com.pelralio.suite.store.services.AbonnementService;
import com.pelralio.suite.store.services.AccessRoleService;
import com.pelralio.suite.store.services.CompletedInitialDatasService;
import com.pelralio.suite.store.services.MessageService;
import com.pelralio.suite.store.services.NotificationService;
import com.pelralio.suite.store.services.PaymentHistoryService;
import com.pelralio.suite.store.services.RemoteApiProxyService;
import com.pelralio.suite.store.services.RemoteUserService;
import com.pelralio.suite.store.services.RoleIdStructureIdService;
import com.pelralio.suite.store.services.StructureService;

import jakarta.persistence.EntityNotFoundException;

import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implémentation du service pour récupérer les données initiales complètes
 */
@Service
public class CompletedInitialDatasServiceImpl implements CompletedInitialDatasService {

    private static final Logger logger = LoggerFactory.getLogger(CompletedInitialDatasServiceImpl.class);

    /** Codes faux admis avant que les codes de réinitialisation en cours du téléphone soient annulés. */
    private static final int MAX_RESET_CODE_ATTEMPTS = 5;

    /**
     * Looked up by phone in every local flow, and by structure id when collecting the users of a
     * subscription.
     */
    @Autowired
    private UserAccountRepository userAccountRepository;

    /**
     * Holds the codes that getResetCode issues; validation reads them back by phone and code and
     * updates their used flag and failed-attempt count.
     */
    @Autowired
    private ResetCodeRepository resetCodeRepository;

    @Autowired
    private AbonnementService abonnementService;

    @Autowired
    private StructureService structureService;

    @Autowired
    private AccessRoleService accessRoleService;

    @Autowired
    private RoleIdStructureIdService roleIdStructureIdService;

    @Autowired
    private PaymentHistoryService paymentHistoryService;

    /**
     * Sends the licence key and the reset code over WhatsApp; the success flag of the returned
     * MessagingResponse decides between 200 and 500.
     */
    @Autowired
    private NotificationService notificationService;

    /**
     * Optional bean, so this field may be null; login calls it only after both the null check and
     * isEnabled() pass, as the fallback when local data cannot authenticate the caller.
     */
    @Autowired(required = false)
    private RemoteUserService remoteUserService;

    /**
     * Also optional; isRemoteEnabled wraps its null check, and when that returns true resend and
     * reset requests are forwarded and the subscription is saved in full on local copy.
     */
    @Autowired(required = false)
    private RemoteApiProxyService remoteApiProxyService;

    @Autowired(required = false)
    private SyncLocalContextRepository syncLocalContextRepository;

    /**
     * Resolves the message keys used in every error body, passing the phone or the exception text
     * as argument where one is given.
     */
    @Autowired
    private MessageService messageService;

    /**
     * Created here, not injected; matches() compares a raw password with a stored BCrypt hash and
     * encode() produces a fresh salted hash for resets.
     */
    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    /**
     * True only when the proxy bean exists and reports itself enabled, so a missing bean counts as
     * local mode.
     */
    private boolean isRemoteEnabled() {
        return remoteApiProxyService != null && remoteApiProxyService.isEnabled();
    }

    /**
     * Authenticates by phone and password, then gathers every structure of the user's subscription
     * with its users, access roles and role links into one bundle. Returns 200 with the bundle, or
     * 402 with the same bundle when the licence has expired. Returns 402 with an error when no
     * licence key is known, 401 for each missing piece and 500 for any thrown exception.
     */
    @Override
    public ResponseEntity<?> getCompletedInitialDatasByPhoneAndPassword(String phone, String password, String licenceKey) {
        try {
            Optional<UserAccount> userAccountOpt = userAccountRepository.findByPhone(phone);

            if (userAccountOpt.isEmpty()) {
                // No local account: when the remote user service is available, its answer decides.
                // A 200 whose body is a CompletedInitialDatas is copied into local storage; any
                // other remote answer, error or not, is returned as is.
                if (remoteUserService != null && remoteUserService.isEnabled()) {
                    ResponseEntity<?> remoteResponse = remoteUserService.getCompletedInitialDatasFromRemote(
                            phone,
                            password,
                            licenceKey);

                    if (remoteResponse.getStatusCode() == HttpStatus.OK && remoteResponse.getBody() instanceof CompletedInitialDatas) {
                        CompletedInitialDatas remoteData = (CompletedInitialDatas) remoteResponse.getBody();

                        try {
                            saveCompletedInitialDatasToLocal(remoteData);
                            return remoteResponse;
                        } catch (Exception e) {
                            // A failed local copy does not fail the login: the remote data still
                            // goes back with 200 and only a warning is logged.
                            logger.warn("⚠️ Erreur d'authentification lors de l'appel API externe pour {}: {}", phone, e.getMessage());
                            return ResponseEntity.ok(remoteData);
                        }
                    }

                    return remoteResponse;
                }

                logger.warn("Utilisateur non trouvé : {}", phone);
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.user.not.found", phone)));
            }

            UserAccount userAccount = userAccountOpt.get();
            // A disabled account stops here with 401 and never reaches the remote fallback, unlike
            // the missing-user and wrong-password cases.
            if(!userAccount.getEnabled()){
                logger.warn(" Le compte de l'utilisateur avec ce numero de telephone  est désactiver ");
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.user.disabled")));
            }

            // A wrong local password falls back to the remote service the same way, so a password
            // accepted only by the remote side still logs in and the pulled bundle is saved
            // locally.
            if (!passwordEncoder.matches(password, userAccount.getPassword())) {
                if (remoteUserService != null && remoteUserService.isEnabled()) {
                    ResponseEntity<?> remoteResponse = remoteUserService.getCompletedInitialDatasFromRemote(
                            phone,
                            password,
                            licenceKey);

                    if (remoteResponse.getStatusCode() == HttpStatus.OK && remoteResponse.getBody() instanceof CompletedInitialDatas) {
                        CompletedInitialDatas remoteData = (CompletedInitialDatas) remoteResponse.getBody();

                        try {
                            saveCompletedInitialDatasToLocal(remoteData);
                            return remoteResponse;
                        } catch (Exception e) {
                            logger.warn("⚠️ Erreur d'authentification lors de l'appel API externe pour {}: {}", phone, e.getMessage());
                            return ResponseEntity.ok(remoteData);
                        }
                    }

                    return remoteResponse;
                }

                logger.warn("Mot de passe incorrect pour l'utilisateur avec le numéro de téléphone: {}", phone);
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.password.incorrect", phone)));
            }

            Optional<Abonnement> abonnementOpt = abonnementService.getAbonnementByApiObjetId(userAccount.getApiObjetId());

            if (abonnementOpt.isEmpty()) {
                // Third and last remote fallback: the account and password are valid locally, but
                // no subscription is linked to the account's apiObjetId.
                if (remoteUserService != null && remoteUserService.isEnabled()) {
                    ResponseEntity<?> remoteResponse = remoteUserService.getCompletedInitialDatasFromRemote(
                            phone,
                            password,
                            licenceKey);

                    if (remoteResponse.getStatusCode() == HttpStatus.OK && remoteResponse.getBody() instanceof CompletedInitialDatas) {
                        CompletedInitialDatas remoteData = (CompletedInitialDatas) remoteResponse.getBody();

                        try {
                            saveCompletedInitialDatasToLocal(remoteData);
                            return remoteResponse;
                        } catch (Exception e) {
                            logger.warn("⚠️ Erreur d'authentification lors de l'appel API externe pour {}: {}", phone, e.getMessage());
                            return ResponseEntity.ok(remoteData);
                        }
                    }

                    return remoteResponse;
                }

                logger.warn("Abonnement non trouvé pour l'apiObjetId: {}", userAccount.getApiObjetId());
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.abonnement.not.found", phone)));
            }

            Abonnement abonnement = abonnementOpt.get();

            // A key supplied by the caller wins; a null one is replaced by the key already stored
            // on the subscription. Only when both are null does login end with 402 and no data.
            if (licenceKey == null) {
                licenceKey = abonnement.getLicenceKey();
            }
            if (licenceKey == null) {
                return ResponseEntity.status(HttpStatus.PAYMENT_REQUIRED)
                        .body(new ReponseError(HttpStatus.PAYMENT_REQUIRED, messageService.get("error.licence.missing")));
            }

            // A null expiry date means the licence never counts as expired. Example: an expireAt
            // one day in the past gives true, so the key is not written back and the bundle is
            // later returned with 402.
            boolean licenceExpired = abonnement.getExpireAt() != null
                    && abonnement.getExpireAt().isBefore(OffsetDateTime.now());

            // Only a live licence has its stored key replaced by the key in use and the
            // subscription saved; an expired subscription is left unchanged.
            if (!licenceExpired) {
                abonnement.setLicenceKey(licenceKey);
                abonnementService.updateAbonnement(abonnement);
            }

            // An empty structure list ends login with 401; the user, role and link lists gathered
            // below are each rejected the same way when empty.
            List<Structure> structureList = structureService.getStructuresByAbonnementId(abonnement.getId());
            if (structureList.isEmpty()) {
                logger.warn("Aucune structure trouvée pour l'abonnement: {}", abonnement.getId());
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.structure.not.found", phone)));
            }

            // Each structure id drives a separate query for each list below, and results from
            // several structures are concatenated in structure order.
            List<String> structureIds = structureList.stream().map(Structure::getId).toList();

            List<UserAccount> userAccountList = new ArrayList<>();
            for (String structureId : structureIds) {
                List<UserAccount> users = userAccountRepository.findByStructureId(structureId);
                userAccountList.addAll(users);
            }
            if (userAccountList.isEmpty()) {
                logger.warn("Aucun utilisateur trouvé pour l'abonnement: {}", abonnement.getId());
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.users.not.found", phone)));
            }

            List<AccessRole> accessRoleList = new ArrayList<>();
            for (String structureId : structureIds) {
                 List<AccessRole> roles = accessRoleService.getAccessRolesByStructureId(structureId);
                 accessRoleList.addAll(roles);
            }
            if (accessRoleList.isEmpty()) {
                logger.warn("Aucun rôle trouvé pour l'abonnement: {}", abonnement.getId());
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.roles.not.found")));
            }

            // Uses the logged-in user's own links only to reject a user with no role in any
            // structure; the links returned in the bundle are collected per structure next, for
            // all users.
            List<RoleIdStructureId> userRoleStructureIds = roleIdStructureIdService.getRoleIdStructureIdsByUserAccountId(userAccount.getId());
            if (userRoleStructureIds.isEmpty()) {
                logger.warn("L'utilisateur {} n'est associé à aucune structure avec un rôle", phone);
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.user.no.role.structure")));
            }

            List<RoleIdStructureId> roleIdStructureIdList = new ArrayList<>();
            for (String structureId : structureIds) {
                List<RoleIdStructureId> roleIdStructureIds = roleIdStructureIdService.getRoleIdStructureIdsByStructureId(structureId);
                roleIdStructureIdList.addAll(roleIdStructureIds);
            }
            if (roleIdStructureIdList.isEmpty()) {
                logger.warn("Aucune liaison de rôle trouvée pour l'abonnement: {}", abonnement.getId());
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.role.link.not.found", phone)));
            }

            CompletedInitialDatas completedInitialDatas = new CompletedInitialDatas();
            completedInitialDatas.setAbonnement(abonnement);
            completedInitialDatas.setUserAccountList(userAccountList);
            completedInitialDatas.setStructureList(structureList);
            completedInitialDatas.setAccessRoleList(accessRoleList);
            completedInitialDatas.setRoleIdStructureIdList(roleIdStructureIdList);
            // An expired licence still returns the complete bundle, but with status 402 instead of
            // 200.
            if (licenceExpired) {
                return ResponseEntity.status(HttpStatus.PAYMENT_REQUIRED)
                        .body(completedInitialDatas);
            }

            return ResponseEntity.ok(completedInitialDatas);

        } catch (Exception e) {
            // Any exception, including one from the remote service or a repository, becomes a 500
            // whose message carries the exception text.
            logger.error("Erreur lors de la récupération de CompletedInitialDatas pour le téléphone: {}", phone, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, messageService.get("error.initial.data", e.getMessage())));
        }
    }

    /**
     * Builds the same bundle without authentication, licence or emptiness checks, for a caller
     * that already has the apiObjetId. Blank input throws IllegalArgumentException and an unknown
     * subscription throws EntityNotFoundException; empty user, role or link lists are returned
     * empty.
     */
    @Override
    public CompletedInitialDatas getCompletedInitialDatasByApiObjetId(String apiObjetId) {
        if (apiObjetId == null || apiObjetId.trim().isEmpty()) {
            throw new IllegalArgumentException("L'apiObjetId est requis");
        }

        Abonnement abonnement = abonnementService.getAbonnementByApiObjetId(apiObjetId)
                .orElseThrow(() -> new EntityNotFoundException("Abonnement introuvable: " + apiObjetId));

        List<Structure> structureList = structureService.getStructuresByAbonnementId(abonnement.getId());
        // Null structure ids are dropped, so a structure without an id appears in structureList
        // but contributes no users, roles or links.
        List<String> structureIds = structureList.stream().map(Structure::getId).filter(Objects::nonNull).toList();

        List<UserAccount> userAccountList = new ArrayList<>();
        List<AccessRole> accessRoleList = new ArrayList<>();
        List<RoleIdStructureId> roleIdStructureIdList = new ArrayList<>();
        // One pass per structure fills all three lists, so each keeps structure order: with
        // structures A then B, the users of A come before the users of B.
        for (String structureId : structureIds) {
            userAccountList.addAll(userAccountRepository.findByStructureId(structureId));
            accessRoleList.addAll(accessRoleService.getAccessRolesByStructureId(structureId));
            roleIdStructureIdList.addAll(roleIdStructureIdService.getRoleIdStructureIdsByStructureId(structureId));
        }

        CompletedInitialDatas completedInitialDatas = new CompletedInitialDatas();
        completedInitialDatas.setAbonnement(abonnement);
        completedInitialDatas.setStructureList(structureList);
        completedInitialDatas.setUserAccountList(userAccountList);
        completedInitialDatas.setAccessRoleList(accessRoleList);
        completedInitialDatas.setRoleIdStructureIdList(roleIdStructureIdList);
        return completedInitialDatas;
    }

    /**
     * Re-sends the subscription's licence key over WhatsApp after checking phone and password. In
     * remote mode the credentials are posted to the remote resend endpoint before any local
     * lookup, and that response is returned untouched.
     */
    @Override
    public ResponseEntity<?> resendLicence(String phone, String password) {
        try {
            if (isRemoteEnabled()) {
                ConnexionRequest request = new ConnexionRequest();
                request.setPhone(phone);
                request.setPassword(password);
                return remoteApiProxyService.forwardPost("/api/connexion/resend-licence", request, Object.class);
            }

            Optional<UserAccount> userAccountOpt = userAccountRepository.findByPhone(phone);

            if (userAccountOpt.isEmpty()) {
                logger.warn("Utilisateur non trouvé avec le numéro de téléphone: {}", phone);
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.user.not.found", phone)));
            }

            UserAccount userAccount = userAccountOpt.get();

            // A null stored hash counts as a wrong password, so matches() is never reached with
            // it.
            if (userAccount.getPassword() == null || !passwordEncoder.matches(password, userAccount.getPassword())) {
                logger.warn("Mot de passe incorrect pour l'utilisateur avec le numéro de téléphone: {}", phone);
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.password.incorrect", phone)));
            }

            Optional<Abonnement> abonnementOpt = abonnementService.getAbonnementByApiObjetId(userAccount.getApiObjetId());

            if (abonnementOpt.isEmpty()) {
                logger.warn("Abonnement non trouvé pour l'apiObjetId: {}", userAccount.getApiObjetId());
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.abonnement.not.found", phone)));
            }

            Abonnement abonnement = abonnementOpt.get();

            // The key comes from the first entry of the payment list the service returns, not from
            // the subscription itself. An empty list makes getFirst throw NoSuchElementException,
            // which the catch below turns into 500.
            PaymentHistory paymentHistory = paymentHistoryService.getLastByAbonnementIdOrderByCreateAtDesc(abonnement.getId()).getFirst();
            MessagingResponse response = notificationService.sendLicenceKeyWhatsApp(userAccount.getPhone(), userAccount.getFirstName(), paymentHistory.getLicenceKey(), userAccount.getFirstName());

            // A successful send gives an empty 200; a failed one returns 500 with the messaging
            // service's own message.
            if (response.isSuccess()) {
                return ResponseEntity.ok().build();
            } else {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, response.getMessage()));
            }

        } catch (Exception e) {
            logger.error("Erreur lors de la récupération de CompletedInitialDatas pour le téléphone: {}", phone, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, messageService.get("error.initial.data", e.getMessage())));
        }
    }

    /**
     * Issues a new reset code for a registered phone, stores it and sends it over WhatsApp. In
     * remote mode the request is forwarded instead and nothing is stored locally; an unknown phone
     * gets 401.
     */
    @Override
    public ResponseEntity<?> getResetCode(String phone) {
        try {
            if (isRemoteEnabled()) {
                GetCodeResetPassRequest request = new GetCodeResetPassRequest();
                request.setPhone(phone);
                return remoteApiProxyService.forwardPost("/api/connexion/get-code-reset-pass", request, Object.class);
            }

            // Vérifier si l'utilisateur existe avec ce numéro de téléphone
            Optional<UserAccount> userAccountOpt = userAccountRepository.findByPhone(phone);

            if (userAccountOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.user.not.found", phone)));
            }

            UserAccount userAccount = userAccountOpt.get();

            // Générer un code à 4 chiffres
            SecureRandom random = new SecureRandom();
            // nextInt(10000) yields 0 to 9999 and %04d left-pads with zeros, so 42 becomes "0042"
            // and every code has exactly four digits.
            String code = String.format("%04d", random.nextInt(10000));

            // Créer un nouveau code de réinitialisation
            ResetCode resetCode = new ResetCode();
            // Each call adds a new row; codes issued earlier for the same phone stay stored and
            // are not marked used here.
            resetCode.setPhone(phone);
            resetCode.setCode(code);
            resetCode.setUsed(false);
            resetCode.setExpiresAt(OffsetDateTime.now().plusMinutes(15)); // Expire dans 15 minutes
            resetCode.setCreateAt(OffsetDateTime.now());
            resetCode.setUpdateAt(OffsetDateTime.now());

            // The code is saved before the message is sent, so it stays stored even when sending
            // fails and the caller gets 500.
            resetCodeRepository.save(resetCode);

            // Envoyer le code WhatsApp
            MessagingResponse response = notificationService.sendResetCodeWhatsApp(
                    userAccount.getPhone(),
                    code
            );

            if (response.isSuccess()) {
                logger.info("Code de réinitialisation envoyé avec succès pour le téléphone: {}", phone);
                return ResponseEntity.ok().build();
            } else {
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                        .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, response.getMessage()));
            }

        } catch (Exception e) {
            logger.error("Erreur lors de la génération du code de réinitialisation pour le téléphone: {}", phone, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, messageService.get("error.reset.code.generation", e.getMessage())));
        }
    }

    /**
     * Checks a reset code and, when it is accepted, stores a new BCrypt hash of the new password
     * and marks the code used. In remote mode the phone, code and new password are posted to the
     * remote reset endpoint instead.
     */
    @Override
    public ResponseEntity<?> validateResetCodeAndUpdatePassword(String phone, String code, String newPassword) {
        try {
            if (isRemoteEnabled()) {
                ResetPasswordRequest request = new ResetPasswordRequest();
                request.setPhone(phone);
                request.setCode(code);
                request.setNewPassword(newPassword);
                return remoteApiProxyService.forwardPost("/api/connexion/reset-password", request, Object.class);
            }

            // Validation du nouveau mot de passe
            if (newPassword == null || newPassword.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, messageService.get("error.new.password.required")));
            }

            // Length counts every character, spaces included: "  abc " is not blank, has length 6
            // and passes, while "abcde" is rejected with 400.
            if (newPassword.length() < 6) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, messageService.get("error.password.too.short")));
            }

            // Vérifier si l'utilisateur existe
            Optional<UserAccount> userAccountOpt = userAccountRepository.findByPhone(phone);
            // The password rules run before this lookup, so a too-short password gets 400 even for
            // an unknown phone.
            if (userAccountOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ReponseError(HttpStatus.UNAUTHORIZED, messageService.get("error.user.not.found")));
            }

            // Vérifier le code de réinitialisation
            Optional<ResetCode> resetCodeOpt = resetCodeRepository.findFirstByPhoneAndCodeOrderByCreateAtDesc(phone, code);

            // Only when the repository finds no code for this phone and code pair does the request
            // count as a failed attempt.
            if (resetCodeOpt.isEmpty()) {
                // Un code faux compte contre chaque code en cours du téléphone
                List<ResetCode> validCodes = resetCodeRepository.findValidByPhoneOrderByLatest(phone);
                for (ResetCode valid : validCodes) {
                    // A null counter starts at 0. Example with the limit of 5: a code at 3 goes to
                    // 4 and stays unused; a code at 4 goes to 5 and is marked used, so the phone
                    // needs a new code.
                    int attempts = (valid.getFailedAttempts() == null ? 0 : valid.getFailedAttempts()) + 1;
                    valid.setFailedAttempts(attempts);
                    valid.setUsed(attempts >= MAX_RESET_CODE_ATTEMPTS);
                }
                // All updated counters are saved in one call, and the answer is 400 whether or not
                // any stored code was affected.
                resetCodeRepository.saveAll(validCodes);
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, messageService.get("error.reset.code.invalid")));
            }

            ResetCode resetCode = resetCodeOpt.get();

            // Expiry is tested before the used flag, so a code that is both expired and used is
            // reported as expired.
            if (!resetCode.isValid()) {
                if (resetCode.isExpired()) {
                    return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                            .body(new ReponseError(HttpStatus.BAD_REQUEST, messageService.get("error.reset.code.expired")));
                } else if (resetCode.getUsed()) {
                    return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                            .body(new ReponseError(HttpStatus.BAD_REQUEST, messageService.get("error.reset.code.already.used")));
                }
            }

            // Mettre à jour le mot de passe
            UserAccount userAccount = userAccountOpt.get();
            // encode() salts each hash, so storing the same new password twice gives two different
            // hashes.
            String encodedPassword = passwordEncoder.encode(newPassword);
            userAccount.setPassword(encodedPassword);
            userAccountRepository.save(userAccount);

            // Marquer le code comme utilisé
            resetCode.setUsed(true);
            resetCodeRepository.save(resetCode);

            logger.info("Mot de passe réinitialisé avec succès pour l'utilisateur: {}", phone);
            return ResponseEntity.ok().build();

        } catch (Exception e) {
            logger.error("Erreur lors de la réinitialisation du mot de passe pour le téléphone: {}", phone, e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, messageService.get("error.reset.password", e.getMessage())));
        }
    }

    /**
     * Copies a bundle into local storage one entity at a time, catching and logging each failure
     * so that one bad row does not stop the others. The subscription goes first, then users,
     * structures, access roles and role links.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveCompletedInitialDatasToLocal(CompletedInitialDatas completedInitialDatas) {
        if (completedInitialDatas.getAbonnement() != null) {
            try {
                Abonnement abonnement = completedInitialDatas.getAbonnement();
                // Missing timestamps are set to the current time before saving; timestamps sent
                // with the bundle are kept.
                if (abonnement.getCreateAt() == null) {
                    abonnement.setCreateAt(OffsetDateTime.now());
                }
                if (abonnement.getUpdateAt() == null) {
                    abonnement.setUpdateAt(OffsetDateTime.now());
                }

                // As the printed messages state, with the remote proxy enabled this node receives
                // a full subscription and saves every field; otherwise only the statistics are
                // applied through updateAbonnementStats.
                if (isRemoteEnabled()) {
                    // LOCAL
                    System.err.println("LOCAL : reçoit l'abonnement complet depuis le remote → tout sauvegarder");
                    abonnementService.updateAbonnement(abonnement);
                } else {
                    System.err.println("PROD/DEV : reçoit les stats depuis le local → mettre à jour uniquement les stats");
                    abonnementService.updateAbonnementStats(abonnement);
                }
            } catch (Exception e) {
                e.printStackTrace();
                logger.warn("⚠️ Erreur lors de la sauvegarde de l'abonnement: {}", e.getMessage());
            }
        }

        if (completedInitialDatas.getUserAccountList() != null && !completedInitialDatas.getUserAccountList().isEmpty()) {
            for (UserAccount userAccount : completedInitialDatas.getUserAccountList()) {
                try {
                    // Vérifier si l'utilisateur existe déjà
                    Optional<UserAccount> existingUser = userAccountRepository.findById(userAccount.getId());
                    if (existingUser.isEmpty()) {
                        // Si l'utilisateur n'existe pas, définir createAt si null
                        if (userAccount.getCreateAt() == null) {
                            userAccount.setCreateAt(OffsetDateTime.now());
                        }
                    }
                    // Toujours définir updateAt si null
                    if (userAccount.getUpdateAt() == null) {
                        userAccount.setUpdateAt(OffsetDateTime.now());
                    }
                    userAccountRepository.save(userAccount);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.warn("⚠️ Erreur lors de la sauvegarde de l'utilisateur {}: {}", userAccount.getId(), e.getMessage());
                }
            }
        }

        if (completedInitialDatas.getStructureList() != null && !completedInitialDatas.getStructureList().isEmpty()) {
            // Structures are saved one by one through the service, each in its own try, so a
            // failing structure is logged and skipped; roles and links below follow the same
            // pattern.
            for (Structure structure : completedInitialDatas.getStructureList()) {
                try {
                    structureService.updateStructure(structure);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.warn("⚠️ Erreur lors de la sauvegarde de la structure {}: {}", structure.getId(), e.getMessage());
                }
            }
        }

        if (completedInitialDatas.getAccessRoleList() != null && !completedInitialDatas.getAccessRoleList().isEmpty()) {
            for (AccessRole accessRole : completedInitialDatas.getAccessRoleList()) {
                try {
                    accessRoleService.updateAccessRole(accessRole);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.warn("⚠️ Erreur lors de la sauvegarde du rôle d'accès {}: {}", accessRole.getId(), e.getMessage());
                }
            }
        }

        if (completedInitialDatas.getRoleIdStructureIdList() != null && !completedInitialDatas.getRoleIdStructureIdList().isEmpty()) {
            for (RoleIdStructureId roleIdStructureId : completedInitialDatas.getRoleIdStructureIdList()) {
                try {
                    roleIdStructureIdService.updateRoleIdStructureId(roleIdStructureId);
                } catch (Exception e) {
                    e.printStackTrace();
                    logger.warn("⚠️ Erreur lors de la sauvegarde de RoleIdStructureId {}: {}", roleIdStructureId.getId(), e.getMessage());
                }
            }
        }

        // Department links in the bundle are not saved; only their count is logged at debug level.
        if (completedInitialDatas.getDepartementStructureIdList() != null && !completedInitialDatas.getDepartementStructureIdList().isEmpty()) {
            logger.debug("ℹ️ {} départements à sauvegarder (non implémenté pour l'instant)", completedInitialDatas.getDepartementStructureIdList().size());
        }
    }
}
