package com.adventnet.nba.meta;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * 
 * Class FormatCatalog
 * 
 * <p>
 * <code>FormatCatalog</code> is used as a container for all the Format that
 * the NBA engine supports.
 * 
 * 
 * @see com.adventnet.nba.meta.Catalog
 * @see com.adventnet.nba.meta.Format
 * @see com.adventnet.nba.engine.NbaPersistenceRemote
 */
public class FormatCatalog implements Catalog
{

	/**
	 * Eager singleton built in the static initializer. The private constructor stops other
	 * instances.
	 */
	private static FormatCatalog formatCatalogOne = null;

	static
	{
		formatCatalogOne = new FormatCatalog();
	}

	private FormatCatalog()
	{
		super();
	}

	/**
	 * Returns the instance of this <code>FormatCatalog</code>.
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li><code>FormatCatalog</code> returns the instance of the
	 *         FormatCatalog
	 *         </ul>
	 */
	public static FormatCatalog getInstance()
	{
		return formatCatalogOne;
	}

	/**
	 * Both maps are null while the catalog is empty. They are created on the first add and dropped
	 * on the last remove or on clear.
	 */
	private TreeMap formatMap = null;
	private HashMap nameIdMap = null;

	/**
	 * Returns the number of format objects in the <code>FormatCatalog</code>.
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li><code>int</code> value of the number of format instances
	 *         in the catalog.
	 *         </ul>
	 */
	public int size()
	{
		return formatMap == null ? 0 : formatMap.size();
	}
	
	/**
	 * 
	 * @return Returns the <code>Format</code> identifier associated with the name that is mapped to that id.
	 */
	public Integer getId(String name)
	{
		// Checking size guards against the null maps of an empty catalog.
		return size() == 0 ? null : (Integer) nameIdMap.get(name);
	}
	
	/**
	 * Returns the name associated with the identifier that is mapped to that name.
	 * @param id Id for the corresponding name.
	 * @return
	 *       <ul type=square>
	 *       <li><code>String</code> representing the name associated with the
	 *       id of the format.
	 *       </ul>
	 */
	public String getName(Integer id)
	{
		Format f = get(id);
		return f == null ? null : f.getName();
	}
	
	/**
	 * 
	 * @return Returns an array of all the identifiers for the <code>Format</code>s
	 * available with this catalog.
	 */
	public Integer[] getIdList()
	{
		if (size() == 0)
			return null;
		// TreeMap order, so ids come out ascending.
		Object[] keys = formatMap.keySet().toArray();
		Integer[] idlist = new Integer[keys.length];
		System.arraycopy(keys, 0, idlist, 0, keys.length);
		return idlist;
	}
	
	/**
	 * 
	 * @return Returns an array of all the names of the <code>Format</code>s
	 * available with this catalog.
	 */
	public String[] getNameList()
	{
		if (size() == 0)
			return null;
		// HashMap order, so the order of names is not defined.
		Object[] keys = nameIdMap.keySet().toArray();
		String[] namelist = new String[keys.length];
		System.arraycopy(keys, 0, namelist, 0, keys.length);
		return namelist;
	}

	public Format[] getList()
	{
		if (size() == 0)
			return null;
		Object[] values = formatMap.values().toArray();
		Format[] formatlist = new Format[values.length];
		System.arraycopy(values, 0, formatlist, 0, values.length);
		return formatlist;
	}

	/**
	 * Returns the <code>Format</code> instance for a particular <code>Format</code>
	 * identifier.
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li><code>Format</code> returns the <code>Format</code>
	 *         instance for the format identifier.
	 *         <li><code>null</code> if the passed formatId is invalid.
	 *         </ul>
	 */
	public Format get(Integer id)
	{
		return id == null || size() == 0 ? null : (Format) formatMap.get(id);
	}

