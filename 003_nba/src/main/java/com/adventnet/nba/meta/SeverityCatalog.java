/*
 * Holds one shared catalog of severity levels as a two-way mapping between integer ids and names.
 * A TreeMap goes from id to name and a HashMap from name to id. Both maps stay null until the
 * first add and go back to null whenever the catalog empties. Because of this, size() == 0 marks
 * the uninitialized state, and every reader checks it before touching the maps. load adds the four
 * built-in levels, reinit clears and reloads them, and toTestLog writes the id-ordered XML from
 * toString to a file.
 */
package com.adventnet.nba.meta;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.TreeMap;

public class SeverityCatalog implements Catalog
{
    public static final int INFO     = 1;
    public static final int WARNING  = 2;
    public static final int MAJOR    = 3;
    public static final int CRITICAL = 4;

    private static SeverityCatalog sevCtlgOne = null ;

    /**
     * The instance is created when the class loads, so getInstance never returns null; its maps
     * stay empty until load or add runs.
     */
    static
    {
        sevCtlgOne = new SeverityCatalog();
    }

    private SeverityCatalog(){}

    public static SeverityCatalog getInstance()
    {
        return sevCtlgOne;
    }

    /**
     * Sorted by id, so getIdList and toString list severities in ascending id order.
     */
    private TreeMap severityMap = null;
    private HashMap nameIdMap = null;

    public int size()
    {
        return (severityMap == null) ? 0 : severityMap.size();
    }

    public Integer getId(String name)
    {
        return (size() == 0) ? null : ((Integer) nameIdMap.get(name));
    }

    public String getName(Integer id)
    {
        return ((id == null) || (size() == 0)) ? null : ((String) severityMap.get(id));
    }

    public Integer[] getIdList()
    {
        if (size() == 0)
        {
            return null;
        }
        Object[] keys = severityMap.keySet().toArray();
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
        // Names come from a HashMap, so their order is not defined.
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
        // Both maps are created lazily together on the first add.
        if (size() == 0)
        {
            severityMap = new TreeMap();
            nameIdMap = new HashMap();
        } else
        {
            // Renaming an id drops the old name from the reverse map: after add(2,"Warning") then
            // add(2,"Warn"), getId("Warning") gives null. Reusing a name under a new id leaves the
            // old id holding the name, but the name then resolves to the new id.
            String prevN = (String) severityMap.get(id);
            if (prevN != null)
            {
                nameIdMap.remove(prevN);
            }
        }
        severityMap.put(id,name);
        nameIdMap.put(name,id);
    }

    public void remove(Integer id)
    {
        if ((size() == 0) || (id == null))
        {
            return;
        }
        String name = (String) severityMap.remove(id);
        if (name != null)
        {
            nameIdMap.remove(name);
        }
        // Removing the last entry resets both maps to null, which restores the uninitialized
        // state.
        if (size() == 0)
        {
            clear();
        }
    }

    public void clear()
    {
        severityMap = null;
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
        add(new Integer(INFO),     "Info");
        add(new Integer(WARNING),  "Warning");
        add(new Integer(MAJOR),    "Major");
        add(new Integer(CRITICAL), "Critical");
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
                               File.separator + "SeverityCatalog_TestLog.xml" );
            // The file is opened in append mode, which creates it if absent, so the length check
            // writes the listing only into a new or empty file.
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
            // Failures are printed and not rethrown, so callers never see an I/O error.
            ioex.printStackTrace();
        }
    }

    public String toString()
    {
        // An empty catalog gives null rather than an empty string, and toTestLog skips writing in
        // that case.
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
        content.append("<SeverityCatalog>\r\n");
        for (int i=0; i<idList.length; i++)
        {
            content.append("    <Severity id=\"" + idList[i] + "\"");
            content.append(" name=\"" + getName(idList[i]) + "\"/>\r\n");
        }
        content.append("</SeverityCatalog>");
        return content.toString();
    }

}
