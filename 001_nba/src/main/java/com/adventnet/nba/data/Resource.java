package com.adventnet.nba.data;

import com.adventnet.nba.dstruct.BigKey;
import com.adventnet.nba.meta.Field;
import com.adventnet.nba.meta.FieldCatalog;
import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.ParameterCatalog;
import com.adventnet.nba.meta.ResourceType;
import com.adventnet.nba.meta.ResourceTypeCatalog;
import com.adventnet.nba.util.NbaUtil;

import java.math.BigInteger;
import java.util.TreeMap;

/**
 * This class supports creation of Resource object from given values. 
 * A Resource has a type, a name and an id, and implements tuple.
 * 
 */

public class Resource extends BigKey implements Tuple {
    public static long news=0;
    public static long gcs=0;

    /** ENABLED field value. */    
    public static final int ENABLED=1;
    /** DISABLED field value. */      
    public static final int DISABLED=0;
    /** EXPIRED field value. */
    public static final int EXPIRED=-1;
    /** RTYPE_BYTE field value. */    
    public static final int RTYPE_BYTE=1;
    /** RTYPE_SHORT field value. */    
    public static final int RTYPE_SHORT=2;

    
    /**
    * Checks the object validity.
    * @param r The object to be validated.
    * @return true if valid object, false otherwise. 
    */
    
    public static boolean isValid(Resource r) {
        // A valid resource needs a known type, a non-blank name and a positive key.
        if ((r != null) && ResourceType.isValid(r.getType()) && (r.getName() != null) && !r.getName().trim().equals("") && (r.getKey() != null) && r.getKey().compareTo(BigInteger.ZERO) > 0) return true;
        return false;
    } 

    /**
    * Checks the BigInteger validity.
    * @param r The object to be validated.
    * @return true if valid object, false otherwise. 
    */
    
    public static boolean isValid(BigInteger r) {
        return true;
    } 
    
    private static int rtypedtype=Resource.RTYPE_BYTE;
    
    /** 
     * A static method return int value
     * @return rtypedtype -- int value
     */
    public static int getRTypeDType() {
        return rtypedtype;
    }
    /** 
     * A static method set int value
     * @param rtypedtype -- int value
     */
    public static void setRTypeDType(int rtypedtype) {
        // The layout is shared by every Resource. Changing it after keys are built changes getKey,
        // hashCode and the key parts of existing objects.
        Resource.rtypedtype=rtypedtype;
    }
    

    static {
        // The key layout is chosen once, when the class loads; only a parameter value of "SHORT"
        // selects the two-byte form.
        Parameter p=ParameterCatalog.getInstance().get("RTYPE_DTYPE");
        String value=(p==null)?null:p.getValue();
        if (value != null && value.trim().equals("SHORT")) Resource.setRTypeDType(Resource.RTYPE_SHORT);
    } 
    
    private long score=-1;
    private BigInteger bigid=null;
    private String name=null;
    private Integer type=null;
    private TreeMap valueMap=null;

    public long eventinserts=0;
    public long eventupdates=0;
    public long eventdeletes=0;
    public long eventclears=0;
    public long eventlaston=0;
    public long eventoverflows=0;

    public Resource() {
        super();
        // news counts constructions and gcs counts finalizations. Their difference is only an
        // estimate of live instances, since finalization may be late or never happen.
        news++;
    }

    protected void finalize() {
        gcs++;
    }
    
    /**
     * gets the score of this Resource
     * @return score -- long value
     */    
    public long getScore() {
        return score;
    }
    /**
     * sets the score of this Resource
     * @param score -- long value
     */    
    public void setScore(long score) {
        this.score=score;
    }

    /** 
    * gets the name of this Resource.
    * @return name name of the resource.
    */
    
    public String getName() {
        return name;
    }

    /** 
    * sets the name of this Resource.
    * @param name name of the resource.
    */
    
    public void setName(String name) {
        this.name=name;
    }

    /** 
    * gets the ID of this Resource.
    * @return bigid ID of the resource.
    */
    
    public BigInteger getBigId() {
        return bigid;
    }

    /** 
    * sets the ID of this Resource.
    * @param bigid ID of the resource.
    * This method does not check id value.
    */
    
    public void setBigId(BigInteger bigid) {
        this.bigid=bigid;
    }

