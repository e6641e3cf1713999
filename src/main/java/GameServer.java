import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Communication with the game server
 */
public final class GameServer {
    // server URLs
    private String servConfigUrl = null;
    private String xplayerUrl = null;
    private String xplayDwUrl = null;
    private String phpVerNo = null;
    private String serverType = null;
    // player info
    private String gameVer;
    private static String ggi;
    private static  String userName;
    // process status
    private int errorCode;
    // values read from received data
    private HttpFetcher transport;
    private String message;
    public static boolean inited = false;
    
    // *** requested list data
    // record data
    private int entryCount = -666666;
    private String[] entryNames = null;
    private String[] entryLabels = null;
    private int[] entryIds = null;
    private int[] entryValues = null;
    private int[][] entryParams = null;
    private int paramCount = 0;
    // record query result
    private int resultCode = -666666;
    private int resultValue = -666666;
    private int[] resultParams = null;
    private boolean hasExtraField = false;

    public GameServer(MIDlet midlet) {
        
        // get server URLs and project ID
        servConfigUrl = midlet.getAppProperty("ServConfigURL");
        ggi = midlet.getAppProperty("GGI");
        gameVer = midlet.getAppProperty("GameVer");
        
        midlet.getAppProperty("GameParamCount");
        midlet.getAppProperty("GameParamType");
        // initial values for the config data

        phpVerNo = Integer.toString(4);
        
        // The transport and cleared list state are created only when all three properties are
        // present. Every other method uses transport.
        if(servConfigUrl!=null && ggi!=null && gameVer!=null) {
            transport = new HttpFetcher();
            clearState();
        }           
    }

    /**
     * get status of the last operation
     * @return status
     * -2 - error, communication failed
     * -1 - busy
     *  0 - OK
     *  n - other error
     */
    public final int getStatus() {
        // Running is checked before failure, so an active request always reads as busy.
        if(transport.isRunning()) return -1;
        if(transport.failed) return -2;
        return errorCode;
    }

    /**
     * reset server transport
     */
    public final void reset() {
        transport.reset();
    }

    /**
     * Send data to server
     * @param url the server URL
     * @param data the data to send
     */
    private void sendRequest(String url, String data) {
        // Stays -100 when the URL or data is null, and then nothing is sent.
        errorCode = -100;     // invalid parameter
        if(url!=null && data!=null) {
            // convert binary data to a URL-safe base64-like representation
            String uriParams = "";
            final byte[] enc = {'a','b','c','d','e','f','g','h','i','j','k',
            'l','m','n','o','p','q','r','s','t','u','v','w','x','y','z',
            'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O',
            'P','Q','R','S','T','U','V','W','X','Y','Z','0','1','2','3',
            '4','5','6','7','8','9','_','-'};
            int val;
            int bits = 8;
            byte[] bytes = data.getBytes();
            // Output needs ceil(8*len/6) symbols; the formula can reserve one extra slot, so only
            // the first nDst bytes are used. Example: 3 chars give 24 bits, 4 symbols, eSize 5.
            int eSize = (data.length()<<3)/6 + (((data.length()<<3)%6)!=0?2:1);
            byte[] eData = new byte[eSize];
            int nDst;
            for(nDst = 0; nDst<eSize; nDst++) eData[nDst] = 0;
            int nSrc1;
            // Packs the bytes into 6-bit groups, least significant bits first. "bits" counts the
            // bits of the current byte not yet emitted. A trailing partial group is emitted once
            // the last byte runs out.
            for(nSrc1 = 0, nDst = 0; nSrc1<data.length(); nDst++) {
                val = (bytes[nSrc1]&0xFF)>>(8-bits);
                if(bits<6) {
                    if(++nSrc1<data.length()) {
                        val |= bytes[nSrc1]<<bits;
                        bits+=2;
                    }
                }
                else {
                    bits-=6;
                    if(bits==0) {
                        bits = 8;
                        nSrc1++;
                    }
                }
                val &= 0x3F;
                eData[nDst] = enc[val];
            }
            String encData = new String(eData, 0, nDst);
            if(phpVerNo != null)
                uriParams += "?v=" + phpVerNo + "&b=" + encData;
            else
                uriParams += "?b=" + encData;

            transport.fetch(url, uriParams);
            url += uriParams;

        }

    } // sendRequest()
    /**
     * Check results of the request
     * @param type the message type to check for
     * @return false if error condition occured, true of all is fine
     */

