package unnamed;

public final class ConfigScreen extends OptionsItem {
}
