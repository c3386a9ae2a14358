/*
 * Accepts signed, encrypted licenses from clients, stores them, and tracks whether the license
 * module currently reports a valid license. storeLicense loads the two key files, checks the input
 * and signature, decrypts the license, rejects a duplicate, saves it and then rebuilds the module
 * so licenseEnabled follows the newly stored data. licenseEnabled and licenseModule are shared
 * state read by isLicenseEnabled and fetchLicenseExpiry.
 */
package com.velremex.service;

import com.velremex.configuration.AppProperties;
import com.velremex.crypto.key.Key;
import com.velremex.crypto.license.InvalidLicenseException;
import com.velremex.crypto.license.LicenseModule;
import com.velremex.log.Log;
import com.velremex.model.LicenseInput;
import com.velremex.model.LicenseType;
import com.velremex.model.TitaniamResponse;
import com.velremex.schema.LicenseDTO;
import com.velremex.schema.LicenseRepository;
import com.velremex.util.AppArgumentException;
import com.velremex.util.AppConstants;
import com.velremex.util.MapperUtils;

import java.time.LocalDate;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ObjectUtils;

public class LicenseService {
    private static final Log log = Log.getLogger(LicenseService.class);
    private static final String DEMISTO_PUBLIC_KEY_FILE_NAME = "demisto_public_key.pem";
    private static final String SDSS_PRIVATE_KEY_FILE_NAME  = "sdss_private_key_pkcs8.pem";
    private Key demistoPublicKey = null;
    private Key sdssPrivateKey = null;
    /**
     * Set by initializeLicenseModule: true when afterInitialize succeeds, false when it throws
     * InvalidLicenseException; setLicenseEnabled can override it until the next initialization.
     */
    private boolean licenseEnabled;
    LicenseModule licenseModule = new LicenseModule();

    @Autowired
    CryptoService cryptoService;

    @Autowired
    DbLicenseLoader dbLicenseLoader;

    @Autowired
    LicenseRepository licenseRepository;

    @Autowired
    AppProperties appProperties;

    /**
     * Used with field injection; it does not call initializeLicenseModule, so licenseEnabled stays
     * false until storeLicense runs.
     */
    public LicenseService() {
    }

    public LicenseService(CryptoService cryptoService, DbLicenseLoader dbLicenseLoader, AppProperties appProperties) {
        this.cryptoService = cryptoService;
        this.dbLicenseLoader = dbLicenseLoader;
        this.appProperties = appProperties;
        // Forces license checking on and passes the configured digest to CryptoService before the
        // module is initialized; Map.of throws NullPointerException if getLicenseDigest returns
        // null.
        Map<AppConstants.Key, String> properties =  Map.of(AppConstants.Key.LICENSE_ENABLED, "true",
                AppConstants.Key.DIGESTS_BASE64,  appProperties.getLicenseDigest()
        );
        cryptoService.initAppConstants(properties);
        initializeLicenseModule();
    }

    public boolean isLicenseEnabled() {
        return licenseEnabled;
    }

    public void setLicenseEnabled(boolean licenseEnabled) {
        this.licenseEnabled = licenseEnabled;
    }

    public TitaniamResponse storeLicense(LicenseInput licenseInput) {
        // Keys are read on each call and must be loaded before validateSignature, which uses
        // demistoPublicKey.
        this.demistoPublicKey = cryptoService.readKey(DEMISTO_PUBLIC_KEY_FILE_NAME);
        this.sdssPrivateKey = cryptoService.readKey(SDSS_PRIVATE_KEY_FILE_NAME);
        String client = licenseInput.getClient();
        String license = licenseInput.getLicense();
        String signature = licenseInput.getSignature();

        validateLicenseInput(client, license, signature);
        license = license.trim();
        signature = signature.trim();
        // The signature is verified against the trimmed license text, the same text that is
        // decrypted next.
        validateSignature(license, signature);

        //Decrypt license using SDSS Private Key
        String actualLicense = cryptoService.decrypt(license, sdssPrivateKey);
        // The duplicate check uses the decrypted text, matched case-insensitively, together with
        // the client name.
        validateLicenseInDB(client, actualLicense);

        //Create a new license DTO and store it in the DB
        LicenseDTO licenseDTO = new LicenseDTO(actualLicense, client);
        licenseRepository.save(licenseDTO);
        // Re-initializing after the save lets a DB-backed loader see the new license and updates
        // licenseEnabled.
        initializeLicenseModule();

        return new TitaniamResponse("License stored successfully");
    }

    private void initializeLicenseModule() {
        String licenseTypeAsStr = appProperties.getLicenseType();
        LicenseType licenseType = LicenseType.findByType(licenseTypeAsStr);
        try {
            // Only the DB type attaches dbLicenseLoader; other types leave whatever loader the
            // module already has.
            if(licenseType.equals(LicenseType.DB)) {
                licenseModule.setLicenseLoader(dbLicenseLoader);
            }
            licenseModule.afterInitialize();
            licenseEnabled = true;
        } catch (InvalidLicenseException e) {
            licenseEnabled = false;
        }
    }

    private void validateLicenseInDB(String client, String decryptedLicense) {
        //Check if the license exists already with the same client name
        LicenseDTO licenseDTOExists = licenseRepository.findByLicenseIgnoreCaseAndCreatedBy(decryptedLicense,client);
        if(!ObjectUtils.isEmpty(licenseDTOExists)) {
            throw new AppArgumentException("Duplicate entry.This license already exists in DB for client: " + client);
        }
    }

    private void validateSignature(String license, String signature) {
        boolean signatureValid;
        try {
            //Verification of the signature using Demisto's Public Key
            signatureValid = cryptoService.verifySignature(license, signature, demistoPublicKey);
        } catch (Exception e) {
            // Any exception thrown during verification counts as an invalid signature and is only
            // logged at debug level.
            log.debug(e);
            signatureValid = false;
        }
        if(!signatureValid) {
            throw new AppArgumentException("Signature verification failed for the license");
        }
        log.debug("Valid signature - {} ", true);
    }


    private void validateLicenseInput(String client, String license, String signature) {
        // License and signature are checked first, so input missing all three values reports the
        // license message.
        if(MapperUtils.isNullOrEmpty(license) || MapperUtils.isNullOrEmpty(signature) ) {
            throw new AppArgumentException("license and signature should not be empty");
        }
        if( MapperUtils.isNullOrEmpty(client) ) {
            throw new AppArgumentException("client value should not be empty");
        }
    }

    public TitaniamResponse fetchLicenseExpiry() {
        // A null expiry date is concatenated as the text "null".
        LocalDate licenseExpiryDate = licenseModule.getLicenseExpiryDate();
        return new TitaniamResponse("License expiry date is " + licenseExpiryDate);
    }
}
