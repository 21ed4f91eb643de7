package unnamed;

import java.math.BigInteger;

/**
 * Carries a BigInteger alongside an OptionsItem built with true and the given Triple.
 */
public final class SessionChannel extends OptionsItem
{

    public BigInteger config;

    public SessionChannel(BigInteger config1, Triple triple)
    {
        super(true, triple);
        config = config1;
    }
}
