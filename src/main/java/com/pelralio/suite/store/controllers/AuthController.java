/*
 * Exposes two endpoints under /api/auth. Each returns either a bundle of subscription data as a
 * CompletedInitialDatas or a ReponseError carrying the HTTP status and a message resolved for the
 * request locale. Login checks that the body, phone and password are present, then hands the whole
 * lookup to CompletedInitialDatasService and returns that service's response unchanged. The
 * completed-abonnement endpoint loads a user, a structure and a subscription by ID and requires
 * all three to share the subscription's apiObjetId. It then gathers every user, structure, access
 * role, role-structure link and department-structure link carrying that apiObjetId. Both endpoints
 * turn unexpected exceptions into a 500 response.
 */
package com.pelralio.suite.store.controllers;

import com.pelralio.suite.store.dto.LoginRequest;
import com.pelralio.suite.store.models.Abonnement;
import com.pelralio.suite.store.models.AccessRole;
import com.pelralio.suite.store.models.CompletedInitialDatas;
import com.pelralio.suite.store.models.DepartementStructureid;
import com.pelralio.suite.store.models.RoleIdStructureId;
import com.pelralio.suite.store.models.Structure;
import com.pelralio.suite.store.models.UserAccount;
import com.pelralio.suite.store.models.response.ReponseError;
import com.pelralio.suite.store.services.AbonnementService;
import com.pelralio.suite.store.services.AccessRoleService;
import com.pelralio.suite.store.services.CompletedInitialDatasService;
import com.pelralio.suite.store.services.RoleIdStructureIdService;
import com.pelralio.suite.store.services.StructureService;
import com.pelralio.suite.store.services.UserAccountService;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/auth")
@CrossOrigin(origins = "*")
public class AuthController {

    /**
     * Used only on the two 500 paths, where the full exception with its stack trace is logged
     * before the error body is built.
     */
    private static final Logger logger = LoggerFactory.getLogger(AuthController.class);

    @Autowired
    private UserAccountService userAccountService;

    @Autowired
    private StructureService structureService;

    @Autowired
    private AbonnementService abonnementService;

    @Autowired
    private AccessRoleService accessRoleService;

    @Autowired
    private RoleIdStructureIdService roleIdStructureIdService;

    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    @Autowired
    private CompletedInitialDatasService completedInitialDatasService;

