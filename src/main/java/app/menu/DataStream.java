/*
 * Wraps one java.io data stream, either the output of a message being built or the input of a
 * received packet, and forwards each read or write to it, passing on any IOException. Only the
 * stream given to the constructor is set, so reads need an input-built instance and writes an
 * output-built one.
 */
package app.menu;

import app.transport.JciTransport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class DataStream
{
    private DataOutputStream output;
    private DataInputStream input;

    public DataStream(DataOutputStream out)
    {
        this.output = out;
    }

    public DataStream(DataInputStream in)
    {
        this.input = in;
    }

    public final String readUTF() throws IOException
    {
        return input.readUTF();
    }

    /**
     * Returns the next byte as 0 to 255, or -1 at end of stream, unlike readByte, which throws
     * EOFException.
     */
    public final int read() throws IOException
    {
        return input.read();
    }

    public final boolean readBoolean() throws IOException
    {
        return input.readBoolean();
    }

    public final short readShort() throws IOException
    {
        return input.readShort();
    }

    public final byte readByte() throws IOException
    {
        return input.readByte();
    }

    public final int readInt() throws IOException
    {
        return input.readInt();
    }

    public final long readLong() throws IOException
    {
        return input.readLong();
    }

    /**
     * Blocks until the whole buffer is filled; throws EOFException if the stream ends first.
     */
    public final void read(byte[] buffer) throws IOException
    {
        input.readFully(buffer);
    }

    public final void readTable(ClientSession clientSession, Hashtable hashtable) throws IOException
    {
        JciTransport.readTable(input, hashtable);
    }

    public final void writeBoolean(boolean value) throws IOException
    {
        output.writeBoolean(value);
    }

    public final void writeByte(int value) throws IOException
    {
        output.writeByte(value);
    }

    /**
     * Only the low 16 bits are written, e.g. 70000 goes out as 4464.
     */
    public final void writeShort(int value) throws IOException
    {
        output.writeShort(value);
    }

    public final void writeInt(int value) throws IOException
    {
        output.writeInt(value);
    }

    public final void writeLong(long value) throws IOException
    {
        output.writeLong(value);
    }

    public final void writeByteArray(byte[] array) throws IOException
    {
        output.write(array);
    }

    public final void writeUTF(String value) throws IOException
    {
        // Writes a two-byte length, then modified UTF-8, the format readUTF expects; more than
        // 65535 encoded bytes throws UTFDataFormatException.
        output.writeUTF(value);
    }
}
