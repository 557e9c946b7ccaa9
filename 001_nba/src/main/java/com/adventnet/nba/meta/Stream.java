package com.adventnet.nba.meta;

import com.adventnet.nba.dstruct.Range;
import com.adventnet.nba.engine.DbMaplet;
import com.adventnet.nba.engine.GenThresholdlet;
import com.adventnet.nba.engine.Rationalizelet;
import com.adventnet.nba.engine.ResourceMaplet;
import com.adventnet.nba.engine.Thresholdlet;
import com.adventnet.nba.engine.Transformlet;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class Stream implements the meta-data information of a stream.
 * The stream metadata object stores the following information:
 * <UL>An unique identifier and an unique readable name for the stream.</UL>
 * <UL>Unique id of a "data category" to which this stream belongs.</UL> 
 * <UL>The type of the stream. Streams can either be an Event Stream (or an
 * Alert Stream) or a Record Stream (or a Performance Stream).</UL>
 * <UL>Runtime state of the stream. Stream can be in enabled or disabled state.</UL>
 * <UL>Names of 'transformlet', 'thresholdlet', 'resource maplet', 'database maplet'
 * and 'rationalizer' of the stream. Note that the stream would not be having a 'transformlet'
 * and/or "thresholdlet" in case, the stream ia a Record Stream.</UL>
 * <UL>Conditional parameters for the stream.</UL>
 * <UL>List of the fields that matters/selected for/by the stream.</UL>
 * 
 * State information required and maintained by the stream are: "is the stream
 * has flows pending in its queue?", "is the stream active?" and "total number
 * of events/records are received by the stream".
 * <P>
 * The state information, that is stored in this object, should be protected by
 * 'per-stream lock'.
 * 
 * @see com.adventnet.nba.meta.StreamCatalog
 *  
 */
public class Stream implements Cloneable {
	/**
	 * logging variable
	 */
	private static final Logger LOGGER = Logger.getLogger(Stream.class.getName());

	/**
	 * Denotes an undefined stream.
	 */
	public static final int UNKNOWN = 0;

	/**
	 * Denotes an event stream ('event' or 'alert' stream).
	 */
	public static final int EVENT = 1;

	/**
	 * Denotes a record stream ('record' or 'performance' stream).
	 */
	public static final int RECORD = 2;

	/**
	 * Denotes a update stream.
	 */
	public static final int UPDATE = 3;

	/**
	 * Denotes that the flow should not be inserted into the engine.
	 */
	public static final int MUSTNOTINSERT = -2;

	/**
	 * Denotes that the flow should not be processed into the engine.
	 */
	public static final int MUSTNOTPROCESS = -1;

	/**
	 * Denotes a 'neutral' system led action.
	 */
	public static final int NEUTRAL = 0;

	/**
	 * Denotes that the flow must be processed into the engine.
	 */
	public static final int MUSTPROCESS = 1;

	/**
	 * Denotes that the flow must be inserted into the engine.
	 */
	public static final int MUSTINSERT = 2;

	/**
	 * Denotes that the stream is in active state.
	 */
	public static final int ENABLED = 1;

	/**
	 * Denotes that the stream is in inactive state.
	 */
	public static final int DISABLED = 0;

	/**
	 * Denotes the time after which the stream has expired.
	 */
	public static final int EXPIRED = -1;

	/**
	 * Checks the passed stream instance is ready or not.
	 * 
	 * @param stm
	 * @return boolean
	 */
	public static boolean isValid(Stream stm) {
		// A stream is valid only with all of these: a positive id, a non-blank name, a valid data
		// category, and a type of RECORD, EVENT or UPDATE. The default type 0 (UNKNOWN) fails. The
		// plugins and the range comparator are optional: a null one passes.
		if (stm == null || stm.getId() == null || stm.getId().intValue() <= 0
				|| stm.getName() == null || stm.getName().trim().equals("")
				|| !DataCtgy.isValid(stm.getCtgy())
				|| (stm.getType().intValue() != Stream.RECORD
						&& stm.getType().intValue() != Stream.EVENT && stm
						.getType().intValue() != Stream.UPDATE)
				|| (stm.getTransformlet() != null && !(stm.getTransformlet() instanceof Transformlet))
				|| (stm.getThresholdlet() != null && !(stm.getThresholdlet() instanceof Thresholdlet))
				|| (stm.getRsrcMaplet() != null && !(stm.getRsrcMaplet() instanceof ResourceMaplet))
				|| (stm.getDbMaplet() != null && !(stm.getDbMaplet() instanceof DbMaplet))
				|| (stm.getComparator() != null && !(stm.getComparator() instanceof Comparator))
				|| (stm.getRationalizelet() != null && !(stm
						.getRationalizelet() instanceof Rationalizelet))) {
			return false;
		}
		return true;
	}

	/**
	 * Checks whether the given stream id is valid. i.e. the stream is
	 * registered with the nba engine or not.
	 * 
	 * @return true, if the stream is registered with nba engine.
	 */
	public static boolean isValid(Integer id) {
		// Only presence in the StreamCatalog is tested; the registered stream's own fields are not
		// checked.
		return StreamCatalog.getInstance().get(id) != null;
	}

