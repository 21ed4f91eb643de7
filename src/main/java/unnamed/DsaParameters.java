/*
 * Holds the DSA domain values p, q and g with value equality, so instances built from equal
 * numbers compare and hash alike.
 */
package unnamed;

import java.math.BigInteger;

/**
 * DSA domain parameters p, q and g.
 */
public final class DsaParameters implements CipherParameters {
    public BigInteger g;
    public BigInteger q;
    public BigInteger p;

    /**
     * Arguments p, q, g in that order.
     */
    public DsaParameters(BigInteger p, BigInteger q, BigInteger g) {
        this.g = g;
        this.p = p;
        this.q = q;
    }

    public final boolean equals(Object o) {
        if (!(o instanceof DsaParameters)) {
            return false;
        }

        DsaParameters t = (DsaParameters) o;

        // Compares BigInteger values, not references; a null p, q or g in o throws
        // NullPointerException.
        if (!t.p.equals(p)) {
            return false;
        }

        if (!t.q.equals(q)) {
            return false;
        }

        if (!t.g.equals(g)) {
            return false;
        }

        return true;
    }
    
    public final int hashCode() {
        // Equal p, q and g give equal XOR results, matching equals.
        return p.hashCode() ^ q.hashCode() ^ g.hashCode();
    }
}
