/*
 * Describes a named format tied to a Translatelet loaded by class name. setTranslateletName
 * creates the instance and links it back to this Format, and isValid(Format) then checks that the
 * id, name and translatelet are all present. The id and name forms of isValid instead ask
 * FormatCatalog whether such a format is registered.
 */
package com.adventnet.nba.meta;

import com.adventnet.nba.engine.Translatelet;

public class Format{

/**
 * Requires an id above zero, a name that is not blank after trimming, a non-empty translatelet
 * name (spaces are not trimmed) and a loaded Translatelet; for example, id 0 fails even with a
 * working translatelet.
 */
public static boolean isValid(Format format){
	if((format != null) && (format.getId() != null) && (format.getId().intValue() > 0) 
		&& (format.getName() != null) && (!format.getName().trim().equals("")) 
		&& (format.getTranslateletName() != null) && (!format.getTranslateletName().equals("")) 
		&& (format.getTranslatelet() instanceof Translatelet))
		return true;
	
	return false;
}

public static boolean isValid(Integer id){
	return (FormatCatalog.getInstance().get(id) != null);
}

public static boolean isValid(String name){
	return (FormatCatalog.getInstance().get(name) != null);
}

private Integer id = null;
private String name = null;
private String desp = null;
private String trnletname = null;
private Translatelet trnlet = null;

/**
 * Package-private, so Formats can only be created inside this package.
 */
Format(){}

public Integer getId(){ return id; }
public void setId(Integer id){ this.id = id; }

public String getName(){ return name; }
public void setName(String name){ this.name = name; }

public String getDesp(){ return desp; }
public void setDesp(String desp){ this.desp = desp; }

public String getTranslateletName(){ return trnletname; }
/**
 * Loading the named class needs a public no-argument constructor. Any failure is reported and clears
 * the translatelet, so isValid fails; a null name keeps the earlier translatelet.
 */
public void setTranslateletName(String trnletname){ 
	this.trnletname = trnletname; 
	
	if(getTranslateletName() == null)
		return;
	
	try{
		Class trnlet_class = Class.forName(getTranslateletName());
		Translatelet trnlet = (Translatelet)trnlet_class.newInstance();
		// The back-reference is set before the translatelet is stored, so it is already linked
		// when getTranslatelet first returns it.
		trnlet.setFormat(this);
		setTranslatelet(trnlet);
	}catch(Exception e){
		setTranslatelet(null);
		System.err.println("Format: cannot load translatelet \"" + trnletname + "\": " + e);
	}
}

public Translatelet getTranslatelet(){ return trnlet; }
private void setTranslatelet(Translatelet trnlet){ this.trnlet = trnlet; }

public String toString(){
	StringBuffer content = new StringBuffer();

	content.append("<Format ");
	// Includes the isValid result so a dump shows at once whether the format can be used.
	content.append(" isValid=\"" + isValid(this) + "\"");
	content.append(" id=\"" + getId() + "\"");
	content.append(" name=\"" + getName() + "\"");
	content.append(" desp=\"" + getDesp() + "\"");
	content.append(" trnletname=\"" + getTranslateletName() + "\"");
	content.append("/>");
	
	return content.toString();
}

}
