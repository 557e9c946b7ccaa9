package com.adventnet.nba.meta;

/**
 * This class represents a parameter related to the runtime of this
 * engine. An examplar of this class represents a parameter
 * definition something like the following,
 * <BR><BR>parameter 123
 * <BR><BR>
 * The above specification represents a parameter whose name is "parameter"
 * and whose identifier is "123".
 */

public class Parameter
{
    /**
     * This method returns true if the argument represents a valid parameter
     * definition, i.e. it has a positive identifier and a non-blank name
     * and value.
     */
    public static boolean isValid(Parameter param) {
        if (param == null)
            return false;
        if (param.getId() == null)
            return false;
        if (param.getId() <= 0)
            return false;
        if (param.getName() == null)
            return false;
        if (param.getName().trim().equals(""))
            return false;
        if (param.getValue() == null)
            return false;
        if (param.getValue().trim().equals(""))
            return false;
        return true;
    }

    /**
     * This method returns true if the argument identifier specifies a
     * defined parameter.
     */
    public static boolean isValid(Integer id) {
        return ParameterCatalog.getInstance().get(id) == null ? false : true;
    }

    /**
     * This method returns true if the argument name string specifies a
     * defined parameter name.
     */
    public static boolean isValid(String name) {
        return ParameterCatalog.getInstance().get(name) == null ? false : true;
    }
    
    
    private Integer id = null;
    private String name = null;
    private String value = null;
    private String desp = null;

    public Parameter() {}
    
    public Parameter(Integer id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }
      
    //
    // CLASS METHODS
    //
    
    public Integer getId() { return id; }
    
    public void setId(Integer id) { this.id = id; }
    
    public String getName() { return name; }
    
    public void setName(String name) { this.name = name; }
    
    public String getValue() { return value; }
    
    public void setValue(String value) { this.value = value; }
    
    public String getDesp() { return desp; }
    
    public void setDesp(String desp) { this.desp = desp; }
    
    
    /**
     * This method returns a String representation of Parameter
     */
    @Override
    public String toString() {
        StringBuffer content = new StringBuffer();
        content.append("<Parameter");
        content.append(" isValid=\"" + isValid(this) + "\"");
        content.append(" id=\"" + this.getId() + "\"");
        content.append(" name=\"" + this.getName() + "\"");
        content.append(" value=\"" + this.getValue() + "\"");
        content.append(" desp=\"" + this.getDesp() + "\"");
        content.append("/>");
        return content.toString();
    }
}
