package com.adventnet.nba.meta;

import com.adventnet.nba.engine.DbMaplet;
import com.adventnet.nba.engine.Rationalizelet;
import com.adventnet.nba.engine.ResourceMaplet;
import com.adventnet.nba.engine.Thresholdlet;
import com.adventnet.nba.engine.Transformlet;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Class to model data category related information. <br> <br>Note: Objects of this type are to
 * be created only through the DataCtgyCatalog instance <br>
 */
public class DataCtgy
{
	/* <Methods> */

	/**
	 * validates the specified DataCtgy object to ensure that all identifiable errors are NOT present in the 
	 * specification of the object. This method needs to be succeed before the object can be used meaningfully
	 * within the NBA system. <br>Note: It is assumed that the fields collection does not have to be checked
	 * 
	 * @param dctgy object to validate
	 * @return true if the object is good and no error reported, false otherwise
	 */
	public static boolean isValid(DataCtgy dctgy)
	{
		// Returns false rather than throwing on any missing piece, so callers can check a
		// half-built object. The fields collection is not checked here.
		if (dctgy == null)
			return false;
		// An id must be positive. Zero and negative values are rejected like null.
		if (dctgy.getId() == null || dctgy.getId().intValue() <= 0)
			return false;
		// A name made only of whitespace counts as empty.
		if (dctgy.getName() == null || dctgy.getName().trim().equals(""))
			return false;
		// streamTO, process mode and insert mode are required. desp, maxsize, maxspan and
		// maxpending may stay null.
		if (dctgy.getStreamTO() == null)
			return false;
		if (dctgy.getProcessMode() == null || dctgy.getInsertMode() == null)
			return false;
		// Each plugin class name is optional and is only checked when set. A check loads the class
		// and builds an instance with the no-argument constructor, so validation runs that
		// constructor. A missing class, a missing or inaccessible constructor, or a constructor
		// that throws all make the category invalid.
		if (dctgy.getTransformletName() != null)
		{
			try
			{
				Class       trmlet_class = Class.forName(dctgy.getTransformletName());
				Object      obj = trmlet_class.newInstance();
				if (obj instanceof Transformlet == false)
					return false;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		if (dctgy.getThresholdletName() != null)
		{
			try
			{
				Class       thrldlet_class = Class.forName(dctgy.getThresholdletName());
				Object      obj = thrldlet_class.newInstance();
				if (obj instanceof Thresholdlet == false)
					return false;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		if (dctgy.getRsrcMapletName() != null)
		{
			try
			{
				Class       rmaplet_class = Class.forName(dctgy.getRsrcMapletName());
				Object      obj = rmaplet_class.newInstance();
				if (obj instanceof ResourceMaplet == false)
					return false;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		if (dctgy.getDbMapletName() != null)
		{
			try
			{
				Class       dbmaplet_class = Class.forName(dctgy.getDbMapletName());
				Object      obj = dbmaplet_class.newInstance();
				if (obj instanceof DbMaplet == false)
					return false;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		// The named class must implement java.util.Comparator.
		if (dctgy.getComparatorName() != null)
		{
			try
			{
				Class       compar_class = Class.forName(dctgy.getComparatorName());
				Object      obj = compar_class.newInstance();
				if (obj instanceof Comparator == false)
					return false;
			}
			catch (Exception ex)
			{
				return false;
			}
		}
		if (dctgy.getRationalizeletName() != null)
		{
			try
			{
				Class       rtzlet_class = Class.forName(dctgy.getRationalizeletName());
				Object      obj = rtzlet_class.newInstance();
				if (obj instanceof Rationalizelet == false)
					return false;
			}
			catch (Exception ex)
			{
				return false;
			}
		}

		return true;
	}
	/**
	 * checks whether the specified id value is for a valid data category. Same as checking existence 
	 * of the corresponding in the DataCtgyCatalog. <br>
	 * 
	 * @param id value of the data category id to check	
	 * @return true if valid, false otherwise
	 */
	public static boolean isValid(Integer id)
	{
		// Only tests whether the catalog holds an entry for this id. The entry's own content is
		// not validated.
		return (DataCtgyCatalog.getInstance().get(id)  != null);
	}
	/**
	 * checks whether the specified name value is for a valid data category. Same as checking existence 
	 * of the corresponding in the DataCtgyCatalog. <br>
	 * 
	 * @param name value of the data category name to check	
	 * @return true if valid, false otherwise
	 */
	public static boolean isValid(String name)
	{
		return (DataCtgyCatalog.getInstance().get(name)  != null);
	}
	
	/* <Members> */
	
	private Integer id = null;
	private String  name = null, desp = null;
	private Long    streamto = null;
	private Integer pmode = null, imode = null;
	private Integer maxsize = null;
	private Long    maxspan = null;
	private Integer maxpending = null;
	private String  trmletname = null, thrldletname = null, rmapletname = null, dbmapletname = null, comparname = null, rtzletname = null;
	private ParameterSet paramset = null;
	private ArrayList fieldset = null;
	
	/* <Constructors> */

	DataCtgy()
	{
	}

	/* <Accessors and mutators> */

	/**
	 * returns the number of parameter instances
	 */
	public int parameters()
	{
		// A null parameter set counts as zero parameters.
		return (paramset == null) ? 0 : paramset.size();
	}
	/**
	 * returns the number of field ids
	 */
	public int fields()
	{
		return (fieldset == null) ? 0 : fieldset.size();
	}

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
	public String getDesp()
	{
		return desp;
	}
	public void setDesp(String desp)
	{
		this.desp = desp;
	}
	public Long getStreamTO()
	{
		return streamto;
	}
	public void setStreamTO(Long streamto)
	{
		this.streamto = streamto;
	}
	public Integer getProcessMode()
	{
		return pmode;
	}
	public void setProcessMode(Integer pmode)
	{
		this.pmode = pmode;
	}
	public Integer getInsertMode()
	{
		return imode;
	}
	public void setInsertMode(Integer imode)
	{
		this.imode = imode;
	}
	public Integer getMaxSize()
	{
		return maxsize;
	}
	public void setMaxSize(Integer maxsize)
	{
		this.maxsize = maxsize;
	}
	public Long getMaxSpan()
	{
		return maxspan;
	}
	public void setMaxSpan(Long maxspan)
	{
		this.maxspan = maxspan;
	}
	public Integer getMaxPending()
	{
		return maxpending;
	}
	public void setMaxPending(Integer maxpending)
	{
		this.maxpending = maxpending;
	}
	public String getTransformletName()
	{
		return trmletname;
	}
	public void setTransformletName(String trmletname)
	{
		this.trmletname = trmletname;
	}
	public String getThresholdletName()
	{
		return thrldletname;
	}
	public void setThresholdletName(String thrldletname)
	{
		this.thrldletname = thrldletname;
	}
	public String getRsrcMapletName()
	{
		return rmapletname;
	}
	public void setRsrcMapletName(String rmapletname)
	{
		this.rmapletname = rmapletname;
	}
	public String getDbMapletName()
	{
		return dbmapletname;
	}
	public void setDbMapletName(String dbmapletname)
	{
		this.dbmapletname = dbmapletname;
	}
	public String getComparatorName()
	{
		return comparname;
	}
	public void setComparatorName(String comparname)
	{
		this.comparname = comparname;
	}
	public String getRationalizeletName()
	{
		return rtzletname;
	}
	public void setRationalizeletName(String rtzletname)
	{
		this.rtzletname = rtzletname;
	}
	public ParameterSet getParameterSet()
	{
		return paramset;
	}
	public void setParameterSet(ParameterSet paramset)
	{
		this.paramset = paramset;
	}
	/** 
 	 * returns all the fields as a list of field ids 
	 * 
	 * @return id of all the related fields
	 */
	public Integer[]  getFieldList()
	{
		// Returns null rather than an empty array when no fields are associated.
		if (fields() == 0)
			return null;
			
		// Copies into a new array, so changing the returned array leaves the field list untouched.
		// The copy from Object[] into Integer[] holds because add() only ever stores Integer ids.
		Object []  values = fieldset.toArray();
		Integer    fidlist[] = new Integer[values.length];
		
		System.arraycopy(values, 0, fidlist, 0, values.length);
		
		return fidlist;
	}
	/**
	 * associates the specified field with this data category
	 */	
	public void add(Integer field)
	{		
		// Ids unknown to the FieldCatalog are silently ignored.
		if (! Field.isValid(field))
			return;
			
		// The list is created on the first add. Adding an id that is already present does nothing,
		// so each field id appears at most once.
		if (fields() == 0)
			fieldset = new ArrayList();
		else if (fieldset.contains(field))
			return;

		fieldset.add(field);
	}
	/**
	 * de-associates the specified field from this data category
	 */	
	public void remove(Integer field)
	{
		if (fields() == 0)
			return;
			
		fieldset.remove(field);
		
		// The list goes back to null once it is empty, matching the state before any add.
		if (fields() == 0)
			fieldset = null;
	}
	/* <utilities> */
	
	public String toString()
	{
		StringBuffer  content = new StringBuffer();
		
		content.append("<DataCtgy ");
		// Calls isValid(this), so every toString() loads and instantiates the configured plugin
		// classes.
		content.append(" isValid=\""+ isValid(this) +"\"");
		content.append(" id=\""+ getId() +"\"");
		content.append(" name=\""+ getName() +"\"");
		content.append(" desp=\""+ getDesp() +"\"");
		content.append(" streamto=\""+ getStreamTO() +"\"");
		content.append(" maxsize=\""+ getMaxSize() +"\"");
		content.append(" maxspan=\""+ getMaxSpan() +"\"");
		content.append(" maxpending=\""+ getMaxPending() +"\"");
		if (getProcessMode() != null)
		{
			// Process mode 1 prints as MUSTPROCESS and -1 as MUSTNOTPROCESS. Any other value
			// prints as NEUTRAL.
			if (getProcessMode().intValue() == 1)
				content.append(" processmode=\"MUSTPROCESS\"");
			else if (getProcessMode().intValue() == -1)
				content.append(" processmode=\"MUSTNOTPROCESS\"");
			else 
				content.append(" processmode=\"NEUTRAL\"");
		}
		if (getInsertMode() != null)
		{
			// Insert mode uses 2 and -2 rather than 1 and -1. Any other value prints as NEUTRAL.
			if (getInsertMode().intValue() == 2)
				content.append(" insertmode=\"MUSTINSERT\"");
			else if (getInsertMode().intValue() == -2)
				content.append(" insertmode=\"MUSTNOTINSERT\"");
			else 
				content.append(" insertmode=\"NEUTRAL\"");
		}
		content.append(" trmletname=\""+ getTransformletName() +"\"");
		content.append(" thrldletname=\""+ getThresholdletName() +"\"");
		content.append(" rmapletname=\""+ getRsrcMapletName() +"\"");
		content.append(" dbmapletname=\""+ getDbMapletName() +"\"");
		content.append(" comparname=\""+ getComparatorName() +"\"");
		content.append(" rtzletname=\""+ getRationalizeletName() +"\"");
		content.append(">");
		if (paramset != null)
		{
			content.append("    "+ paramset.toString() +"\r\n");
		}
		Integer fidlist[] = getFieldList();
		if (fidlist != null)
		{
		    content.append("<FieldSet>");
			for (int i = 0; i < fidlist.length; i++)
			{
				content.append("    <DataCtgyField field=\""+ FieldCatalog.getInstance().getName(fidlist[i]) +"\""+
							   "/>"+
							   "\r\n");
			}
			content.append("</FieldSet>\r\n");
		}
		content.append("</DataCtgy>");
		
		return content.toString();
	}

	/* </utilities> */
}
