package unnamed;

import java.math.BigInteger;

/**
 * A triple.
 */
public final class Triple implements CipherParameters {
    public BigInteger third;
    public BigInteger second;
    public BigInteger first;

    /**
     * Arguments a, b, c map to first, second, third.
     */
    public Triple(BigInteger a, BigInteger b, BigInteger c) {
        third = c;
        first = a;
        second = b;
    }

    public final boolean equals(Object o) {
        if (!(o instanceof Triple)) {
            return false;
        }

        Triple t = (Triple) o;

        if (!t.first.equals(first)) {
            return false;
        }

        if (!t.second.equals(second)) {
            return false;
        }

        if (!t.third.equals(third)) {
            return false;
        }

        return true;
    }
    
    /**
     * XOR of the three hashes keeps equal triples equal in hash. All three fields must be non-null
     * for this and equals.
     */
    public final int hashCode() {
        return first.hashCode() ^ second.hashCode() ^ third.hashCode();
    }
}
