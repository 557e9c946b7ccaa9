/*
 * Holds one problem definition: id, name, class id, base-problem name, severity id, state and
 * description, plus validation and an XML-style toString. isValid(Problem) checks the object's own
 * fields and requires its class id to be present in ProblemClassCatalog, so classes must be loaded
 * before ProblemCatalog.add accepts any problem. isValid(Integer) and isValid(String) instead ask
 * whether ProblemCatalog already holds such a problem.
 */
package com.adventnet.nba.meta;

/**
 * Defines the Problem. For example, CPUBusyness, Ping Problems.
 *
 */

public class Problem {

	/**
	 * getCls() returns an Integer, so the catalog-lookup overload ProblemClass.isValid(Integer) is
	 * the one called here.
	 */
	public static boolean isValid(Problem pbm){
		return  pbm != null &&
					    pbm.getId() != null && pbm.getId().intValue() > 0 &&
						pbm.getName() != null && !pbm.getName().trim().equals("") &&
						ProblemClass.isValid(pbm.getCls());
	}

	public static boolean isValid(Integer id){
		return ProblemCatalog.getInstance().get(id) != null;
	}

	public static boolean isValid(String name){
		return ProblemCatalog.getInstance().get(name) != null;
	}

	/**
	 * Values kept in state; ProblemCatalog.updateState accepts only ENABLED and DISABLED.
	 */
	public static final int ENABLED = 1;
	public static final int DISABLED = 0;
	public static final int EXPIRED = -1;

	private Integer id = null;
	private String name = null;
	private Integer cls = null;
	private String desp = null;

	private Integer state = null; //ENABLED DISABLED
	private Integer severity = null;

	private String basepbm = null;
	/**
	 * Defaults to true; ProblemCatalog.selectConf sets it to whether the base-problem name equals
	 * this problem's own name.
	 */
	private boolean isbase = true;

	Problem(){  //No I18N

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

	public Integer getCls() {
		return cls;
	}

	public void setCls(Integer cls) {
		this.cls = cls;
	}

	public String getDesp() {
		return desp;
	}

	public void setDesp(String desp) {
		this.desp = desp;
	}

    public Integer getState() {
        return state;
    }

	public void setState(Integer state){
		this.state = state;
	}

    public Integer getSeverity() {
        return severity;
    }

	public void setSeverity(Integer severity){
		this.severity = severity;
	}

    public String getBaseProblem() {
        return basepbm;
    }

	public void setBaseProblem(String basepbm){
		this.basepbm = basepbm;
	}

	public boolean isBase() {
        return isbase;
    }

	public void setBase(boolean isbase) {
        this.isbase = isbase;
    }

	public String toString(){

		StringBuffer content = new StringBuffer();
		content.append("<Problem");  //No I18N
		content.append(" isValid=\""+isValid(this)+"\"");  //No I18N
		content.append(" id=\""+getId()+"\"");  //No I18N
		content.append(" name=\""+getName()+"\"");  //No I18N
		// The class and severity ids are printed as names looked up in their catalogs.
		content.append(" class=\""+ProblemClassCatalog.getInstance().getName(getCls())+"\"");  //No I18N
		content.append(" baseproblem=\""+getBaseProblem()+"\"");  //No I18N
		// A state other than the three constants adds no state attribute.
		if(getState().intValue() == ENABLED) {
			content.append(" state=\"enabled\"");  //No I18N
		}
		else if(getState().intValue() == DISABLED) {
			content.append(" state=\"disabled\"");  //No I18N
		}
		else if(getState().intValue() == EXPIRED) {
			content.append(" state=\"expired\"");  //No I18N
		}
		content.append(" severity=\""+SeverityCatalog.getInstance().getName(getSeverity())+"\"");  //No I18N
		content.append(" desp=\""+getDesp()+"\"");  //No I18N
		content.append("/>");  //No I18N
		return content.toString();
	}
}
