/*
 * Holds the values of a font request, fixed at construction. The package-private getters a, b, c
 * and e serve the fetch code, and the public d returns the request's id.
 */
package v;

import java.util.List;

/**
 * A font request: the provider's authority and package, the query, and the certificates the
 * provider may be signed with. d() is its id.
 */
public final class d_2 {
    private final String providerAuthority;
    private final String providerPackage;
    private final String query;
    /**
     * The outer list holds sets of certificates; the provider passes if its signature equals any
     * entry in any set.
     */
    private final List<List<byte[]>> certificates;
    private final String identifier;

    public d_2(String providerAuthority, String providerPackage, String query, List<List<byte[]>> certificates) {
        this.providerAuthority = providerAuthority;
        this.providerPackage = providerPackage;
        this.query = query;
        this.certificates = certificates;
        // The id joins the three strings with hyphens, so authority x, package y and query z give
        // x-y-z. The certificates are not part of the id, so requests that differ only in
        // certificates share one id.
        this.identifier = providerAuthority + "-" + providerPackage + "-" + query;
    }

    String a() {
        return providerAuthority;
    }

    String b() {
        return providerPackage;
    }

    String c() {
        return query;
    }

    List<List<byte[]>> e() {
        return certificates;
    }

    public String d() {
        return identifier;
    }
}
