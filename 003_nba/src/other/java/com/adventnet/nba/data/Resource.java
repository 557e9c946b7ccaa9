/*
 * Resource is a tuple whose identity is one composite BigInteger key, built by placing the
 * resource type (the segment) in front of the bytes of its big id. The prefix is one or two bytes
 * wide, chosen once for every instance by a static setting read from the RTYPE_DTYPE parameter
 * when the class loads. Field values live in a TreeMap keyed by field id. A pseudo field named
 * RESOURCE is served from the name's hash instead of the map. The static counters news and gcs
 * count constructions and finalizations.
 */
package com.adventnet.nba.data;

import com.adventnet.nba.dstruct.BigKey;
import com.adventnet.nba.meta.Field;
import com.adventnet.nba.meta.FieldCatalog;
import com.adventnet.nba.meta.Parameter;
import com.adventnet.nba.meta.ParameterCatalog;
import com.adventnet.nba.meta.ResourceType;
import com.adventnet.nba.meta.ResourceTypeCatalog;

public class Resource extends BigKey implements Tuple {
  public static long news = 0;
  public static long gcs = 0;

  /**
   * Valid means non-null, with a valid type, a non-blank name and a strictly positive key; the key
   * is derived from type and bigid, so both must be set.
   */
  public static boolean isValid(Resource r) {
    if (r != null &&
        ResourceType.isValid(r.getType()) &&
        r.getName() != null && !r.getName().trim().equals("") &&
        r.getKey() != null && r.getKey().compareTo(java.math.BigInteger.ZERO) > 0) {
      return true;
    }
    return false;
  }

  public static boolean isValid(java.math.BigInteger r) { return true; }

  public static final int ENABLED = 1;
  public static final int DISABLED = 0;
  public static final int EXPIRED = -1;

  public static final int RTYPE_BYTE = 1;
  public static final int RTYPE_SHORT = 2;
  /**
   * This is static and shared by every instance, so it decides how all keys are encoded and split;
   * it should be set before any keys are created.
   */
  private static int rtypedtype = RTYPE_BYTE;

  public static int getRTypeDType() { return rtypedtype; }

  public static void setRTypeDType(int rtypedtype) { Resource.rtypedtype = rtypedtype; }

  private long score = -1;
  private java.math.BigInteger bigid = null;
  private String name = null;
  private Integer type = null;
  private Entity[] entitylist = null;

  private java.util.TreeMap valueMap = null;

  public long eventinserts = 0;
  public long eventupdates = 0;
  public long eventdeletes = 0;
  public long eventclears = 0;
  public long eventlaston = 0;
  public long eventoverflows = 0;

  public Resource() {
    news++;
  }

  protected void finalize() {
    gcs++;
  }

  public long getScore() {
    return score;
  }

  public void setScore(long score) {
    this.score = score;
  }

  public String getName() { return name; }

  public void setName(String name) { this.name = name; }

  public java.math.BigInteger getBigId() { return  bigid; }

  public void setBigId(java.math.BigInteger bigid) { this.bigid = bigid; }

  public Integer getType() { return type; }

  public void setType(Integer type) { this.type = type; }

  public Entity[] getEntityList() { return entitylist; }

  public void setEntityList(Entity[] entitylist) { this.entitylist = entitylist; }

  static {
    // The static initializer runs after the field initializer above because it comes later in the
    // text, so BYTE stays the default. Only a value of exactly "SHORT" after trimming switches to
    // two-byte prefixes.
    Parameter p = ParameterCatalog.getInstance().get("RTYPE_DTYPE");
    String value = p == null ? null : p.getValue();
    if (value != null && value.trim().equals("SHORT")) {
      setRTypeDType(RTYPE_SHORT);
    }
  }

  public Integer getSegment() { return getType(); }

  public java.math.BigInteger getId() { return getBigId(); }

  /**
   * BYTE example: type 3 and bigid 258 (bytes 0x01 0x02) give the key bytes 0x03 0x01 0x02, which
   * is 196866. A segment byte with its high bit set makes the key negative, and isValid then
   * rejects it.
   */
  public java.math.BigInteger getKey() {
    if (getSegment() == null || getBigId() == null) return null;
    byte[] ids = getBigId().toByteArray();
    byte[] keys = null;
    if (getRTypeDType() == RTYPE_BYTE) {
      keys = new byte[ids.length + 1];
      keys[0] = getSegment().byteValue();
      System.arraycopy(ids, 0, keys, 1, ids.length);
      return new java.math.BigInteger(keys);
    }
    else if (getRTypeDType() == RTYPE_SHORT) {
      keys = new byte[ids.length + 2];
      // The two bytes from NbaUtil.toBytes replace the single segment byte as the prefix, and the
      // id bytes shift right by two.
      byte b[] = com.adventnet.nba.util.NbaUtil.toBytes(getSegment().shortValue(),2);
      keys[0] = b[0];
      keys[1] = b[1];
      System.arraycopy(ids, 0, keys, 2, ids.length);
      return new java.math.BigInteger(keys);
    }
    return null;
  }

  /**
   * Returns the segment as it reads back after encoding, not the raw type. In BYTE mode, type 200
   * becomes -56, so these parts line up with those split from getKey. A null type throws
   * NullPointerException here.
   */
  public Comparable[] getKeyPartList() {
    if (getRTypeDType() == RTYPE_BYTE) {
      Integer seg = new Integer(getSegment().byteValue());
      return new Comparable[]{seg, getBigId()};
    }
    else if (getRTypeDType() == RTYPE_SHORT) {
      byte b[] = com.adventnet.nba.util.NbaUtil.toBytes(getSegment().shortValue(),2);
      Integer seg = new Integer(new java.math.BigInteger(b).shortValue());
      return new Comparable[]{seg, getBigId()};
    }
    return null;
  }

