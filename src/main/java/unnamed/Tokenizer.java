/*
 * Splits a string into tokens at any of a set of delimiter characters, keeping a cursor
 * (tokenStart) that advances with each nextToken call until it returns null. Runs of delimiters
 * count as one separator unless returnEmptyTokens is set; in that mode "a,,b" yields "a", "", "b"
 * and then null. countTokens reports how many tokens remain without moving the cursor.
 */
package unnamed;

/* *
 * String tokenizer
 */
public final class Tokenizer{
	
	/* *
	 * Current location in the input string
	 */
	public int tokenStart = -1;
	
	/* *
	 * The input string
	 */
	public String input;
	
	/* *
	 * Length of the string to parse
	 */
	public int inputLength = -1;
	
	/* *
	 * Array containing delimiters
	 */
	public char[] delimiters;
	
	/* *
	 * Set to true to return empty tokens
	 */
	public boolean returnEmptyTokens = false;
	
	/* *
	 * Construct a new instance of class Tokenizer
	 */
	public Tokenizer (String input, String delimiters, boolean returnEmptyTokens) {
		this.input = input;
		this.delimiters = delimiters.toCharArray();
		this.inputLength = input.length();
		this.returnEmptyTokens = returnEmptyTokens;
	}
	
	private final boolean isDelimiter(int index) {
		boolean isDelim = false;
		
		char test = input.charAt(index);
		
		for (int i = 0; i < delimiters.length; i++){
			if (test == delimiters[i]) {
				isDelim = true;
				break;
			}
		}
		
		return isDelim;
	}
	
	/* *
	 * Called to retrieve the next token
	 */
	public final String nextToken()
	{
		
		if (this.tokenStart < 0) {
			this.tokenStart = 0;
			
			// A delimiter at index 0 yields one leading empty token, so ",a" gives "" and then
			// "a".
			if (returnEmptyTokens && inputLength > 0 && isDelimiter(0)) return "";
		}
		
		boolean previousIsDelimiter = true;
		
		for (int i = this.tokenStart; i < inputLength; i++) {
			if (isDelimiter(i)){
				if (!previousIsDelimiter) {
					String token = input.substring(this.tokenStart, i);
					// The cursor is left on the delimiter, and the next call skips it through the
					// else branch below.
					this.tokenStart = i;
					return token;
				} else {
					this.tokenStart++;
				 
					// Two delimiters in a row, or a delimiter at the very end, produce an empty
					// token here.
					if (returnEmptyTokens && 
							(this.tokenStart >= inputLength || isDelimiter(this.tokenStart))) return "";
				}
			}
			else if (previousIsDelimiter) previousIsDelimiter = false;
		}
		
		// The final token runs to the end of the input; moving the cursor to the end makes the
		// next call return null.
		if (this.tokenStart < inputLength) {
			String token = input.substring(this.tokenStart);
			this.tokenStart = inputLength;
			return token;
		}
		else return null;
	}

	/* *
	 * Returns the number of tokens the string contains
	 */
	public final int countTokens() {
		int tokenCount = 0;
		boolean previousIsDelimiter = true;
		
		if (returnEmptyTokens){
			// This counts delimiters after the cursor, plus one: for a fresh "a,,b" that is 2 + 1
			// = 3.
			if (tokenStart < inputLength - 1) {
				for (int i = tokenStart + 1; i < inputLength; i++) {
					if (isDelimiter(i)) tokenCount++;
				}
			
				tokenCount++;
			}
			else tokenCount = 0;
		
		}else {
			for (int i = Math.max(tokenStart, 0); i < inputLength; i++) {
				if (returnEmptyTokens) {
					if (i < inputLength - 1 && !isDelimiter(i)) continue;
				
					tokenCount++;
				}else {
					if (isDelimiter(i)) {
						if (!previousIsDelimiter) previousIsDelimiter = true;
					}else {
						if (previousIsDelimiter) {
							previousIsDelimiter = false;
							tokenCount++;
						}
					}
				}
			
			}
		}
		
		return tokenCount;
	}
}