    /**
     * Resolves every localized error key against the Locale that Spring derives from the request;
     * a key with no entry makes getMessage throw instead of returning a default.
     */
    @Autowired
    private MessageSource messageSource;
    /**
     * Authentification utilisateur
     */
    @PostMapping("/login")
    public ResponseEntity<?> login(@RequestBody LoginRequest request, Locale locale) {
        // The try also covers the validation steps, so an exception while resolving a validation
        // message ends in the generic 500 branch.
        try {
            // Validation des champs requis
            if (request == null) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, messageSource.getMessage("error.request.body.required", null, locale)));
            }

            // The value read here is treated and validated as the phone number and passed to the
            // service under that role.
            String phone = request.getEmailOrphone();
            String password = request.getPassword();

            // The licence key is not checked here and is forwarded exactly as received, possibly
            // null or empty.
            String licenceKey = request.getLicenceKey();
            // Trimming is used only for the emptiness test, e.g. "   " gets a 400, while " 0600 "
            // is accepted and forwarded with its spaces intact.
            if (phone == null || phone.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, messageSource.getMessage("error.phone.required", null, locale)));
            }

            // Same rule as the phone: whitespace-only is rejected, but the password is forwarded
            // untrimmed, so surrounding spaces are part of what the service checks.
            if (password == null || password.trim().isEmpty()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, messageSource.getMessage("error.password.required", null, locale)));
            }

            // The service builds the complete ResponseEntity, including its own status codes and
            // body, so any success or error shape it chooses reaches the client as is.
            return completedInitialDatasService.getCompletedInitialDatasByPhoneAndPassword(phone, password,licenceKey);
        } catch (BadCredentialsException e) {
            // A BadCredentialsException from the lookup becomes a 401 whose message is a fixed
            // French text, not a key resolved through the MessageSource.
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                    .body(new ReponseError(HttpStatus.UNAUTHORIZED, "Identifiants incorrects"));
        } catch (Exception e) {
            logger.error("Erreur lors de la récupération de CompletedInitialDatas", e);
            // The body message is the localized prefix, then " : ", then the exception's own
            // message, so internal error text reaches the client.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, messageSource.getMessage("error.completedInitialDatas", null, locale) +" : " + e.getMessage()));
        }
    }

    /**
     * Récupère les données complètes à partir d'un abonnement existant
     * 
     * @param userId L'ID de l'utilisateur à récupérer
     * @param structureId L'ID de la structure à récupérer
     * @param abonnementId L'ID de l'abonnement à récupérer
     * @return CompletedInitialDatas contenant l'abonnement et toutes les données associées
     */
    @GetMapping("/completed-abonnement")
    public ResponseEntity<?> getCompletedAbonnement(
            @RequestParam String userId,
            @RequestParam String structureId,
            @RequestParam String abonnementId,
            Locale locale) {
        try {
            // 1. Récupérer l'utilisateur
            Optional<UserAccount> userAccountOpt = userAccountService.getUserAccountById(userId);
            // The checks run in order user, structure, subscription, so when several IDs are wrong
            // the caller only sees the first failing one.
            if (userAccountOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, messageSource.getMessage("error.user.not.found", null, locale)));
            }

            // 2. Récupérer la structure
            Optional<Structure> structureOpt = structureService.getStructureById(structureId);
            if (structureOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, messageSource.getMessage("error.structure.not.found", null, locale)));
            }

            // 3. Récupérer l'abonnement
            Optional<Abonnement> abonnementOpt = abonnementService.getAbonnementById(abonnementId);
            if (abonnementOpt.isEmpty()) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, messageSource.getMessage("error.subscription.not.found", null, locale)));
            }

            Abonnement abonnement = abonnementOpt.get();
            String apiObjetId = abonnement.getApiObjetId();
            
            // Without an apiObjetId there is no key to match ownership or to fetch related data,
            // so this is a 400 rather than a 404.
            if (apiObjetId == null || apiObjetId.isBlank()) {
                return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                        .body(new ReponseError(HttpStatus.BAD_REQUEST, messageSource.getMessage("error.subscription.without.apiobjectid", null, locale)));
            }

            // L'utilisateur et la structure doivent appartenir à cet abonnement
            if (!apiObjetId.equals(userAccountOpt.get().getApiObjetId())) {
                // equals is called on the non-null subscription value, so a user whose apiObjetId
                // is null counts as a mismatch instead of throwing. The reply reuses the
                // user-not-found message, so a user from another subscription looks the same as a
                // missing one.
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, messageSource.getMessage("error.user.not.found", null, locale)));
            }
            // Same rule for the structure: a structure tied to another subscription, or to none,
            // is reported exactly like a missing structure.
            if (!apiObjetId.equals(structureOpt.get().getApiObjetId())) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND)
                        .body(new ReponseError(HttpStatus.NOT_FOUND, messageSource.getMessage("error.structure.not.found", null, locale)));
            }

            // 4. Récupérer toutes les données associées via apiObjetId
            List<UserAccount> userAccountList = userAccountService.findAllByApiObjetId(apiObjetId);
            // All five lists are fetched with the same apiObjetId, so they describe the whole
            // subscription rather than just the requested user or structure. Department-structure
            // links come from userAccountService.
            List<Structure> structureList = structureService.getStructuresByApiObjetId(apiObjetId);
            List<AccessRole> accessRoleList = accessRoleService.getAllAccessByApiObjetId(apiObjetId);
            List<RoleIdStructureId> roleIdStructureIdList = roleIdStructureIdService.getRoleIdStructureIdsByApiObjetId(apiObjetId);
            List<DepartementStructureid> departementStructureIdList = userAccountService.getAllDepartementStructureIdByApiObjetId(apiObjetId);

            // 5. Construire l'objet CompletedInitialDatas
            CompletedInitialDatas completedInitialDatas = new CompletedInitialDatas();
            // Only these six parts are filled; any other field of CompletedInitialDatas keeps what
            // its no-argument constructor gives it.
            completedInitialDatas.setAbonnement(abonnement);
            completedInitialDatas.setUserAccountList(userAccountList);
            completedInitialDatas.setStructureList(structureList);
            completedInitialDatas.setAccessRoleList(accessRoleList);
            completedInitialDatas.setRoleIdStructureIdList(roleIdStructureIdList);
            completedInitialDatas.setDepartementStructureIdList(departementStructureIdList);

            // A 200 is reached only after all three lookups succeed and both ownership checks
            // pass.
            return ResponseEntity.ok(completedInitialDatas);
        } catch (Exception e) {
            logger.error("Erreur lors de la récupération des données complètes", e);
            // Any failure in the lookups or list queries lands here, with the same
            // localized-prefix plus exception-message format as the login endpoint.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ReponseError(HttpStatus.INTERNAL_SERVER_ERROR, messageSource.getMessage("error.during.retrieving.datas", null, locale) + " : " + e.getMessage()));
        }
    }
}
