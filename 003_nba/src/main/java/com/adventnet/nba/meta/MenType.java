package com.adventnet.nba.meta;

/**
 * Meta data for an NBA MenType
 *
 **/
public class MenType{

	/**
	 * Id must be positive and the name must not be blank. The catalog's add relies on this check.
	 */
	public static boolean isValid(MenType type){
		if(type == null) return false;
		if(type.getId() == null || type.getId().intValue() <= 0) return false;
		if(type.getName() == null || type.getName().trim().equals("")) return false;
		return true;
	}

	private Integer id = null;
	private String name = null;
	private String desp = null;

	MenType(){}

	public Integer getId(){ return id; }
	public void setId(Integer id){ this.id = id; }

	public String getName(){ return name; }
	public void setName(String name){ this.name = name; }

	public String getDesp(){ return desp; }
	public void setDesp(String desp){ this.desp = desp; }

	@Override
	public String toString(){
		StringBuffer content = new StringBuffer();
		content.append("<MenType");
		content.append(" isValid=\""+MenType.isValid(this)+"\"");
		content.append(" id=\""+getId()+"\"");
		content.append(" name=\""+getName()+"\"");
		content.append(" desp=\""+getDesp()+"\"");
		content.append("/>");
		return content.toString();
	}
}
