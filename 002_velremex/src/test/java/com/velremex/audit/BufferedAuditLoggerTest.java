/*
 * Checks that BufferedAuditLogger passes on as many events as were logged while flush runs in a
 * tight loop on one thread and two other threads log at the same time. The wrapped logger only
 * adds the size of each batch it receives to a counter, so the test compares totals, not the
 * content of the events.
 */
package com.velremex.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class BufferedAuditLoggerTest {

    @Test
    void flushWhileOthersLogEmitsEveryEvent() throws Exception {
        AtomicInteger emitted = new AtomicInteger();
        // Counts events by batch size only, so the test shows whether the totals match, not what
        // each event holds.
        BufferedAuditLogger logger = new BufferedAuditLogger(new NoopAuditLogger() {
            @Override
            public void logAuditEvents(List<AuditEvent> auditEvents) {
                emitted.addAndGet(auditEvents.size());
            }
        });
        AtomicBoolean done = new AtomicBoolean();
        // Flushes back to back until both logging threads have finished, so flushes overlap with
        // logging as much as possible.
        Thread flusher = new Thread(() -> {
            while (!done.get()) {
                logger.flush();
            }
        });
        flusher.start();
        Thread[] loggers = new Thread[2];
        for (int t = 0; t < loggers.length; t++) {
            loggers[t] = new Thread(() -> {
                for (int i = 0; i < 100_000; i++) {
                    logger.logDecryptEvent("cluster", "index", "user", "doc", "field", "text", 1);
                }
            });
            loggers[t].start();
        }
        for (Thread t : loggers) {
            t.join();
        }
        done.set(true);
        flusher.join();
        // Passes on events logged after the flusher's last pass; without it the count could fall
        // short.
        logger.flush();

        // Two threads of 100,000 events each give 200,000.
        assertEquals(2 * 100_000, emitted.get());
    }
}
