package com.velremex;

import com.velremex.service.LicenseService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * The service started on MariaDB with the dev config, requests sent over HTTP behind the licence
 * gate.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ServiceTest {

    @Autowired
    protected TestRestTemplate http;

    @Autowired
    protected LicenseService licenseService;

    @BeforeEach
    void openGate() {
        licenseService.setLicenseEnabled(true);
    }

    @AfterEach
    void closeGate() {
        licenseService.setLicenseEnabled(false);
    }
}