    /** 
    * gets the Type of this Resource.
    * @return type type of the resource.
    */
    
    public Integer getType() {
        return type;
    }

    /** 
    * sets the Type of this Resource.
    * @param type type of this resource.
    */
    
    public void setType(Integer type) {
        this.type=type;
    }

    //override
    /** 
    * gets the Segment of this Resource.
    * @return segment Segment of the this resource.
    */
    
    public Integer getSegment() {
        return getType();
    }
    
    //override
    /** 
    * gets the ID of this Resource.
    * @return id ID of this resource.
    */
    
    public BigInteger getId() {
        return getBigId();
    }
    
    //override

    /** 
    * It creates the key from its Segment and Id.
    * @return key input key value.
    */
    
    public BigInteger getKey() {
        // Key bytes are the segment followed by the id's two's-complement bytes, so the leading
        // segment byte also sets the key's sign. Returns null until both type and id are set.
        if (getSegment() == null || getBigId() == null) return null;
        byte[] ids=getBigId().toByteArray();
        byte[] keys=null;
        if(getRTypeDType() == Resource.RTYPE_BYTE)
        {
            keys=new byte[ids.length+1];
            // Keeps only the low 8 bits of the type. Example: type 3, id 258 gives bytes {03, 01,
            // 02}, key 196866; a type of 128 or more makes the key negative, which isValid
            // rejects.
            keys[0]=(byte)(getSegment().byteValue());
            System.arraycopy(ids,0,keys,1,ids.length);
            return new BigInteger(keys);
        }
        else if(getRTypeDType() == Resource.RTYPE_SHORT)
        {
            keys=new byte[ids.length+2];
            // The type is cut to a short and written as two leading bytes, so the id starts at
            // offset 2 instead of 1.
            byte[] b= NbaUtil.toBytes(getSegment().shortValue(),2);
            keys[0]=b[0];
            keys[1]=b[1];
            System.arraycopy(ids,0,keys,2,ids.length);
            return new BigInteger(keys);
        }
        return null;
    }

    //override

    /** 
    * It creates the Comparable array.
    * @return Comparable array.
    */
    
    public Comparable[] getKeyPartList() {
        if(getRTypeDType() == Resource.RTYPE_BYTE)
        {
            // byteValue sign-extends, matching the (int) keys[0] cast used when a key is split, so
            // both forms give the same segment.
            Integer seg= new Integer(getSegment().byteValue());
            return new Comparable[] { seg, getBigId() };
        }
        else if(getRTypeDType() == Resource.RTYPE_SHORT)
        {
            byte[] b= NbaUtil.toBytes(getSegment().shortValue(),2);
            Integer seg= new Integer(new BigInteger(b).shortValue());
            return new Comparable[] { seg, getBigId() };
        }
        return null;
    }
    
    //override

    /** 
    * It creates the Comparable array.
    * @return Comparable array.
    */
    
    public Comparable[] getKeyPartList(Comparable ext) {
        // Splits a key built by getKey. At least one id byte must follow the segment bytes, or
        // null is returned.
        if (ext == null || !(ext instanceof BigInteger)) return null;

        byte[] keys=((BigInteger) ext).toByteArray();
        if ((getRTypeDType() == Resource.RTYPE_BYTE) && keys.length < 2) return null;
        if ((getRTypeDType() == Resource.RTYPE_SHORT) && keys.length < 3) return null;
        
        Comparable[] parts=new Comparable[2];
        if (getRTypeDType() == Resource.RTYPE_BYTE)
        {
            parts[0]=new Integer((int) keys[0]);
            byte[] ids=new byte[keys.length-1];
            System.arraycopy(keys,1,ids,0,ids.length);
            // The id bytes keep their sign byte from toByteArray. For example, id 128 is stored as
            // {00, 80} and is read back as 128, not -128.
            parts[1]=new BigInteger(ids);
            return parts;
        }
        else if (getRTypeDType() == Resource.RTYPE_SHORT)
        {
            byte[] b={keys[0], keys[1]};
            parts[0]=new Integer(new BigInteger(b).shortValue());
            byte[] ids=new byte[keys.length-2];
            System.arraycopy(keys,2,ids,0,ids.length);
            parts[1]=new BigInteger(ids);
            return parts;
        }
        return null;
    }
    