    private boolean checkResponse(int type) {
        // While the request is still running, errorCode stays unchanged, so getStatus reports
        // busy.
        if(transport.isRunning()) return false;
        if(transport.isFailed()) {
            errorCode = -2;    // communication failed
            return false;
        }
        // A reply must start "f|<type>|"; field 3 is "s" for success or "e" with the error code in
        // field 4. Error 48 also carries a message in field 6. Any other reply returns false and
        // leaves errorCode as it was.
        if(transport.result!=null) {
            if(getField(transport.result, 0, '|').compareTo("f")==0 &&
                    Integer.parseInt(getField(transport.result, 1, '|'))==type) {
                if(getField(transport.result, 3, '|').compareTo("e")==0) {
                    errorCode = Integer.parseInt(getField(transport.result, 4, '|'));
                    if(errorCode == 48) {
                        message = getField(transport.result, 6, '|');
                    }
                }
                else if(getField(transport.result, 3, '|').compareTo("s")==0) {
                    errorCode = 0;
                    return true;
                }
            }
        }
        return false;
    } // checkResponse()

    /**
     * Load server URL configuration data
     * @return false if error condition occured, true of all is fine
     */
    public final boolean loadConfig() {
        RecordStore rs = null;

        try {
            String gv = null;
            String gi = null;
            // Returning from inside the try still runs the finally block, which closes the store.
            rs = RecordStore.openRecordStore("server.cfg", false);    // do not create if does not exist
            int numRecords = rs.getNumRecords();
            for(int n = 1; n<=numRecords; n++) {
                String rec = new String(rs.getRecord(n));
                String key = getField(rec, 0, ':');
                String val = getField(rec, 1, ':');
                if(key.compareTo("GameVer")==0) {    // check version
                    gv = new String(val);
                    if(gv.compareTo(gameVer)!=0) return false;
                }
                else if(key.compareTo("GGI")==0) {    // check ggi
                    gi = new String(val);
                    if(gi.compareTo(ggi)!=0) return false;
                }
                else if(key.compareTo("Date")==0) {    // check date
                    long ms = System.currentTimeMillis();
                    long s = ms/1000;
                    // Years are taken as 365 days and leap days are ignored. saveConfig writes
                    // "Date" the same way, so both sides agree. Example: s = 400*86400 gives year
                    // 1971, day 35.
                    int year = (int)(s/31536000)+1970;
                    int day = (int)(s/86400)-(year-1970)*365;
                    int year_s = Integer.parseInt(getField(val, 0, '-'));
                    int day_s = Integer.parseInt(getField(val, 1, '-'));
                    // The config goes stale when it is from an earlier year or more than 10 days
                    // old.
                    if(year_s<year || (year_s==year && day>day_s+10)) return false;
                }
                else if(key.compareTo("XplayerURL")==0)
                    xplayerUrl = rec.substring(key.length()+1);
                else if(key.compareTo("XplayDWURL")==0)
                    xplayDwUrl = rec.substring(key.length()+1);
                else if(key.compareTo("XPPHPVerNo")==0)
                    phpVerNo = new String(val);
                else if(key.compareTo("type")==0)
                    serverType = new String(val);
            }
            // All of these keys must be present, or the stored config is rejected.
            if(xplayerUrl==null || phpVerNo==null || serverType==null ||
                    gv==null || gi==null) return false;
        }
        catch(RecordStoreNotFoundException e) {
            return false;
        }
        catch(Exception e) {
            return false;
        }
        finally {
            try {
                // If closing fails, this returns false and overrides a successful result.
                if(rs!=null) rs.closeRecordStore();
            }
            catch(Exception e) {
                return false;
            }
        }
        return true;
    } // loadConfig()

    /**
     * Send version query request to server
     */

    public final void sendVersionQuery() {
        // send servConfig request
        String qry = "f|1|i|" + ggi + "|v|" + gameVer+"|";
        sendRequest(servConfigUrl, qry);
    } // sendVersionQuery()

