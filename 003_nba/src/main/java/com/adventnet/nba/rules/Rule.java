package com.adventnet.nba.rules;

import com.adventnet.nba.dstruct.Range;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Holds a rule as a map from field id to a list of Range values. The map stays null until the
 * first add, and every field kept in it has a non-empty list.
 */
public class Rule implements Cloneable {

  // State of the rule
  public static final int ENABLED = 1, DISABLED = 0, EXPIRED = -1;

  /*
   * Check the validity of the rule Returns true if the rule is valid else
   * returns false
   */

  public static boolean isValid(Rule rule) {
    // A rule is valid only when it has an id of -2 or more, a category above zero and a state.
    // Name and description are not checked, and the state is not compared against the constants
    // above.
    if (rule != null && rule.getId() != null && rule.getId() >= -2
        && rule.getCtgy() != null && rule.getCtgy() > 0 && rule.getState() != null) {
      return true;
    }
    return false;
  }

  private Long id = null; // Rule id
  private String name = null; // Rule name
  private String desp = null; // Rule Description
  private Integer ctgy = null; // Rule category
  private Integer state = null; // Enabled / Disabled / Expired
  private boolean isMultiRule = false;// multi rule or simple rule
  private Long parentRuleId = -1L;
  private boolean isparentRule = false;
  private String parentRuleName = null;
  private Long cloneRuleId = null;

/**
 * @return Returns the cloneRuleId.
 */
public Long getCloneRuleId() {
	return cloneRuleId;
}
/**
 * @param cloneRuleId The cloneRuleId to set.
 */
public void setCloneRuleId(Long cloneRuleId) {
	this.cloneRuleId = cloneRuleId;
}
  /*
   * rangeMap is the Map that contains a list of frange elements Each frange
   * element contains a list of ranges elements.
   */

  protected TreeMap frangeMap = null; // Mapping between the field that appears
  // in subrules and their
  // range values.

  public Object clone() {
    // Only id, name, desp, ctgy, state and the range map are copied. The multi-rule flag, parent
    // id, parent name and cloneRuleId keep their defaults in the copy.
    Rule rule = new Rule();
    rule.setId(this.getId());
    rule.setName(this.getName());
    rule.setDesp(this.getDesp());
    rule.setCtgy(this.getCtgy());
    rule.setState(this.getState());
    if (size() > 0) {
      // Each field's ArrayList is copied, so the two rules do not share range lists. The Range
      // objects themselves are shared.
      rule.frangeMap = (TreeMap) this.frangeMap.clone();
      for (Object fid : this.frangeMap.keySet()) {
        rule.frangeMap.put(fid, new ArrayList((ArrayList) this.frangeMap.get(fid)));
      }
    }
    return rule;
  }

  public int size() {
    // A null map and a map emptied by remove both count as zero fields.
    return frangeMap == null ? 0 : frangeMap.size();
  }

  /*
   * Getters / setters
   */

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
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

  public Integer getCtgy() {
    return ctgy;
  }

  public void setCtgy(Integer ctgy) {
    this.ctgy = ctgy;
  }

  public Integer getState() {
    return state;
  }

  public void setState(Integer state) {
    this.state = state;
  }

  TreeMap getRangeMap() {
    return frangeMap;
  }

  /*
   * Get the list of field that appears in this rule. Fields are represented as
   * Integer (id)
   */

  public Integer[] getFieldList() {
    // Returns null, not an empty array, when the rule has no fields.
    if (size() == 0) {
      return null;
    }

    // TreeMap keeps the Integer keys sorted, so ids come back in ascending order.
    Object obj[] = frangeMap.keySet().toArray();
    Integer idList[] = new Integer[obj.length];
    System.arraycopy(obj, 0, idList, 0, obj.length);
    return idList;
  }

  /*
   * Get the list of ranges for the given field. Each range is available as an
   * object of the class Range
   */

  public Range[] getRangeList(Integer fid) {
    // Returns null for an unknown field, a null id or an empty rule.
    if (fid == null || size() == 0) {
      return null;
    }

    ArrayList arrlist = (ArrayList) frangeMap.get(fid);
    if (arrlist == null || arrlist.size() == 0) {
      return null;
    }

    Object obj[] = arrlist.toArray();
    Range rList[] = new Range[obj.length];
    System.arraycopy(obj, 0, rList, 0, obj.length);

    return rList;
  }

  /*
   * Returns true if the rule contains the given field as one of its constraint
   * else returns false
   */

  public boolean containsField(Integer fid) {
    return (fid != null && size() != 0) ? frangeMap.containsKey(fid) : false;
  }

