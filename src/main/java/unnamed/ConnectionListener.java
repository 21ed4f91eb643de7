package unnamed;

/**
 * What a connection (Session and its SSH and Telnet parts) reports to and asks of its terminal session.
 */
public interface ConnectionListener {
	void onError(String description, Exception e, boolean available);

	boolean acceptHostKey(String keyType, byte[] hostKey);

	void setTerminalMode(int emulation);

	void dataStarted();

	void receiveData(byte[] buf);

	String askUsername();

	String askPassword(String host);

	String getPrivateKey();

	String[] prompt(String title, String instructions, String[] defaultResponses, boolean[] visibilities);

	String[] promptExtended(String title, String instructions, String[] defaultResponses, boolean[] visibilities, boolean specialCharacters, boolean passwordEntry);

	void showStatus(String status);
}
