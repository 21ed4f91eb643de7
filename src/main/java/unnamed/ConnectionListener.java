package unnamed;

/**
 * What a connection (Session and its SSH and Telnet parts) reports to and asks of its terminal session.
 */
public interface ConnectionListener {
	void onError(String description, Exception e, boolean important);

	boolean acceptHostKey(String keyType, byte[] hostKey);

	void setTerminalMode(int emulation);

	void dataStarted();

	void receiveData(byte[] buf);

	String askUsername();

	String askPassword(String user);

	String getPrivateKey();

	String[] prompt(String title, String instructions, String[] labels, boolean[] visibilities);

	String[] promptExtended(String title, String instructions, String[] labels, boolean[] visibilities, boolean offerSave, boolean saveSelected);

	void showStatus(String status);
}
