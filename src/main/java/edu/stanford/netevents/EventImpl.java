package edu.stanford.netevents;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

/**
 * Implementation of PostedEvent.  An Event is written to a batch file as the
 * line that toString returns, and read back from it by valueOf.
 */
public class EventImpl implements PostedEvent {

    private String   _id,
                     _postedBy,
                     _domain,
                     _name,
                     _referenceId;
    private Date     _postedAt;
    private String[] _parms;

    EventImpl() {
    } //constructor

    EventImpl(String anId, String aPostedBy, Date aPostedAt, String aDomain,
              String aName, String aReferenceId, String[] someParms) {

        _id = anId;
        _postedBy = aPostedBy;
        _postedAt = aPostedAt;
        _domain = aDomain;
        _name = aName;
        _referenceId = aReferenceId;
        _parms = someParms;

    } //constructor (7 args)

    void setDomain (String aDomain) {
        _domain = aDomain;
    }

    void setPostedBy (String anActorId) {
        _postedBy = anActorId;
    }

    public String getId () {
        return _id;
    }

    public Date getPostedAt () {
        return _postedAt;
    }

    public String getPostedBy () {
        return _postedBy;
    }

    public String getDomain () {
        return _domain;
    }

    //the name of an event is its topic
    public String getName () {
        return _name;
    }

    public String getTopic () {
        return _name;
    }

    public String getReferenceId () {
        return _referenceId;
    }

    public String getParm (int anInstance) {
        // Returns null for a missing value or an index past the end; a negative index throws.
        return _parms == null || anInstance >= _parms.length ? null : _parms[anInstance];
    }

    public String[] getParms () {
        return _parms;
    }

    public Event setTopic (String aTopic) {
        _name = aTopic;
        return this;
    }

    public Event setReferenceId (String refId) {
        _referenceId = refId;
        return this;
    }

    public Event setParms (String[] someParms) {
        _parms = someParms;
        return this;
    }

    /** One line of tab separated fields: domain, posted-by, topic, reference id
     * and the values, each URL-encoded, with an empty field for null.
     */
    public String toString () {

        StringBuilder buf = new StringBuilder(encode(_domain));
        buf.append('\t').append(encode(_postedBy));
        buf.append('\t').append(encode(_name));
        buf.append('\t').append(encode(_referenceId));
        if (_parms != null)
            for (String parm : _parms)
                buf.append('\t').append(encode(parm));
        return buf.toString();

    } //toString

    /** Read back an Event from a line written by toString.
     */
    static EventImpl valueOf (String aLine) {

        // A limit of -1 keeps trailing empty fields, so trailing null values survive. For example,
        // "d\tp\tt\tr\t\t" gives 6 fields and two null values.
        String[] fields = aLine.split("\t", -1);
        // The first four fields are fixed. A line with exactly four fields has no values, and
        // fewer than four makes this size negative and throws.
        String[] parms = new String[fields.length - 4];
        for (int i = 0; i < parms.length; i++)
            parms[i] = decode(fields[i + 4]);

        // The id and posted time are not written to the line, so they come back null.
        return new EventImpl(null, decode(fields[1]), null, decode(fields[0]),
                decode(fields[2]), decode(fields[3]), parms);

    } //valueOf

    private static String encode (String aValue) {
        try {
            // URL encoding escapes tabs and newlines, so a field never holds a separator. null is
            // written as an empty field, which decode reads back as null.
            return aValue == null ? "" : URLEncoder.encode(aValue, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new EventServiceException("UnsupportedEncodingException: " + e);
        }
    }

    private static String decode (String aField) {
        try {
            return aField.length() == 0 ? null : URLDecoder.decode(aField, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new EventServiceException("UnsupportedEncodingException: " + e);
        }
    }

} //EventImpl
