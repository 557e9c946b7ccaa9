/*
 * Describes a load target: either one stream by id or every stream in a data category, with the
 * type field telling which. The setters fix the type, validation checks the id that type needs,
 * and getStreamList expands a category through the shared StreamCatalog at the time of the call.
 */
package com.adventnet.nba.meta;

public class StreamLoad {

    /**
     * Valid means the type is STREAM or CTGY, a STREAM load has a positive stream id, and a CTGY
     * load has a category that DataCtgy accepts.
     */
    public static boolean isValid(StreamLoad stmload) {
        return !((stmload == null) || (stmload.getType().intValue() != STREAM && stmload.getType().intValue() != CTGY) ||
                (stmload.getType().intValue() == STREAM && (stmload.getStream() == null || stmload.getStream().intValue() <= 0)) ||
                (stmload.getType().intValue() == CTGY && !DataCtgy.isValid(stmload.getCtgy())));
    }

    public static final int STREAM  = 0;
    public static final int CTGY    = 1;

    private Integer type            = null;
    private Integer stream          = null;
    private Integer ctgy            = null;

    StreamLoad() {
    }

    /**
     * Only type values 0 and 1 set anything; any other value leaves type null.
     */
    StreamLoad(Integer load, Integer type) {
        if (type.intValue() == STREAM) {
            setStream(load);
        } else if (type.intValue() == CTGY) {
            setCtgy(load);
        }
    }

    public Integer getType() {
        return type;
    }

    public Integer getStream() {
        return stream;
    }

    /**
     * Setting the stream also switches the type to STREAM. The category field keeps its old value
     * but is then ignored.
     */
    public void setStream(Integer stream) {
        this.stream = stream;
        type        = new Integer(STREAM);
    }

    public Integer getCtgy() {
        return ctgy;
    }

    public void setCtgy(Integer ctgy) {
        this.ctgy   = ctgy;
        type    = new Integer(CTGY);
    }

    /**
     * A category load returns the ids currently in that category, or null when it has none.
     */
    public Integer[] getStreamList() {
        if (getType().intValue() == STREAM) {
            return new Integer[] {getStream()};
        } else if (getType().intValue() == CTGY) {
            StreamSet strmset = StreamCatalog.getInstance().getStreamSet(getCtgy());
            return ((strmset == null) || (strmset.size() == 0) ? null : strmset.getIdList());
        } else {
            return null;
        }
    }

    /**
     * Only the field that matches the type is hashed. A null type or field makes the call fall
     * back to 0.
     */
    public int hashCode() {
        try {
            if (getType().intValue() == STREAM) {
                return getType().hashCode() ^ getStream().hashCode();
            } else if (getType().intValue() == CTGY) {
                return getType().hashCode() ^ getCtgy().hashCode();
            }
        } catch (Exception npex) {
        }
        return 0;
    }

    /**
     * Two loads are equal when their types match and the field for that type is equal. A null type
     * or field gives false.
     */
    public boolean equals(Object o) {
        if ((o == null) || !(o instanceof StreamLoad)) {
            return false;
        } else {
            StreamLoad sl = (StreamLoad) o;
            try {
                if (!getType().equals(sl.getType())) {
                    return false;
                }
                if (getType().intValue() == STREAM) {
                    return getStream().equals(sl.getStream());
                } else if (getType().intValue() == CTGY) {
                    return getCtgy().equals(sl.getCtgy());
                }
            } catch (Exception npex) {
            }
            return false;
        }
    }

    public String toString() {
        StringBuffer content = new StringBuffer();
        content.append("<StreamLoad");
        if (getType().intValue() == STREAM) {
            content.append(" stream=\""+StreamCatalog.getInstance().getName(getStream())+
                    "\"/>");
        } else if (getType().intValue() == CTGY) {
            content.append(" ctgy=\""+DataCtgyCatalog.getInstance().getName(getCtgy())+
                    "\"/>");
        } else {
            return null;
        }
        return content.toString();
    }
}