  public Comparable[] getKeyPartList(Comparable bigint) {
    if (bigint == null || !(bigint instanceof java.math.BigInteger)) return null;
    byte[] keys = ((java.math.BigInteger) bigint).toByteArray();
    // These minimum lengths ensure that at least one id byte follows the prefix.
    if (getRTypeDType() == RTYPE_BYTE && keys.length < 2) return null;
    if (getRTypeDType() == RTYPE_SHORT && keys.length < 3) return null;
    Comparable[] parts = new Comparable[2];
    if (getRTypeDType() == RTYPE_BYTE) {
      // Java sign-extends the byte, matching the byteValue truncation used when the key is built.
      parts[0] = new Integer(keys[0]);
      byte[] ids = new byte[keys.length - 1];
      System.arraycopy(keys, 1, ids, 0, ids.length);
      parts[1] = new java.math.BigInteger(ids);
      return parts;
    }
    else if (getRTypeDType() == RTYPE_SHORT) {
      byte b[] = new byte[2];
      b[0] = keys[0];
      b[1] = keys[1];
      parts[0] = new Integer(new java.math.BigInteger(b).shortValue());
      byte[] ids = new byte[keys.length - 2];
      System.arraycopy(keys, 2, ids, 0, ids.length);
      parts[1] = new java.math.BigInteger(ids);
      return parts;
    }
    return null;
  }

  public int hashCode() {
    return super.hashCode();
  }

  public boolean equals(Object k) {
    if (k instanceof Resource) {
      Resource resource = (Resource) k;
    }
    return super.equals(k);
  }

  public int compareTo(Object k) {
    if (k instanceof Resource) {
      Resource resource = (Resource) k;
    }
    return super.compareTo(k);
  }

  public int compare(Object k1, Object k2) {
    if (k1 instanceof Resource) {
      Resource resource = (Resource) k1;
    }

    if (k2 instanceof Resource) {
      Resource resource = (Resource) k2;
    }
    return super.compare(k1, k2);
  }

  public int size() {
    // The +1 counts the RESOURCE pseudo field that getIdList places first. size() is 0 only while
    // no map has been created.
    return valueMap == null ? 0 : valueMap.size() + 1;
  }

  /**
   * This is resolved lazily on first use and then cached for all instances.
   */
  private static Integer rscfid = null; //Special Tuple Field RESOURCE

  private Integer getResourceField() {
    if (rscfid != null) return rscfid;
    rscfid = FieldCatalog.getInstance().getId("RESOURCE");
    return rscfid;
  }

  public Integer[] getIdList() {
    if (size() == 0) return null;

    Object[] keys = valueMap.keySet().toArray();
    Integer[] idList = new Integer[keys.length + 1];
    idList[0] = getResourceField();
    System.arraycopy(keys, 0, idList, 1, keys.length);
    return idList;
  }

  public Object get(Integer id) {
    if (id == null) return null;
    // RESOURCE is never stored in the map; it is computed from the name on each call.
    if (id.equals(getResourceField())) return getName() == null ? null : new Long(getName().hashCode()); //RESOURCE field is the name's hash
    return size() == 0 ? null : valueMap.get(id);
  }

  private void add(Field field, Object value) {
    if (field == null || value == null) return ;
    // The map is created only while it is still null, because once a map exists size() is at least
    // 1.
    if (size() == 0) valueMap = new java.util.TreeMap();
    // TreeMap keeps ids sorted, so getIdList lists fields in id order. Adding the same id twice
    // replaces the earlier value.
    valueMap.put(field.getId(), value);
  }

  public void add(Integer id, Object value) {
    // If the catalog returns no field for this id, the private add stores nothing.
    add(FieldCatalog.getInstance().get(id), value);
  }

  public void add(String name, Object value) {
    add(FieldCatalog.getInstance().get(name), value);
  }

  public void remove(Integer id) {
    // Removing the last entry leaves the map in place, so size() stays 1 and getIdList still
    // returns the RESOURCE id.
    if (size() > 0) valueMap.remove(id);
  }

  //Object Interface

  public String toString() {
    StringBuffer content = new StringBuffer();
    content.append("<Resource");
    content.append(" isValid=\"" + isValid(this) + "\"");
    content.append(" segment=\"" + getSegment() + "\"");
    content.append(" bigid=\"" + getBigId() + "\"");
    content.append(" key=\"" + getKey() + "\"");
    content.append(" name=\"" + getName() + "\"");
    content.append(" type=\"" + ResourceTypeCatalog.getInstance().getName(getType()) + "\"");
    // The list covers the RESOURCE pseudo field plus every stored field, each printed under its
    // catalog name.
    Integer[] fidlist = getIdList();
    if (fidlist != null) {
      for (int i = 0; i < fidlist.length; i++) {
        content.append("   " + FieldCatalog.getInstance().getName(fidlist[i]) + "=\"" + get(fidlist[i]) + "\"");
      }
    }
    Entity[] entitylist = getEntityList();
    if (entitylist != null) {
      for (int i = 0; i < entitylist.length; i++) {
        content.append("   " + entitylist[i].toString());
      }
    }
    content.append("/>");
    return content.toString();
  }
}
