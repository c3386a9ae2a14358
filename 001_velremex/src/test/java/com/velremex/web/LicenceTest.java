/*
 * Starts the service with sdss.license.type=db after a static @BeforeAll inserts a sdss_license
 * row whose licence is Base64 of plain words, tagged with a per-run client name so @AfterAll
 * deletes only that row. The test expects the licence to stay disabled, /license/store to fail
 * with a missing public key file, and /license/expirydate, with the gate opened by hand, to report
 * a null expiry.
 */
package com.velremex.web;

import static org.assertj.core.api.Assertions.assertThat;

import com.velremex.model.LicenseInput;
import com.velremex.service.LicenseService;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Started with the DB licence type on a newest sdss_license row that matches no digest (inserted
 * before the start); no licence or key file exists.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "sdss.license.type=db")
class LicenceTest {

    /**
     * The nanoTime suffix keeps each run's row apart, so deleteRow removes only the row this run
     * inserted.
     */
    private static final String CLIENT = "licence-test-" + System.nanoTime();

    @Autowired
    TestRestTemplate http;

    @Autowired
    LicenseService licenseService;

    @BeforeAll
    static void insertRow() throws Exception {
        sql("INSERT INTO sdss_license (license, created_by, created_at, updated_at) VALUES (?, ?, NOW(6), NOW(6))",
                Base64.getEncoder().encodeToString("not a licence".getBytes()), CLIENT);
    }

    @AfterAll
    static void deleteRow() throws Exception {
        sql("DELETE FROM sdss_license WHERE created_by = ?", CLIENT);
    }

    /**
     * Opens its own JDBC connection to the local MariaDB sdss database and binds each value as a
     * string parameter, numbered from 1.
     */
    private static void sql(String sql, String... values) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/sdss", "sdss", "sdss");
             PreparedStatement statement = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setString(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    @Test
    void storeIsRefusedAndExpiryAnswersFromTheNewestRow() {
        assertThat(licenseService.isLicenseEnabled()).isFalse();

        LicenseInput input = new LicenseInput();
        input.setClient(CLIENT);
        ResponseEntity<String> store = http.postForEntity("/license/store", input, String.class);
        assertThat(store.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(store.getBody()).contains("FileNotFoundException").contains("demisto_public_key.pem");
        assertThat(licenseService.isLicenseEnabled()).isFalse();

        // This class does not extend ServiceTest, so the gate is opened by hand and closed in
        // finally, where nothing else would close it.
        licenseService.setLicenseEnabled(true);
        try {
            assertThat(http.getForObject("/license/expirydate", String.class)).contains("License expiry date is null");
        } finally {
            licenseService.setLicenseEnabled(false);
        }
    }
}