	/**
	 * Checks whether the given stream name is valid. i.e. the stream is
	 * registered with the nba engine or not.
	 * 
	 * @return true, if the stream is registered with nba engine.
	 */
	public static boolean isValid(String name) {
		// Only presence in the StreamCatalog is tested, looked up by name.
		return StreamCatalog.getInstance().get(name) != null;
	}

	/**
	 * The unique identifier of the stream.
	 */
	private Integer id = null;

	/**
	 * The name of the stream.
	 */
	private String name = null;

	/**
	 * Holds an alias for the stream name.
	 */
	private String alias = null;

	/**
	 * Holds an textual description of the stream. That is a few sentences about
	 * the stream. If the alias name is an abbreviation, then the 'desp' tells
	 * the expansion of the abbreviation.
	 */
	private String desp = null;

	/**
	 * Holds the 'data category' unique id (an integer) of the stream.
	 */
	private Integer ctgy = null;

	/**
	 * Holds the type of the stream.
	 */
	private Integer type = new Integer(0);

	/**
	 * Holds the state of the stream.
	 */
	private Integer state = null;

	/**
	 * Holds the role of the stream.
	 */
	private Integer role = null;

	/**
	 * Holds the severity for the stream.
	 */
	private Integer severity = null;

	/**
	 * Holds idle timeout of the stream.
	 */
	private Long inactiveto = null;

	/**
	 * Holds the processmode of the stream.
	 */
	private Integer pmode = null;

	/**
	 * Holds the insertmode of the stream.
	 */
	private Integer imode = null;

	/**
	 * Holds the maximum size of the stream.
	 */
	private Integer maxsize = null;

	/**
	 * Holds the maximum span of the stream.
	 */
	private Long maxspan = null;

	/**
	 * Holds the maximum pending buffer size of the stream.
	 */
	private Integer maxpending = null;

	/**
	 * Holds the name of the 'transformlet' of the stream.
	 */
	private String trmletname = null;

	/**
	 * Holds the name of the 'thresholdlet' of the stream.
	 */
	private String thrldletname = null;

	/**
	 * Holds the name 'resource maplet' of the stream.
	 */
	private String rmapletname = null;

	/**
	 * Holds the name 'database maplet' of the stream.
	 */
	private String dbmapletname = null;

	/**
	 * Holds the name of the comparator for the stream range.
	 */
	private String comparname = null;

	/**
	 * Holds the name of the 'rationalizelet' of the stream.
	 */
	private String rtzletname = null;

	/**
	 * Holds a transformlet instance that is used for the stream.
	 */
	private Transformlet trmlet = null;

	/**
	 * Holds a thresholdlet instance that is used for the stream.
	 */
	private Thresholdlet thrldlet = null;

	/**
	 * Holds a resource maplet instance that is used for the stream.
	 */
	private ResourceMaplet rmaplet = null;

	/**
	 * Holds a database maplet instance that is used for the stream.
	 */
	private DbMaplet dbmaplet = null;

	/**
	 * Holds a comparator instance that is used to determine whether an attribute
	 * value falls in a range or not.
	 */
	private Range comparator = null;

	/**
	 * Holds a rationalizelet instance that is used for the stream.
	 */
	private Rationalizelet rtzlet = null;

	/**
	 * Holds the parameters that are used for the stream.
	 */
	private ParameterSet paramset = null;

	/**
	 * Holds the list of fields that are of interested for the stream. These
	 * field values are kept in incoming the flow.
	 */
	private ArrayList fieldset = null;

	/**
	 * Holds whether the stream is in active state. An active stream is a stream
	 * that is receiving datas periodically.
	 */
	private boolean isactive = true;

	/**
	 * Holds the time at which last data is received by the stream.
	 */
	private long laston = -1;

	/**
	 * Stores the count of total datas received by the stream.
	 */
	private int totdata = 0;

	/**
	 * Holds the number of event inserts happend on the stream.
	 */
	public long eventinserts = 0;

	/**
	 * Holds the number of event updates happend on the stream.
	 */
	public long eventupdates = 0;

	/**
	 * Holds the number of event deletes happend on the stream.
	 */
	public long eventdeletes = 0;

	/**
	 * Holds the number of event clears happend on the stream.
	 */
	public long eventclears = 0;

	/**
	 * Holds the number of event overflows happend on the stream
	 */
	public long eventoverflows = 0;

	/**
	 * Holds a count of the current / active resources on the stream
	 */
	public long currRscs = 0;

	/**
	 * Holds the number of pending event inserts happend on the stream.
	 */
	public long peinserts = 0;

	/**
	 * Holds the number of pending event updates happend on the stream.
	 */
	public long peupdates = 0;

	/**
	 * Holds the number of pending event deletes happend on the stream.
	 */
	public long pedeletes = 0;

	/**
	 * Holds the number of pending clears happend on the stream.
	 */
	public long peclears = 0;

	/**
	 * Holds the time of last pending event
	 */
	public long pelaston = 0;

	/**
	 * Holds the number of pending event overflows happend on the stream.
	 */
	public long peoverflows = 0;

	/**
	 * Holds the number of record inserts happend on the stream.
	 */
	public long recdinserts = 0;

	/**
	 * Holds the number of record updates happend on the stream.
	 */
	public long recdupdates = 0;

	/**
	 * Holds the number of record deletes happend on the stream.
	 */
	public long recddeletes = 0;

