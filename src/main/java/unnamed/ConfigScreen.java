package unnamed;

import java.math.BigInteger;

public final class ConfigScreen extends OptionsItem {
	public BigInteger value;

	public ConfigScreen(BigInteger value, Triple triple) {
		super(false, triple);
		this.value = value;
	}
}
