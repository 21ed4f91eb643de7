/*
 * Integer division rounded up for positive operands: ceilDiv(7, 2) is 4.
 */
package unnamed;

public final class MathUtils
{

    public static int ceilDiv(int i, int j)
    {
        return i / j + (i % j <= 0 ? 0 : 1);
    }
}
