/*
 * Registers one buffered audit logger, which batches events and passes summaries to the simple
 * logger.
 */
package com.velremex.audit;

import com.velremex.inject.AbstractBaseModule;

public class AuditModule extends AbstractBaseModule {
  @Override
  public void initialize() {
    // Binds an instance, so every lookup shares one event buffer; a second call throws as already
    // registered.
    super.bind(
        AuditLogger.class, new BufferedAuditLogger(new SimpleAuditLogger()));
  }
}
