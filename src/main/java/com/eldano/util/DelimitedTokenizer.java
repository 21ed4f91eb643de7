package com.eldano.util;

public final class DelimitedTokenizer 
{

	int pos=-1;
	int strlen=-1;
	String str;
	char[] delims;
	boolean returnEmptyTokens=false;
			
	public DelimitedTokenizer(String str, String delims, boolean returnEmptyTokens)
	{
		this.str=str;			
		this.delims=delims.toCharArray();
		this.strlen=str.length();
		this.returnEmptyTokens=returnEmptyTokens;
	}
	
	private boolean isDelimiter(int charPos)
	{
		char theChar=str.charAt(charPos);
		
		boolean result=false;
		for (int i=0; i<delims.length; i++)
			if (theChar == delims[i]) {
				result=true;
				break;
			}
		
		return result;
	}

	public final String nextToken()
	{
		// First call returns an empty token if returnEmptyTokens and the string starts with a delimiter
		if (pos < 0) { 
			pos=0; 
			if (returnEmptyTokens && strlen > 0 && isDelimiter(0)) {
				return "";
			}
		}

		boolean wasDelim=true;

		// go through the main string
		for (int i=pos; i<strlen; i++)
		{
			if (isDelimiter(i)) {
				// empty token?
				if (wasDelim) 
				{
					pos++;
					if (returnEmptyTokens==true && (pos>=strlen || isDelimiter(pos))) {
						// empty string, because we're past EOS or this is also a delimeter, which is empty.
						return "";
					}
					continue; // move to next char!
				} else {
					String retVal = str.substring(pos, i); 
					pos = i;
					return retVal;
				} 
			} else { wasDelim = false; }
		}

		if (pos < strlen) { 
			String retVal = str.substring(pos); 
			pos = strlen; 
			return retVal; 
		}
		
		// null means no more tokens.
		return null;
	}

	public final int countTokens()
	{
		int retVal=0;
		boolean wasDelim=true;
		if (returnEmptyTokens)
		{
			if (pos>=strlen-1) return 0; // position is at the end or trailing empty token. Nothing left...

			// start from curr pos+1, as the current can not be "empty" (i.e. delim)
			for (int i=pos+1; i<strlen; i++)
			{
				if (isDelimiter(i)) retVal++;
			}
			// number of delims (+1) == nrTokens
			return retVal+1;
		}
		else
		{
			// start from curr pos
			for (int i=Math.max(pos, 0); i<strlen; i++)
			{
				if (returnEmptyTokens) 
				{
					// number of delims (+1) == nrTokens
					if (i>=strlen-1 || isDelimiter(i))
					{
						retVal++;
					}
				}
				else 
				{
					if (isDelimiter(i)) {
						if (wasDelim==false) 
						{
							wasDelim = true; 
						}
					} else {
						if (wasDelim==true) 
						{
							wasDelim = false;
							retVal++;
						}
					}
				}
			}
		}
		return retVal;
	}
}
