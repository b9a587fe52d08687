/*
 * Loads database settings and an XML file of SQL texts, opens one JDBC connection, makes sure the
 * send table exists, and then moves rows between that table and an in-memory queue. The
 * constructor needs its steps in order: settings, then SQL texts, then connection, then table
 * check. Each SQL text has "#TABLE_NAME" replaced by the configured table name before it runs.
 * selectDeliver fills a first-in, first-out queue that callers drain with popQueue, while
 * updateDeliver and updateReport write status back and commit on the shared connection, which has
 * auto-commit off.
 */
package com.mirator.dao;

import com.mirator.model.ExtendMessage;
import com.mirator.model.ReportInfo;
import com.mirator.svc.PropertyLoader;
import com.mirator.util.DBUtil;
import com.mirator.util.LogUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class MultiDeliverDAO {
    private String DB_URL = "";
    private String DB_DRIVER = "";
    private String DB_USER = "";
    private String DB_PASSWORD = "";
    private String DB_TYPE = "";
    private String SQL_CONFIG_FILE = "";
    private String SQL_CHECK_TABLE = "";
    private String SQL_CREATE_SEND_TABLE = "";
    private String SQL_CREATE_SEND_INDEX = "";
    private String SQL_SELECT_TO_DELIVER = "";
    private String SQL_UPDATE_TO_DELIVER = "";
    private String SQL_UPDATE_TO_REPORT = "";
    private String SEND_TABLE_NAME = "";
    /**
     * Raw list of ExtendMessage objects, added at the tail by pushQueue and taken from the head by
     * popQueue; selectDeliver only adds rows while it is empty.
     */
    private final LinkedList deliverQueue = new LinkedList();
    /**
     * Opened only by getDBConnection while null; close sets it back to null so the next
     * getDBConnection opens a new one. updateDeliver and updateReport use it without reconnecting,
     * so it must be open when they are called.
     */
    private Connection conn;
    private LogUtil logger = null;
    /**
     * Empty when SYSTEM.CHARSET is not set; selectDeliver then decodes with the platform default
     * charset.
     */
    private String SYSTEM_CHARSET = "";
    /**
     * Empty when DB.CHARSET is not set, which turns off re-encoding of SUBJECT and MESSAGE in
     * selectDeliver.
     */
    private String DB_CHARSET = "";

    public MultiDeliverDAO() throws Exception {
        this(null);
    }

    /**
     * log may be null, in which case saveLog writes nothing. loadXML needs SQL_CONFIG_FILE from
     * loadDBInfo, and checkTable needs both the connection and DB_TYPE set by getDBConnection.
     */
    public MultiDeliverDAO(LogUtil log) throws Exception {
        this.logger = log;
        loadDBInfo();
        loadXML();
        try {
            getDBConnection();
            checkTable();
        } catch (Exception e) {
            // no caller gets this instance, so its connection is closed here
            close();
            throw e;
        }
    }

    private void saveLog(String msg) {
        if (this.logger != null) {
            this.logger.log(msg);
        }
    }

    /**
     * Six keys are required and throw when missing or empty; each is checked before trimming. The
     * two charset keys are optional and become "" when absent.
     */
    public void loadDBInfo() throws Exception {
        saveLog("DB INFO LOADING ... ...");
        this.DB_DRIVER = PropertyLoader.get("DB.DRIVER");
        if (this.DB_DRIVER == null || this.DB_DRIVER.equals("")) {
            throw new Exception("DB.DRIVER INFO IS NOT EXIST");
        }
        this.DB_DRIVER = this.DB_DRIVER.trim();
        this.DB_URL = PropertyLoader.get("DB.URL");
        if (this.DB_URL == null || this.DB_URL.equals("")) {
            throw new Exception("DB.URL INFO IS NOT EXIST");
        }
        this.DB_URL = this.DB_URL.trim();
        this.DB_USER = PropertyLoader.get("DB.USER");
        if (this.DB_USER == null || this.DB_USER.equals("")) {
            throw new Exception("DB.USER INFO IS NOT EXIST");
        }
        this.DB_USER = this.DB_USER.trim();
        this.DB_PASSWORD = PropertyLoader.get("DB.PASSWORD");
        if (this.DB_PASSWORD == null || this.DB_PASSWORD.equals("")) {
            throw new Exception("DB.PASSWORD INFO IS NOT EXIST");
        }
        this.DB_PASSWORD = this.DB_PASSWORD.trim();
        this.SQL_CONFIG_FILE = PropertyLoader.get("DB.MMS.SQL");
        if (this.SQL_CONFIG_FILE == null || this.SQL_CONFIG_FILE.equals("")) {
            throw new Exception("DB.MMS.SQL INFO IS NOT EXIST");
        }
        this.SQL_CONFIG_FILE = this.SQL_CONFIG_FILE.trim();
        this.SEND_TABLE_NAME = PropertyLoader.get("DB.MMS.SEND");
        if (this.SEND_TABLE_NAME == null || this.SEND_TABLE_NAME.equals("")) {
            throw new Exception("DB.MMS.SEND INFO IS NOT EXIST");
        }
        this.SEND_TABLE_NAME = this.SEND_TABLE_NAME.trim();
        this.SYSTEM_CHARSET = PropertyLoader.get("SYSTEM.CHARSET");
        if (this.SYSTEM_CHARSET == null) {
            this.SYSTEM_CHARSET = "";
        } else {
            this.SYSTEM_CHARSET = this.SYSTEM_CHARSET.trim();
        }
        this.DB_CHARSET = PropertyLoader.get("DB.CHARSET");
        if (this.DB_CHARSET == null) {
            this.DB_CHARSET = "";
        } else {
            this.DB_CHARSET = this.DB_CHARSET.trim();
        }
        saveLog("DB INFO LOAD COMPLETE ... ...");
    }

    /**
     * Reads six child elements of the root, each trimmed. If one is missing, JDOM's getChild
     * returns null and getText throws a NullPointerException. That exception, like parse and I/O
     * errors, reaches the caller unchanged.
     */
    public void loadXML() throws Exception {
        try {
            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities in the SQL config file
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // SQL_CONFIG_FILE is passed to JDOM as a system ID, so it is read as a file path or
            // URI.
            Document document = builder.build(this.SQL_CONFIG_FILE);
            Element rootElement = document.getRootElement();
            this.SQL_CHECK_TABLE = rootElement.getChild("CHECK_TABLE").getText().trim();
            this.SQL_CREATE_SEND_TABLE = rootElement.getChild("CREATE_SEND_TABLE").getText().trim();
            this.SQL_CREATE_SEND_INDEX = rootElement.getChild("CREATE_SEND_INDEX").getText().trim();
            this.SQL_SELECT_TO_DELIVER = rootElement.getChild("SELECT_TO_DELIVER").getText().trim();
            this.SQL_UPDATE_TO_DELIVER = rootElement.getChild("UPDATE_TO_DELIVER").getText().trim();
            this.SQL_UPDATE_TO_REPORT = rootElement.getChild("UPDATE_TO_REPORT").getText().trim();
        } catch (JDOMException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Does nothing when a connection is already held, so selectDeliver can call it on every poll.
     * With auto-commit off, every change needs the explicit commit done in the update methods.
     */
    private void getDBConnection() throws Exception {
        try {
            if (this.conn == null) {
                saveLog("CONNECTING DATABASE ... ...");
                this.conn = DBUtil.getConnection(this.DB_DRIVER, this.DB_URL, this.DB_USER, this.DB_PASSWORD);
                this.conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                this.conn.setAutoCommit(false);
                DatabaseMetaData dbmd = this.conn.getMetaData();
                // DB_TYPE selects vendor error codes in DBUtil.getErrorCode and the time format in
                // ReportInfo.getUserSendTime.
                this.DB_TYPE = dbmd.getDatabaseProductName();
                saveLog("DB CONNECTION ESTABLISHED ... ...");
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Treats a successful check query as proof that the table exists; the result set is not read.
     * Only the vendor's "table not exist" code leads to makeTable, and the statement is closed on
     * every path.
     */
    public void checkTable() throws SQLException, Exception {
        Statement stmt = null;
        // replaceAll reads its first argument as a regular expression and the table name as a
        // replacement string, where "$" and "\" have special meaning.
        String tmpSql = this.SQL_CHECK_TABLE.replaceAll("#TABLE_NAME", this.SEND_TABLE_NAME);
        try {
            try {
                stmt = this.conn.createStatement();
                stmt.executeQuery(tmpSql);
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException e) {
                    }
                }
            } catch (SQLException e) {
                // missing table: create it; any other error is thrown
                if (e.getErrorCode() == DBUtil.getErrorCode(this.DB_TYPE, DBUtil.TABLE_NOT_EXIST)) {
                    saveLog("CHECK SEND TABLE : ERROR");
                    saveLog("ERROR CODE : " + e.getErrorCode());
                    saveLog("ERROR MESSAGE : " + e.getMessage());
                    makeTable();
                } else {
                    throw e;
                }
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException e1) {
                    }
                }
            }
        } catch (Throwable t) {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e1) {
                }
            }
            throw t;
        }
    }

    /**
     * Sends one batch: the table DDL first, then each ";"-separated index statement. For example
     * "CREATE INDEX a ON #TABLE_NAME(x);CREATE INDEX b ON #TABLE_NAME(y);" splits into two
     * statements, since split drops the trailing empty part, and the batch holds 3 commands. Parts
     * that are only blanks are skipped.
     */
    public void makeTable() throws SQLException, Exception {
        saveLog("SEND TABLE CREATION IS START ... ...");
        Statement stmt = null;
        String tableSql = this.SQL_CREATE_SEND_TABLE.replaceAll("#TABLE_NAME", this.SEND_TABLE_NAME);
        String[] indexArray = this.SQL_CREATE_SEND_INDEX.split("\\;");
        try {
            try {
                stmt = this.conn.createStatement();
                stmt.addBatch(tableSql);
                for (String indexPart : indexArray) {
                    String indexSql = indexPart.replaceAll("#TABLE_NAME", this.SEND_TABLE_NAME);
                    if (!"".equals(indexSql.trim())) {
                        stmt.addBatch(indexSql);
                    }
                }
                stmt.executeBatch();
                saveLog("SEND TABLE CREATION IS COMPLETE");
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException e) {
                    }
                }
            } catch (SQLException e) {
                // An "already exists" error, for example when another process created the table
                // after the check, is accepted silently; any other SQL error is rethrown.
                if (e.getErrorCode() != DBUtil.getErrorCode(this.DB_TYPE, DBUtil.TABLE_ALREADY_EXIST)) {
                    throw e;
                }
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException e1) {
                    }
                }
            }
        } catch (Throwable t) {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e1) {
                }
            }
            throw t;
        }
    }

    /**
     * Runs the query only when the queue is empty, so a new batch is fetched only after callers
     * have popped every queued message. Every selected row is pushed in result order, and fetchCnt
     * counts them for the log.
     */
    public void selectDeliver() throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            try {
                if (isRemain()) {
                    return;
                }
                int fetchCnt = 0;
                // Reopens the connection if close was called earlier.
                getDBConnection();
                String selectSql = this.SQL_SELECT_TO_DELIVER.replaceAll("#TABLE_NAME", this.SEND_TABLE_NAME);
                pstmt = this.conn.prepareStatement(selectSql);
                rs = pstmt.executeQuery();
                while (rs.next()) {
                    ExtendMessage data = new ExtendMessage();
                    data.setUserMsgID(rs.getString("MSG_ID"));
                    data.setUserMsgType(rs.getString("MSG_TYPE"));
                    data.setUserRequestDate(rs.getString("REQUEST_DATE"));
                    data.setUserSender(rs.getString("SEND_PHONE"));
                    data.setUserReceiver(rs.getString("RECV_PHONE"));
                    // A null SUBJECT becomes "" before getBytes, so the charset step below never
                    // gets a null.
                    String subject = rs.getString("SUBJECT");
                    if (subject == null) {
                        subject = "";
                    }
                    // Turns the driver's string back into bytes with DB_CHARSET, then decodes
                    // those bytes with SYSTEM_CHARSET, or with the platform default when it is
                    // empty. For example, with DB_CHARSET "ISO-8859-1" and SYSTEM_CHARSET "UTF-8",
                    // each char maps to one byte and the bytes are read again as UTF-8. An unknown
                    // charset name throws UnsupportedEncodingException, which ends the poll.
                    if (!this.DB_CHARSET.equals("")) {
                        if (this.SYSTEM_CHARSET.equals("")) {
                            subject = new String(subject.getBytes(this.DB_CHARSET));
                        } else {
                            subject = new String(subject.getBytes(this.DB_CHARSET), this.SYSTEM_CHARSET);
                        }
                    }
                    data.setUserSubject(subject);
                    String message = rs.getString("MESSAGE");
                    if (message == null) {
                        message = "";
                    }
                    // Same conversion as the subject, applied to MESSAGE after its null check.
                    if (!this.DB_CHARSET.equals("")) {
                        if (this.SYSTEM_CHARSET.equals("")) {
                            message = new String(message.getBytes(this.DB_CHARSET));
                        } else {
                            message = new String(message.getBytes(this.DB_CHARSET), this.SYSTEM_CHARSET);
                        }
                    }
                    data.setUserMessage(message);
                    // FILENAME is stored as returned, null included, and gets no charset
                    // conversion.
                    data.setUserFileName(rs.getString("FILENAME"));
                    pushQueue(data);
                    fetchCnt++;
                }
                // Logs only when rows were fetched, so empty polls add nothing to the log.
                if (fetchCnt > 0) {
                    saveLog("[SELECT MESSAGE COUNT : " + fetchCnt + "]");
                }
            } catch (Exception e) {
                throw e;
            }
        } finally {
            // The result set is closed before its statement; close errors are ignored so they
            // cannot hide an exception from the query.
            if (rs != null) {
                try {
                    rs.close();
                    rs = null;
                } catch (Exception e) {
                }
            }
            if (pstmt != null) {
                try {
                    pstmt.close();
                    pstmt = null;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Binds msgid as the only parameter of UPDATE_TO_DELIVER and commits right away, so each
     * message is committed on its own.
     */
    public void updateDeliver(String msgid) throws Exception {
        PreparedStatement pstmt = null;
        try {
            try {
                String updateSql = this.SQL_UPDATE_TO_DELIVER.replaceAll("#TABLE_NAME", this.SEND_TABLE_NAME);
                pstmt = this.conn.prepareStatement(updateSql);
                pstmt.setString(1, msgid);
                pstmt.executeUpdate();
                this.conn.commit();
                if (pstmt != null) {
                    try {
                        pstmt.close();
                        pstmt = null;
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                throw e;
            }
        } catch (Throwable t) {
            if (pstmt != null) {
                try {
                    pstmt.close();
                    pstmt = null;
                } catch (Exception e) {
                }
            }
            throw t;
        }
    }

    /**
     * UPDATE_TO_REPORT must declare its four placeholders in this order: status, send time,
     * telecom, unique number.
     */
    public void updateReport(ReportInfo report) throws Exception {
        PreparedStatement pstmt = null;
        try {
            try {
                String updateSql = this.SQL_UPDATE_TO_REPORT.replaceAll("#TABLE_NAME", this.SEND_TABLE_NAME);
                pstmt = this.conn.prepareStatement(updateSql);
                // The status is bound as an Integer object rather than a string, so the driver
                // sends a numeric value.
                pstmt.setObject(1, Integer.valueOf(report.getUserSendStatus()));
                // The send time string is formatted by ReportInfo for the connected product, using
                // DB_TYPE.
                pstmt.setString(2, report.getUserSendTime(this.DB_TYPE));
                pstmt.setString(3, report.getUserTelecom());
                pstmt.setString(4, report.getUserUniqueNo());
                pstmt.executeUpdate();
                this.conn.commit();
                if (pstmt != null) {
                    try {
                        pstmt.close();
                        pstmt = null;
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                throw e;
            }
        } catch (Throwable t) {
            if (pstmt != null) {
                try {
                    pstmt.close();
                    pstmt = null;
                } catch (Exception e) {
                }
            }
            throw t;
        }
    }

    /**
     * True while any message is queued; selectDeliver uses this to skip its query.
     */
    public boolean isRemain() {
        if (this.deliverQueue.size() > 0) {
            return true;
        }
        return false;
    }

    public void pushQueue(ExtendMessage data) {
        this.deliverQueue.addLast(data);
    }

    /**
     * Returns null rather than throwing when the queue is empty, so callers can loop until null.
     */
    public ExtendMessage popQueue() {
        if (this.deliverQueue.isEmpty()) {
            return null;
        }
        return (ExtendMessage) this.deliverQueue.removeFirst();
    }

    /**
     * Safe to call more than once, because the null check skips later calls. conn is cleared even
     * if closing fails, so getDBConnection will open a new connection instead of reusing a broken
     * one.
     */
    public void close() {
        if (this.conn != null) {
            saveLog("DATABASE CONNECTION IS DISCONNECTING ... ...");
            try {
                this.conn.close();
            } catch (Exception e) {
            }
            this.conn = null;
            saveLog("DATABASE CONNECTION IS DISCONNECTED ... ...");
        }
    }
}
