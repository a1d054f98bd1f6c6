package com.lorradex.dns;

/** How the HTTP client resolves host names. */
public interface DnsResolver {

    /** The system's resolver. */
    class Default implements DnsResolver {
    }
}