	/**
	 * Holds the number of record clears happend on the stream.
	 */
	public long recdclears = 0;

	/**
	 * Holds the number of record overflows happend on the stream
	 */
	public long recdoverflows = 0;

	/**
	 * Holds the number of records processed by the engine on the stream
	 */
	public long recdsprocessed = 0;

	/**
	 * Holds the number of records skipped by the engine on the stream
	 */
	public long recdsskipped = 0;

	/**
	 * Holds the number of records inserted by the engine on the stream
	 */
	public long recdsinserted = 0;

	/**
	 * Holds the number of records dropped by the engine on the stream
	 */
	public long recdsdropped = 0;

	/**
	 * Holds the number of events processed by the engine on the stream
	 */
	public long eventsprocessed = 0;

	/**
	 * Holds the number of events skipped by the engine on the stream
	 */
	public long eventsskipped = 0;

	/**
	 * Holds the number of events inserted by the engine on the stream
	 */
	public long eventsinserted = 0;

	/**
	 * Holds the number of events dropped by the engine on the stream
	 */
	public long eventsdropped = 0;

	/**
	 * Holds the number of events ignored by the engine on the stream
	 */
	public long eventsignored = 0;

	/**
	 * Holds a total count of the flows discarded by the engine on the stream
	 */
	public long flowsdiscarded = 0;

	/**
	 * Holds a count of the flows discarded by the engine on the stream. The stream
	 * in this case was disabled manually. 
	 */
	public long discards_stmDis = 0;

	/**
	 * Default constructor.
	 */
	Stream() {
	}

	/**
	 * Clones the stream object. The field list is copied; the transformlet,
	 * thresholdlet, rmaplet, dbmaplet and rationalizelet instances are shared
	 * with the original.
	 * 
	 * @return stream object
	 */
	@Override
	public Object clone() {

		try {
			// This is a shallow copy. Ids, names, settings, the activity flag, laston and every
			// counter are copied as they stand. The transformlet, thresholdlet, maplets,
			// rationalizelet, range comparator and parameter set are shared with the original. The
			// shared transformlet was given the original stream through setStream, not the clone.
			Stream stm = (Stream) super.clone();

			if (fieldset != null) {
				// The field list is copied so add and remove on the clone leave the original's
				// list alone. The Integer ids inside are shared.
				stm.fieldset = (ArrayList) fieldset.clone();
			}

			return stm;
		} catch (Exception ex) {
		}

		// Reached only when super.clone throws. Stream implements Cloneable, but callers still get
		// null on that path.
		return null;
	}

	/**
	 * Returns the number of parameters in the parameter set.
	 * 
	 * @return number of parameters.
	 */
	public int parameters() {
		// A missing parameter set counts as zero parameters.
		return (paramset == null) ? 0 : paramset.size();
	}

	/**
	 * Returns the number of fields in the field list.
	 * 
	 * @return number of fields.
	 */
	public int fields() {
		// A missing field list counts as zero fields.
		return (fieldset == null) ? 0 : fieldset.size();
	}

	/**
	 * Returns the unique identifier of the stream.
	 * 
	 * @return unique identifier of the stream.
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Sets the unique identifier of the stream.
	 * 
	 * @param id
	 *            -
	 *            the id to set.
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Returns the name of the stream.
	 * 
	 * @return name of the stream.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the stream.
	 * 
	 * @param name
	 *            -
	 *            the name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns an alias name for the stream name.
	 * 
	 * @return the alias name to set.
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Sets an alias name for the stream name.
	 * 
	 * @param alias
	 *            -
	 *            the alias name to set.
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Returns a textual description of the stream.
	 * 
	 * @return The description of the stream.
	 */
	public String getDesp() {
		return desp;
	}

	/**
	 * Sets a textual description of the stream.
	 * 
	 * @param desp
	 *            -
	 *            The description of the stream to set.
	 */
	public void setDesp(String desp) {
		this.desp = desp;
	}

	/**
	 * Returns the unique id (an integer) of the data category to which the
	 * stream belongs.
	 * 
	 * @return unique id of the data category.
	 */
	public Integer getCtgy() {
		return ctgy;
	}

	/**
	 * Sets an unique id (an integer) of the data category to which the stream
	 * belongs.
	 * 
	 * @param ctgy
	 *            -
	 *            the unique id of the data category to set.
	 */
	public void setCtgy(Integer ctgy) {
		this.ctgy = ctgy;
	}

	/**
	 * Returns the type of the stream.
	 * 
	 * @return the type of the stream.
	 */
	public Integer getType() {
		return type;
	}

	/**
	 * Sets the type of the stream.
	 * 
	 * @param type
	 *            -
	 *            the type of the stream. The possible types are EVENT, RECORD,
	 *            UPDATE and UNKNOWN.
	 */
	public void setType(Integer type) {
		this.type = type;
	}

	/**
	 * Returns the state of the stream.
	 * 
	 * @return the state of the stream.
	 */
	public Integer getState() {
		return state;
	}

	/**
	 * Sets the state of the stream.
	 * 
	 * @param state
	 *            -
	 *            the state of the stream. The possible flags are ENABLED
	 *            and DISABLED.
	 */
	public void setState(Integer state) {
		this.state = state;
	}

