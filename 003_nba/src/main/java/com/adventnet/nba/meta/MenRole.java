package com.adventnet.nba.meta;

/**
 * Meta data for an NBA MenRole
 *
 **/
public class MenRole{

	/**
	 * Id must be positive and the name must not be blank. The catalog's add relies on this check.
	 */
	public static boolean isValid(MenRole role){
		if(role == null) return false;
		if(role.getId() == null || role.getId().intValue() <= 0) return false;
		if(role.getName() == null || role.getName().trim().equals("")) return false;
		return true;
	}

	private Integer id = null;
	private String name = null;
	private String desp = null;

	MenRole(){}

	public Integer getId(){ return id; }
	public void setId(Integer id){ this.id = id; }

	public String getName(){ return name; }
	public void setName(String name){ this.name = name; }

	public String getDesp(){ return desp; }
	public void setDesp(String desp){ this.desp = desp; }

	@Override
	public String toString(){
		StringBuffer content = new StringBuffer();
		content.append("<MenRole");
		content.append(" isValid=\""+MenRole.isValid(this)+"\"");
		content.append(" id=\""+getId()+"\"");
		content.append(" name=\""+getName()+"\"");
		content.append(" desp=\""+getDesp()+"\"");
		content.append("/>");
		return content.toString();
	}
}
