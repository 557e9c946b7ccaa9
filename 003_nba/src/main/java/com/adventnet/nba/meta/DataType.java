/*
 * Describes one data type by id, name and description, and checks whether a Java value fits a
 * registered type. The id- and name-based checks ask DataTypeCatalog, so they report false until
 * that catalog has been loaded. isCompatible finds each known type's id by looking its name up in
 * the catalog and compares it with the given id before testing the value's class.
 */
package com.adventnet.nba.meta;

import com.adventnet.nba.util.MinMax;
import com.adventnet.nba.util.XLong;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class DataType {
    /**
     * Structural check used by DataTypeCatalog.add: a positive id and a name that is not blank.
     */
    public static boolean isValid(DataType dataType) {
        if(dataType == null || dataType.getId() == null || dataType.getId().intValue()<=0 || dataType.getName() == null || dataType.getName().trim().equals("") ) return false;
        return true;
    }

    public static boolean isValid(Integer id) {
        return (DataTypeCatalog.getInstance().get(id)!=null);
    }

    public static boolean isValid(String name) {
        return (DataTypeCatalog.getInstance().get(name)!=null);
    }

    /**
     * If the catalog is empty every getId lookup returns null, the id matches no branch, and the
     * result is false. Checks use instanceof, so subclasses also pass, e.g. a LinkedHashMap for
     * HashMap. For IntegerList every element must be an Integer: an empty ArrayList passes, while
     * a list holding a null element fails.
     */
    public static boolean isCompatible(Integer id, Object value) {
        DataTypeCatalog dtci = DataTypeCatalog.getInstance();
        if(id == null || value==null) return false;
    
        if(id.equals(dtci.getId("String"))) {
            if(value instanceof String) return true; else return false;
        } else if(id.equals(dtci.getId("Byte"))) {
            if(value instanceof Byte) return true; else return false;
        } else if(id.equals(dtci.getId("Short"))) {
            if(value instanceof Short) return true; else return false;
        } else if(id.equals(dtci.getId("Integer"))) {
            if(value instanceof Integer) return true; else return false;
        } else if(id.equals(dtci.getId("Long"))) {
            if(value instanceof Long) return true; else return false;
        } else if(id.equals(dtci.getId("Timestamp"))) {
            if(value instanceof Timestamp) return true; else return false;
        } else if(id.equals(dtci.getId("Inet4Address"))) {
            if(value instanceof Inet4Address) return true; else return false;
        } else if(id.equals(dtci.getId("Inet6Address"))) {
            if(value instanceof Inet6Address) return true; else return false;
        } else if(id.equals(dtci.getId("TreeMap"))) {
            if(value instanceof TreeMap) return true; else return false;
        } else if(id.equals(dtci.getId("HashMap"))) {
            if(value instanceof HashMap) return true; else return false;
        } else if(id.equals(dtci.getId("ArrayList"))) {
            if(value instanceof ArrayList) return true; else return false;
        } else if(id.equals(dtci.getId("XLong"))) {
            if(value instanceof XLong) return true; else return false;
        } else if(id.equals(dtci.getId("Integer[]"))) {
            if(value instanceof Integer[]) return true; else return false;
        } else if(id.equals(dtci.getId("IntegerList"))) {
            if(value instanceof ArrayList) {
                ArrayList vlist = (ArrayList) value;
                for(int i=0; i<vlist.size(); i++) {
                    if(!(vlist.get(i) instanceof Integer)) {
                        return false;
                    }
                }
                return true;
            }
            else return false;
        } else if(id.equals(dtci.getId("MinMax"))) {
            if(value instanceof MinMax) return true; else return false;
        }
        else return false;
    } // isCompatible(id, value) OVER

    /**
     * A null DataType is incompatible with every value.
     */
    public static boolean isCompatible(DataType dataType, Object value) {
        return (dataType == null)?false:isCompatible(dataType.getId(), value);
    }

    private Integer id = null;
    private String  name = null;
    private String  desp = null;

    /**
     * Package-private; DataTypeCatalog.selectConf creates instances and fills them through the
     * setters.
     */
    DataType() {
    }

    public Integer getId() {
        return this.id;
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

    public String getDesp() {
           return this.desp;
    }

    public void setDesp(String desp) {
        this.desp = desp ;
    }

    /**
     * Values are inserted as they are, so an unset field prints as null; isValid here reflects
     * only the structural check.
     */
    public String toString() {
        StringBuffer content = new StringBuffer();

        content.append("<DataType");

        content.append(" isValid=\"" + isValid(this)  + "\"");

        content.append(" id=\"" + getId()  + "\"");
        content.append(" name=\"" + getName()  + "\"");
        content.append(" desp=\"" + getDesp()  + "\"");
        
        content.append("/>");
        return content.toString();
    }
}