	/**
	 * Returns the time after which the stream should assume to be in inactive
	 * state. When the data time turns to be 'data_time - last_data_received_time >=
	 * timeout' then the stream is assuemd to be inactive.
	 * 
	 * @return value in milliseconds.
	 */
	public Long getStreamTO() {
		return inactiveto;
	}

	/**
	 * Sets the timeout after which the stream should assume to be in inactive
	 * state. When the data time turns to be 'data_time - last_data_received_time >=
	 * timeout' then the stream is assuemd to be inactive.
	 * 
	 * @param inactiveto
	 *            -
	 *            the value of timeout in milliseconds.
	 */
	public void setStreamTO(Long inactiveto) {
		this.inactiveto = inactiveto;
	}

	/**
	 * Returns the system led process action on the stream. The returned value
	 * is either MUSTPROCESS or MUSTNOTPROCESS.
	 * 
	 * @return system led process action on the stream.
	 */
	public Integer getProcessMode() {
		return pmode;
	}

	/**
	 * Sets the system led process action on the stream. The possible values are
	 * MUSTPROCESS or MUSTNOTPROCESS.
	 * 
	 * @param pmode
	 *            -
	 *            the stream processing system led action.
	 */
	public void setProcessMode(Integer pmode) {
		this.pmode = pmode;
	}

	/**
	 * Returns the system led insert action to be taken on the processed flows
	 * on the stream. The returned value is either MUSTINSERT or MUSTNOTINSERT.
	 * 
	 * @return system led insert action on the stream.
	 */
	public Integer getInsertMode() {
		return imode;
	}

	/**
	 * Sets the system led insert action to be taken on the processed flows on
	 * the stream. The possible values are MUSTINSERT or MUSTNOTINSERT.
	 * 
	 * @param imode
	 *            -
	 *            the stream insert system led action.
	 */
	public void setInsertMode(Integer imode) {
		this.imode = imode;
	}

	/**
	 * Returns the maximum size of the stream.
	 * 
	 * @return maximum size of the stream.
	 */
	public Integer getMaxSize() {
		return maxsize;
	}

	/**
	 * Set the maximum size of the stream.
	 * 
	 * @param maxsize
	 *            -
	 *            the maximum size of the stream.
	 */
	public void setMaxSize(Integer maxsize) {
		this.maxsize = maxsize;
	}

	/**
	 * Returns maximum span of the stream.
	 * 
	 * @return maximum span of the stream.
	 */
	public Long getMaxSpan() {
		return maxspan;
	}

	/**
	 * Set the maximum span of the stream.
	 * 
	 * @param maxspan
	 *            -
	 *            the maximum span of the stream.
	 */
	public void setMaxSpan(Long maxspan) {
		this.maxspan = maxspan;
	}

	/**
	 * Returns maximum size of the pending buffer on the stream.
	 * 
	 * @return maximum size of the pending buffer of the stream.
	 */
	public Integer getMaxPending() {
		return maxpending;
	}

	/**
	 * Set the maximum size of the pending buffer on the stream.
	 * 
	 * @param maxpending
	 *            -
	 *            the maximum pending buffer size of the stream.
	 */
	public void setMaxPending(Integer maxpending) {
		this.maxpending = maxpending;
	}

	/**
	 * Returns the fully quallified name of the 'transformlet' used for the
	 * stream.
	 * 
	 * @return name of the transformlet.
	 */
	public String getTransformletName() {
		return trmletname;
	}

	/**
	 * Sets the name of the 'transformlet' to be used for the stream.
	 * 
	 * @param trmletname
	 *            -
	 *            the name of the transformlet to set.
	 */
	public void setTransformletName(String trmletname) {
		this.trmletname = trmletname;

		// A null name returns here without clearing the transformlet. An instance built from an
		// earlier name stays in place while the name reads null.
		if (getTransformletName() == null) {
			return;
		}

		try {
			// The class is loaded by its fully qualified name and built through its public
			// no-argument constructor. Any failure is logged: a missing class, a class that is
			// not a Transformlet, or a throwing constructor. The name stays set and the previous
			// instance, if any, is kept.
			Class trmlet_class = Class.forName(getTransformletName());
			Transformlet trmlet = (Transformlet) trmlet_class.newInstance();
			// The new instance is bound to this stream before it becomes visible through
			// getTransformlet.
			trmlet.setStream(this);
			setTransformlet(trmlet);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to load transformlet " + getTransformletName(), e);
		}
	}

	/**
	 * retrives the Transformlet instance assigned to the stream.
	 * 
	 * @return the Transformlet instance.
	 */
	public Transformlet getTransformlet() {
		return trmlet;
	}

	/**
	 * Sets a Transformlet instance for the stream.
	 * 
	 * @param trmlet
	 *            -
	 *            the Transformlet instance to set.
	 */
	private void setTransformlet(Transformlet trmlet) {
		this.trmlet = trmlet;
	}

	/**
	 * Returns the fully quallified name of the 'thresholdlet' used for the
	 * stream.
	 * 
	 * @return name of the thresholdlet.
	 */
	public String getThresholdletName() {
		return thrldletname;
	}

