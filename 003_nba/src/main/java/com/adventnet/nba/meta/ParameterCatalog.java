/*
 * Keeps the engine's parameters in memory, in one instance created when the class loads, and
 * mirrors them to the "EngineParameter" table. reinit drops the in-memory set and reloads every
 * row through selectConf. updateDB deletes each given parameter's row and catalog entry, puts back
 * only the valid ones, and inserts their rows in one batch. A null ParameterSet stands for empty,
 * so every lookup checks size() first.
 */
package com.adventnet.nba.meta;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.nba.engine.NbaPersistenceRemote;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;

/**
 * This class catalogs all the known parameters related to the runtime of this
 * engine. The parameters are loaded from and stored in the
 * "EngineParameter" table.
 *
 * This class hence provides useful interfaces to gain information about a Parameter
 * defined in the runtime.
 */

public class ParameterCatalog implements Catalog
{
    /**
     * Built in the static initializer, so getInstance never returns null.
     */
    private static ParameterCatalog paramCatalogOne = null;
    
    static {
        paramCatalogOne = new ParameterCatalog();
    }

    private ParameterCatalog() {}

    /** This method returns the singleton instance of this class. */
    public static ParameterCatalog getInstance() { return paramCatalogOne; }
    
    /**
     * Created by the first add and reset to null by clear, including when remove takes out the
     * last parameter.
     */
    private ParameterSet paramset = null;
     

    public int size() { return paramset == null ? 0 : paramset.size(); }
    
    public Integer getId(String name) { return size() == 0 ? null : paramset.getId(name); }
    
    public String getName(Integer id) { return size() == 0 ? null : paramset.getName(id); }
    
    public Integer[] getIdList() { return size() == 0 ? null : paramset.getIdList(); }
    
    public String[] getNameList() { return size() == 0 ? null : paramset.getNameList(); }
    
    public Parameter[] getList() { return size() == 0 ? null : paramset.getList(); }

    public Parameter get(Integer id) { return size() == 0 ? null : paramset.get(id); }

    public Parameter get(String name) { return size() == 0 ? null : paramset.get(name); }    

    public void add(Parameter param) {
        if (size() == 0)
            paramset = new ParameterSet();
        paramset.add(param);
    }
    
    public void remove(Integer id) {
        if (size() == 0)
            return;
        paramset.remove(id);
        if (size() == 0)
            clear();
    }

    //
    // Catalog METHODS
    //

    @Override
    public void clear() { paramset = null; }
    
    /**
     * True only while at least one parameter is held, so loading an empty table still leaves this
     * false.
     */
    @Override
    public boolean isInit() { return size() == 0 ? false : true; }
    
    @Override
    public void reinit() {
        // Clearing first keeps parameters whose rows are gone from the table out of the reloaded
        // catalog; -1 selects all rows.
        clear();
        selectConf(-1);
    }

    //
    // CLASS METHODS
    //
    
    public void updateDB(Parameter[] plist) {
        // A null or empty array does no database work.
        if (plist == null || plist.length == 0)
            return;

        try {
            DataObject dobj = NbaPersistenceRemote.getPersistence().constructDataObject();
            for (int i = 0; i < plist.length; i++) {
                if (plist[i] == null)
                    continue;
                Parameter p = plist[i];

                //..delete the record and then insert the record in the database                                                  
		Criteria criteria = new Criteria(new Column("EngineParameter", "ID"), p.getId(), 0);
                DataAccess.delete(criteria);
                // The catalog entry is removed even for a parameter that then fails validation, so
                // passing an invalid parameter removes it from both table and catalog.
                this.remove(p.getId());

                if (!Parameter.isValid(p))
                    continue;
                Row prow = new Row("EngineParameter");
                prow.set("ID", p.getId());
                prow.set("NAME", p.getName());
                prow.set("PVALUE", p.getValue());
                prow.set("DESP", p.getDesp());
                dobj.addRow(prow);
                this.add(p);
            }
            // The valid rows are inserted together in one call after all deletes. If anything
            // throws, the deletes already done stay in place and the exception goes on to the
            // caller.
            dobj = NbaPersistenceRemote.getPersistence().add(dobj);
        } catch(Exception ex) {
            ex.printStackTrace();
            // The stack trace is printed, then the error is rethrown as an unchecked exception to
            // the caller.
            throw new RuntimeException(ex);
        }
    }
    
    /**
     * A key of -1 loads every row; any other key loads only the row with that ID. DESP is not
     * read, so loaded parameters have a null description. Failures are printed and swallowed,
     * which can leave the catalog partly loaded.
     */
    public void selectConf(int key) {
        SelectQuery sqry = new SelectQueryImpl(new Table("EngineParameter"));
        sqry.addSelectColumn(new Column(null, "*"));
        if (key != -1)
            sqry.setCriteria(new Criteria(new Column("EngineParameter", "ID"), new Integer(key), 0));
        
        try {
            DataObject sqrydo = NbaPersistenceRemote.getPersistence().get(sqry);
            Iterator i = sqrydo.getRows("EngineParameter");
            int cnt = 0;
            cnt = 0;
            while(i.hasNext()) {
                Row row = (Row) i.next();
                if (row != null) {
                    Integer id = (Integer) row.get("ID");
                    String name = (String) row.get("NAME");
                    String value = (String) row.get("PVALUE");
                    Parameter param = new Parameter(id, name, value);
                    // Rows are added on top of whatever the catalog already holds; reinit is the
                    // caller that clears first.
                    ParameterCatalog.getInstance().add(param);
                }
                cnt++;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void toTestLog() {
        String content = this.toString();
        if (content == null || content.trim().equals(""))
            return;

        try {
            File f = new File(System.getProperty("server.home")+File.separator+"NBA"+File.separator+"logs"+File.separator+"ParameterCatalog_TestLog.xml");
            // Opening in append mode leaves existing content in place, so the length check that
            // follows sees what is already there rather than a truncated file.
            FileWriter fwriter = new FileWriter(f, true);
            BufferedWriter bwriter = new BufferedWriter(fwriter);
            try {
            // only written once, into an empty file
            if (f.length() != 0) {
                return;
            }

            bwriter.write(content);
            bwriter.flush();
            } finally {
                // Runs on the early return as well, so the writer opened above is always closed.
                bwriter.close();
            }
        } catch(Exception ioex) {
            ioex.printStackTrace();
        }
    }
    
    /**
     * This method returns a String representation of ParameterCatalog
     */
    @Override
    public String toString() {
        // Returns null when the catalog is empty, which makes toTestLog skip writing.
        if (this.size() == 0)
            return null;

        Parameter[] paramlist = getInstance().getList();
        if (paramlist == null || paramlist.length == 0)
            return null;
            
        StringBuffer content = new StringBuffer();
        content.append("<ParameterCatalog>\r\n");
        for (int i = 0; i < paramlist.length; i++)
            content.append("   " + paramlist[i].toString() + "\r\n");
        content.append("</ParameterCatalog>");
        return content.toString();
    }
}
