/*
 * Implements a telnet client on top of ConnectionThread: processData runs a byte-by-byte state
 * machine whose state, parseState, persists between reads, so commands split across chunks still
 * parse. Plain bytes gather in appData, option commands are answered at once through sendData, and
 * subnegotiation payloads collect in subBuffer until IAC SE passes them to handleSubnegotiation,
 * which replies with terminal type, speed or environment. The first screen data opens the session
 * terminal in a mode picked from loginMode and whether binary and EOR were agreed; once EOR is
 * agreed, text waits in pendingData until each IAC EOR.
 */
package com.eldano.net;

import com.eldano.mobilessh.session.Session;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class TelnetThread extends ConnectionThread
{
  private static final int MODE_NORMAL = 0;
  private static final int MODE_VT100 = 1;
  private static final int MODE_XTERM = 2;
  /**
   * Telnet command codes as signed bytes: IAC 255, DONT 254, DO 253, WONT 252, WILL 251, SB 250,
   * AYT 246, SE 240, EOR 239.
   */
  private static final byte IAC = -1;
  private static final byte DONT = -2;
  private static final byte DO = -3;
  private static final byte WONT = -4;
  private static final byte WILL = -5;
  private static final int SB = -6;
  private static final int AYT = -10;
  private static final int SE = -16;
  private static final int EOR = -17;
  private static final byte[] sbPrefix = {-1, -6};
  private static final byte[] seSuffix = {-1, -16};
  private static final int STATE_IDLE = 0;
  private static final int STATE_IAC = 1;
  private static final int STATE_SB = 2;
  private static final int STATE_WILL = 3;
  private static final int STATE_DO = 4;
  private static final int STATE_WONT = 5;
  private static final int STATE_DONT = 6;
  private static final int STATE_IAC_SB = 7;
  private static final int STATE_SUBNEG = 8;
  private static final int STATE_IAC_SUBNEG = 9;
  /**
   * Indexed by 128 plus the signed option byte, so options 0..127 land at 128..255 and options
   * 128..255 at 0..127; a zero entry means no state recorded.
   */
  private byte[] remoteOptions = null;
  private byte[] localOptions = null;
  public boolean echo = true;
  /**
   * binaryMode and eorSeen record DO 0 and DO 25; onConnect resets both, and together with
   * loginMode they choose the terminal mode.
   */
  private boolean binaryMode = false;
  private boolean eorSeen = false;
  /**
   * Cleared when the terminal first opens, so openTerminal and showSession run once per
   * connection.
   */
  private boolean firstData = true;
  private byte parseState = STATE_IDLE;
  private byte subOption;
  /**
   * mode only affects echo handling, while loginMode chooses the terminal mode and the reported
   * terminal type.
   */
  private int mode = 0;
  private int loginMode = MODE_NORMAL;
  private String deviceName;
  /**
   * Screen text waiting for the next IAC EOR; it spans reads and is reset after each flush.
   */
  private ByteArrayOutputStream pendingData = new ByteArrayOutputStream();
  //subnegotiation bytes so far, kept across reads
  private byte[] subBuffer = new byte[0];
  /**
   * Count of subBuffer bytes in use; reset when a new subnegotiation names its option.
   */
  private int subCount = 0;

  public TelnetThread(String host, int port, int rows, int cols,
                      boolean keepAlive, int mode, int loginMode,
                      String terminalType, String deviceName,
                      Session session, SocketTransport transport)
  {
    super(host, port, rows, cols, keepAlive, terminalType, session, transport);
    String[] availableTypes = new String[] { terminalTypeAnsi, terminalTypeDefault };
    this.mode = mode;
    this.loginMode = loginMode;
    this.deviceName = deviceName;
    // 256 entries cover every value of 128 plus a signed byte.
    this.remoteOptions = new byte[256];
    this.localOptions = new byte[256];
  }
  
  /**
   * Use for nothing other than sending to the server!
   */
  public void send(byte[] sendData) throws IOException
  {
    // The inherited sendData drops write errors, so no IOException escapes from here.
    sendData(sendData);
  }
  
  protected void sendKeepAlive() throws IOException
  {
    if(!isConnected())
    {
      return;
    }
    // IAC AYT is the default probe, and the ansi and xterm terminal types send fixed sequences
    // ending in IAC EOR instead; handleSubnegotiation can change terminalType mid-session, which
    // changes the probe.
    byte[] message = new byte[] { IAC, (byte)AYT };
    if(terminalType.equals(terminalTypeAnsi))
    {
      message = new byte[] { 0, 10, 18, (byte)160, 0, 0, 4, 0, 0, 0, IAC, (byte)EOR };
    }
    else if(terminalType.equals(terminalTypeXterm))
    {
      message = new byte[] { (byte)SE, IAC, (byte)EOR };
    }
    sendData(message);
  }
  
  protected void onConnect()
  {
    //reset state
    binaryMode = false;
    eorSeen = false;
    firstData = true;
    try
    {
      // Offers TERMINAL-TYPE before reading any server command; recording it in localOptions means
      // a later DO 24 or DONT 24 gets no reply, since those branches answer only when the entry is
      // zero.
      send(new byte[] { IAC, WILL, 24 });
    }
    catch (IOException ignore)
    {
    }
    //mark TERMINAL-TYPE as WILL
    localOptions[24 + 128] = WILL;
  }
  
  public void processData(byte[] data, int offset, int dataLength) throws IOException
  {
    // A chunk longer than 5 bytes with '[' in one of its first three bytes, containing "yes" after
    // its first character and ending in "]" once trimmed, is dropped whole, including any telnet
    // commands in it; dataLength > 5 keeps offset + 2 in range.
    if((dataLength > 5) &&
       (data[offset] == '[' || data[offset+1] == '[' || data[offset+2] == '['))
    {
      String checkData = new String(data, offset, dataLength);
      if(checkData.toLowerCase().indexOf("yes") > 0)
      {
        if(checkData.trim().endsWith("]"))
        {
          return;
        }
      }
    }
    // appData cannot outgrow the input because each input byte, IAC IAC included, yields at most
    // one output byte.
    byte[] appData = new byte[dataLength];
    // Widens subBuffer by this read's length while keeping the subCount bytes already gathered, so
    // payload appends in this call cannot overrun; for example, 3 carried bytes and a 10-byte read
    // give 13 slots.
    byte[] grown = new byte[subCount + dataLength];
    System.arraycopy(subBuffer, 0, grown, 0, subCount);
    subBuffer = grown;
    byte[] send = new byte[3];
        
    //indexes
    int d = offset;
    int end = offset + dataLength;
    // appData from reported up to toReport holds bytes not yet sent to the screen or to
    // pendingData.
    int toReport = 0;
    int reported = 0;
        
    //main loop
    while(d < end)
    {
      // b is signed, so options above 127 arrive negative, which is why the option tables add 128.
      byte b = data[d++];

      switch(parseState)
      {
      case STATE_IDLE:
        if(b == IAC)
        {
          parseState = STATE_IAC;
        }
        else
        {
          appData[toReport++] = b;
        }
        break;
      case STATE_IAC:
        switch(b)
        {
        // IAC EOR closes a record: pending text plus this read's unreported bytes go to the screen
        // in one write and reported catches up, so the tail below only handles bytes after the
        // last EOR; with nothing buffered or no session the marker is ignored.
        case EOR:
          if((toReport - reported > 0 || this.pendingData.size() > 0) && this.session != null)
          {
            // The terminal opens in mode 1 for a VT100 login and mode 2 for an XTERM login when
            // binary and EOR were both agreed, and in mode 0 otherwise.
            if(this.firstData)
            {
              this.firstData = false;
              if(this.loginMode == MODE_VT100 && this.binaryMode && this.eorSeen)
              {
                this.session.openTerminal(1);
              }
              else if(this.loginMode == MODE_XTERM && this.binaryMode && this.eorSeen)
              {
                this.session.openTerminal(2);
              }
              else
              {
                this.session.openTerminal(0);
              }
              //show the user the session so that we
              //can write data back to the screen.
              this.session.showSession();
            }
            this.pendingData.write(appData, reported, toReport - reported);
            byte[] flushed = this.pendingData.toByteArray();
            this.session.writeToScreen(flushed);
            this.pendingData.reset();
            reported = toReport;
          }
          parseState = STATE_IDLE;
          break;
        case SB:
          parseState = STATE_SB;
          subCount = 0;
          break;
        case WILL:
          parseState = STATE_WILL;
          break;
        case WONT:
          parseState = STATE_WONT;
          break;
        case DO:
          parseState = STATE_DO;
          break;
        case DONT:
          parseState = STATE_DONT;
          break;
        // IAC IAC is an escaped 255 data byte.
        case IAC:
          parseState = STATE_IDLE;
          appData[toReport++] = IAC;
          break;
        // Other commands after IAC are ignored.
        default:
          parseState = STATE_IDLE;
          break;
        }
        break;
      // Accepts the server's offers of binary, echo, SGA and EOR with DO and refuses any other
      // with DONT.
      case STATE_WILL:
        int optionBack = DONT;
        switch(b)
        {
        case 0:
        case 1:
        case 3:
        case 25:
          //transmit binary, echo, sga, eor
          optionBack = DO;
          break;
        default:
          optionBack = DONT;
          break;
        }
        // remoteOptions is not written in this class, so each WILL is answered.
        if(remoteOptions[128 + b] == 0)
        {
          send[0] = IAC;
          send[1] = (byte)optionBack;
          send[2] = b;
          sendData(send);
        }
        else if(b == 24)
        {
          sendData(new byte[] { });
        }
        parseState = STATE_IDLE;
        break;
      // Agrees with WILL to binary (setting binaryMode), echo, NAWS (31), terminal type (24), EOR
      // (setting eorSeen) and NEW-ENVIRONMENT (39), and answers WONT to the rest; echo turns on
      // only when mode is not MODE_VT100.
      case STATE_DO:
        optionBack = WONT;
        switch(b)
        {
        case 0:
          optionBack = WILL;
          binaryMode = true;
          break;
        case 1:
          optionBack = WILL;
          if(mode != MODE_VT100)
          {
            echo = true;
          }
          break;
        case 31:
          optionBack = WILL;
          break;
        case 24:
          optionBack = WILL;
          break;
        case 25:
          optionBack = WILL;
          eorSeen = true;
          break;
        case 39:
          optionBack = WILL;
          break;
        default:
          optionBack = WONT;
          break;
        }
        // The DO branch does not record its answer, so a repeated DO is answered again; only
        // option 24, preset in onConnect, and options already refused through DONT stay silent.
        if(localOptions[128 + b] == 0)
        {
          send[0] = IAC;
          send[1] = (byte)optionBack;
          send[2] = b;
          sendData(send);
          if(b == 31) //If NAWS, let the host know the size.
          {
            // Width and then height go out as 16-bit big-endian values: 80 columns and 24 rows are
            // sent as 0, 80, 0, 24.
            sendData(new byte[] { IAC, (byte)SB, 31, (byte)(columns >> 8), (byte)columns, (byte)(rows >> 8), (byte)rows, IAC, (byte)SE });
          }
        }
        parseState = STATE_IDLE;
        break;
      case STATE_WONT:
        if(remoteOptions[128 + b] == 0)
        {
          //Send: 255 dont n
          send[0] = IAC;
          send[1] = DONT;
          send[2] = b;
          sendData(send);
        }
        parseState = STATE_IDLE;
        break;
      // DONT ECHO turns local echo off; the WONT reply is sent once per option because
      // localOptions records it.
      case STATE_DONT:
        switch(b)
        {
        case 1:
          echo = false;
          break;
        }
        if(localOptions[128 + b] == 0)
        {
          localOptions[128 + b] = WONT;
          //Send: 255 wont n
          sendData(new byte[] { IAC, WONT, b });
        }
        parseState = STATE_IDLE;
        break;
      // The byte after IAC SB names the option, and an IAC there may start an escaped option 255.
      case STATE_SB:
        switch(b)
        {
        case IAC:
          parseState = STATE_IAC_SB;
          break;
        default:
          subOption = b;
          subCount = 0;
          parseState = STATE_SUBNEG;
          break;
        }
        break;
      // IAC IAC selects option 255; any other byte abandons the subnegotiation.
      case STATE_IAC_SB:
        if(b == IAC)
        {
          subCount = 0;
          subOption = b;
          parseState = STATE_SUBNEG;
        }
        else
        {
          parseState = STATE_IDLE;
        }
        break;
      case STATE_SUBNEG:
        switch(b)
        {
        case IAC:
          parseState = STATE_IAC_SUBNEG;
          break;
        default:
          // Payload bytes accumulate across reads until IAC SE.
          subBuffer[subCount++] = b;
          break;
        }
        break;
      case STATE_IAC_SUBNEG:
        switch(b)
        {
        // subCount is left as is here; it resets when the next SB names an option.
        case SE:
          //Subnegotiation entries received
          handleSubnegotiation(subOption, subBuffer, subCount);
          subOption = 0;
          parseState = STATE_IDLE;
          break;
        // IAC IAC inside the payload stores one literal 255.
        case IAC:
          parseState = STATE_SUBNEG;
          subBuffer[subCount++] = IAC;
          break;
        case SB:
          //a new subnegotiation starts right after the previous one
          handleSubnegotiation(subOption, subBuffer, subCount);
          parseState = STATE_SB;
          break;
        // Any other command after IAC abandons the subnegotiation without handling it.
        default:
          parseState = STATE_IDLE;
          break;
        }
        break;
      default:
        parseState = STATE_IDLE;
        break;
      }
    }
    //On the first data, open the terminal
    //in the negotiated mode
    if(toReport > 0)
    {
      // Same opening as at IAC EOR, for text that arrives without one.
      if(this.firstData)
      {
        this.firstData = false;
        if(this.loginMode == MODE_VT100 && this.binaryMode && this.eorSeen)
        {
          this.session.openTerminal(1);
        }
        else if(this.loginMode == MODE_XTERM && this.binaryMode && this.eorSeen)
        {
          this.session.openTerminal(2);
        }
        else
        {
          this.session.openTerminal(0);
        }
        //show the user the session so that we
        //can write data back to the screen.
        this.session.showSession();
      }
    }
        
    // With EOR agreed, the bytes after the last EOR wait in pendingData, possibly for a later
    // read; otherwise a copy of just that slice goes to the screen now.
    if(toReport - reported > 0)
    {
      if(this.eorSeen)
      {
        //keep the data until the next EOR
        this.pendingData.write(appData, reported, toReport - reported);
        this.pendingData.toByteArray();
        this.pendingData.size();
      }
      else
      {
        byte[] remaining = new byte[toReport - reported];
        System.arraycopy(appData, reported, remaining, 0, toReport - reported);
        this.session.writeToScreen(remaining);
      }
    }
  }
  
  /**
   * data[0] == 1 is the SEND request in each handled option, and each reply starts IAC SB option
   * IS (0) and ends IAC SE; options other than 24, 32 and 39 are ignored.
   */
  private void handleSubnegotiation(byte subOption, byte[] data, int dataLength) throws IOException
  {
    switch(subOption)
    {
    case 24: //TERMINAL-TYPE
      if(dataLength > 0 && data[0] == 1)
      {
        //send: IAC SB TERMINAL-TYPE IS <type> IAC SE
        ByteArrayOutputStream sendData = new ByteArrayOutputStream();
        sendData.write(new byte[] { sbPrefix[0], sbPrefix[1], 24, 0 });
                
        // A VT100 login reports terminalTypeAnsi and an XTERM login reports terminalTypeXterm, a
        // NORMAL login keeps its terminalType, and any other loginMode reports UNKNOWN; the stored
        // value also picks the keep-alive probe.
        switch(this.loginMode)
        {
        case MODE_VT100:
          this.terminalType = terminalTypeAnsi;
          break;
        case MODE_XTERM:
          this.terminalType = terminalTypeXterm;
          break;
        case MODE_NORMAL:
          //Normal mode
          boolean autoDetect = false;
          // When the current type equals an entry in testId, loginMode becomes MODE_XTERM, which
          // changes the mode used if the terminal is not open yet and makes the next request
          // report terminalTypeXterm.
          String[] testId = new String[] { "", "", "", ""};
          for(int i = 0; i < testId.length; i++)
          {
            if(this.terminalType.equals(testId[i]))
            {
              autoDetect = true;
              break;
            }
          }
          if(autoDetect)
          {
            this.loginMode = MODE_XTERM;
          }
          break;
        default:
          this.terminalType = "UNKNOWN";
          break;
        }
        // getBytes encodes with the platform default charset.
        sendData.write(this.terminalType.getBytes());
        sendData.write(seSuffix);
        sendData(sendData.toByteArray());
        sendData.close();
      }
      break;
    case 32: //TERMINAL-SPEED
      if(dataLength > 0 && data[0] == 1)
      {
        //send: IAC SB 32 0 38400,38400 IAC SE
        sendData(new byte[]
                 {
                   sbPrefix[0], sbPrefix[1], 32, 0, '3', '8', '4', '0', '0', ',', '3', '8', '4', '0', '0', seSuffix[0], seSuffix[1]
                 });
      }
      break;
    case 39: //NEW-ENVIRONMENT
      if(dataLength > 0 && data[0] == 1)
      {
        // Sent as separate writes: the IS header, an optional USERVAR (3) DEVNAME VALUE (1) entry
        // carrying the device name, and IAC SE; without a device name the list is empty.
        sendData(new byte[] { IAC, (byte)SB, 39, 0 });
        //send the device name, if set
        if(this.deviceName != null && !this.deviceName.equals(""))
        {
          sendData(new byte[] { 3 });
          sendData("DEVNAME".getBytes());
          sendData(new byte[] { 1 });
          sendData(this.deviceName.getBytes());
        }
        sendData(new byte[] { IAC, (byte)SE });
      }
      break;
    }
  }
}