	/**
	 * Sets the name of the 'thresholdlet' to be used for the stream.
	 * 
	 * @param thrldletname
	 *            -
	 *            the name of the thresholdlet to set.
	 */
	public void setThresholdletName(String thrldletname) {
		this.thrldletname = thrldletname;
		// As with the transformlet, a null name keeps any earlier instance.
		if (getThresholdletName() == null) {
			return;
		}

		try {
			// Load failures are logged here, leaving the name set and the earlier instance
			// in place.
			Class thrldlet_class = Class.forName(getThresholdletName());
			Thresholdlet thrldlet = (Thresholdlet) thrldlet_class.newInstance();
			setThresholdlet(thrldlet);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to load thresholdlet " + getThresholdletName(), e);
		}
	}

	/**
	 * retrives the Thresholdlet instance assigned to the stream.
	 * 
	 * @return the Thresholdlet instance.
	 */
	public Thresholdlet getThresholdlet() {
		return thrldlet;
	}

	/**
	 * Sets a Thresholdlet instance for the stream.
	 * 
	 * @param thrldlet
	 *            -
	 *            the Thresholdlet instance to set.
	 */
	private void setThresholdlet(Thresholdlet thrldlet) {
		// Only a GenThresholdlet gets its id set. Any other Thresholdlet is still stored in the
		// field, but the cast below throws. The catch in setThresholdletName logs that, so no
		// id is set.
		this.thrldlet = thrldlet;
		// Set the id.
		GenThresholdlet gentlet = (GenThresholdlet) this.thrldlet;
		// The id is read at this moment, so setId must be called before setThresholdletName.
		// Otherwise the thresholdlet keeps a null or earlier id.
		gentlet.setThresholdId(getId());
	}

	/**
	 * Returns the fully quallified name of the 'resource maplet' used for the
	 * stream.
	 * 
	 * @return name of the resource maplet.
	 */
	public String getRsrcMapletName() {
		return rmapletname;
	}

	/**
	 * Sets the name of the 'resource maplet' to be used for the stream.
	 * 
	 * @param rmapletname
	 *            -
	 *            the name of the resource maplet to set.
	 */
	public void setRsrcMapletName(String rmapletname) {
		this.rmapletname = rmapletname;

		// A null name keeps any resource maplet built from an earlier name.
		if (getRsrcMapletName() == null) {
			return;
		}

		try {
			// Any load or cast failure is logged, so the name can be set while the instance
			// stays null or old.
			Class rmaplet_class = Class.forName(getRsrcMapletName());
			ResourceMaplet rmaplet = (ResourceMaplet) rmaplet_class
					.newInstance();
			setRsrcMaplet(rmaplet);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to load resource maplet " + getRsrcMapletName(), e);
		}
	}

	/**
	 * retrives the ResourceMaplet instance assigned to the stream.
	 * 
	 * @return the ResourceMaplet instance.
	 */
	public ResourceMaplet getRsrcMaplet() {
		return rmaplet;
	}

	/**
	 * Sets a ResourceMaplet instance for the stream.
	 * 
	 * @param rmaplet
	 *            -
	 *            the ResourceMaplet instance to set.
	 */
	private void setRsrcMaplet(ResourceMaplet rmaplet) {
		this.rmaplet = rmaplet;
	}

	/**
	 * Returns the fully quallified name of the 'database maplet' used for the
	 * stream.
	 * 
	 * @return name of the database maplet.
	 */
	public String getDbMapletName() {
		return dbmapletname;
	}

	/**
	 * Sets the name of the 'database maplet' to be used for the stream.
	 * 
	 * @param dbmapletname
	 *            -
	 *            the name of the database maplet to set.
	 */
	public void setDbMapletName(String dbmapletname) {
		this.dbmapletname = dbmapletname;

		// A null name keeps any database maplet built from an earlier name.
		if (getDbMapletName() == null) {
			return;
		}

		try {
			// Any load or cast failure is logged, so the name can be set while the instance
			// stays null or old.
			Class dbmaplet_class = Class.forName(getDbMapletName());
			DbMaplet dbmaplet = (DbMaplet) dbmaplet_class.newInstance();
			setDbMaplet(dbmaplet);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to load database maplet " + getDbMapletName(), e);
		}
	}

	/**
	 * retrives the DbMaplet instance assigned to the stream.
	 * 
	 * @return the DbmMaplet instance.
	 */
	public DbMaplet getDbMaplet() {
		return dbmaplet;
	}

	/**
	 * Sets a DbMaplet instance for the stream.
	 * 
	 * @param dbmaplet
	 *            -
	 *            the DbMaplet instance to set.
	 */
	private void setDbMaplet(DbMaplet dbmaplet) {
		this.dbmaplet = dbmaplet;
	}
	
	/**
	 * Returns the fully quallified name of the 'Comparator' used for the
	 * stream.
	 * @return name of the Comparator
	 */
	public String getComparatorName() {
		return comparname;
	}

	/**
	 * Sets the name of the 'Comparator' to be used for the stream.
	 * @param comparname
	 *            -
	 *            the name of the comparator to set.
	 */
	public void setComparatorName(String comparname) {
		this.comparname = comparname;

		// A null name keeps any comparator built from an earlier name.
		if (getComparatorName() == null) {
			return;
		}

		try {
			Class compar_class = Class.forName(getComparatorName());
			// The named class must extend Range; a class that does not fails the cast, and the
			// failure is logged.
			Range comparator = (Range) compar_class.newInstance();
			setComparator(comparator);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to load comparator " + getComparatorName(), e);
		}
	}

