/*
 * Computes the first and last address of a CIDR block. It parses the address and the prefix, then
 * clears (network) or sets (broadcast) every bit after the prefix in two copies of the address
 * bytes. Text without a slash, an address that cannot be resolved, a prefix that is not a number
 * and a prefix outside the address width all end in AppArgumentException with INVALID_FORMAT.
 */
package com.velremex.crypto.util;

import com.velremex.util.AppArgumentException;
import com.velremex.util.ErrorCode;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The first (network) and last (broadcast) address of an IPv4 or IPv6 CIDR block.
 */
public class CIDRUtils {

    private final InetAddress networkAddress;
    private final InetAddress broadcastAddress;

    public CIDRUtils(String cidr) {
        int slash = cidr.indexOf('/');
        if (slash < 0) {
            throw new AppArgumentException(ErrorCode.INVALID_FORMAT, "not an CIDR: " + cidr);
        }
        try {
            // The byte array has 4 bytes for IPv4 and 16 for IPv6, which sets the prefix limit to
            // 32 or 128.
            byte[] address = InetAddress.getByName(cidr.substring(0, slash)).getAddress();
            int prefix = Integer.parseInt(cidr.substring(slash + 1));
            if (prefix < 0 || prefix > address.length * 8) {
                throw new AppArgumentException(ErrorCode.INVALID_FORMAT, "invalid prefix: " + cidr);
            }
            byte[] network = address.clone();
            byte[] broadcast = address.clone();
            for (int bit = prefix; bit < address.length * 8; bit++) {
                int mask = 0x80 >>> (bit % 8);
                network[bit / 8] &= (byte) ~mask;
                broadcast[bit / 8] |= (byte) mask;
            }
            networkAddress = InetAddress.getByAddress(network);
            broadcastAddress = InetAddress.getByAddress(broadcast);
        } catch (UnknownHostException | NumberFormatException e) {
            throw new AppArgumentException(ErrorCode.INVALID_FORMAT, "invalid CIDR: " + cidr, e);
        }
    }

    public InetAddress getNetworkAddress() {
        return networkAddress;
    }

    public InetAddress getBroadcastAddress() {
        return broadcastAddress;
    }
}
