package com.adventnet.nba.meta;

import com.adventnet.nba.engine.Translatelet;
import com.manageengine.ads.fw.common.util.WhitelistedReflectionHandler;

/**
 * Class Format
 * <p>
 * <code>Format</code> is a reference data item in the NBA system. <br>
 * <code>Format</code> represents a data format that the system may need to
 * process. Each format is associated with a <code>Translatelet</code> that
 * translates the data of that format.
 * 
 * @see com.adventnet.nba.engine.Translatelet
 * @see com.adventnet.nba.meta.FormatCatalog
 */
public class Format
{
	/**
	 * Validates the given <code>Format</code> object.
	 * 
	 * @param format
	 * @return
	 *         <ul type=square>
	 *         <li><code>true</code> if the given format object is valid.
	 *         <li><code>false</code> if the given object is not valid.
	 *         </ul>
	 */
	public static boolean isValid(Format format)
	{
		// The id must be positive, the name not blank, and the Translatelet name not empty (it is
		// not trimmed). A Translatelet instance must also exist, so a format whose class failed to
		// load is rejected, and FormatCatalog.add drops it.
		if (format != null && format.getId() != null
				&& format.getId().intValue() > 0 && format.getName() != null
				&& !format.getName().trim().equals("")
				&& format.getTranslateletName() != null
				&& !format.getTranslateletName().equals("")
				&& format.getTranslatelet() instanceof Translatelet)
			return true;
		return false;
	}

	/**
	 * Validates the format Id given.
	 * 
	 * @param id
	 *            Id of the Format
	 * @see com.adventnet.nba.meta.FormatCatalog
	 * @return
	 *         <ul type=square>
	 *         <li><code>true</code> if the format with the specified id is
	 *         valid
	 *         <li><code>false</code> if the format with the specified id is
	 *         not valid
	 *         </ul>
	 */
	public static boolean isValid(Integer id)
	{
		// Validity by id only means the id is present in the catalog.
		return FormatCatalog.getInstance().get(id) != null;
	}

	/**
	 * Validates the name of the format.
	 * 
	 * @param name
	 *            Name of the format
	 * @see com.adventnet.nba.meta.FormatCatalog
	 * @return
	 *         <ul type=square>
	 *         <li><code>true</code> if the format with the specified name is
	 *         valid
	 *         <li><code>false</code> if the format with the specified name is
	 *         not valid
	 *         </ul>
	 */
	public static boolean isValid(String name)
	{
		// Validity by name only means the name is registered in the catalog.
		return FormatCatalog.getInstance().get(name) != null;
	}

	private Integer id = null;
	private String name = null;
	private String desp = null;
	private String trnletname = null;
	private Translatelet trnlet = null;

	/**
	 * Package-private, so formats are built inside this package, as FormatCatalog.selectConf does.
	 */
	Format()
	{
		super();
	}

	/**
	 * Returns the format identifier.
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li><code>Integer</code> id representing a particular format.
	 *         </ul>
	 */
	public Integer getId()
	{
		return id;
	}

	/**
	 * Sets the identifier for the format object
	 * 
	 * @param id
	 *            Id to be associated with the format object.
	 */
	public void setId(Integer id)
	{
		this.id = id;
	}

	/**
	 * Returns the name of the format object.
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li><code>String</code> representing the name of the format object.
	 *         </ul>
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name of the format object.
	 * 
	 * @param name
	 *            name to be associated with the format object.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the description of the format.
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li><code>String</code> representing the description of the
	 *         format object.
	 *         </ul>
	 */
	public String getDesp()
	{
		return desp;
	}

	/**
	 * Sets the description of the format object.
	 * 
	 * @param desp
	 *            Description of the format.
	 */
	public void setDesp(String desp)
	{
		this.desp = desp;
	}

	/**
	 * Returns the name of the <code>Translatelet</code> class that
	 * translates the data of this format.
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li><code>String</code> representing the name of the
	 *         <code>Translatelet</code> which translates the data of this
	 *         format.
	 *         </ul>
	 */
	public String getTranslateletName()
	{
		return trnletname;
	}

	/**
	 * Sets the class name of the <code>Translatelet</code> and creates an
	 * instance of it for this format. Errors while creating the instance are
	 * ignored.
	 * 
	 * @param trnletname
	 *            <code>Translatelet</code> class name that can translate
	 *            the data of this format.
	 */
	public void setTranslateletName(String trnletname)
	{
		// The name is stored first. A null name, or a failed load, leaves any earlier Translatelet
		// in place, so the name and the instance can disagree.
		this.trnletname = trnletname;
		if (getTranslateletName() == null)
			return;
		try
		{
			WhitelistedReflectionHandler dynamicClass = new WhitelistedReflectionHandler();
			// The handler receives the class name together with the Translatelet type name. Any
			// exception from loading, creating or casting is swallowed below.
			dynamicClass.forName(getTranslateletName(), "", "com.adventnet.nba.engine.Translatelet");
			Translatelet trnlet = (Translatelet) dynamicClass.newInstance();
			// The back-reference is set before the instance is stored, so the stored Translatelet
			// always knows its format.
			trnlet.setFormat(this);
			setTranslatelet(trnlet);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns the instance of the <code>Translatelet</code> that translates
	 * the data in the format represented by this <code>Format</code> instance.
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li><code>Translatelet</code> object which can translate the
	 *         data of this format.
	 *         </ul>
	 */
	public Translatelet getTranslatelet()
	{
		return trnlet;
	}

	/**
	 * Private, so the instance only ever comes from setTranslateletName.
	 */
	private void setTranslatelet(Translatelet trnlet)
	{
		this.trnlet = trnlet;
	}

	/**
	 * Returns the string representation for the <code>Format</code> instance.
	 * 
	 * @return
	 *         <ul type=square>
	 *         <li>String representing the format and value.
	 *         </ul>
	 */
	public String toString()
	{
		StringBuffer content = new StringBuffer();
		content.append("<Format ");
		content.append(" isValid=\"" + isValid(this) + "\"");
		content.append(" id=\"" + getId() + "\"");
		content.append(" name=\"" + getName() + "\"");
		content.append(" desp=\"" + getDesp() + "\"");
		content.append(" trnletname=\"" + getTranslateletName() + "\"");
		content.append("/>");
		return content.toString();
	}

}
