package com.adventnet.nba.meta;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Catalog of Severity of an Alarm
 *
 * @see Catalog#toString()
 */
public class SeverityCatalog implements Catalog {

    /**
     * Single shared instance, built once when the class loads; it starts empty until load() or
     * add() is called.
     */
    private static SeverityCatalog sevCtlgOne = null;
    public static final int INFO = 1;
    public static final int WARNING = 2;
    public static final int MAJOR = 3;
    public static final int CRITICAL = 4;

    private TreeMap severityMap = null;
    private HashMap nameIdMap = null;

    private SeverityCatalog() {
    }

    static {
        sevCtlgOne = new SeverityCatalog();
    }

    public static SeverityCatalog getInstance() {
        return sevCtlgOne;
    }

    /**
     * Returns the size of this Catalog being referred
     * @return  int size of this Catalog
     */
    public int size() {
        return (severityMap == null) ? 0 : severityMap.size();
    }

    /**
     * Returns the ID of the severity having the given name.
     *
     * @param name The name of the severity.
     * @return the ID of the severity as an Integer.
     */
    public Integer getId(final String name) {
        return (size() == 0) ? null : (Integer) nameIdMap.get(name);
    }

    /**
     * Returns the name of the severity which has given ID.
     *
     * @param id The ID of the severity.
     * @return the name of the severity as a String.
     */
    public String getName(final Integer id) {
        return (id == null || size() == 0) ? null : (String) severityMap.get(id);
    }

    /**
     * Returns an array of all the IDs in this catalog.
     *
     * @return the array of IDs as Integer array
     */
    public Integer[] getIdList() {
        final int listsize = size();
        if (listsize == 0) {
            return null;
        }
        // TreeMap keys come out in ascending order, so the IDs are always sorted, e.g. {1, 2, 3,
        // 4}.
        final Object[] keyarray = severityMap.keySet().toArray();
        final Integer[] idList = new Integer[keyarray.length];
        System.arraycopy(keyarray, 0, idList, 0, keyarray.length);
        return idList;
    }

    /**
     * Returns an array of all the severities added to this catalog.
     *
     * @return the array of severity names as String array.
     */
    public String[] getNameList() {
        final int listsize = size();
        if (listsize == 0) {
            return null;
        }
        // HashMap keys have no defined order, so names need not follow ID order.
        final Object[] keyarray = nameIdMap.keySet().toArray();

        final String[] nameList = new String[keyarray.length];
        System.arraycopy(keyarray, 0, nameList, 0, keyarray.length);

        return nameList;
    }

    /**
     * Adds the given ID and name of the severity to this catalog.
     * If the ID already exists, it is overwritten by the new
     * name given in the parameter.
     *
     * @param id The ID of the severity.
     * @param name The name of the severity.
     */
    public void add(final Integer id, final String name) {
        if (id == null || name == null) {
            return;
        }
        // Both maps are created together on the first add and set back to null together, so a size
        // of zero also means nameIdMap is null.
        if (size() == 0) {
            severityMap = new TreeMap();
            nameIdMap = new HashMap();
        } else {
            // Re-adding an ID drops its old name from the reverse map first; otherwise getId would
            // still resolve the replaced name.
            final String prevN = (String) severityMap.get(id);
            if (prevN != null) {
                nameIdMap.remove(prevN);
            }
        }
        severityMap.put(id, name);
        nameIdMap.put(name, id);
    }

    /**
     * Removes a severity name from this catalog.
     *
     * @param id The ID of the severity.
     */
    public void remove(final Integer id) {
        if (size() == 0 || id == null) {
            return;
        }
        final String name = (String) severityMap.remove(id);
        if (name != null) {
            nameIdMap.remove(name);
        }
        // Removing the last entry nulls both maps, so isInit() returns false again, as it does
        // before the first load.
        if (size() == 0) {
            clear();
        }
    }

    /**
     * reset the catalog information of this catalog.
     */
    public void clear() {
        severityMap = null;
        nameIdMap = null;
    }

    /**
     * check the catalog is initialized or not.
     */
    public boolean isInit() {
        return (size() != 0);
    }

    /**
     * reload the catalog information of this catalog.
     */
    public void reinit() {
        // Clearing first drops any entries added beyond the four that load() restores.
        clear();
        load();
    }

    /**
     * load the catalog information to this catalog.
     */
    public void load() {
        // These literals match INFO, WARNING, MAJOR and CRITICAL. Calling load() again only
        // overwrites the same four entries.
        add(new Integer(1), "Info");
        add(new Integer(2), "Warning");
        add(new Integer(3), "Major");
        add(new Integer(4), "Critical");
    }

    /**
     * Writes the catalog XML to the test log file, only if that file is still empty.
     */
    public void toTestLog() {
        final String content = toString();
        if (content == null || content.trim().equals("")) {
            return;
        }
        try {
            final File f = new File(System.getProperty("server.home") + File.separator + "NBA" + File.separator
                    + "logs" + File.separator + "SeverityCatalog" + "_TestLog.xml");
            // Append mode never truncates, so an existing log keeps its content. The file is
            // created if it is missing.
            final FileWriter fwriter = new FileWriter(f, true);
            final BufferedWriter bwriter = new BufferedWriter(fwriter);
            try {
                // Content is written only while the file is empty, so repeated calls leave the first
                // dump in place.
                if (f.length() == 0) {
                    bwriter.write(content);
                    bwriter.flush();
                }
            } finally {
                bwriter.close();
            }
        } catch (Exception ioex) {
            // Write failures are printed and not rethrown to the caller.
            ioex.printStackTrace();
        }
    }

    /**
     * Returns null, not an empty document, when the catalog has no entries.
     */
    public String toString() {
        if (size() == 0) return null;

        Integer[] idList = getIdList();
        if (idList == null || idList.length == 0) return null;

        StringBuffer content = new StringBuffer();

        content.append("<SeverityCatalog>\r\n");

        for (int i = 0; i < idList.length; i++) {
            // Each entry becomes one CRLF-terminated line, e.g. <Severity id="1" name="Info"/>.
            content.append("    <Severity id=\"" + idList[i] + "\"");
            content.append(" name=\"" + getName(idList[i]) + "\"" + "/>" + "\r\n");
        }
        content.append("</SeverityCatalog>");
        return content.toString();
    }
}