	/**
	 * retrives the Range instance assigned to the stream.
	 * @return the Range instance.
	 */
	public Range getComparator() {
		return comparator;
	}

	/**
	 * Sets a Comparator instance for the stream.
	 * @param comparator
	 *            -
	 *            the Comparator instance to set.
	 */
	private void setComparator(Range comparator) {
		this.comparator = comparator;
	}

	/**
	 * Returns the fully quallified name of the 'rationalizelet' used for the
	 * stream.
	 * 
	 * @return name of the rationalizelet.
	 */
	public String getRationalizeletName() {
		return rtzletname;
	}

	/**
	 * Sets the name of the 'rationalizelet' to be used for the stream.
	 * 
	 * @param rtzletname
	 *            -
	 *            the name of the rationalizelet to set.
	 */
	public void setRationalizeletName(String rtzletname) {
		this.rtzletname = rtzletname;

		// A null name keeps any rationalizelet built from an earlier name.
		if (getRationalizeletName() == null) {
			return;
		}

		try {
			// Any load or cast failure is logged, so the name can be set while the instance
			// stays null or old.
			Class rtzlet_class = Class.forName(getRationalizeletName());
			Rationalizelet rtzlet = (Rationalizelet) rtzlet_class.newInstance();
			setRationalizelet(rtzlet);
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Unable to load rationalizelet " + getRationalizeletName(), e);
		}
	}

	/**
	 * retrives the Rationalizelet instance assigned to the stream.
	 * 
	 * @return the Rationalizelet instance.
	 */
	public Rationalizelet getRationalizelet() {
		return rtzlet;
	}

	/**
	 * Sets a Rationalizelet instance for the stream.
	 * 
	 * @param rtzlet
	 *            -
	 *            the Rationalizelet instance to set.
	 */
	private void setRationalizelet(Rationalizelet rtzlet) {
		this.rtzlet = rtzlet;
	}

	/**
	 * returns the total number of data's received in the stream.
	 * 
	 * @return total number of data's.
	 */
	public int getTotalData() {
		return totdata;
	}

	/**
	 * returns true, if the stream doesn't contain any data.
	 * 
	 * @return true, if stream is having no data.
	 */
	public boolean isEmpty() {
		return totdata == 0;
	}

	/**
	 * increments the count of total number of flows in the stream. This
	 * function has to be called in the context of "stream lock". This should be
	 * called during processing of an 'insert' flow on the stream.
	 * 
	 * @return total number of events after incremented.
	 */
	public int increment() {
		// No lock is taken here, and ++ is not atomic, so the caller must hold the per-stream
		// lock.
		return (++totdata);
	}

	/**
	 * decrements the count of total number of flows in the stream. This
	 * function has to be called in the context of "stream lock". This should be
	 * called during processing of a 'delete' flow on the stream.
	 * 
	 * @return total number of events after decremented.
	 */
	public int decrement() {
		// The count never goes below zero; a delete on an empty stream returns 0 and changes
		// nothing.
		return (totdata == 0) ? 0 : (--totdata);
	}

	/**
	 * decrements the count of total number of flows in the stream. This
	 * function has to be called in the context of "stream lock". This should be
	 * called during processing of a 'delete' flow on the stream.
	 * 
	 * @param length
	 *            -
	 *            the number of oldest events to be removed.
	 * @return total number of events after decremented.
	 */
	public int decrement(int length) {
		// An empty stream stays at zero whatever length is passed.
		if (totdata == 0) {
			return 0;
		}

		// A negative length resets the count to zero rather than raising it. A length larger than
		// the count is clamped to zero just below. With 5 flows, decrement(3) leaves 2,
		// decrement(8) gives -3 and ends at 0, and decrement(-1) gives 0.
		totdata = (length < 0) ? 0 : totdata - length;

		if (totdata < 0) {
			totdata = 0;
		}

		return totdata;
	}

	/**
	 * Returns true, if the stream is in active state.
	 * 
	 * @return true, if stream is in active.
	 */
	public boolean isActive() {
		// The flag is checked first, so setActive(false) makes the stream inactive whatever the
		// timeout. A null or negative timeout means the stream never expires. Otherwise the stream
		// stays active while the current time minus laston is at most the timeout, equality
		// included. For example, with a timeout of 60000 and laston 1000000, the stream is active
		// until the clock reads 1060000 and inactive from 1060001. laston starts at -1, so a
		// stream with a timeout and no setLastOn call reads as inactive. laston must be on the
		// same millisecond scale as System.currentTimeMillis.
		if (!isactive) {
			return false;
		}
		// Not expiration check is configured.
		// Valid expiration time is configured and the stream is still active.
		return (getStreamTO() == null) || (getStreamTO() < 0)
				|| (System.currentTimeMillis() - laston <= getStreamTO());
	}

	/**
	 * Sets state of the stream active state flag.
	 * 
	 * @param isactive -
	 *            the activity state of the stream to set.
	 */
	public void setActive(boolean isactive) {
		this.isactive = isactive;
	}

	/**
	 * Returns the last on time of the stream. The returned time is in
	 * milliseconds.
	 * 
	 * @return last on time of the stream.
	 */
	public long getLastOn() {
		return laston;
	}

