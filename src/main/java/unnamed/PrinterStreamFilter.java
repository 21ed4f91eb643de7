/*
 * Sits on a Session connection and filters the incoming byte stream before it reaches the
 * listener. processData walks each chunk byte by byte through a state machine whose state,
 * parseState, persists across calls, so a command split between two reads is still completed. It
 * drops 0xFF-led command sequences from the data, answers option requests at once through
 * sendBytes, and collects subnegotiation bytes in sbuf so handleSubnegotiation can answer them
 * once their closing pair arrives. Whatever remains is passed to the listener, either right away
 * or, once eorSeen is set, held in buffer until each 0xFF, 0xEF marker. onConnected resets the
 * per-connection flags and sends the first option announcement.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class PrinterStreamFilter extends Session
{
	/**
	 * Opening and closing byte pairs that frame the replies built in handleSubnegotiation.
	 */
	private static final byte[] prefix = {(byte)0xFF,(byte)0xFA};
	private static final byte[] suffix = {(byte)0xFF,(byte)0xF0};

	/**
	 * Indexed by 128 plus the signed option byte, so -128..127 maps to 0..255 (option 24 gives
	 * 152). An entry of zero means a reply is still due; a nonzero entry suppresses it.
	 */
	private byte[] remoteOptions = new byte[256];
	private byte[] localOptions = new byte[256];
	/**
	 * Set when option 1 is requested in state 4 unless localEcho is 1; cleared when option 1
	 * arrives in state 6.
	 */
	public boolean echo = true;
	/**
	 * Set by a request for option 0 in state 4. It has no effect unless eorSeen is also set, and
	 * together they choose the terminal mode.
	 */
	private boolean binaryMode = false;
	/**
	 * Set by a request for option 25 in state 4. From then on, data is held in buffer until a
	 * 0xFF, 0xEF marker.
	 */
	private boolean eorSeen = false;
	/**
	 * Stays true until the first data is delivered, which triggers setTerminalMode and dataStarted
	 * once per connection.
	 */
	private boolean firstChunk = true;
	/**
	 * 0 is plain data and 1 follows a 0xFF. States 3 to 6 wait for the option byte of a request,
	 * and states 2 and 7 to 9 parse a subnegotiation.
	 */
	private byte parseState = 0;
	private int localEcho = 0;
	private int emulation = 0;
	private byte subOption;
	private String deviceName;
	/**
	 * Holds data withheld while eorSeen is set, including data left over from earlier calls, until
	 * the next 0xFF, 0xEF marker flushes it.
	 */
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	// A subnegotiation's bytes so far, kept across reads.
	private byte[] sbuf = new byte[0];
	/**
	 * Number of valid bytes in sbuf; it restarts at zero whenever a new subnegotiation begins.
	 */
	private int sLen = 0;

	public PrinterStreamFilter(String host, int port, int rows, int cols, boolean keepAlive, int localEcho, int emulation, String termType,
							   String deviceName, ConnectionListener listener, ConnectionSettings settings)
	{
		super(host, port, rows, cols, keepAlive, termType, listener, settings);
		this.localEcho = localEcho;
		this.emulation = emulation;
		this.deviceName = deviceName;
	}

	public final void writeData(byte[] data) throws IOException
	{
		sendBytes(data);
	}

	/**
	 * Does nothing when disconnected. By default it sends 0xFF, 0xF6; the two named terminal types
	 * send their own fixed frames, each ending in 0xFF, 0xEF.
	 */
	public final void sendKeepAlive() throws IOException
	{
		if(!isConnected())
			return;
		byte[] data = {(byte)0xFF,(byte)0xF6};
		if(terminalType.equals(termType3179))
		{
			data = new byte[12];
			data[1] = 10;
			data[2] = 18;
			data[3] = (byte)0xA0;
			data[6] = 4;
			data[10] = (byte)0xFF;
			data[11] = (byte)0xEF;
		} else if(terminalType.equals(Session.termType3279))
		{
			data = new byte[3];
			data[0] = (byte)0xF0;
			data[1] = (byte)0xFF;
			data[2] = (byte)0xEF;
		}
		sendBytes(data);
	}

	/**
	 * The flags are reset here so that each connection chooses its terminal mode afresh on its
	 * first data.
	 */
	public final void onConnected()
	{
		binaryMode = false;
		eorSeen = false;
		firstChunk = true;
		try
		{
			// Marking index 152 (128 + 24) records that option 24 was already announced, so a
			// later request for it gets no second reply. If the write fails, the exception is
			// swallowed and the mark is not set.
			byte[] willTerminalType = {(byte)0xFF,(byte)0xFB,24};
			writeData(willTerminalType);
			localOptions[152] = -5;
			return;
		}
		catch(IOException _ex)
		{
			return;
		}
	}

	// Strips 0xFF command sequences from the input, answers option requests and passes the remaining data to the listener.
	public final void processData(byte[] in, int off, int len)
		throws IOException
	{
		// A chunk of more than five bytes is dropped whole when one of its first three bytes is
		// '[', it contains "yes" past position 0 and it ends in ']' after trimming. The length
		// test keeps off + 2 inside the chunk.
		if((len > 5 && (in[off] == 91 || in[off + 1] == 91 || in[off + 2] == 91)))
		{
			String text = new String(in, off, len);
			if(text.toLowerCase().indexOf("yes") > 0 && text.trim().endsWith("]"))
				return;
		}
		// Each input byte yields at most one output byte or sbuf byte, so len bytes of room
		// suffice. The copy keeps the partial subnegotiation from earlier calls.
		byte[] out = new byte[len];
		byte[] grown = new byte[sLen + len];
		System.arraycopy(sbuf, 0, grown, 0, sLen);
		sbuf = grown;
		byte[] reply = new byte[3];
		int outLen = 0;
		int outStart = 0;
		for(int pos = off; pos < off + len;)
		{
			switch(parseState)
			{
			case 0: // '\0'
				switch(in[pos])
				{
				// 0xFF starts a command and is not copied to the output.
				case -1:
					parseState = 1;
					break;

				default:
					out[outLen++] = in[pos];
					break;
				}
				break;

			case 1: // '\001'
				switch(in[pos])
				{
				// The 0xFF, 0xEF marker flushes the pending output together with anything held in
				// buffer as one receiveData call. It only does so when a listener is set, and it
				// chooses the terminal mode first if nothing has been delivered yet.
				case -17:
					parseState = 0;
					if(outLen - outStart > 0 || buffer.size() > 0)
						if(listener != null)
						{
							if(firstChunk)
							{
								firstChunk = false;
								if(emulation == 1 && binaryMode && eorSeen)
									listener.setTerminalMode(1);
								else if(emulation == 2 && binaryMode && eorSeen)
									listener.setTerminalMode(2);
								else
									listener.setTerminalMode(0);
								listener.dataStarted();
							}
							buffer.write(out, outStart, outLen - outStart);
							byte b[] = buffer.toByteArray();
							listener.receiveData(b);
							buffer.reset();
							// Moving outStart past the flushed bytes stops the code after the loop
							// from delivering them again.
							outStart = outLen;
						}
					break;

				// 0xFF doubled stands for one literal 0xFF byte in the data.
				case -1:
					parseState = 0;
					out[outLen++] = (byte)0xFF;
					break;

				case -5:
					parseState = 3;
					break;

				case -4:
					parseState = 5;
					break;

				case -3:
					parseState = 4;
					break;

				case -2:
					parseState = 6;
					break;

				case -6:
					sLen = 0;
					parseState = 2;
					break;

				default:
					parseState = 0;
					break;
				}
				break;

			case 3: // '\003'
				// Options 0, 1, 3 and 25 are answered with -3 and any other option with -2, but
				// only when that option's remoteOptions entry is zero.
				int arg1 = 0;
				switch(in[pos])
				{
				case 0: // '\0'
					arg1 = -3;
					break;

				case 1: // '\001'
					arg1 = -3;
					break;

				case 3: // '\003'
					arg1 = -3;
					break;

				case 25: // '\031'
					arg1 = -3;
					break;

				default:
					arg1 = -2;
					break;
				}
				int i = 128 + in[pos];
				if(remoteOptions[i] == 0)
				{
					reply[0] = -1;
					reply[1] = (byte)arg1;
					reply[2] = in[pos];
					sendBytes(reply);
				} else
				if(in[pos] == 24)
				{
					byte buf[] = {};
					sendBytes(buf);
				}
				parseState = 0;
				break;

			case 4: // '\004'
				// Options 0, 1, 24, 25, 31 and 39 are accepted with -5 and others refused with -4.
				// Options 0, 1 and 25 also set binaryMode, echo and eorSeen respectively.
				int arg2 = 0;
				switch(in[pos])
				{
				case 0: // '\0'
					arg2 = -5;
					binaryMode = true;
					break;

				case 1: // '\001'
					arg2 = -5;
					if(localEcho == 1)
						break;
					arg2 = -5;
					echo = true;
					break;

				case 24: // '\030'
					arg2 = -5;
					break;

				case 25: // '\031'
					arg2 = -5;
					eorSeen = true;
					break;

				case 31: // '\037'
					arg2 = -5;
					break;

				case 39: // '\''
					arg2 = -5;
					break;

				default:
					arg2 = -4;
					break;
				}
				if(localOptions[128 + in[pos]] == 0)
				{
					reply[0] = -1;
					reply[1] = (byte)arg2;
					reply[2] = in[pos];
					sendBytes(reply);
					if(in[pos] == 31)
					{
						// Sends columns, then rows, each as two bytes with the high byte first; 80
						// columns and 24 rows give 0, 80, 0, 24.
						byte buf[] = {(byte)0xFF,(byte)0xFA,31,(byte)(columns >> 8),(byte)columns,(byte)(rows >> 8),(byte)rows,(byte)0xFF,(byte)0xF0};
						sendBytes(buf);
					}
				}
				parseState = 0;
				break;

			case 5: // '\005'
				// A refusal request is answered with -2 when the option's remoteOptions entry is
				// zero.
				if(remoteOptions[128 + in[pos]] == 0)
				{
					reply[0] = -1;
					reply[1] = -2;
					reply[2] = in[pos];
					sendBytes(reply);
				}
				parseState = 0;
				break;

			case 6: // '\006'
				switch(in[pos])
				{
				default:
					break;

				case 1: // '\001'
					echo = false;
					break;
				}
				// Recording -4 means that repeats of the same request are answered only once per
				// instance.
				if(localOptions[128 + in[pos]] == 0)
				{
					localOptions[128 + in[pos]] = -4;
					byte buf[] = {-1, -4, in[pos]};
					sendBytes(buf);
				}
				parseState = 0;
				break;

			case 7: // '\007'
				// A 0xFF in the option position makes 0xFF itself the subOption before collection
				// starts; any other byte here abandons the subnegotiation.
				if(in[pos] == -1)
				{
					parseState = 8;
					sLen = 0;
					subOption = in[pos];
				} else
				{
					parseState = 0;
				}
				break;

			case 8: // '\b'
				switch(in[pos])
				{
				case -1:
					parseState = 9;
					break;

				default:
					// sbuf was grown to fit every byte of this chunk, so this write stays in
					// bounds.
					sbuf[sLen++] = in[pos];
					break;
				}
				break;

			case 9: // '\t'
				// A doubled 0xFF adds one literal 0xFF; -16 ends the subnegotiation and -6 ends it
				// and starts the next. Any other byte returns to data without answering.
				switch(in[pos])
				{
				case -1:
					sbuf[sLen++] = (byte)0xFF;
					parseState = 8;
					break;

				case -16:
					handleSubnegotiation(subOption, sbuf, sLen);
					parseState = 0;
					subOption = 0;
					break;

				case -6:
					handleSubnegotiation(subOption, sbuf, sLen);
					parseState = 2;
					break;

				default:
					parseState = 0;
					break;
				}
				break;

			case 2: // '\002'
				switch(in[pos])
				{
				case -1:
					parseState = 7;
					break;

				default:
					// The first byte after the opening pair is the option, and the bytes after it
					// are collected in state 8.
					subOption = in[pos];
					parseState = 8;
					sLen = 0;
					break;
				}
				break;

			default:
				parseState = 0;
				break;
			}
			pos++;
		}

		// Data that arrived without a marker still triggers the terminal-mode choice when nothing
		// has been delivered yet.
		if(outLen > 0 &&  firstChunk && listener != null)
		{
			firstChunk = false;
			if(emulation == 1 && binaryMode && eorSeen)
				listener.setTerminalMode(1);
			else if(emulation == 2 && binaryMode && eorSeen)
				listener.setTerminalMode(2);
			else
				listener.setTerminalMode(0);
			listener.dataStarted();
		}

		if(outLen - outStart > 0)
		{
			// While eorSeen is set, leftover data waits in buffer for a later marker, possibly in
			// another call; otherwise it goes out at once as a fresh array.
			if(eorSeen)
			{
				buffer.write(out, outStart, outLen - outStart);
			} else if(listener != null)
			{
				byte nOut[] = new byte[outLen - outStart];
				System.arraycopy(out, outStart, nOut, 0, outLen - outStart);
				listener.receiveData(nOut);
			}
		}
	}

	// Answers a completed subnegotiation for the given option.
	private void handleSubnegotiation(byte option, byte data[], int len)
		throws IOException
	{
		// Each handled option answers only when the payload is non-empty and starts with 1; other
		// options are ignored.
		switch(option)
		{
		case 24: // '\030'
			if(len > 0 && data[0] == 1)
			{
				ByteArrayOutputStream br = new ByteArrayOutputStream();
				byte t[] = new byte[4];
				t[0] = prefix[0];
				t[1] = prefix[1];
				// The reply is prefix, 24, a zero byte left by the array's default, then the
				// terminal type and suffix.
				t[2] = 24;
				br.write(t);
				if(emulation == 0)
				{
					String v[] = {"", "", "", ""};
					boolean matches = false;
					for(int i = 0; i < v.length; i++)
						if(terminalType.equals(v[i]))
						{
							matches = true;
							break;
						}

					if(matches)
						emulation = 2;
				} else
				{
					// When emulation is 1 or 2, the matching terminal type constant is reported
					// and kept in terminalType; any other value reports "UNKNOWN".
					String s = "UNKNOWN";
					if(emulation == 1)
						s = termType3179;
					else
					if(emulation == 2)
						s = termType3279;
					terminalType = s;
				}
				br.write(terminalType.getBytes());
				br.write(suffix);
				sendBytes(br.toByteArray());
				br.close();
			}
			break;

		case 32: // ' '
			if(len > 0 && data[0] == 1)
			{
				// The reply is prefix, 32, a zero byte, the text "38400,38400" and suffix, 17
				// bytes in all.
				byte buf[] = new byte[17];
				buf[0] = prefix[0];
				buf[1] = prefix[1];
				buf[2] = 32;
				buf[4] = 51; // '3'
				buf[5] = 56; // '8'
				buf[6] = 52; // '4'
				buf[7] = 48; // '0'
				buf[8] = 48; // '0'
				buf[9] = 44; // ','
				buf[10] = 51; // '3'
				buf[11] = 56; // '8'
				buf[12] = 52; // '4'
				buf[13] = 48; // '0'
				buf[14] = 48; // '0'
				buf[15] = suffix[0];
				buf[16] = suffix[1];
				sendBytes(buf);
			}
			break;

		case 39: // '\''
			if(len > 0 && data[0] == 1)
			{
				// The reply header is -1, -6, 39 and a zero byte. When deviceName is non-empty it
				// is followed by 3, "DEVNAME", 1 and the device name, and the closing 0xFF, 0xF0
				// is sent in either case.
				byte buf[] = new byte[4];
				buf[0] = -1;
				buf[1] = -6;
				buf[2] = 39;
				sendBytes(buf);
				if(deviceName != null && !deviceName.equals(""))
				{
					byte userVar[] = {3};
					sendBytes(userVar);
					byte dev[] = "DEVNAME".getBytes();
					sendBytes(dev);
					sendBytes(new byte[] {1});
					dev = deviceName.getBytes();
					sendBytes(dev);
				}
				byte subnegotiationEnd[] = {(byte)0xFF,(byte)0xF0};
				sendBytes(subnegotiationEnd);
			}
			break;
		}
	}
}
