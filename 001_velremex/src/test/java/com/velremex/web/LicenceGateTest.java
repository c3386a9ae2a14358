/*
 * Checks the licence gate that ServiceTest opens before each test: closed, the root answers 500
 * with a licence error; open, /, /main and /mysql return their fixed pages.
 */
package com.velremex.web;

import static org.assertj.core.api.Assertions.assertThat;

import com.velremex.ServiceTest;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class LicenceGateTest extends ServiceTest {

    @Test
    void withoutALicenceEveryRequestIsRefused() {
        // Closing the gate here is repeated harmlessly by closeGate after the test.
        licenseService.setLicenseEnabled(false);

        ResponseEntity<String> answer = http.getForEntity("/", String.class);

        assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(answer.getBody()).contains("Provided License is not valid");
        assertThat(licenseService.isLicenseEnabled()).isFalse();
    }

    @Test
    void behindTheGateTheServiceAnswers() {
        assertThat(http.getForObject("/", String.class)).isEqualTo("hai!!");
        assertThat(http.getForObject("/main", String.class)).contains("<html>");
        assertThat(http.getForObject("/mysql", String.class)).isEqualTo("<html></html>");
    }
}