    /**
     * Save configuration received from server to the RMS
     */
    public final void saveConfig() {
        if(checkResponse(1)) {
            String field = null;
            // Walks the reply as key/value pairs from field 0. Header fields and unknown keys are
            // ignored.
            for(int n = 0; (field = getField(transport.result, n, '|'))!=null; n+=2) {
                if(field.equals("type"))
                    serverType = getField(transport.result, n+1, '|');
                else if(field.equals("XplayerURL"))
                    xplayerUrl = getField(transport.result, n+1, '|');
                else if(field.equals("XPPHPVerNo"))
                    phpVerNo = getField(transport.result, n+1, '|');
                else if(field.equals("XplayDWURL"))
                    xplayDwUrl = getField(transport.result, n+1, '|');
            }
            RecordStore rs = null;
            try {
                try {
                    // A freshly created store numbers records from 1. loadConfig relies on this
                    // when it reads ids 1..numRecords.
                    RecordStore.deleteRecordStore("server.cfg");
                }
                catch(RecordStoreNotFoundException e) {
                }
                rs = RecordStore.openRecordStore("server.cfg", true);
                String rec = "GameVer:"+gameVer;
                rs.addRecord(rec.getBytes(), 0, rec.length());
                rec = "GGI:"+ggi;
                rs.addRecord(rec.getBytes(), 0, rec.length());
                long ms = System.currentTimeMillis();
                long s = ms/1000;
                int year = (int)(s/31536000)+1970;
                int day = (int)(s/86400)-(year-1970)*365;
                rec = "Date:"+year+"-"+day;
                rs.addRecord(rec.getBytes(), 0, rec.length());

                if(xplayerUrl != null) {
                    rec = "XplayerURL:"+xplayerUrl;
                    rs.addRecord(rec.getBytes(), 0, rec.length());
                }
                if(xplayDwUrl != null) {
                    rec = "XplayDWURL:"+xplayDwUrl;
                    rs.addRecord(rec.getBytes(), 0, rec.length());
                }
                if(phpVerNo != null) {
                    rec = "XPPHPVerNo:"+phpVerNo;
                    rs.addRecord(rec.getBytes(), 0, rec.length());
                }

                if(serverType != null) {
                    rec = "type:"+serverType;
                    rs.addRecord(rec.getBytes(), 0, rec.length());
                }
            }
            catch(Exception e) {
            }
            finally {
                try {
                    if(rs!=null) rs.closeRecordStore();
                }
                catch(Exception e) {
                }
            }
        }
    } // saveConfig()

    /**
     * send login request to server
     * @param passport the user passport to send
     * @param password the user password to send
     * @param xplayer value sent in the "e" field
     * @param type value sent in the "c" field
     * @param first value of the "ef" flag
     */
    public final void sendLogin(String passport, String password, String xplayer, String type, boolean first) {
        // send Login request
        errorCode = -100;    // invalid parameter
        if(passport!=null && password!=null
                && xplayer!=null && type!=null) {

            if(passport != null && password != null)
                if(passport.length()<=0 || passport.length()>15 || password.length()<=0 || password.length()>15) return;

            String qry = "f|11|i|" + ggi + "|u|" + passport + "|p|" + password;
            qry += "|e|" + xplayer + "|c|" + type ;

            if(first)
                qry = qry + "|ef|1|";
            else
                qry = qry + "|ef|0|";
            
            sendRequest(xplayerUrl, qry);
        }
    } // sendLogin()


    /**
     * check the reply to the login request
     */
    public final void handleLoginReply() {
        checkResponse(11);
    } // handleLoginReply()

    /**
     * get message from server
     * @return the message received along with error code 48
     */

    public final String getMessage() {
        return message;
    } // getMessage()

    /**
     * send registration request to server
     * @param passport the user passport to send
     * @param password the user password to send
     * @param rolename the role name to send, or null
     */
    public final void sendRegistration(String passport, String password, String rolename) {
        // send registration request
        errorCode = -100;    // invalid parameter
        if(passport==null || password==null) return;
        String qry = "f|15|i|" + ggi + "|u|" + passport + "|p|" + password+"|";
        qry = qry +"o|"+ 1+"|";
        qry = qry +"gllive|"+ 0+"|";
        qry = qry +"un|"+ 1+"|";
        qry = qry +"n|"+ 1+"|";
        if(rolename != null)
            qry = qry +"l|"+ rolename+"|";

        sendRequest(xplayerUrl, qry);

    } // sendRegistration()

