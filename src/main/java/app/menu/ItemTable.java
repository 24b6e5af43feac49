/*
 * Keeps entries as three parallel arrays of name, 0/1 flag and id, all sized to size. It also
 * offers helpers that send roster and buddy requests about an entry through the current
 * ConnectionManager's GameProtocol.
 */
package app.menu;

public final class ItemTable
{
    private byte[] flags;
    private String[] names;
    private int[] ids;
    private int size;

    public ItemTable()
    {
        resize(0);
    }

    /**
     * Allocates fresh arrays, so existing entries are discarded; addItem copies them back itself.
     */
    public final void resize(int newSize)
    {
        size = newSize;
        flags = new byte[newSize];
        names = new String[newSize];
        ids = new int[newSize];
    }

    public final int getSize()
    {
        return size;
    }

    public final void setItem(int index, String name, boolean flag, int identifier)
    {
        names[index] = name;
        flags[index] = (byte)(flag ? 1 : 0);
        ids[index] = identifier;
    }

    /**
     * Replaces the first entry whose name matches. Otherwise it grows the arrays by one, copies
     * the old entries and writes at the end, e.g. size 2 plus a new name gives size 3 with it at
     * index 2.
     */
    public final void addItem(String name, boolean flag, int identifier)
    {
        int index = -1;
        for (int i = 0; i < size; ++i)
        {
            if (names[i].equals(name))
            {
                index = i;
                break;
            }
        }

        if (index == -1)
        {
            byte[] tempFlags = flags;
            String[] tempNames = names;
            int[] tempIds = ids;

            resize(size + 1);
            index = size - 1;

            for (int j = 0; j < size - 1; ++j)
            {
                setItem(j, tempNames[j], tempFlags[j] == 1, tempIds[j]);
            }
        }

        setItem(index, name, flag, identifier);
    }

    /**
     * The getters check only the upper bound: an index at or past size gives null, 0 or -1, while
     * a negative index throws.
     */
    public final String getName(int index)
    {
        return (index < size) ? names[index] : null;
    }

    public final int getId(int index)
    {
        return (index < size) ? ids[index] : 0;
    }

    /**
     * Returns the name of the first entry with that id, or null if none matches.
     */
    public final String findNameById(int id)
    {
        for (int i = 0; i < size; ++i)
        {
            if (ids[i] == id)
            {
                return names[i];
            }
        }
        return null;
    }

    public final byte getFlag(int index)
    {
        return (index < size) ? flags[index] : -1;
    }

    public static void requestRoster()
    {
        ConnectionManager.getInstance().getLink().requestRoster(0);
    }

    /**
     * These per-entry helpers need a ConnectionManager to be registered, since they go through
     * getInstance.
     */
    public final void removeItem(int index)
    {
        String name = names[index];
        ConnectionManager.getInstance().getLink().requestRemoveBuddy(name, 0);
    }

    public final boolean hasItem(int index)
    {
        String name = names[index];
        return ConnectionManager.getInstance().getLink().requestCommand(name);
    }

    public final void showItem(int index)
    {
        int id = ids[index];
        ConnectionManager.getInstance().getLink().sendSitOut(id, true, true);
    }

    public static void addBuddy(String value)
    {
        ConnectionManager.getInstance().getLink().requestAddBuddy(value, 0);
    }

}