	/**
	 * Sets last on time of the stream.
	 * 
	 * @param laston -
	 *            the last on time of the stream to set.
	 */
	public void setLastOn(long laston) {
		this.laston = laston;
	}

	/**
	 * Returns the conditional parameter set for the stream.
	 * 
	 * @return conditional parameter set of the stream.
	 */
	public ParameterSet getParameterSet() {
		return paramset;
	}

	/**
	 * Sets the conditional parameter set for the stream.
	 * 
	 * @param paramset -
	 *            the parameter set of the stream.
	 */
	public void setParameterSet(ParameterSet paramset) {
		this.paramset = paramset;
	}

	/**
	 * Returns a list of field id's that matters for the stream.
	 * 
	 * @return list of field id's that matters for the stream. If the stream
	 *         doesn't have field set then <I>null</I> value is returned.
	 */
	public Integer[] getFieldList() {
		// With no fields this returns null, not an empty array, so callers must check for null.
		if (fields() == 0) {
			return null;
		}

		// The result is a fresh array, so changing it does not touch the stream's list. The copy
		// into Integer[] works because fieldset is private and only add(Integer) and clone put ids
		// into it.
		Object[] values = fieldset.toArray();
		Integer[] fidlist = new Integer[values.length];
		System.arraycopy(values, 0, fidlist, 0, values.length);

		return fidlist;
	}

	/**
	 * Adds the passed field id in the stream's field list.
	 * 
	 * @param field the field id to be added in the field list
	 *
	 */
	public void add(Integer field) {
		// Invalid ids are dropped silently. The list is created on the first valid id, and an id
		// already present is not added again. The list therefore keeps insertion order without
		// duplicates.
		if (!Field.isValid(field)) {
			return;
		}
		if (fieldset == null) {
			fieldset = new ArrayList();
		} else if (fieldset.contains(field)) {
			return;
		}

		fieldset.add(field);
	}

	/**
	 * Removes the passed field id from the stream's field list.
	 * 
	 * @param field -
	 *            the field id to be removed.
	 */
	public void remove(Integer field) {
		if (fields() == 0) {
			return;
		}

		// The argument is an Integer, so this resolves to ArrayList.remove(Object) and removes the
		// matching field id. Passing a primitive int here would instead remove by index. An id
		// that is not in the list is ignored.
		fieldset.remove(field);
		// An emptied list goes back to null so the stream looks the same as one that never had
		// fields: fields() gives 0 and getFieldList() gives null.
		if (fields() == 0) {
			fieldset = null;
		}
	}

	/**
	 * Serializes the stream to a string.
	 * 
	 * @return serialized string of the stream.
	 */
	@Override
	public String toString() {
		StringBuffer content = new StringBuffer();

		// 1. Add stream tag.
		content.append("<Stream");
		// Output depends on the current clock through isActive and on catalog name lookups, so two
		// calls can differ. Unset values print as "null".
		content.append(" isValid=" + "\"" + Stream.isValid(this) + "\"");
		content.append(" id=" + "\"" + getId() + "\"");
		content.append(" name=" + "\"" + getName() + "\"");
		content.append(" desp=" + "\"" + getDesp() + "\"");
		content.append(" ctgy=" + "\""
				+ DataCtgyCatalog.getInstance().getName(getCtgy()) + "\"");
		content.append(" state=" + "\"" + getState() + "\"");
		content.append(" streamTo=" + "\"" + getStreamTO() + "\"");
		content.append(" maxsize=" + "\"" + getMaxSize() + "\"");
		content.append(" maxspan=" + "\"" + getMaxSpan() + "\"");
		content.append(" maxpending=" + "\"" + getMaxPending() + "\"");

		// A null process mode omits the attribute. Any value other than MUSTPROCESS and
		// MUSTNOTPROCESS, including NEUTRAL, prints as NEUTRAL.
		if (getProcessMode() != null) {
			if (getProcessMode().intValue() == Stream.MUSTPROCESS) {
				content.append(" processmode=" + "\"MUSTPROCESS\"");
			} else if (getProcessMode().intValue() == Stream.MUSTNOTPROCESS) {
				content.append(" processmode=" + "\"MUSTNOTPROCESS\"");
			} else {
				content.append(" processmode=" + "\"NEUTRAL\"");
			}
		}
		// A null insert mode omits the attribute. Any value other than MUSTINSERT and
		// MUSTNOTINSERT prints as NEUTRAL.
		if (getInsertMode() != null) {
			if (getInsertMode().intValue() == Stream.MUSTINSERT) {
				content.append(" insertmode=" + "\"MUSTINSERT\"");
			} else if (getInsertMode().intValue() == Stream.MUSTNOTINSERT) {
				content.append(" insertmode=" + "\"MUSTNOTINSERT\"");
			} else {
				content.append(" insertmode=" + "\"NEUTRAL\"");
			}
		}

		content.append(" isEmpty=" + "\"" + isEmpty() + "\"");
		content.append(" isActive=" + "\"" + isActive() + "\"");
		// Any type other than RECORD, EVENT and UPDATE prints as UNKNOWN.
		if (getType().intValue() == Stream.RECORD) {
			content.append(" type=" + "\"RECORD\"");
		} else if (getType().intValue() == Stream.EVENT) {
			content.append(" type=" + "\"EVENT\"");
		} else if (getType().intValue() == Stream.UPDATE) {
			content.append(" type=" + "\"UPDATE\"");
		} else {
			content.append(" type=" + "\"UNKNOWN\"");
		}
		content.append(" trmletname=" + "\"" + getTransformletName() + "\"");
		content.append(" thrldletname=" + "\"" + getThresholdletName() + "\"");
		content.append(" rmapletname=" + "\"" + getRsrcMapletName() + "\"");
		content.append(" dbmapletname=" + "\"" + getDbMapletName() + "\"");
		content.append(" comparatorname=" + "\"" + getComparatorName() + "\"");
		content.append(" rationalizeletname=" + "\"" + getRationalizeletName() + "\"");

		// 1.1 Close the stream tag.
		content.append(">\r\n");

		// 2. Add parameter set.
		if (paramset != null) {
			content.append("    " + paramset.toString() + "\r\n");
		}

		// 3. Add fields in the field set.
		Integer[] fidlist = getFieldList();

		// A stream without fields gets no FieldSet element at all.
		if (fidlist != null) {
			content.append("<FieldSet>\r\n");

			for (int i = 0; i < fidlist.length; i++) {
				content.append("    "
								+ "<StreamField"
								+ " field="
								+ "\""
								+ FieldCatalog.getInstance().getName(fidlist[i])
								+ "\"" + "/>" + "\r\n");
			}

			content.append("</FieldSet>\r\n");
		}

		// 4. Close the stream tag.
		content.append("</Stream>");

		return content.toString();
	}

