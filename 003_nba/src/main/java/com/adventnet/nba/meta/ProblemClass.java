/*
 * Holds one problem class, an id with a name and description, as kept in ProblemClassCatalog.
 * isValid(ProblemClass) checks only the object's fields, a positive id and a non-blank name.
 * isValid(Integer) and isValid(String) ask whether ProblemClassCatalog holds such a class, and
 * Problem.isValid relies on the Integer form.
 */
package com.adventnet.nba.meta;

/**
 * Defines Problem Class.
 *
 */
public class ProblemClass {

	public static boolean isValid(ProblemClass cls){
		return  cls != null &&
					    cls.getId() != null && cls.getId().intValue() > 0 &&
						cls.getName() != null && !cls.getName().trim().equals("");
	}

	public static boolean isValid(Integer id){
		return ProblemClassCatalog.getInstance().get(id) != null;
	}

	public static boolean isValid(String name){
		return ProblemClassCatalog.getInstance().get(name) != null;
	}

	private Integer id = null;
	private String name = null;
	private String desp = null;

	ProblemClass(){

	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesp() {
		return desp;
	}

	public void setDesp(String desp) {
		this.desp = desp;
	}

	/**
	 * Includes the isValid result, so an incomplete class shows up in the output.
	 */
	public String toString(){
	    StringBuffer content = new StringBuffer();
	    content.append("<ProblemClass");  //No I18N
	    content.append(" isValid=\""+isValid(this)+"\"");  //No I18N
	    content.append(" id=\""+getId()+"\"");  //No I18N
	    content.append(" name=\""+getName()+"\"");  //No I18N
		content.append(" desp=\""+getDesp()+"\"");  //No I18N
	    content.append("/>");  //No I18N
	    return content.toString();
	}
}
