/*
 * Maps each port 0 to 65535 to a uid in a flat int array, with NULL (-1) marking an empty slot; an
 * index outside that range throws ArrayIndexOutOfBoundsException.
 */
package com.bravidor.mini.vpn.proxy.identify;

public class NetstatTable{
    public static final int NULL = -1;

    private static final int MAX_PORTS = 65536;

    private int[] netstatTable;

    public NetstatTable()
    {
        initializeEmptyTable();
    }

    private void initializeEmptyTable()
    {
        netstatTable = new int[MAX_PORTS];
        for (int i = 0; i < netstatTable.length; i++)
        {
            netstatTable[i] = NULL;
        }
    }

    /**
     * Replaces the whole array with a fresh one filled with NULL.
     */
    public void clear()
    {
        initializeEmptyTable();
    }

    public boolean containsKey( final int index )
    {
        return
        	netstatTable[index] != NULL;
    }

    public int get( final int index )
    {
        return netstatTable[index];
    }

    public void put(final int port, final int uid)
    {
        netstatTable[port] = uid;
    }

    public void remove( final int index )
    {
        netstatTable[index] = NULL;
    }
}
