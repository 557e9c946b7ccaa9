/*
 * Loads and serves localized strings. load reads the LOCALE_VALUE row from the System_Properties
 * table and turns it into a Locale. It then loads the resources.NBAApplicationResources bundle for
 * that locale, and getString looks keys up in that bundle. One instance, built when the class
 * loads, is shared through getInstance; its locale and bundle fields are its only state. clear
 * drops both, and reinit clears and then loads again. Until load succeeds, isInit is false and
 * lookups return null.
 */
package com.adventnet.nba.meta;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nba.engine.NbaPersistenceRemote;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The I18NCatalog provides the internationalized strings
 * for the configured locale.
 */

public class I18NCatalog implements Catalog{
	
		
	
	/**
	 * Set by the static initializer when the class loads, so getInstance never returns null.
	 */
	private static I18NCatalog i18nCtlgOne = null;
	
	static {
		i18nCtlgOne = new I18NCatalog();
	}
	
	private I18NCatalog(){}
	
	public static I18NCatalog getInstance(){
		return i18nCtlgOne;
	}
	


	/**
	 * The Locale value for this Catalog
	 */
	private Locale locale = null;

	private void setLocale(Locale locale){
		this.locale = locale;
	}

	public Locale getLocale(){
		return this.locale;
	}

	/**
	 * Represents the I18N strings that are 
	 * loaded into memory according to the
	 * specified locale.
	 */
	private ResourceBundle i18nbundle = null;

	/**
	 * Get the I18N string for the specified key.
	 */
	public String getString(String key){
		// Returns null until load has set a bundle. For a key that a loaded bundle lacks,
		// ResourceBundle.getString throws MissingResourceException to the caller.
		if(i18nbundle == null || key == null) return null;
		return i18nbundle.getString(key);
	}

	/**
	 * Get the I18N string formatted with the 
	 * specified argument and specified as per locale
	 */
	public String getString(String key,Object[] params){
		try{
			// Fills the pattern's placeholders from params in order; for example, a value "{0}
			// flows" with params {5} gives "5 flows". A missing or null key makes this call fail,
			// and the catch turns that into null.
			return MessageFormat.format(getString(key),params);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}


	public void clear(){
		this.locale = null;
		this.i18nbundle = null;
	}

	public boolean isInit(){
		return (locale != null && i18nbundle != null) ? true : false;
	}

	public void reinit(){
		clear();
		load();
	}


	/**
	 * Reads the locale from the system properties
	 * and loads the matching resource bundle.
	 */
	public void load(){
		try{
			SelectQuery sqry = new SelectQueryImpl (new Table("System_Properties"));
			sqry.addSelectColumn(new Column("System_Properties", "PROP_ID"));
			sqry.addSelectColumn(new Column("System_Properties", "PARAMETER"));
			sqry.addSelectColumn(new Column("System_Properties", "PARAMVALUE"));
			sqry.setCriteria(new Criteria(new Column("System_Properties","PARAMETER"), new String("LOCALE_VALUE"), 0));
			DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry);
			Iterator iterator = sqrydo.getRows("System_Properties");
			// Only the first matching row is used. With no row, next throws, the catch prints the
			// error, and both fields keep their earlier values.
			Row row = (Row) iterator.next();
			String localevalue = (String) row.get("PARAMVALUE");
			// A null PARAMVALUE falls back to English.
			Locale l = (localevalue == null) ? (new Locale("en")) : (new Locale(localevalue));
			// The locale is set before the bundle is fetched. If getBundle throws, the locale is
			// set while i18nbundle keeps its old value (null after reinit), so isInit stays false.
			setLocale(l);
			this.i18nbundle = ResourceBundle.getBundle("resources.NBAApplicationResources",getLocale());
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}


	public void toTestLog(){
		String content = toString();
		if(content == null || content.trim().equals("")) return;
		try{
			File f = new File(System.getProperty("server.home") + File.separator + "NBA" + File.separator + "logs" + File.separator + "I18NCatalog_TestLog.xml");
			FileWriter fwriter = new FileWriter(f,true);
			BufferedWriter bwriter = new BufferedWriter(fwriter);
			try{
				// The file is opened for append first, which creates it if it is absent. Content
				// is written only while the file is still empty, so only the first call writes to
				// it.
				if(f.length() == 0){
					bwriter.write(content);
					bwriter.flush();
				}
			}finally{
				bwriter.close();
			}
		}catch(Exception ioex){
            ioex.printStackTrace();
		}
	}

	@Override
	public String toString(){
		// Returns null when nothing is loaded, which makes toTestLog write nothing.
		if(locale == null || i18nbundle == null) return null;
		StringBuffer content = new StringBuffer();
		content.append("<I18NCatalog>\r\n");
		content.append("   <locale value=\"" + getLocale().toString() + "\"" + "/>\r\n");
		content.append("</I18NCatalog>");
		return content.toString();
	}

}
