/*
 * Spring Data repository for licenses: the newest by update time, or a case-insensitive license
 * match per creator.
 */
package com.velremex.schema;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LicenseRepository extends JpaRepository<LicenseDTO, Integer> {
    LicenseDTO findFirstByOrderByUpdatedAtDesc();

    LicenseDTO findByLicenseIgnoreCaseAndCreatedBy(String license, String createdBy);
}
