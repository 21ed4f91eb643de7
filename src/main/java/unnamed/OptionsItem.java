package unnamed;

/**
 * Pairs a visibility flag, passed to BlankParameters, with one Triple setting.
 */
public class OptionsItem extends BlankParameters {
	public Triple setting;

	public OptionsItem(boolean visible, Triple value) {
		super(visible);
		this.setting = value;
	}
}
