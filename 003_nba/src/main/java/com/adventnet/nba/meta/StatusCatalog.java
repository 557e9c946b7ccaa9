/*
 * Holds one shared catalog of statuses, where each integer id has one name and each name leads
 * back to an id. The statusMap TreeMap keeps id-to-name sorted and the HashMap keeps name-to-id.
 * Both maps are null while the catalog is empty, and every accessor checks size() first. load
 * registers the four built-in statuses, and reinit discards what is there before reloading.
 * toString lists entries by ascending id, and toTestLog writes that listing to a file only when
 * the file is still empty.
 */
package com.adventnet.nba.meta;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.TreeMap;

public class StatusCatalog implements Catalog
{
    public static final int OPEN   = 1;
    public static final int CLOSE  = 2;
    public static final int IGNORE = 3;
    public static final int DELETE = 4;

    private static StatusCatalog statusCtlgOne = null ;

    /**
     * The instance is built eagerly at class load; it holds nothing until load or add is called.
     */
    static
    {
        statusCtlgOne = new StatusCatalog();
    }

    private StatusCatalog(){}

    public static StatusCatalog getInstance()
    {
        return statusCtlgOne;
    }

    /**
     * Kept in id order, which getIdList and toString depend on for their ordering.
     */
    private TreeMap statusMap = null;
    private HashMap nameIdMap = null;

    public int size()
    {
        return (statusMap == null) ? 0 : statusMap.size();
    }

    public Integer getId(String name)
    {
        return (size() == 0) ? null : ((Integer) nameIdMap.get(name));
    }

    public String getName(Integer id)
    {
        return ((id == null) || (size() == 0)) ? null : ((String) statusMap.get(id));
    }

    public Integer[] getIdList()
    {
        if (size() == 0)
        {
            return null;
        }
        Object[] keys = statusMap.keySet().toArray();
        Integer[] idList = new Integer[keys.length];
        System.arraycopy(keys,0,idList,0,keys.length);
        return idList;
    }

    public String[] getNameList()
    {
        if (size() == 0)
        {
            return null;
        }
        // Names come from a HashMap, so this array has no fixed order.
        Object[] keys = nameIdMap.keySet().toArray();
        String[] nameList = new String[keys.length];
        System.arraycopy(keys,0,nameList,0,keys.length);
        return nameList;
    }

    public void add(Integer id, String name)
    {
        if ((id == null) || (name == null))
        {
            return;
        }
        // An empty catalog has null maps, so both are created here before the first put.
        if (size() == 0)
        {
            statusMap = new TreeMap();
            nameIdMap = new HashMap();
        } else
        {
            // When an id gets a new name, the old name is unmapped so it stops resolving to that
            // id. A name reused under a second id resolves only to the latest id.
            String prevN = (String) statusMap.get(id);
            if (prevN != null)
            {
                nameIdMap.remove(prevN);
            }
        }
        statusMap.put(id,name);
        nameIdMap.put(name,id);
    }

    public void remove(Integer id)
    {
        if ((size() == 0) || (id == null))
        {
            return;
        }
        String name = (String) statusMap.remove(id);
        if (name != null)
        {
            nameIdMap.remove(name);
        }
        // Once the last status is gone, the maps are nulled so the catalog reads as uninitialized.
        if (size() == 0)
        {
            clear();
        }
    }

    public void clear()
    {
        statusMap = null;
        nameIdMap = null;
    }

    public boolean isInit()
    {
        return (size() != 0);
    }

    public void reinit()
    {
        clear();
        load();
    }

    public void load()
    {
        add(new Integer(OPEN),   "Open");
        add(new Integer(CLOSE),  "Close");
        add(new Integer(IGNORE), "Ignore");
        add(new Integer(DELETE), "Delete");
    }

    public void toTestLog()
    {
        String content = toString();
        if ((content == null) || content.trim().equals(""))
        {
            return;
        }
        try
        {
            File f = new File( (System.getProperty("server.home")) +
                               File.separator + "NBA" + File.separator + "logs" +
                               File.separator + "StatusCatalog_TestLog.xml" );
            // Append mode creates a missing file, and the length test then limits writing to a
            // file that has nothing in it yet.
            FileWriter fwriter = new FileWriter(f,true);
            BufferedWriter bwriter = new BufferedWriter(fwriter);
            try
            {
                if (f.length() == 0)
                {
                    bwriter.write(content);
                    bwriter.flush();
                }
            }
            finally
            {
                bwriter.close();
            }
        }
        catch (Exception ioex)
        {
            // Any exception is only printed, so the method always returns normally.
            ioex.printStackTrace();
        }
    }

    public String toString()
    {
        // Returns null when empty, which is how toTestLog knows to skip writing.
        if (size() == 0)
        {
            return null;
        }
        Integer[] idList = getIdList();
        if ((idList == null) || (idList.length == 0))
        {
            return null;
        }
        StringBuffer content = new StringBuffer();
        content.append("<StatusCatalog>\r\n");
        for (int i=0; i<idList.length; i++)
        {
            content.append("    <Status id=\"" + idList[i] + "\"");
            content.append(" name=\"" + getName(idList[i]) + "\"/>\r\n");
        }
        content.append("</StatusCatalog>");
        return content.toString();
    }

}