    public int hashCode() {
        // Requires type and id to be set, because getKey returns null without them.
        return getKey().hashCode();
    }


    /** 
    * compares and return a boolean value
    * @return boolean value
    */
    
    public boolean equals(Object k) {
        return super.equals(k);
    }
    /** 
    * compares and return a int  value
    * @return int value
    */
    
    public int compareTo(Object k) {
        return super.compareTo(k);
    }
    /** 
    * compares and return a int value
    * @return int value
    */
    
    public int compare(Object k1, Object k2) {
        return super.compare(k1,k2);
    }
    
    //tuple

    /** 
    * Returns the size of this Tuple.
    * @return size size of this Tuple.
    */
    
    public int size() {
        // The count includes the implicit RESOURCE field. With two added fields it is 3; with no
        // map it is 0. After remove empties the map it is 1.
        return (valueMap == null)?0:valueMap.size()+1;
    }

    private static Integer rscfid=null;

    private Integer getResourceField() {
        // Cached for all instances. A null lookup is not cached and is retried on the next call.
        if (rscfid != null) return rscfid;
        rscfid=FieldCatalog.getInstance().getId("RESOURCE");
        return rscfid;
    }
    
    //tuple

    /** 
    * Returns a Integer array containing all of the IDs in tuple.
    * @return a Integer array
    */
    
    public Integer[] getIdList() {
        if (size() == 0) return null;

        // TreeMap keys come out in ascending order. The RESOURCE field id always comes first,
        // ahead of them.
        Object[] keys=valueMap.keySet().toArray();
        Integer[] idList=new Integer[keys.length+1];
        idList[0]=getResourceField();
        System.arraycopy(keys,0,idList,1,keys.length);
        
        return idList;
    }
    
    //tuple

    /** 
    * gets the object
    * @param id The id of the object.
    * @return object object
    */
    
    public Object get(Integer id) {
        if (id == null) return null;
        // The RESOURCE field yields the name's hash code as a Long, or null when no name is set.
        if (id.equals(getResourceField()))
            return getName() == null ? null : new Long(getName().hashCode());
        return (size() == 0)?null:valueMap.get(id);
    }
    
    private void add(Field field, Object value) {        
        // An unknown field id or name resolves to a null Field, and the value is dropped without
        // any signal.
        if ((field == null) || (value == null)) return;
        // The map is created lazily on the first accepted value.
        if (size() == 0) valueMap=new TreeMap();
        valueMap.put(field.getId(),value);
    }

    //Resource
    
    /** 
    * adds the value for the given field id to this resource.
    * @param id The id of the field.
    * @param value The value to be added to this resource
    */
    
    public void add(Integer id, Object value) {
        add(FieldCatalog.getInstance().get(id),value);
    }

    //Resource
    
    /** 
    * adds the value for the given field name to this resource.
    * @param name name of the field.
    * @param value The value to be added to this resource
    */
    
    public void add(String name, Object value) {
        add(FieldCatalog.getInstance().get(name),value);
    }

    
    /** 
    * Removes the id from this resource.
    * @param id The id of the object.
    */
    
    public void remove(Integer id) {
        if (size() > 0) valueMap.remove(id);
    }

    //tuple, resource

    /** 
     * Returns the string represenatation of this resource. 
     * @return <code>content</code> This returns the string contains this resource with all fields and values.
     */
    public String toString() {
        StringBuffer content=new StringBuffer();

        content.append("<Resource");
        content.append(" isValid=\"" + isValid(this) + "\"");
        content.append(" segment=\"" + getSegment() + "\"");
        content.append(" bigid=\"" + getBigId() + "\"");
        content.append(" key=\"" + getKey() + "\"");
        content.append(" name=\"" + getName() + "\"");
        content.append(" type=\"" + ResourceTypeCatalog.getInstance().getName(getType()) + "\"");

        Integer[] fidlist=getIdList();
        if (fidlist != null) {
            for (int i=0; i < fidlist.length; i++)
                content.append(
                    "   " + FieldCatalog.getInstance().getName(fidlist[i]) + "=" + "\"" + get(fidlist[i]) + "\"");
        }

        content.append("/>");
        return content.toString();
    }
}