  /*
   * if 'r' is within this subrule (i.e., present in the frangeMap for the given
   * field of the rule),
   * 
   * returns true else returns false.
   */

  public boolean containsRange(Integer fid, Range r) {
    if (fid != null && r != null && size() != 0) {
      ArrayList rlist = (ArrayList) frangeMap.get(fid);
      // Membership is decided by Range.equals, not by identity.
      return rlist != null && rlist.contains(r);
    }

    return false;
  }

  /*
   * Adds a new range to the frangeMap, or updates the list of ranges if there
   * is already such mapping. A range already in the list is not added again.
   */

  public void add(Integer fid, Range r) {
    if (fid == null || r == null) {
      return;
    }

    ArrayList rlist = null;
    // A fresh map also replaces one that was emptied by earlier removes.
    if (size() == 0) {
      frangeMap = new TreeMap();
      rlist = new ArrayList();
    }
    else {
      rlist = (ArrayList) frangeMap.get(fid);
      if (rlist == null) {
        rlist = new ArrayList();
      }
      else {
        // A range equal to one already in the list is ignored, so lists never hold duplicates.
        if (rlist.contains(r)) {
          return;
        }
      }
    }

    rlist.add(r);
    // This put is required for a new list. For an existing list it stores the same object again.
    frangeMap.put(fid, rlist);
  }

  /*
   * Removes the whole range-list for the given field attribute.
   */

  public void remove(Integer fid) {
    if (!(fid == null || size() <= 0)) {
      frangeMap.remove(fid);
    }
  }

  /*
   * Remove the given range from the list of the given field; the field is
   * dropped once its list is empty.
   */

  public void remove(Integer fid, Range r) {
    if (fid == null || r == null || size() == 0) {
      return;
    }

    ArrayList rlist = (ArrayList) frangeMap.get(fid);
    if (rlist == null) {
      return;
    }

    // Only the first equal range is removed, which is enough because add prevents duplicates.
    rlist.remove(r);
    if (rlist.size() == 0) {
      // Dropping the empty field keeps the rule that every field has at least one range, which
      // getFieldList and toString depend on.
      frangeMap.remove(fid);
    }
  }

  /*
   * returns true if the rule is a multi rule else false
   */

  public boolean getIsPartOfMultiRule() {
    return (isMultiRule);
  }

  /*
   * sets the status of the rule whether the rule is multi rule or a simple rule
   */
  public void setPartOfMultiRule(boolean flag) {
    isMultiRule = flag;
  }

  /*
   * returns the parent rule id of the multi rule; -1 if it has not been set
   */
  public Long getParentRuleId() {
    return parentRuleId;
  }

  public void setParentRuleId(Long rid) {
    parentRuleId = rid;
  }

  /*
   * returns true if the rule is a parent rule else false
   */
  public boolean isParentRule() {
    return isparentRule;
  }

  public void setParentRule(boolean isParRule) {
    isparentRule = isParRule;
  }
  
  /*
   * This function returns the parent rule name of the multi rule 
   */
  public String getParentRuleName() {
    return parentRuleName;
  }

  public void setParentRuleName(String name) {
    parentRuleName = name;
  }

  public String toString() {
    // A rule with no ranges renders as null even when its id and name are set.
    if (size() == 0) {
      return null;
    }

    StringBuffer content = new StringBuffer();
    content.append("<Rule");
    content.append(" isValid=\"" + isValid(this) + "\"");
    content.append(" id=\"" + this.getId() + "\"");
    content.append(" name=\"" + this.getName() + "\"");
    content.append(" desp=\"" + this.getDesp() + "\"");
    content.append(" ctgy=\"" + this.getCtgy() + "\"");
    content.append(" state=\"" + this.getState() + "\"");
    content.append(" size=\"" + size() + "\"");
    content.append(">\r\n");

    Integer flist[] = this.getFieldList();
    if (flist == null) {
      content.append("</Rule>");
      return content.toString();
    }

    for (int i = 0; i < flist.length; i++) {
      content.append("   <Field");
      content.append(" name=\"" + flist[i] + "\"");
      content.append(" rangelist=\"{");

      // This is never null here, because fields with empty lists are always dropped.
      Range rlist[] = this.getRangeList(flist[i]);
      for (int j = 0; j < rlist.length; j++) {
        if (j > 0) {
          content.append(", ");
        }
        // A range with min 10 and max 20 is written as 10--20, giving for example
        // rangelist="{10--20, 30--40}".
        content.append(rlist[j].getMin() + "--" + rlist[j].getMax());
      }
      content.append("}\"");
      content.append("/>\r\n");
    }
    content.append("</Rule>");

    return content.toString();
  }
}