    /**
     * Check results of the registration request
     */
    public final void handleRegistrationReply() {
        if(checkResponse(15)) {
            // get userName, timestamp, nuType
            if(getField(transport.result, 4, '|').compareTo("u")==0) {
                // userName is static and is reused by the status and list requests, so
                // registration must succeed first.
                userName = getField(transport.result, 5, '|');
            }
            else {
                errorCode = 40;
                return;
            }

            if(getField(transport.result, 6, '|').compareTo("t")==0) {
                int timestamp = Integer.parseInt(getField(transport.result, 7, '|'));
            }
            else {
                errorCode = 40;
                return;
            }

            if(getField(transport.result, 8, '|').compareTo("un")==0) {
                int nuType = Integer.parseInt(getField(transport.result, 9, '|'));
            }
            else {
                errorCode = 40;
                return;
            }

            if(getField(transport.result, 10, '|').compareTo("n")==0) {
                getField(transport.result, 11, '|');
            }
            else {
                errorCode = 40;
                return;
            }
        }

    } // handleRegistrationReply()

    /**
     * Send status query
     * login must have been successful before sending this query
     * @param numReq number of status requests
     * @param level level of login, or -1 if not used
     * @param ts time stamp; not sent, the request always carries 1
     */
    public final void sendStatusRequest(int numReq, int level, int ts) {
        // send status request with version query
        String qry = "f|0|i|"+ggi+"|u|"+userName;
        if(level>=0) qry += "|l|"+level;
        qry += "|t|"+1+"|";
        qry += "s|"+numReq+'|';
        sendRequest(xplayerUrl, qry);
    } // sendStatusRequest()

    /**
     * Check results of the status request
     */

    public final void handleStatusReply() {
        if(checkResponse(0)) {
            int n = 4;
            String field = getField(transport.result, n++, '|');
            // An optional "l" pair comes before "r"; its value is skipped.
            if(field.compareTo("l")==0) {
                n++;
                field = getField(transport.result, n++, '|');
            }

            if(field.compareTo("r")==0) {
                int numReqs = Integer.parseInt(getField(transport.result, n, '|'));
            }
        }
    } 

    /**
     * Send ranking list request
     * @param type list type, sent only when not negative
     * @param id not sent
     * @param pr not sent
     * @param rev not sent
     * @param hasLabels not sent
     * @param margin not sent
     */
    public final void sendListRequest(int type, int id, int pr, int rev, boolean hasLabels, int margin) {

        String qry = "f|12|i|" +ggi+"|u|" + userName+"|p|"+15+"|";
        qry = qry +"t|"+ 1+"|x|"+ 0+"|";

        if(type>=0) qry = qry +"l|"+type+"|";

        qry = qry +"c|0|";

        // clear result & copy info
        clearState();
        // These decide the entry layout: id|name[|label]|value followed by paramCount ints. With
        // both at their defaults an entry has 3 fields.
        hasExtraField = false;
        paramCount = 0;

        sendRequest(xplayerUrl, qry);
    }// sendListRequest()

    /**
     * Check results of the ranking list request and read the entry list
     */
    public final void handleListReply() {
        if(checkResponse(12)) {
            clearState();    // clear all records
            try {
                int n = 4;        // the first field
                int count = 0;
                
                // the player's own entry
                String field = getField(transport.result, n++, '|');
                if(field.compareTo("y")==0) {
                    resultCode = Integer.parseInt(getField(transport.result, n++, '|'));

                    // A negative code still occupies its fields. n skips them, and count is
                    // pre-reduced so the later subtraction, which only runs for resultCode >= 0,
                    // is balanced.
                    if(resultCode<0) {
                        resultCode = -666666;
                        resultValue = -666666;
                        resultParams = null;
                        n+= 2 + paramCount;
                        count -= 3 + paramCount;
                    }
                    else {
                        // Skips the field after the code, then the optional label, before reading
                        // the value.
                        n++;
                        if(hasExtraField) n++;
                        resultValue = Integer.parseInt(getField(transport.result, n++, '|'));
                        if(paramCount>0) resultParams = new int[paramCount];
                        for(int p = 0; p<paramCount; p++)
                            resultParams[p] = Integer.parseInt(getField(transport.result, n++, '|'));
                    }
                } else if(field.compareTo("n")!=0) {//get list
                    return;
                }

                // Counts separators from index 1, matching getField. Example: with no params and
                // no extra field, "f|12|x|s|n|1|a|5|2|b|7|" has 11 separators. Take away the 4
                // header fields to get 7. The "n" marker leaves a remainder of 1, so 7/3 gives 2
                // entries.
                for(int nPipePos = 1, nThisPipePos; (nThisPipePos = transport.result.indexOf('|', nPipePos))!=-1; nPipePos = ++nThisPipePos)
                    count++;
                // The header is the 4 fields f|type|x|status.
                count -= 4;    // skip fixed length header

                // less the player's own entry
                if(resultCode>=0) {
                    if(hasExtraField) count -= 4 + paramCount;
                    else count -= 3 + paramCount;
                }

                // get entries
                if(hasExtraField) entryCount = count / (4 + paramCount);
                else entryCount = count / (3 + paramCount);
                if(entryCount>0) {
                    entryNames = new String[entryCount];
                    entryIds = new int[entryCount];
                    entryValues = new int[entryCount];
                    if(hasExtraField) entryLabels = new String[entryCount];
                    if(paramCount>0) entryParams = new int[entryCount][paramCount];
                    for(int e = 0; e<entryCount; e++) {
                        String ids = getField(transport.result, n++, '|');
                        entryIds[e] = Integer.parseInt(ids);
                        String entryName = getField(transport.result, n++, '|');
                        entryNames[e] = new String(entryName);
                        if(hasExtraField) {
                            String entryLabel = getField(transport.result, n++, '|');
                            entryLabels[e] = new String(entryLabel);
                        }
                        String values = getField(transport.result, n++, '|');
                        entryValues[e] = Integer.parseInt(values);
                        for(int p = 0; p<paramCount; p++) {
                            String params = getField(transport.result, n++, '|');
                            entryParams[e][p] = Integer.parseInt(params);
                        }
                    }
                }
            }
            catch(Exception e) {
                // Entries parsed before the failure stay in the arrays.
                errorCode = 40;    // malformed reply

            }
        }
    } // handleListReply()

