package v;

import java.util.List;

/**
 * A font request: the provider's authority and package, the query, and the certificates the
 * provider may be signed with. d() is its id.
 */
public final class d_2 {
    private final String a;
    private final String b;
    private final String c;
    private final List<List<byte[]>> e;
    private final String f;

    public d_2(String providerAuthority, String providerPackage, String query, List<List<byte[]>> certificates) {
        this.a = providerAuthority;
        this.b = providerPackage;
        this.c = query;
        this.e = certificates;
        this.f = providerAuthority + "-" + providerPackage + "-" + query;
    }

    String a() {
        return a;
    }

    String b() {
        return b;
    }

    String c() {
        return c;
    }

    List<List<byte[]>> e() {
        return e;
    }

    public String d() {
        return f;
    }
}
