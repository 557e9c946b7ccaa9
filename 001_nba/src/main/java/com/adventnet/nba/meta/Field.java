package com.adventnet.nba.meta;

/**
 * class to model the field related information
 * <br>
 * Note: Objects of this type are to be created only through the FieldCatalog instance
 * <br>
 */
public class Field
{
	/* <Methods> */

	/**
	 * validates the given object. returns true if no error. a field object returned by FieldCatalog
	 * will return true, whereas a new object is not guaranteed to return true
	 * 
	 * @param field the object to validate
	 * @return true if object is good and no error reported, false otherwise
	 */
	public static boolean isValid(Field field)
	{
		// A valid field needs a positive id, a name that is not blank, and a type that
		// DataType.isValid accepts.
		if ((field == null) ||
			(field.getId() == null || field.getId().intValue() <= 0) ||
			(field.getName() == null || field.getName().trim().equals("")) ||
			(! DataType.isValid(field.getType())) ||
			(field.getFormatizer() != null && !(field.getFormatizer() instanceof Formatizer)))
		{
			return false;
		}

		return true;
	}
	/**
	 * checks whether the specified id value is for a valid field. Same as checking existence 
	 * of the corresponding in the FieldCatalog. <br>
	 * 
	 * @param id value of the field id to check	
	 * @return true if valid, false otherwise
	 */
	public static boolean isValid(Integer id)
	{
		return (FieldCatalog.getInstance().get(id)  != null);
	}
	/**
	 * checks whether the specified name value is for a valid field. Same as checking existence 
	 * of the corresponding in the FieldCatalog. <br>
	 * 
	 * @param name value of the field name to check	
	 * @return true if valid, false otherwise
	 */
	public static boolean isValid(String name)
	{
		return (FieldCatalog.getInstance().get(name)  != null);
	}
	/* <Members> */
	
	private Integer id = null;
	private String  name = null, alias = null;
	private Integer dtype = null;
	private String  desp = null;
	private String  formatizername = null;
	private Formatizer formatizer = null;

	/* <Constructors> */

	Field()
	{
	}

	/* <Accessors and mutators> */

	public Integer getId()
	{
		return id;
	}
	public void setId(Integer id)
	{
		this.id = id;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getAlias()
	{
		// Falls back to the name when no alias is set, so the result is null only when both are
		// null.
		return ((alias == null) ? name : alias);
	}
	public void setAlias(String alias)
	{
		this.alias = alias;
	}
	public Integer getType()
	{
		return dtype;
	}
	public void setType(Integer dtype)
	{
		this.dtype = dtype;
	}
	public String getDesp()
	{
		return desp;
	}
	public void setDesp(String desp)
	{
		this.desp = desp;
	}
	public String getFormatizerName()
	{
		return formatizername;
	}
	public void setFormatizerName(String formatizername)
	{
		this.formatizername = formatizername;
		// A null name returns early, so any formatizer set before stays in place.
		if (getFormatizerName() == null)
			return;
		try
		{
			// The class is loaded and instantiated as soon as the name is set. A missing class, a
			// failing constructor or a class that is not a Formatizer is reported. The name is
			// still stored and the formatizer is cleared.
			Class        formatizer_name = Class.forName(getFormatizerName());
			Formatizer   formatizer = (Formatizer) formatizer_name.newInstance();
			setFormatizer(formatizer);
		}
		catch (Exception e)
		{
			setFormatizer(null);
			System.err.println("Field: cannot load formatizer \"" + formatizername + "\": " + e);
		}
	}
	public Formatizer getFormatizer()
	{
		return formatizer;
	}
	/**
	 * Private, so the formatizer can only change through setFormatizerName.
	 */
	private void setFormatizer(Formatizer formatizer)
	{
		this.formatizer = formatizer;
	}
	/** 
	 * 	formats the given object into a string according to the formatizer name stored in this field
	 * 
	 * @param value object to format
	 * @return formatted string representing the given object
	 */
	public String toString(Object value)
	{
		// A null value gives null. Without a formatizer the value's own toString() is used.
		if (value == null)
			return (null);
		else if (getFormatizer() == null)
			return value.toString();
		else
			return (getFormatizer().toString(value));
	}

	/* <utility> */
	
	public String toString()
	{
		StringBuffer  content = new StringBuffer();
		
		content.append("<Field ");
		content.append(" isValid=\""+ isValid(this) +"\"");
		content.append(" id=\""+ getId() +"\"");
		content.append(" name=\""+ getName() +"\"");
		content.append(" alias=\""+ getAlias() +"\"");
		// The type is printed by its catalog name, not its numeric id.
		content.append(" type=\""+ DataTypeCatalog.getInstance().getName(getType()) +"\"");
		content.append(" desp=\""+ getDesp() +"\"");
		content.append(" formatizername=\""+ getFormatizerName() +"\"");
		content.append("/>");
		
		return content.toString();
	}
	/* </utility> */
}
