package com.adventnet.nba.meta;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Catalog of Status of an Alarm
 *
 * @see Catalog#toString()
 */
public class StatusCatalog implements Catalog {

    private static StatusCatalog statusCtlgOne = null;

    public static final int OPEN = 1;
    public static final int CLOSE = 2;
    public static final int IGNORE = 3;
    public static final int DELETE = 4;

    private TreeMap statusMap = null;
    private HashMap nameIdMap = null;

    private StatusCatalog() {
    }

    static {
        // Single shared instance, built once when the class loads; it starts empty until load() or
        // add() is called.
        statusCtlgOne = new StatusCatalog();
    }

    public static StatusCatalog getInstance() {
        return statusCtlgOne;
    }

    /**
     * Returns the size of this Catalog being referred
     * @return  int size of this Catalog
     */
    public int size() {
        return (statusMap == null) ? 0 : statusMap.size();
    }

    /**
     * Returns the ID of the Status having the given name.
     *
     * @param name The name of the Status.
     * @return the ID of the Status as an Integer.
     */
    public Integer getId(final String name) {
        return (size() == 0) ? null : (Integer) nameIdMap.get(name);
    }

    /**
     * Returns the name of the Status which has given ID.
     *
     * @param id The ID of the Status.
     * @return the name of the Status as a String.
     */
    public String getName(final Integer id) {
        return (id == null || size() == 0) ? null : (String) statusMap.get(id);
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
        final Object[] keyarray = statusMap.keySet().toArray();

        final Integer[] idList = new Integer[keyarray.length];
        System.arraycopy(keyarray, 0, idList, 0, keyarray.length);

        return idList;
    }

    /**
     * Returns an array of all the Status names added to this catalog.
     *
     * @return the array of Status names as String array.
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
     * Adds the given ID and name of the Status to this catalog.
     * If the ID already exists, it is overwritten by the new
     * name given in the parameter.
     *
     * @param id The ID of the Status.
     * @param name The name of the Status.
     */
    public void add(final Integer id, final String name) {
        if (id == null || name == null) {
            return;
        }
        // Both maps are created together on the first add and set back to null together, so a size
        // of zero also means nameIdMap is null.
        if (size() == 0) {
            statusMap = new TreeMap();
            nameIdMap = new HashMap();
        } else {
            // Re-adding an ID drops its old name from the reverse map first; otherwise getId would
            // still resolve the replaced name.
            final String prevN = (String) statusMap.get(id);
            if (prevN != null) {
                nameIdMap.remove(prevN);
            }
        }
        statusMap.put(id, name);
        nameIdMap.put(name, id);
    }

    /**
     * Removes a Status name from this catalog.
     *
     * @param id The ID of the Status.
     */
    public void remove(final Integer id) {
        if (size() == 0 || id == null) {
            return;
        }
        final String name = (String) statusMap.remove(id);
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
        statusMap = null;
        nameIdMap = null;
    }

    /**
     * check the catalog is initialized or not.
     */
    public boolean isInit() {
        return (size() != 0);
    }

    /**
     * reload the catalog information to this catalog.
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
        // Calling load() again only overwrites the same four entries.
        add(new Integer(OPEN), "Open");
        add(new Integer(CLOSE), "Close");
        add(new Integer(IGNORE), "Ignore");
        add(new Integer(DELETE), "Delete");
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
                    + "logs" + File.separator + "StatusCatalog" + "_TestLog.xml");
            // Append mode never truncates, so an existing log keeps its content. The file is
            // created if it is missing.
            final FileWriter fwriter = new FileWriter(f, true);
            final BufferedWriter bwriter = new BufferedWriter(fwriter);
            // Content is written only while the file is empty, so repeated calls leave the first
            // dump in place.
            if (f.length() == 0) {
                bwriter.write(content);
                bwriter.flush();
            }
            bwriter.close();
        } catch (Exception ioex) {
            // Write failures are printed and not rethrown to the caller.
            ioex.printStackTrace();
        }
    }

    /**
     * Returns null, not an empty document, when the catalog has no entries.
     */
    public String toString() {
        if (size() == 0) {
            return null;
        }

        final Integer[] idList = getIdList();
        if (idList == null || idList.length == 0) {
            return null;
        }

        final StringBuffer content = new StringBuffer();

        content.append("<StatusCatalog>\r\n");

        for (int i = 0; i < idList.length; i++) {
            // Each entry becomes one CRLF-terminated line, e.g. <Status id="1" name="Open"/>.
            content.append("    <Status id=\"" + idList[i] + "\"");
            content.append(" name=\"" + getName(idList[i]) + "\"" + "/>" + "\r\n");
        }
        content.append("</StatusCatalog>");

        return content.toString();
    }
}