	public Format get(String name)
	{
		try
		{
			// An unknown name maps to a null id. TreeMap.get(null) then throws
			// NullPointerException under natural ordering, and the catch turns that into null.
			return size() == 0 ? null : (Format) formatMap.get(nameIdMap.get(name));
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public void add(Format format)
	{
		// Invalid formats are ignored silently, with no error.
		if (!Format.isValid(format))
			return;
		if (size() == 0)
		{
			formatMap = new TreeMap();
			nameIdMap = new HashMap();
		}
		else
		{
			// Re-adding an id removes the old name's mapping, so after a rename the old name no
			// longer resolves.
			Format prevF = (Format) formatMap.get(format.getId());
			if (prevF != null)
				nameIdMap.remove(prevF.getName());
		}
		formatMap.put(format.getId(), format);
		nameIdMap.put(format.getName(), format.getId());
	}

	/**
	 * removes the format type based on the format identifier
	 * 
	 * @param id
	 *            format identifier.
	 */
	public void remove(Integer id)
	{
		if (size() == 0)
			return;
		Format prevF = (Format) formatMap.remove(id);
		if (prevF != null)
			nameIdMap.remove(prevF.getName());
		// Removing the last format resets the maps to null, so isInit becomes false.
		if (size() == 0)
			clear();
	}

	/**
	 * Clears the catalog.
	 * 
	 * @see com.adventnet.nba.meta.Catalog
	 */
	public void clear()
	{
		formatMap = null;
		nameIdMap = null;
	}

	/**
	 * Returns the status of <code>FormatCatalog</code>.
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li><code>true</code> is the format Catalog is non empty and
	 *         has data.
	 *         <li><code>false</code> is the format Catalog is in empty state.
	 *         </ul>
	 */
	public boolean isInit()
	{
		return size() == 0 ? false : true;
	}

	/**
	 * Cleans up the existing format data and bootstraps itself with the latest
	 * configuration from the persistent store.
	 * 
	 * @see com.adventnet.nba.meta.Catalog
	 */
	public void reinit()
	{
		// Clears before loading, so if the query fails the catalog is left empty.
		clear();
		selectConf(-1);
	}

	public void selectConf(int key)
	{
		com.adventnet.ds.query.SelectQuery sqry = null;
		sqry = new com.adventnet.ds.query.SelectQueryImpl(new com.adventnet.ds.query.Table("Format"));
		sqry.addSelectColumn(new com.adventnet.ds.query.Column(null, "*"));
		// A key of -1 loads every row; any other key loads only the row with that ID. A single-key
		// load does not clear first; it adds or replaces.
		if (key != -1)
			sqry.setCriteria(new com.adventnet.ds.query.Criteria(new com.adventnet.ds.query.Column("Format", "ID"), new Integer(key), 0));
		try
		{
			com.adventnet.persistence.DataObject sqrydo = null;
			sqrydo = com.adventnet.nba.engine.NbaPersistenceRemote.getPersistence().get(sqry);
			java.util.Iterator i = sqrydo.getRows("Format");
			int cnt = 0;

			cnt = 0;
			while (i.hasNext())
			{
				Format format = new Format();
				com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) i.next();
				if (row != null)
				{
					Integer id = (Integer) row.get("ID");
					String name = (String) row.get("NAME");
					String desp = (String) row.get("DESP");
					String trnletname = (String) row.get("TRANSLATELET_NAME");
					// Rows with a null ID are skipped. Incomplete rows still pass through add,
					// which drops them if invalid.
					if (id != null)
					{
						format.setId(id);
						format.setName(name);
						format.setDesp(desp);
						format.setTranslateletName(trnletname);
						getInstance().add(format);
					}
				}
				cnt++;
			}
		}
		catch (Exception ex)
		{
			// Formats loaded before the failure stay in the catalog.
			ex.printStackTrace();
		}
	}

	/**
	 * 
	 * Writes the string representation of <code>FormatCatalog</code> to
	 * <code>System.getProperty("server.home")</code>
	 * <code>/NBA/logs/FormatCatalog_TestLog.xml</code>, only if that file
	 * is empty.
	 * 
	 */
	public void toTestLog()
	{
		String content = toString();
		if (content == null || content.trim().equals(""))
			return;
		try
		{
			File f = new File(System.getProperty("server.home") + File.separator + "NBA" + File.separator + "logs" + File.separator + "FormatCatalog_TestLog.xml");
			// Append mode does not truncate the file, so the length check sees the old content.
			// The catalog is written only into an empty or new file.
			FileWriter fwriter = new FileWriter(f, true);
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
			ioex.printStackTrace();
		}
	}

	/**
	 * 
	 * Returns the string representation of <code>FormatCatalog</code>.
	 * 
	 */
	public String toString()
	{
		if (size() == 0)
			return null;
		// Reads the singleton, which is always this instance.
		Format[] formatlist = FormatCatalog.getInstance().getList();
		if (formatlist == null || formatlist.length == 0)
			return null;
		StringBuffer content = new StringBuffer();
		content.append("<FormatCatalog>" + "\r\n");
		for (int i = 0; i < formatlist.length; i++)
			content.append("   " + formatlist[i].toString() + "\r\n");
		content.append("</FormatCatalog>");
		return content.toString();
	}

}
