/*
 * Exposes license storage and expiry lookup, passing each request straight to LicenseService and
 * returning its TitaniamResponse; an IOException is not a TitaniamException, so
 * AppExceptionHandler answers it with 500.
 */
package com.velremex.web;

import com.velremex.model.LicenseInput;
import com.velremex.model.TitaniamResponse;
import com.velremex.service.LicenseService;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class LicenseController {

    @Autowired
    LicenseService licenseService;

    /**
     * The JSON body is bound to LicenseInput before LicenseService stores it.
     */
    @PostMapping("/license/store")
    public TitaniamResponse storeLicense(@RequestBody LicenseInput licenseInput) throws IOException {
        return licenseService.storeLicense(licenseInput);
    }

    @GetMapping("/license/expirydate")
    public TitaniamResponse fetchLicenseExpiry()  throws IOException {
        return licenseService.fetchLicenseExpiry();
    }
}
