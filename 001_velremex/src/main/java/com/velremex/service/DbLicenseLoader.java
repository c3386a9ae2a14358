/*
 * Supplies license bytes from the most recently updated stored license record, and expected digest
 * bytes from configuration. Each failure raises a license error with its own code.
 */
package com.velremex.service;

import com.velremex.crypto.license.LicenseLoader;
import com.velremex.crypto.license.LicenseModule;
import com.velremex.schema.LicenseDTO;
import com.velremex.schema.LicenseRepository;
import com.velremex.util.AppConstants;
import com.velremex.util.MapperUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ObjectUtils;

public class DbLicenseLoader implements LicenseLoader {

  @Autowired LicenseRepository licenseRepository;

  public byte[] loadLicense() {
    LicenseDTO licenseDTO = licenseRepository.findFirstByOrderByUpdatedAtDesc();

    // No stored license raises 404, text left empty after MapperUtils.skipComments and trimming
    // raises 405, and text that fails base64 decoding raises 406 with the cause attached.
    if (ObjectUtils.isEmpty(licenseDTO)) {
      throw LicenseModule.raiseLicenseError(404);
    }

    String license = licenseDTO.getLicense();

    String base64Encoded = MapperUtils.skipComments(license);
    base64Encoded = base64Encoded.trim();
    if (MapperUtils.isNullOrEmpty(base64Encoded)) {
      throw LicenseModule.raiseLicenseError(405);
    }

    try {
      return MapperUtils.base64Decode(base64Encoded);
    } catch (Exception e) {
      throw LicenseModule.raiseLicenseError(406, e);
    }
  }

  @Override
  public byte[] expectedDigest() {
    // Both a missing configuration value and a null decode result raise the same code, 500.
    String base64Expected = AppConstants.value(AppConstants.Key.DIGESTS_BASE64, (String) null);
    if (base64Expected == null) {
      throw LicenseModule.raiseLicenseError(500);
    }

    base64Expected = base64Expected.trim();
    byte[] expectedBytes = MapperUtils.base64Decode(base64Expected);
    if (expectedBytes == null) {
      throw LicenseModule.raiseLicenseError(500);
    }
    return expectedBytes;
  }
}