    public final int getResultCode() {
        return resultCode;
    } // getResultCode()

    public final int getResultValue() {
        return resultValue;
    } // getResultValue()

    public final int getEntryCount() {
        // Returns -1 until a reply has built the entry arrays, including when the list has no
        // entries.
        if(entryNames==null)
            return -1;
        else
            return entryCount;
    } // getEntryCount

    public final String getEntryName(int n) {
        // Indexes at or beyond entryCount give null rather than an exception.
        if(n<entryCount && entryNames!=null) return entryNames[n];
        else return null;
    } // getEntryName(int n)

    public final int getEntryId(int n) {
        if(n<entryCount && entryIds!=null) return entryIds[n];
        else return -1;
    } // getEntryId(int n)

    public final int getEntryValue(int n) {
        if(n<entryCount && entryValues!=null) return entryValues[n];
        else return -666666;
    } // getEntryValue(int n)

    private void clearState() {
        entryNames = null;
        entryIds = null;
        entryValues = null;
        entryParams = null;
        resultCode = -666666;
        resultValue = -666666;
        resultParams = null;
        entryCount = -666666;
        // Requests a collection so the dropped arrays can be reclaimed before new ones are
        // allocated.
        System.gc();
    } // clearState()

    /**
     * Parse substrings from a source string
     * @param str source string
     * @param nFieldIndex field index
     * @param FieldSep, field separator character
     * @return the field, an empty string for an empty field, or null if
    there is no such field
     */
    private static String getField(String str, int nFieldIndex, char FieldSep) {
        int nParsePos = 0;        // init parsing position at zero
        // The search starts at index 1, so a separator in the first character belongs to field 0.
        int nPipePos = str.indexOf(FieldSep, 1);// for 0 index field
        int fieldIdx = nFieldIndex;
        int nEndPos;
        while(nFieldIndex-- > 0) {// if index = 0 then early 'break'
            if(nParsePos==-1) return null;
            nParsePos = nPipePos;// remember previous position
            nPipePos = str.indexOf(FieldSep, nParsePos+1);
        }
        if(nParsePos==-1) return null;    // have reached the end of string
        if(nPipePos==-1) nPipePos = str.length();    // last parameter, 'lasts' till the end of string
        nEndPos = nPipePos;
        if(fieldIdx>0) nParsePos++;    //if nFieldIndex > 0 then skip FieldSep here
        // An empty field gives "", and a field past the end gives null.
        if(nParsePos==nEndPos) return "";    // empty string
        if(nParsePos>nEndPos) return null;    // no such field
        // extract substring:
        String substr = null;
        try {
            char[] buf = new char[nEndPos-nParsePos];
            str.getChars(nParsePos, nEndPos, buf, 0);
            substr = new String(buf);
        }
        catch(IndexOutOfBoundsException e) {
            return null;
        }
        return substr;
    } // getField()
}
