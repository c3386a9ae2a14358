/*
 * Tangles an IP address given as text and untangles it back, delegating both steps to the engine.
 */
package com.velremex.types;

import com.google.common.net.InetAddresses;
import com.velremex.crypto.CryptoEngine;
import com.velremex.log.Log;
import com.velremex.model.TangleType;

import java.net.InetAddress;

public class IPTypeHandler implements TypeHandler {
    private static final Log log = Log.getLogger(IPTypeHandler.class);

    @Override
    public String encrypt(TangleType type, String indexName, String fieldName, String value, CryptoEngine engine) {
        log.trace("encrypt: {},{}", indexName, fieldName);
        // Guava's InetAddresses.forString parses an IPv4 or IPv6 literal without any DNS lookup
        // and throws IllegalArgumentException for anything else.
        return engine.tangleIP(InetAddresses.forString(value));
    }

    @Override
    public InetAddress decrypt(TangleType type, String indexName, String fieldName, String value, CryptoEngine engine) {
        log.trace("decrypt: {},{}", indexName, fieldName);
        return engine.untangleIP(value);
    }

}
