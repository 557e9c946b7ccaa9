/*
 * Packs a resource-context id and a stream id into one BigInteger key and unpacks it again. The
 * key is laid out as byte 0 holding the low byte of the context, byte 1 holding the constant 1,
 * and the remaining bytes holding NbaUtil.toBytes of the stream id. Equality and ordering are left
 * to BigKey, and hashCode follows getKey. RuleMapSet admits only instances that pass isValid.
 */
package com.adventnet.nba.meta;

import com.adventnet.nba.dstruct.BigKey;
import com.adventnet.nba.util.NbaUtil;

import java.math.BigInteger;

public class RuleMap extends BigKey
{
    public static boolean isValid(RuleMap r)
    {
        if (r == null)
        {
            return false;
        }
        else if ((r.getContext().intValue() != -1) &&
                 (!ResourceContext.isValid(r.getContext())))
        {
            return false;
        }
        else if ((r.getStream() == null) ||
                 (r.getStream().intValue() <= 0))
        {
            return false;
        }
        return true;
    }

    private Integer cnxt = null;
    private Integer strm = null;

    /**
     * Leaves both parts null; RuleMapSet uses such an instance as the map's prototype key and as a
     * key decoder.
     */
    RuleMap() {}

    public RuleMap(Integer cnxt, Integer strm)
    {
        setContext(cnxt);
        setStream(strm);
    }

    public Integer getContext()
    {
        return cnxt;
    }

    public void setContext(Integer cnxt)
    {
        this.cnxt = cnxt;
    }

    public Integer getStream()
    {
        return strm;
    }

    public void setStream(Integer strm)
    {
        this.strm = strm;
    }

    public Integer getSegment()
    {
        return getContext();
    }

    public Integer getId()
    {
        return getStream();
    }

    public BigInteger getKey()
    {
        // With either part missing there is nothing to pack, so callers get null.
        if ((getContext() == null)||
            (getStream() == null))
        {
            return null;
        }

        byte[] ids = NbaUtil.toBytes(getId().intValue(),4);
        byte[] keys = new byte[2+ids.length];

        // byteValue keeps only the low 8 bits, so context 300 is stored as 44 and -1 as 0xFF,
        // which makes the BigInteger negative.
        keys[0] = getSegment().byteValue();
        // This byte is nonzero, so when the segment byte is 0 the minimal encoding drops just that
        // one leading byte and a 5-byte array results.
        keys[1] = 1;

        System.arraycopy(ids,0,keys,2,ids.length);

        return new BigInteger(keys);
    }

    public Comparable[] getKeyPartList()
    {
        // Segment is reported as the signed byte, so context 200 appears as -56, matching what the
        // decoder returns.
        return
        new Comparable[]
        {
            new Integer(getSegment().byteValue()),
            getStream(),
        };
    }

    public Comparable[] getKeyPartList(Comparable bigint)
    {
        if (! (bigint instanceof BigInteger) )
        {
            return null;
        }
        byte[] keys = ((BigInteger)bigint).toByteArray();
        if (keys.length == 5)
        {
            // a zero segment byte is dropped by the minimal encoding; restore it
            byte[] full = new byte[6];
            System.arraycopy(keys,0,full,1,keys.length);
            keys = full;
        }

        // Fewer than 3 bytes cannot hold the segment, the marker and any id byte.
        if (keys.length < 3)
        {
            return null;
        }
        Comparable[] parts = new Comparable[2];
        parts[0] = new Integer(keys[0]);
        // The bytes after the marker are read as a signed big-endian number to recover the stream
        // id.
        byte[] ids = new byte[keys.length-2];
        System.arraycopy(keys,2,ids,0,ids.length);
        parts[1] = new Integer(new BigInteger(ids).intValue());
        return parts;
    }

    public int hashCode()
    {
        // The hash comes from the packed key, so instances with the same segment byte and stream
        // hash alike.
        return getKey().hashCode();
    }

    public boolean equals(Object k)
    {
        return super.equals(k);
    }

    public int compareTo(Object k)
    {
        return super.compareTo(k);
    }

    public int compare(Object k1, Object k2)
    {
        return super.compare(k1,k2);
    }

    public String toString()
    {
        StringBuffer content = new StringBuffer();
        content.append("<RuleMap");
        content.append(" isValid=\""+ (isValid(this)) +"\"");
        content.append(" segment=\""+getSegment()+"\"");
        content.append(" key=\""+getKey()+"\"");
        content.append(" context=\""+(ResourceContextCatalog.getInstance().getName(getContext()))+"\"");
        content.append(" stream=\""+(StreamCatalog.getInstance().getName(getStream()))+"\"");
        content.append("/>\r\n");
        return content.toString();
    }
}
