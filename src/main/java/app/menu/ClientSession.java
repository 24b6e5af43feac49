/*
 * Wraps a JciTransport for the connection manager. The constructor builds the transport, handing
 * it the Tinlet and this session twice; if that throws, the exception is swallowed and the
 * transport stays null, which isInitialized reports. Connection control and status queries pass
 * straight to the transport. Outgoing messages are started with openStream and handed back through
 * flush. Notifications, packets and errors received here are forwarded to the manager's
 * GameProtocol.
 */
package app.menu;

import app.transport.JciTransport;
import core.Tinlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class ClientSession
{
    public ClientSession(ConnectionManager connectionManager, Tinlet tinlet)
    {
        this.manager = connectionManager;
        try
        {
            network = new JciTransport(tinlet, this, this);
        }
        catch (Exception e)
        {
        }
    }

    public final void connect()
    {
        network.connect();
    }

    public final void disconnect()
    {
        network.disconnect();
    }

    public final void pause()
    {
        network.pause();
    }

    public final void release()
    {
        manager = null;
        network = null;
    }

    /**
     * Each status query answers false (getClientID answers null) when no transport exists, whether
     * construction failed or release has run.
     */
    public final boolean isConnected()
    {
        boolean status = false;
        if (network != null)
        {
            status = network.isConnected();
        }
        return status;
    }

    public final boolean isConnecting()
    {
        boolean status = false;
        if (network != null)
        {
            status = network.isConnecting();
        }
        return status;
    }

    public final boolean isDisconnecting()
    {
        boolean status = false;
        if (network != null)
        {
            status = network.isDisconnecting();
        }
        return status;
    }

    public final boolean isInitialized()
    {
        return network != null ? true : false;
    }

    public final boolean isIdle()
    {
        boolean status = false;
        if (network != null)
        {
            status = network.isIdle();
        }
        return status;
    }

    public final String getClientID()
    {
        String id = null;
        if (network != null)
        {
            id = network.getClientID();
        }
        return id;
    }

    /**
     * Wraps the stream that newMessage returns and keeps it in the stream field; gives null when
     * the transport returns null, so callers must check before writing.
     */
    public final DataStream openStream(int type, int size)
    {
        DataOutputStream out = network.newMessage(type, size);
        if (out != null)
        {
            stream = new DataStream(out);
            return stream;
        }
        return null;
    }

    public final void flush()
    {
        network.flushMessage();
    }

    /**
     * Disconnects, waits half a second, then connects again; an interrupt during the pause is
     * ignored and the connect still runs.
     */
    public final void reconnect()
    {
        network.disconnect();
        try
        {
            Thread.sleep(500L);
        }
        catch (Exception e)
        {

        }
        network.connect();
    }

    /**
     * Removes every carriage return and keeps all other characters in order, e.g. "a\r\nb" becomes
     * "a\nb".
     */
    private static String stripCarriageReturns(String text)
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '\r':
                    break;
                default:
                    buffer.append(c);
                    break;
            }
        }
        return buffer.toString();
    }

    public final void notifyPlayer(int type, int category, String text)
    {
        manager.getLink().notifyPlayer(type, category, stripCarriageReturns(text));
    }

    /**
     * Wraps the incoming stream in a read-side DataStream before passing it on with its type.
     */
    public final void dispatchPacket(int type, DataInputStream input)
    {
        manager.getLink().dispatchPacket(type, new DataStream(input));
    }

    public final void reportError(int id, int flag, String value)
    {
        manager.getLink().reportError(id, flag, stripCarriageReturns(value));
    }

    private ConnectionManager manager;
    private JciTransport network;
    private DataStream stream;
}
