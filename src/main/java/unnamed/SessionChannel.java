package unnamed;

/**
 * Carries a BigNum alongside an OptionsItem built with true and the given Triple.
 */
public final class SessionChannel extends OptionsItem
{

    public BigNum config;

    public SessionChannel(BigNum config1, Triple triple)
    {
        super(true, triple);
        config = config1;
    }
}
