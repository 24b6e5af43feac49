/*
 * Carries framed binary messages between a MIDlet and its server over a raw socket, an SSL socket,
 * an HTTP tunnel made of two long-lived POSTs, or plain HTTP polling, with settings taken from
 * application properties. A caller builds one message at a time with newMessage, writes its
 * payload into the returned stream, then calls flushMessage, which fills in the length and queues
 * it. run() is entered by a main thread that opens the link and reads frames, and in full-duplex
 * mode also by a writer thread that drains the queue. Incoming frames are handled by opcode:
 * client id, session id, tunnel id, close and error frames are handled here, and the rest go to
 * the command handler. The connection flags are guarded by this object's monitor, and the queue by
 * its own lock.
 */
package app.transport;

import app.menu.ClientSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class JciTransport implements Runnable 
{
  private final MIDlet midlet;
  private final ClientSession commandHandler;
  private final ClientSession messageHandler;

  /**
   * Holds the single message under construction; a non-empty buffer means a message was started
   * but not yet flushed.
   */
  private ByteArrayOutputStream outBuffer = new ByteArrayOutputStream(256);

  /**
   * Outgoing frames in send order, except that connect and resume frames are pushed to the front;
   * also used as the monitor the writer thread waits on.
   */
  private Vector sendQueue = new Vector();
  /**
   * The loops compare these against the running thread on each pass, so clearing or replacing them
   * makes stale threads stop and drop what they read.
   */
  private Thread mainThread = null;
  private Thread writerThread = null;
  private boolean connecting = false;
  private boolean connected = false;
  private boolean disconnecting = false;
  private boolean secureMode = false;
  /**
   * Zero until the server assigns a session (opcode 1282); while zero only control frames leave
   * the queue, and httpPost writes it into the first four bytes of each POST body.
   */
  private int sessionId = 0;
  /**
   * Request headers shared by the tunnel and polling POSTs; httpPost adds a Cookie entry here once
   * the server sets cookies.
   */
  private Hashtable headers = null;
  private Hashtable cookies = null;
  /**
   * Set from an opcode 261 frame during the tunnel handshake; zero afterwards means the handshake
   * failed.
   */
  private int tunnelId = 0;
  /**
   * Updated whenever readFrame receives any bytes, and compared with _timeout to detect a silent
   * link.
   */
  private long lastActivityTime = -1;
  /**
   * Inactivity limit in milliseconds, or -1 when no check is active; set in run from the
   * keep-alive or half-duplex setting.
   */
  private long _timeout = -1;
  /**
   * Absolute time after which checkTimeouts reports the link as lost, or -1 when unset.
   */
  private long deadline = -1;
  
// Variables specific to the MIDP
  private StreamConnection streamConnection;
  private HttpConnection httpConnection;
  private InputStream inputStream;
  /**
   * Socket or tunnel upstream that queued frames are written to.
   */
  private OutputStream _out;
  private OutputStream httpOutputStream;

// Context variables specified by the JAD
  private int connectTimeout = 10000;
  private String productId = null;
  private String httpUrl = null;
  private String httpsUrl = null;
  private String socketUrl = null;
  private String sslUrl = null;
  private String authUrl = null;
  /**
   * Appended to every URL; the constructor sets it to the empty string.
   */
  private String urlSuffix = null;
  private String proxyHeader = null;
  private String proxyValue = null;
  private String carrierId = null;
  private String deviceId = null;
  private String deviceModel = null;
  private String carrierProductId = null;
  private String clientId = null;
  /**
   * When true, the client id is loaded from and saved to a record store named "jci_" plus the
   * product id.
   */
  private boolean storeId = false;
  private String phoneNumber = null;
  private String origin = null;
  private String billing = null;
  private String locale = null;
  private boolean httpMode = false;
  /**
   * The configured HTTP mode; resetState restores httpMode from it because openHttpTunnel clears
   * httpMode.
   */
  private boolean httpModeDefault = false;
  private boolean authRequired = false;
  private boolean tunnelEnabled = false;
  private boolean chunkedIn = false;
  private boolean chunkedOut = false;
  private boolean  flushEachWrite = true;
  /**
   * Keep-alive interval in milliseconds; it also sets the polling period in whole seconds and the
   * inactivity limit.
   */
  private long keepAliveMs = 8000;
  /**
   * When above zero, the socket link runs half-duplex: one thread alternates reads and writes, and
   * the value is announced to the server.
   */
  private short halfDuplex = 0;

  /**
   * Stream 0, length 1, opcode 2, plus one payload byte at index 7 that closeConnection sets to
   * the close reason.
   */
  private byte [] disconnectMessage = new byte [] {0,0,0,0,1,0,2,0};
  private boolean paused = false;
  /**
   * Stream 0, opcode 3, empty payload; the same array is queued each time a keep-alive is due.
   */
  private byte [] keepAliveMessage = new byte [] {0,0,0,0,0,0,3};
  /**
   * Stream 0, opcode 15, empty payload; ends each polling POST body, and its first byte is
   * overwritten with the stream of the last message in that body.
   */
  private byte [] closeMessage = new byte [] {0,0,0,0,0,0,15};
  /**
   * Uses the longer header that begins with a four-byte session prefix: prefix, stream 0, length
   * 1, opcode 12, then a flag byte at index 11 that openHttpTunnel sets from chunkedIn.
   */
  private byte [] tunnelHello = new byte [] {0,0,0,0,0,0,0,0,1,0,12,0};


  public JciTransport(MIDlet midlet,
                      ClientSession commandHandler,
                      ClientSession messageHandler) 
  {
    this(midlet, commandHandler, messageHandler, null);
  }

  /**
   * Reads every setting through readProperty and derives the server URLs; it throws a
   * RuntimeException when the carrier id, product id, device model or host is missing, or when
   * there is neither a socket port nor HTTP mode.
   */
  private JciTransport(MIDlet midlet,
                       ClientSession commandHandler,
                       ClientSession messageHandler,
                       Identifiable autodiscovery)
  {
    int i;
    this.midlet = midlet;
    this.commandHandler = commandHandler;
    this.messageHandler = messageHandler;

    // Every URL built below appends this empty suffix, so neither ";EndToEndRequired" option is
    // added.
    this.urlSuffix = "";
    String jciHost = readProperty("JCI-Host", autodiscovery);
    String jciUri  = readProperty("JCI-URI", autodiscovery);

    // A URI of "game" becomes "/game/"; no URI gives "/".
    if (jciUri == null)
    {
      jciUri = "/";
    }
    else
    {
      jciUri = "/" + jciUri + "/";
    }

    String jciPort = readProperty("JCI-Port", autodiscovery);

    // The four transports sit on consecutive ports: with JCI-Port 5000 they are socket at 5000,
    // http at 5001, ssl at 5002 and https at 5003. Without a port only HTTP URLs exist, so HTTP
    // mode is then required.
    if (jciPort != null) 
    {
      i = Integer.parseInt(jciPort);
      this.socketUrl = "socket://" + jciHost + ":" + i + urlSuffix;
      this.httpUrl =
          "http://" + jciHost + ":" + (i + 1) + "" + jciUri + urlSuffix;
      this.sslUrl = "ssl://" + jciHost + ":" + (i + 2) + urlSuffix + ("".equals(urlSuffix)?
          "":";EndToEndRequired");
      this.httpsUrl =
          "https://" + jciHost + ":" + (i + 3) + "" + jciUri + urlSuffix + ("".equals(urlSuffix)?
          "":";EndToEndRequired");
    } 
    else 
    {
      this.socketUrl = null;
      this.httpUrl = "http://" + jciHost + "" + jciUri;
      this.sslUrl = null;
      this.httpsUrl = "https://" + jciHost + "" + jciUri;
    }

    String connTO = readProperty("JCI-CONN-TO", autodiscovery);
    if (connTO != null) 
    {
      i = Integer.parseInt(connTO);
      // The connect timeout can only be raised above 10000 ms, never lowered.
      if (i > connectTimeout) 
      {
        connectTimeout = i;
      }
    }

    String keepAlive = readProperty("JCI-Keep-Alive", autodiscovery);
    if (keepAlive != null) 
    {
      this.keepAliveMs = Long.parseLong(keepAlive);
    }

    String halfDuplex = readProperty("JCI-Half-Duplex", autodiscovery);
    if (halfDuplex != null) 
    {
       this.halfDuplex = Short.parseShort(halfDuplex);
    }

    this.authUrl = readProperty("JCI-Authentication-URL", autodiscovery);
    // An authentication URL switches sendConnect to an out-of-band POST that must return a client
    // id before the link opens.
    this.authRequired = (this.authUrl != null);

    String httpMode = readProperty("JCI-HTTP", autodiscovery);
    if (httpMode != null) 
    {
      this.httpMode = "true".equals(httpMode);
      this.httpModeDefault = this.httpMode;
    }

    headers = new Hashtable();
    headers.put("Content-Type", "application/octet-stream");
    headers.put("Connection", "Keep-Alive");

    // The named header takes its value from the property of the same name; resetState puts it back
    // in the header table after each reset.
    proxyHeader = readProperty("JCI-HTTP-Proxy-Header", autodiscovery);
    if (proxyHeader != null)
    {
      proxyValue = readProperty(proxyHeader, autodiscovery);
      headers.put(proxyHeader, proxyValue);
    }

    tunnelEnabled = "true".equals(readProperty("JCI-HTTP-Tunnel", autodiscovery));
    chunkedOut = "true".equals(readProperty("JCI-HTTP-Tunnel-Chunked-Out",
                                            autodiscovery));
    chunkedIn = "true".equals(readProperty("JCI-HTTP-Tunnel-Chunked-In",
                                           autodiscovery));

    String jciLocale = readProperty("JCI-Locale", autodiscovery);

    if (jciLocale != null) setLocale(jciLocale);

    // A language list without commas holds one language and overrides JCI-Locale because it is
    // applied afterwards.
    String support = readProperty("HO-LangList", autodiscovery);
    if (support != null && support.indexOf(',') < 0)
    {
      this.setLocale(support);
    }

    this.carrierId = readProperty("JCI-Carrier-Id", autodiscovery);
    this.productId = readProperty("JCI-Product-Id", autodiscovery);
    this.origin = readProperty("JCI-Origin", autodiscovery);
    this.billing = readProperty("JCI-Billing", autodiscovery);
    this.carrierProductId = readProperty("JCI-Carrier-Product-Id",autodiscovery);

    // Without a carrier device id, JCI-Custom-Device-Id names another property to read the id
    // from; the phone number below is looked up the same way.
    this.deviceId = readProperty("JCI-Carrier-Device-Id",autodiscovery);
    if (this.deviceId == null)
    {
      String deviceIdQuery = readProperty("JCI-Custom-Device-Id",autodiscovery);
      if (deviceIdQuery != null)
      {
          this.deviceId = readProperty (deviceIdQuery,autodiscovery);
          if (this.deviceId == null)
          {
            this.deviceId = null;
          }
      }
      else
      {
        this.deviceId = null;
      }
    }

    this.deviceModel = readProperty("JCI-Device-Model",autodiscovery);

    this.phoneNumber = readProperty("JCI-Phone-Number",autodiscovery);
    if (this.phoneNumber == null)
    {
      String phoneNumberQuery = 
          readProperty("JCI-Custom-Phone-Number",autodiscovery);
      if (phoneNumberQuery != null)
      {
          this.phoneNumber = readProperty (phoneNumberQuery,autodiscovery);
      }
      else
      {
          this.phoneNumber = null;
      }
    }

    String storeId = readProperty("JCI-Store-Id",autodiscovery);
    this.storeId = "true".equals(storeId);
    // Record 1 of the store holds the client id saved by readFrame; any failure leaves clientId
    // null, so a fresh connect is sent.
    if (this.storeId)
    {
      try
      { 
        RecordStore rs = 
            RecordStore.openRecordStore("jci_" + productId, true);
        if (rs.getNumRecords() != 0)
        {
           this.clientId = new String(rs.getRecord(1));
        }
        rs.closeRecordStore();
      }
      catch (Throwable t)
      {
      }
    }

    // sendConnect puts carrierId and deviceModel into a Hashtable, which rejects null values, so
    // this check keeps those calls from failing.
    if (this.carrierId == null || 
        this.productId == null || 
        this.deviceModel == null || 
        jciHost == null || 
        (this.socketUrl == null && !this.httpMode))
    {
      throw new RuntimeException("Need Jad param " + 
                                  carrierId + ":" + 
                                  productId + ":" + 
                                  deviceModel + ":" + 
                                  jciHost + ":" + 
                                  socketUrl );
    }
  }
    

  /**
   * Looks the name up in the application properties and, when absent and an autodiscovery source
   * is given, takes that source's identity as the value whatever the name; the public constructor
   * passes null, so only properties are used.
   */
  private String readProperty(String name,
                              Identifiable autodiscovery)
  {
    String result;
    result = midlet.getAppProperty(name);
    if (result == null && autodiscovery != null)
    {
      result = autodiscovery.getIdentity();
    }
    return result;
  }

  public final DataOutputStream newMessage(int stream, int opcode)
  {
    return startMessage(stream, opcode, false);
  }

  /**
   * Writes the header with zero placeholders: an optional four-byte session field, the stream
   * byte, a four-byte length and the two-byte opcode, giving 7 or 11 bytes before the payload. It
   * returns null on any failure, including when an earlier message was not flushed.
   */
  private DataOutputStream startMessage(int stream, 
                                        int opcode, 
                                        boolean withSessionId)
  {
    try 
    {
      if (outBuffer.size() != 0) 
      {
        throw new Exception("Can send only one message at a time");
      }
      DataOutputStream result = new DataOutputStream(outBuffer);
      if (withSessionId) 
      {
        result.writeInt(0);
      }
      result.writeByte(stream);
      result.writeInt(0);
      result.writeShort(opcode);
      return result;
    }
    catch(Throwable t)
    {
      return null;
    }
  }

  /**
   * Returns and removes the head of the queue, or null when the queue is empty or when no session
   * exists yet and the head is not opcode 2, 3, 1024 or 1025. A blocked head stays in place, so
   * everything behind it waits for the session.
   */
  private byte[] nextMessage()
  {
    byte[] result = null;
    synchronized (sendQueue) 
    {
      if (!sendQueue.isEmpty()) 
      {
        result = (byte[]) sendQueue.firstElement();
        // Bytes 5 and 6 of the standard seven-byte header hold the opcode.
        int opcode = (result[5] << 8) + result[6];
        // Without a session only control messages may be sent
        if (sessionId == 0) 
        {
          switch (opcode)
          {
          case 2:
          case 3:
          case 1024:
          case 1025:
            break;
          default:
            return null;
          }
        }
        sendQueue.removeElementAt(0);
      }
      return result;
    }
  }

  /**
   * Connect (1024) and resume (1025) frames jump ahead of queued traffic; other frames are
   * appended. Only a waiting writer thread needs the notify, because the half-duplex and polling
   * loops check the queue on their own.
   */
  private void enqueue(byte[] data)
  {
    int type = (data[5] << 8) + data[6];
    switch (type) 
    {
    case 1024:
    case 1025:
        sendQueue.insertElementAt(data, 0);
        break;
    default:
        sendQueue.addElement(data);
        break;
    }
    if (writerThread != null)
    {
      synchronized (sendQueue) 
      {
        sendQueue.notify();
      }
    }
  }

  /**
   * Requires a message started without a session prefix: the length excludes the seven-byte header
   * and is stored big-endian in bytes 1 to 4. A 10-byte payload gives 17 bytes and a length of 10.
   */
  public final void flushMessage()
  {
    byte[] data = outBuffer.toByteArray();
    outBuffer.reset();
    int length = data.length - 7;
    data[1] = (byte)(length >>> 24);
    data[2] = (byte)(length >> 16);
    data[3] = (byte)(length >> 8);
    data[4] = (byte)(length >> 0);
    enqueue(data);    
  }

  /**
   * Setting paused first makes closeConnection send reason 2 in the disconnect frame.
   */
  public final synchronized void pause()
  {
    paused = true;
    closeConnection(false);
  }

  public final boolean isIdle()
  {
    return (!connected && !connecting && !disconnecting);
  }

  public final void connect()
  {
      startConnection(false);
  }

  /**
   * Clears leftover queued frames and starts the main thread, which runs run() and opens the link.
   * If a link already exists, onError with code 25 force-closes it before reporting.
   */
  private synchronized void startConnection(boolean reconnect)
  {
    if (connecting|| connected || disconnecting)
    {
      onError(8192, 25, "Connection present");
      return;
    }
    secureMode = false;
    connecting = true;
    sendQueue.removeAllElements();
    deadline = -1;
    mainThread = new Thread(this);
    mainThread.start();
  }

  /**
   * Returns to the idle state. Clearing the thread fields stops any running loop at its next
   * identity check, and httpMode and the proxy header are restored to their configured values.
   */
  private synchronized void resetState()
  {
    mainThread = null;
    writerThread = null;
    sessionId = 0;
    tunnelId = 0;
    deadline = -1;
    httpMode = httpModeDefault;

    if (proxyHeader != null)
    {
      headers.put(proxyHeader, proxyValue);
    }
    inputStream = null;
    _out = null;
    httpOutputStream = null;
    streamConnection = null;
    httpConnection = null;

    outBuffer.reset();
    secureMode = false;
    connected = false;
    connecting = false;
    paused = false;
    disconnecting = false;
  }

  public final void disconnect() 
  {
    closeConnection(false);
  }

  /**
   * In HTTP mode it resets at once. A forced close snapshots the streams, resets, then closes each
   * one separately so one failure does not skip the rest. Otherwise it queues a disconnect frame
   * and leaves disconnecting set until the server answers with opcode 2, which forces the close.
   */
  private synchronized void closeConnection(boolean force) 
  {
    if (!connected && !connecting) 
    {
      return;
    }

    if (disconnecting && !force) 
    {
      return;
    }

    disconnecting = true;

    // Polling keeps no open connection, so there is nothing to send or close.
    if (httpMode) 
    {
      sessionId = 0;
      tunnelId = 0;
      resetState();
      return;
    }

    if(force) 
    {
      InputStream in = inputStream;
      OutputStream out = _out;
      OutputStream hout = httpOutputStream;
      Connection sc = streamConnection;
      Connection hc = httpConnection;
      resetState();
      // The streams were captured before resetState cleared the fields; each close has its own try
      // so every stream gets closed.
      for (int i = 0; i < 5; i++) 
      {
        try 
        {
          switch(i) 
          {
          case 0:
            if (in != null) in.close();
            break;
          case 1:
            if (out != null) out.close();
            break;
          case 2:
            if (hout != null) hout.close();
            break;
          case 3:
            if (sc != null) sc.close();
            break;
          case 4:
            if (hc != null) hc.close();
            break;
          }
        }
        catch(Throwable t) 
        {
            /// disregard
        }
      }
      disconnecting = false;
      return;
    }

    // Pending frames are dropped so the disconnect frame is the only thing left to send.
    sendQueue.removeAllElements();
    
    if (paused) 
    {
      disconnectMessage[7] = 2;
      paused = false;
    }
    else
    {
      // Reason 1 when a set deadline has passed, otherwise 0.
      disconnectMessage[7] = (byte) ((deadline != -1) && 
                               (System.currentTimeMillis() > deadline)? 
                                1 : 0);
    }

    sendQueue.addElement(disconnectMessage);
    if (writerThread != null) 
    {
      synchronized(sendQueue) 
      {
        sendQueue.notify();
      }
    }
    deadline = -1;
  }


  /**
   * The first POST sends the hello and reads one response frame, which must carry the tunnel id
   * (opcode 261); its input stream becomes the downstream. A second POST, kept open by chunking or
   * a large Content-Length, becomes the upstream and starts with the four-byte tunnel id.
   */
  private InputStream openHttpTunnel(Thread currentThread) 
	{
    try 
    {
      httpConnection = (HttpConnection)Connector.open((secureMode?httpsUrl:httpUrl)+urlSuffix);
      httpConnection.setRequestMethod(HttpConnection.POST);
      Enumeration e = headers.keys();
      String key = null;
      String value = null;
      while(e.hasMoreElements()) 
      {
        key = (String) e.nextElement();
        value = (String) headers.get(key);
        httpConnection.setRequestProperty(key, value);
      }
      // Matches the 12-byte hello written below.
      httpConnection.setRequestProperty("Content-Length", "12");
      httpOutputStream = httpConnection.openOutputStream();
      if (chunkedIn) 
      {
        tunnelHello[11] = 1;
      } 
      else 
      {
        tunnelHello[11] = 0;
      }
      httpOutputStream.write(tunnelHello);
      if (this.flushEachWrite) 
      {
        httpOutputStream.flush();
      }
      InputStream in = inputStream = httpConnection.openInputStream();

      int responseCode = httpConnection.getResponseCode();

      if (responseCode != HttpConnection.HTTP_OK) 
      {
          throw new Exception("Invalid return code thrown " + responseCode);
      }

      // A remaining count of 0 makes readFrame read exactly one frame.
      readFrame(in, 0, currentThread);
      if (tunnelId == 0) 
      {
        throw new Exception("Tunnel failed!");
      }
      
      streamConnection = (HttpConnection)Connector.open(((secureMode?
                           httpsUrl:httpUrl) + urlSuffix));
      ((HttpConnection)streamConnection).setRequestMethod(HttpConnection.POST);
      e = headers.keys();
      if (chunkedOut) 
	    {
	      ((HttpConnection)streamConnection).setRequestProperty("transfer-encoding", "chunked");
      } 
      else 
	    {
	      ((HttpConnection)streamConnection).setRequestProperty("Content-Length","10000000");
      }

      while(e.hasMoreElements()) 
      {
        key = (String) e.nextElement();
        value = (String) headers.get(key);
        ((HttpConnection)streamConnection).setRequestProperty(key, value);
      }
      _out = streamConnection.openOutputStream();
      byte[] bb = new byte[4];
      bb[0] = (byte)(tunnelId >>> 24);
      bb[1] = (byte)(tunnelId >> 16);
      bb[2] = (byte)(tunnelId >> 8);
      bb[3] = (byte)(tunnelId >> 0);
      _out.write(bb);
      if (flushEachWrite) 
      {
        _out.flush();
      }
      // Clearing httpMode makes run, closeConnection and the hello use the stream path from now
      // on.
      tunnelEnabled = true;
      httpMode = false;
      return in;
    } 
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  /**
   * The inactivity check takes precedence over the deadline; either one is reported once and then
   * cleared. Both codes lead onError to a graceful close rather than a forced one.
   */
  private final void checkTimeouts()
  {
    long now = System.currentTimeMillis();
    if (_timeout > 0 && now > lastActivityTime + _timeout)
    {
      onError(8192, 31, "Connection lost.");
      _timeout = -1;
      deadline = -1;
    }
    else
    {
      if (deadline > 0 && now > deadline)
      {
        onError(8192, 23, "Connection lost..");
        _timeout = -1;
        deadline = -1;
      }
    }
  }

  /**
   * Half-duplex loop: each pass blocks on one server frame, then writes every sendable queued
   * frame. Nothing queued, including the connect or resume sent first, goes out until the server
   * has sent a frame.
   */
  private final void readLoop(InputStream in, final Thread currentThread)
  throws IOException
  {
    // Send resume/connect
    if (clientId == null)
    {
      this.sendConnect();
    }
    else
    {
      this.sendResume();
    }

    for (;mainThread == currentThread;)
    {
      readFrame(in, 0, currentThread);

      byte[] message;
      while ((message = nextMessage()) != null) 
      {
        _out.write(message);
        _out.flush();
      }

      checkTimeouts();
    }
    return;
  }
  
  /**
   * Full duplex: starts a writer thread on this same Runnable, which takes the writeLoop branch
   * because it is not mainThread, then reads frames until the link drops or this thread is
   * replaced.
   */
  private final void readDirect(InputStream in, final Thread currentThread) 
  throws IOException
  {
    synchronized (this) 
    {
      if (mainThread == currentThread) 
      {
        // Created under the lock and only while this thread is still current, so a reset cannot
        // leave a writer tied to a new connection.
        writerThread = new Thread(this);
        if (writerThread != null) 
        {
          writerThread.start();
        }
      }
    }

    if (clientId == null)
    {
      this.sendConnect();
    }
    else
    {
      this.sendResume();
    }

    while (isConnected() && mainThread == currentThread)
    {
      readFrame(in, 0, currentThread);
    }
  }

  /**
   * Queues a keep-alive when nothing has been written for keepAliveMs, writes everything sendable,
   * then waits on the queue for about one interval. With keepAliveMs 8000 it waits up to 8002 ms.
   * Writes use the stream captured at start.
   */
  private final void writeLoop(Thread currentThread)
  {
    byte[] message;
    OutputStream out = _out;
    long lastKeepAlive = System.currentTimeMillis();
    long lastSend = lastKeepAlive;
    try 
    {
      long delay = (keepAliveMs <= 0) ? 1000 : keepAliveMs + 1;
      while(isConnected()  && writerThread == currentThread)
      {
        long now = System.currentTimeMillis();
        if (keepAliveMs > 0 && now > lastSend + keepAliveMs)
        {
          enqueue(keepAliveMessage);
        }

        for (;;)
        {
          message = nextMessage();
          if (message == null) break;
          // Only real writes, keep-alives included, push back the next keep-alive.
          lastSend = now;
          out.write(message);

          if (flushEachWrite) 
          {
            out.flush();
          }
        }

        checkTimeouts();
        synchronized (sendQueue) 
        {
          if (sendQueue.size() <= 0) 
          {
            sendQueue.wait(delay + 1);
          }
        }
      }
    }
    catch (Throwable t)
    {
      // A writer that reset already replaced stays silent instead of tearing down the new link.
      if (writerThread == currentThread) 
      {
        onError(8192, 1, "Connection lost!!!");
      }
    }
  }


  /**
   * The thread's identity picks its role: the main thread opens the link and reads, any other
   * thread writes. Failures while opening and failures after opening report different messages.
   */
  public final void run()
  {
    final Thread currentThread = Thread.currentThread();
    boolean success = false;
    try
    {
      if (mainThread == currentThread)
      {
        InputStream in = null;
        try
        {
          if (httpMode && !tunnelEnabled) 
          {
            // Counts the polling period in one-second sleeps; with keepAliveMs 8000 an idle client
            // posts on about every eighth pass, and any queued frame triggers a post on the next
            // pass.
            int delay = (int)(keepAliveMs/1000);

            /**
             * Pure HTTP mode
             */
            synchronized(this)
            {
              connecting = false;
              connected = true;
            }
            // Send resume/connect
            if (clientId == null)
            {
              this.sendConnect();
            }
            else
            {
              this.sendResume();
            }

            for (;;) 
            {
              ByteArrayOutputStream os = null;
              if (sendQueue.isEmpty() && delay > 1)
              {
                delay--;
              }
              else
              {
                delay = (int)(keepAliveMs/1000);

                /* Poll resets earlier on each message action */
                os = new ByteArrayOutputStream(256);
                // Placeholder for the session id, which httpPost fills in.
                os.write(0);
                os.write(0);
                os.write(0);
                os.write(0);
                
                byte stream = 0;
                byte[] message;
                for (; (message = nextMessage()) != null;  ) 
                {
                    stream = message[0];
                    os.write(message);
                }
                closeMessage[0] = stream;
                os.write(closeMessage);
              }

              if (os != null) 
              {
                byte[] data = os.toByteArray();
                // httpPost reads and dispatches the response frames before returning.
                httpPost((secureMode?httpsUrl:httpUrl), headers, data, true);
              }
              
              try
              {
                Thread.sleep(1000);
              }
              catch(Throwable tt)
              {
              }

              checkTimeouts();

              // resetState clears mainThread when the link closes or a POST fails, which ends
              // polling.
              if (mainThread != currentThread)
              {
                break;
              }
            }
            return;
          } 
          else 
          {

            /**
             * Socket or HTTP tunnel mode
             *    Set up the connection
             */
            _timeout = keepAliveMs << 3;
            // The inactivity limit is eight keep-alive intervals, at least 10 s: 8000 ms gives
            // 64000 ms.
            if (_timeout < 10000) _timeout = 10000;

            // sendConnect posts to the auth URL and processes the reply synchronously, so a
            // missing client id afterwards means the server did not assign one.
            if (clientId == null && authRequired)
            {
              this.sendConnect();
              if (clientId == null)
              {
                throw new Exception("No client id");
              }
            }

            if (tunnelEnabled) 
            {
              in = openHttpTunnel(currentThread);
            } 
            else 
            {
              streamConnection = (StreamConnection)Connector.open((secureMode?sslUrl:socketUrl), Connector.READ_WRITE, true);
              in = inputStream = streamConnection.openInputStream();
              _out = streamConnection.openOutputStream();
	
              if (halfDuplex > 0) 
              {
                // Here the limit is sixteen times the half-duplex value, at least 10 s; 1000 gives
                // 16000 ms.
                _timeout = halfDuplex << 4;
                if (_timeout < 10000) _timeout = 10000;
                // Announces half-duplex to the server: stream 0, length 2, opcode 5, then the
                // value as two big-endian bytes.
                _out.write(new byte[] {0,0,0,0,2,0,5, (byte) (halfDuplex >> 8), (byte) halfDuplex});
                _out.flush();
              }
            }
            success = true;
            synchronized(this)
            {
              // A reset during connection setup leaves this thread out of date, so the flags are
              // set only if it is still current.
              if (mainThread == currentThread)
              {
                connecting = false;
                connected = true;
              }
            }
            lastActivityTime = System.currentTimeMillis();
          }
          if (halfDuplex > 0)
          {
            readLoop(in, currentThread);
          }
          else
          {
            readDirect(in, currentThread);
          }
        }
        catch(Throwable t)
        {
          if (mainThread == currentThread)
          {
            // Setup failures and failures of a link that was up report different messages; both
            // use code 1, which forces a close.
            if (!success) 
            {
              onError(8192, 1,
                        "We are currently upgrading our systems and this service is temporarily unavailable");
            }
            else
            {
              onError(8192, 1, "Connection lost!");
            }
          }
        }
      }
      else
      {
        writeLoop(currentThread);
      }
    }
    catch(Throwable t)
    {
      t.printStackTrace();
    }
  }


  /**
   * Writes the entry count as a single byte, so only counts up to 255 survive, then each key and
   * value in modified UTF-8; readTable is the reverse. Values must be non-null.
   */
  private static void writeTable(DataOutputStream out, Hashtable table) 
  {
    try 
    {
      out.write(table.size());
      Enumeration e = table.keys();
      String key = null;
      while(e.hasMoreElements()) 
      {
        key = (String) e.nextElement();
        out.writeUTF(key);
        out.writeUTF((String) table.get(key));
      }
    } 
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  public static void readTable(DataInputStream in, Hashtable table) 
  throws IOException 
  {
    int len = in.readUnsignedByte();
    for(int i = 0; i < len; i++) 
    {
      table.put(in.readUTF(), in.readUTF());
    }
  }

  public final synchronized boolean isConnected() 
  {
    return connected;
  }

  public final synchronized boolean isConnecting() 
  {
    return connecting;
  }

  public final synchronized boolean isDisconnecting() 
  {
    return disconnecting;
  }

  /**
   * While disconnecting, any error simply forces the close and nothing is reported. Stream 8192
   * codes 23 and 31 close gracefully, other codes force the close, and stream 8194 (HTTP failures)
   * resets directly. The handler is told in every case except the disconnecting one.
   */
  private void onError(int stream, int code, String message) 
  {
    if (isDisconnecting()) 
    {
      closeConnection(true);
      return;
    }
    if (stream == 8192)
    {
      switch (code)
      {
      case 23:
              closeConnection(false);
              break;
      default:
              closeConnection(code != 31);
      }
    }
    else if (stream == 8194)
    {
      resetState();
    }
    commandHandler.reportError(stream, code, message);
  }

  /**
   * Stream 2, opcode 1025: a fixed client string, the stored client id, the product id and a table
   * of optional fields. Needs a non-null clientId; "H" is sent only together with "G".
   */
  private void sendResume() throws IOException
  {
    DataOutputStream out = startMessage(2, 1025, false);
    out.writeUTF("J2ME.6.DEBUG/htaspcu");
    out.writeUTF(clientId);
    out.writeUTF(productId);

    Hashtable params = new Hashtable();
    if (carrierProductId != null) 
    {
      params.put("G", carrierProductId);
      params.put("H", httpMode + "");
    }
    if (deviceModel != null) 
    {
      params.put("M", deviceModel);
    }
    if(carrierId != null) 
    {
        params.put("C", carrierId);
    }
    if(paused) 
    {
      params.put("R", "true");
    }
    if(origin != null) 
    {
        params.put("O", origin);
    }
    if(billing != null) 
    {
      params.put("B", billing);
    }

    if (locale != null) params.put("L", locale);

    writeTable(out, params);
    
    flushMessage();
  }


  private void sendConnect() 
  {
    DataOutputStream out = null;

    // With authentication the message carries the four-byte session prefix that httpPost
    // overwrites.
    out = startMessage(2, 1024, authRequired);

    Hashtable hash = new Hashtable();
    hash.put("C", carrierId);
    hash.put("M", deviceModel);
    if (phoneNumber != null) 
    {
      hash.put("P", phoneNumber);
    }
    if (deviceId != null) 
    {
      hash.put("subid", deviceId);
    }
    if (carrierProductId != null) 
    {
      hash.put("G", carrierProductId);
    }
    if (origin != null) 
    {
      hash.put("O", origin);
    }
    if(billing != null) 
    {
      hash.put("B", billing);
    }

    writeTable(out, hash);

    // The auth path builds its own frame instead of calling flushMessage: the length skips the
    // 4-byte prefix and the 7-byte header and is stored in bytes 5 to 8, right after the prefix.
    if (authRequired) 
    {
      byte[] message = outBuffer.toByteArray();

      outBuffer.reset();
      int length = message.length - 7;
      length -= 4;
      message[5] = (byte)(length >>> 24);
      message[6] = (byte)(length >> 16);
      message[7] = (byte)(length >> 8);
      message[8] = (byte)(length >> 0);

      // A separate header table keeps the auth host and any cookies out of the shared transport
      // headers.
      Hashtable headers = new Hashtable();
      headers.put("Content-Type", "application/octet-stream");
      headers.put("Connection", "Keep-Alive");
      if (proxyHeader != null)
      {
        headers.put(proxyHeader, midlet.getAppProperty("AUTH_HOST"));
      }
      httpPost(authUrl, headers, message, true);
    } 
    else 
    {
      flushMessage();
    }
  }

  /**
   * Stamps the session id into the first four bytes of data, which changes the caller's array,
   * then posts it and dispatches every frame in the response. Set-Cookie values are merged into
   * the cookie table and rebuilt into the Cookie entry of the given header table. Any failure
   * resets through onError and is rethrown.
   */
  private byte[] httpPost(String url, Hashtable headers, byte[] data, boolean readResponse)
  {
    InputStream i = null;
    OutputStream o = null;
    HttpConnection c = null;
    byte[] ret = null;
    try
    {
      try 
      {
        c = (HttpConnection)Connector.open(url + urlSuffix);
        c.setRequestMethod(HttpConnection.POST);
        Enumeration e = headers.keys();
        String key = null;
        String oneCookie = null;
        while(e.hasMoreElements()) 
        {
            key = (String) e.nextElement();
            oneCookie = (String) headers.get(key);
            c.setRequestProperty(key, oneCookie);
        }
        data[0] = (byte)(sessionId >>> 24);
        data[1] = (byte)(sessionId >> 16);
        data[2] = (byte)(sessionId >> 8);
        data[3] = (byte)(sessionId >> 0);
        c.setRequestProperty("Content-Length", data.length + "");

        o = c.openOutputStream();
        o.write(data);

        i = c.openInputStream();

        // A non-200 reply resets the link through onError; the finally block still closes the
        // connection.
        int responseCode = c.getResponseCode();
        if (responseCode != HttpConnection.HTTP_OK) 
        {
          onError(8194, 0, "Connection lost...");
          ret = null;
          return ret;
        }

        long contentLength = c.getLength();
        ret = null;

        String headerKey = null;
        boolean gotCookie =  false;
        int ih = 0;
        // Header keys are scanned from index 0 until the connection returns null for a key.
        do 
        {
          headerKey = c.getHeaderFieldKey(ih);
          if (headerKey != null && "set-cookie".equals(headerKey.toLowerCase())) 
          {
            String value = c.getHeaderField(ih);
            String cookieValue = null;
            if (value != null)
            {
              // Attributes after the first ';' are dropped and the rest is split at the first '=':
              // "sid=abc; Path=/" stores sid with value abc.
              int cc = value.indexOf(';');
              if (cc != -1) value = value.substring(0, cc);
              if(cookies == null) cookies = new Hashtable();
              cc = value.indexOf('=');
              if(cc != -1) 
              {
                cookieValue = value.substring(cc + 1,value.length());
                value = value.substring(0,cc);
              }
              cookies.put(value, cookieValue);
              gotCookie = true;
            }
          }
          ih++;
        } while (headerKey != null);
        if (gotCookie) 
        {
          String toPut = null;
          e = cookies.keys();
          String tmpKey = null;
          while(e.hasMoreElements()) 
          {
            tmpKey = (String) e.nextElement();
            oneCookie = (String) cookies.get(tmpKey);
            if (toPut == null) 
            {
              toPut = tmpKey + "=" + oneCookie;
            } 
            else 
            {
              toPut +=  "; " + tmpKey + "=" + oneCookie;
            }
          }
          headers.put("Cookie", toPut);
        }
        // Passing the body length makes readFrame read consecutive frames until it is used up, and
        // a null thread lets the frames be handled outside mainThread. An unknown length (-1)
        // reads a single frame.
        readFrame(i, contentLength,null);
      } 
      catch (Throwable t)
      {
        onError(8194, 1, "Connection lost!!");
        throw new Exception("Post failed");
      }
      finally
      {
        if (c != null) 
        {
          for(int j = 0; j < 3; j++) 
          {
            try 
            {
              switch (j) 
              {
              case 0:
                if (i != null) i.close();
                break;
              case 1:
                if (o != null) o.close();
                break;
              case 2:
                c.close();
                break;
              }
            } 
            catch (Throwable t) 
            {
                /// disregard
            }
          }
        }
      }
    }
    catch (Throwable t)
    {
       throw rethrow(t);
    }
    return ret;
	}


  /**
   * Reads frames of a seven-byte header (stream, big-endian length, opcode) and a payload,
   * resuming after partial reads, and dispatches each one. It repeats while the byte budget in
   * remaining stays positive: with 30 bytes and a first payload of 10, 13 bytes remain and a
   * second frame is read.
   */
  private void readFrame(InputStream in, long remaining, Thread currentThread)
  {
    try 
    {
      int size;
      do 
      {
        // 256 bytes fit most frames; a larger size replaces the buffer.
        byte[] frame = new byte[256];
        int toRead = 7;
        int command = 0;
        size = -1;
        int offset = 0;
        int readCount;
        do 
        {
          readCount = in.read(frame, offset, toRead);
          // End of stream is treated as the server being unavailable.
          if (readCount < 0)
          {
            throw new Exception("We are currently upgrading our systems and this service is temporarily unavailable");
          }
          if (readCount > 0) 
          {
            lastActivityTime = System.currentTimeMillis();
            toRead -= readCount;
            if (toRead == 0)
            {
              if (size == -1) 
              {
                // The payload overwrites the header from index 0, which is why the opcode and size
                // are taken out first. A size of 0 ends the read right after the header.
                command = (frame[5] << 8) + (frame[6] & 0xFF);
                size = (frame[1] << 24) & 0xFF000000 |
                           (frame[2] << 16) & 0xFF0000 |
                           (frame[3] << 8) & 0xFF00 |
                           (frame[4] & 0xFF);
                toRead = size;
                offset = 0;
                if (size > frame.length)
                {
                  frame = new byte[size];
                }
              }
              else
              {
              // Payload fully read
                break;
              }
            } 
            else 
            {
              offset += readCount;
            }
          }
        } while (toRead > 0);

        DataInputStream in2 = new DataInputStream(new ByteArrayInputStream(frame, 0, size));
        // Frames read by a thread that was replaced are dropped; while disconnecting only the
        // server's close (opcode 2) is acted on.
        if(currentThread == null || currentThread == mainThread) 
        {
          if (!isDisconnecting() || command == 2)
          {
            // A set top bit marks an error frame whose low 15 bits give the stream: 0xA000 reports
            // on stream 8192. The payload holds a code byte and a message.
            if ((command & 0x8000) == 0x8000) 
            {
              onError(command & 0x7FFF, in2.readUnsignedByte(), in2.readUTF());
            } 
            else 
            {
              switch (command) 
              {
              case 2:
                  closeConnection(true);
                  break;
              case 3:
                  break;
              case 261:
                  tunnelId = in2.readInt();
                  break;
              // With authentication the connect path resumes later; otherwise the resume follows
              // at once.
              case 1280:
                  // Client id assigned by the server
                  clientId = in2.readUTF();
                  if (storeId)
                  {
                    try
                    {
                      RecordStore rs = 
                          RecordStore.openRecordStore("jci_" + productId, true);

                      // The id goes in record 1, which the constructor reads back.
                      if (rs.getNumRecords() == 0)
                      {
                        rs.addRecord(clientId.getBytes(), 0, 
                                     clientId.getBytes().length);
                      }
                      else
                      {
                        rs.setRecord(1, clientId.getBytes(), 0, 
                                     clientId.getBytes().length);
                      }

                      rs.closeRecordStore();
                    }
                    catch (Throwable t)
                    {
                    }
                  }
                  if (!authRequired) 
                  {
                    this.sendResume();
                  }
                  break;
              case 1281:
                  onError(8192, 0, in2.readUTF());
                  break;
              // A session id releases the queued non-control frames, and the handler also gets the
              // rest of the frame.
              case 1282:
                  sessionId = in2.readInt();
                  paused = false;
                  try 
                  {
                    commandHandler.dispatchPacket(command, in2);
                  }
                  catch (Throwable t)
                  {
                    throw new Exception(
                        "Exception in Application Code (processCommand):" + 
                        t.getClass() + ":" + t.getMessage());
                  }
                  break;
              // After the handler sees this frame, a new connect is sent.
              case 1283:
                  commandHandler.dispatchPacket(command, in2);
                  this.sendConnect();
                  break;
              case 8192:
                  onError(8192, in2.readByte(), in2.readUTF());
                  break;
              case 8193:
                  int isModal = in2.read();
                  int type = in2.read();
                  String msg = in2.readUTF();
                  // Without a message handler only modal messages are shown, as a 10-second alert
                  // over the current screen.
                  if (messageHandler == null) 
                  {
                    if (isModal == 1) 
                    {
                      Alert al = new Alert(null, msg, null, AlertType.INFO);
                      al.setTimeout(10000);
                      Display.getDisplay(midlet).setCurrent(al, Display.getDisplay(midlet).getCurrent());
                    }
                  } 
                  else 
                  {
                    messageHandler.notifyPlayer(type, isModal, msg);
                  }
                  break;
              // Handler exceptions are wrapped with their class and message; the rethrow ends the
              // caller's read loop, and run then reports a lost connection.
              default:
                  try 
                  {
                    commandHandler.dispatchPacket(command, in2);
                  }
                  catch (Throwable t)
                  {
                    throw new Exception(
                        "Exception in Application Code (processCommand):" + 
                        t.getClass() + ":" + t.getMessage());
                  }
              }
            }
          }
        }

        in2.close();
      } while ((remaining -= (7 + size)) > 0);
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  public final String getClientID() 
  {
    return clientId;
  }

  /**
   * "en-US" becomes "en_US".
   */
  private void setLocale(String lang) 
  {
    this.locale = lang.replace('-', '_');
  }

  // Rethrows any throwable without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The unchecked cast lets a checked exception leave without being declared. This never
    // returns, and the RuntimeException return type lets callers write "throw rethrow(t)" so the
    // compiler knows the path ends.
    throw (T) thrown;
  }
}