	/**
	 * Returns the stream name and its statistics as a string.
	 * @return the stream details
	 */
	public String getString() {
		StringBuffer content = new StringBuffer();

		// 1. Add the streams
		content.append("   <Stream ");
		content.append(" name=" + "\"" + getName() + "\"");
		content.append(">\r\n");

		// Only RECORD and EVENT streams emit statistics; an UPDATE or UNKNOWN stream yields just
		// the name element.
		if (getType().intValue() == Stream.RECORD) {
			content.append("      <Record");
			content.append(" inserts=" + "\"" + recdinserts + "\"");
			content.append(" updates=" + "\"" + recdupdates + "\"");
			content.append(" deletes=" + "\"" + recddeletes + "\"");
			content.append(" clears=" + "\"" + recdclears + "\"");
			content.append(" overflows=" + "\"" + recdoverflows + "\"");
			content.append(" currcnt=" + "\"" + getTotalData() + "\"");
			content.append(" isempty=" + "\"" + isEmpty() + "\"");
			// laston starts at -1, so a stream that never received data prints a time one
			// millisecond before the epoch.
			content.append(" laston=" + "\"" + new Timestamp(getLastOn())
					+ "\"");
			content.append(" />\r\n");

			content.append("      <Total Record");
			content.append(" processed=" + "\"" + recdsprocessed + "\"");
			content.append(" skipped=" + "\"" + recdsskipped + "\"");
			content.append(" inserted=" + "\"" + recdsinserted + "\"");
			content.append(" dropped=" + "\"" + recdsdropped + "\"");
			content.append(" />\r\n");
		}

		if (getType().intValue() == Stream.EVENT) {
			content.append("      <Event");
			content.append(" inserts=" + "\"" + eventinserts + "\"");
			content.append(" updates=" + "\"" + eventupdates + "\"");
			content.append(" deletes=" + "\"" + eventdeletes + "\"");
			content.append(" clears=" + "\"" + eventclears + "\"");
			content.append(" overflows=" + "\"" + eventoverflows + "\"");
			content.append(" currcnt=" + "\"" + getTotalData() + "\"");
			content.append(" isempty=" + "\"" + isEmpty() + "\"");
			content.append(" laston=" + "\"" + new Timestamp(getLastOn())
					+ "\"");
			// The current resource count is reported only for event streams.
			content.append(" currResources=" + "\"" + currRscs + "\"");
			content.append(" />\r\n");

			content.append("      <PendingEvent");
			content.append(" inserts=" + "\"" + peinserts + "\"");
			content.append(" updates=" + "\"" + peupdates + "\"");
			content.append(" deletes=" + "\"" + pedeletes + "\"");
			content.append(" clears=" + "\"" + peclears + "\"");
			content.append(" overflows=" + "\"" + peoverflows + "\"");
			// pelaston starts at 0, so a stream with no pending events prints the epoch.
			content.append(" laston=" + "\"" + new Timestamp(pelaston) + "\"");
			content.append(" />\r\n");

			content.append("      <Total Events");
			content.append(" processed=" + "\"" + eventsprocessed + "\"");
			content.append(" skipped=" + "\"" + eventsskipped + "\"");
			content.append(" inserted=" + "\"" + eventsinserted + "\"");
			content.append(" dropped=" + "\"" + eventsdropped + "\"");
			content.append(" ignored=" + "\"" + eventsignored + "\"");
			content.append(" discarded=" + "\"" + flowsdiscarded + "\"");
			content.append(" discarded (disabled)=" + "\"" + discards_stmDis + "\"");
			content.append(" />\r\n");
		}

		// Close the stream tag.
		content.append("   </Stream>\r\n");

		return content.toString();
	}
}
