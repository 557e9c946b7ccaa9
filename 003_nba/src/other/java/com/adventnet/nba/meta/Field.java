/*
 * Describes one field: its id, name, display alias, data type id, description and an optional
 * formatizer that renders values. The formatizer object is created from its class name when
 * setFormatizerName is called, and toString(Object) uses it when present. Validity depends on
 * DataTypeCatalog, since the field's type must be registered there.
 */
package com.adventnet.nba.meta;

import com.manageengine.ads.fw.common.util.WhitelistedReflectionHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Field {
    /**
     * Used by FieldCatalog.add to decide whether a field is registered at all.
     */
    public static boolean isValid(Field field) {
        if(    field == null
            || field.getId() == null || field.getId().intValue()<=0
            || field.getName() == null || field.getName().trim().equals("")
            || !DataType.isValid(field.getType())
            || !(field.getFormatizer() == null || field.getFormatizer() instanceof Formatizer)
          ) return false;

        return true;
    }

    public static boolean isValid(Integer id) {
        return (FieldCatalog.getInstance().get(id)!=null);
    }

    public static boolean isValid(String name) {
        return (FieldCatalog.getInstance().get(name)!=null);
    }
    
    private Integer id  = null;
    private String name = null;
    private String alias = null;
    private Integer dtype = null;
    private String desp = null;
    private String formatizername = null;
    private Formatizer formatizer = null;

    Field() {

    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

     public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        // Falls back to the name, so an unset alias displays as the name.
        return (alias == null)?name:alias;
    }

     public void setAlias(String alias) {
        this.alias = alias;
    }

    public Integer getType() {
        return dtype;
    }

     public void setType(Integer dtype) {
        this.dtype = dtype;
    }

    public String getDesp() {
        return this.desp;
    }

     public void setDesp(String desp) {
        this.desp = desp;
    }

    public String getFormatizerName() {
        return this.formatizername;
    }

    /**
     * The name is stored even if loading fails; the failure is logged and the formatizer is cleared.
     */
    public void setFormatizerName(String formatizername) {
        this.formatizername = formatizername;

        // A null name stops here without touching any formatizer already set.
        if(getFormatizerName()==null) return;

		WhitelistedReflectionHandler dynamicClass = new WhitelistedReflectionHandler();
		try {
			dynamicClass.forName(getFormatizerName(), "", "com.adventnet.nba.meta.Formatizer");
			// The new instance is cast to Formatizer, so a class of another type also ends in the
			// catch.
			Formatizer formatizer = (Formatizer) dynamicClass.newInstance();
			setFormatizer(formatizer);
		} catch (Exception e) {
			setFormatizer(null);
			Logger.getLogger(Field.class.getName()).log(Level.WARNING, "Could not load formatizer " + getFormatizerName(), e);
		}
    }

    public Formatizer getFormatizer() {
        return this.formatizer;
    }

    private void setFormatizer(Formatizer formatizer) {
        this.formatizer = formatizer;
    }

    public String toString(Object value) {
        // Null stays null; without a formatizer the value's own toString is used, e.g. an Integer
        // 80 gives 80.
        if(value == null) return null;
        else if(getFormatizer() == null) return value.toString();
        else return getFormatizer().toString(value);
    }

    public String toString() {
        StringBuffer content = new StringBuffer();

        content.append("<Field ");
        content.append(" isValid=\"" + isValid(this)  + "\"");
        content.append(" id=\"" + getId()  + "\"");
        content.append(" name=\"" + getName()  + "\"");
        content.append(" alias=\"" + getAlias()  + "\"");
        // The type is shown by its DataTypeCatalog name, which prints as null if the id is not
        // registered.
        content.append(" type=\"" + DataTypeCatalog.getInstance().getName(getType()) + "\"");
        content.append(" desp=\"" + getDesp()  + "\"");
        content.append(" formatizername=\"" + getFormatizerName() + "\"");
        content.append("/>");

        return content.toString();
    }
}
