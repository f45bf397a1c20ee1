/*
 * Maps a report definition (a ReportFile with main and detail data items, key column lists, table
 * names and a report type) onto relational tables through JDBC. It reads rows into ReportData
 * objects, writes them back, deletes them, and creates, extends or drops the backing tables using
 * SQL Server column types. Every column is read as a string, with dates formatted by dateToString,
 * and every bound parameter is set with setString through prepare and executeUpdate. Single-record
 * and one-to-many reports address one main record by the comma-separated primary key, which split
 * turns into a "key=? and ..." condition that is also reused for the detail table. Multi-record
 * reports work only on the detail table, through a caller-supplied filter text. The write and DDL
 * methods open their own transaction only when the connection is in auto-commit mode; otherwise
 * they leave commit and rollback to the caller.
 */
package com.melvonex.report.util;

import com.melvonex.report.DataItem;
import com.melvonex.report.ReportData;
import com.melvonex.report.ReportFile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * 
 * <p>Title:ReportDatabaseHelper </p>
 *
 * <p>Description: 表格文件数据库语法工具</p>
 *
 */
public class ReportDatabaseHelper {
    /**
     * Every method is static and keeps no state between calls, so an instance carries nothing and
     * callers use the class methods directly.
     */
    public ReportDatabaseHelper() {
    }

    /**
     * 获得主表的所有记录（多记录表用）
     * @param reportFile ReportFile
     * @param filter String
     * @param orderby String
     * @param conn Connection
     * @throws Exception
     * @return ReportData[]
     */
    public static ReportData[] listReportDatas(ReportFile reportFile, String filter,
                                               String orderby, Connection conn) throws
            Exception {
        // Runs one free-text select over the main table and turns each result row into its own
        // ReportData. The result has one element per row, in the order the database returns them
        // or the order set by orderby. Only the statement is tracked for closing; under JDBC
        // rules, closing a statement also closes its current result set.
        Statement st = null;
        ResultSet rt = null;
        ArrayList datas = new ArrayList(); //保存最终结果的集合
        // This guard sits before the try block, so for multi-record reports no statement is opened
        // and the finally block never runs.
        if (reportFile.getReportType() == ReportFile.ReportTypeMultiRecordReport) {
            throw new Exception("本函数不支持多记录表！");
        }

        try {
            st = conn.createStatement();
            // Column names come from the main data items in list order. With items NAME and AGE
            // the loop yields "NAME,AGE," and the substring below drops the last comma to give
            // "NAME,AGE".
            String dataitemnames = "";
            //获得主表的所有字段
            ArrayList dataItems = reportFile.getMainDataItems();
            for (int i = 0; i <= dataItems.size() - 1; i++) {
                DataItem dataItem = (DataItem) dataItems.get(i);
                dataitemnames += dataItem.getName() + ",";
            }
            // A report with no main data items skips the query entirely and falls through to
            // return an empty array, not null.
            if (!dataitemnames.equals("")) {
                dataitemnames = dataitemnames.substring(0,
                        dataitemnames.length() - 1);
                String sql = "select " + dataitemnames + " from " +
                             reportFile.getMainTableName();
                // The filter is appended as raw SQL text, and the prefix test is case-insensitive.
                // "WHERE dept='A'" is added as it stands, while "dept='A'" becomes " where
                // dept='A'"; a null or empty filter adds nothing.
                if (filter != null && !filter.equals("")) {
                    if (filter.toLowerCase().startsWith("where")) {
                        sql = sql + " " + filter;
                    } else {
                        sql = sql + " where " + filter;
                    }
                }
                // Ordering follows the same rule: "ORDER BY name" is kept and "name desc" becomes
                // " order by name desc". It is appended after the filter, which is the position
                // SQL requires.
                if (orderby != null && !orderby.equals("")) {
                    if (orderby.toLowerCase().startsWith("order by")) {
                        sql = sql + " " + orderby;
                    } else {
                        sql = sql + " order by " + orderby;
                    }
                }
                rt = st.executeQuery(sql);
                while (rt.next()) {
                    ReportData reportData = new ReportData(reportFile);
                    // Each column is read by its item name, so every main data item must match a
                    // column label of the select. Values are stored as strings whatever the column
                    // type.
                    for (int i = 0; i < dataItems.size(); i++) {
                        DataItem item = (DataItem) dataItems.get(i);
                        String value = null;
                        if (item.getType() == DataItem.DATATYPEDATE) { //如果是DATETIME类型的就要进行转换
                            // A null timestamp yields a null value, because dateToString passes
                            // null through unchanged.
                            value = dateToString(rt.getTimestamp(item.getName()));
                        } else {
                            value = rt.getString(item.getName());
                        }
                        reportData.setMainDataAttrib(item.getName(), value);
                    } //设置到数据对象中
                    datas.add(reportData); //添加到结果集合中
                }
            }
            // The typed array argument makes toArray return ReportData[] rather than Object[], so
            // the cast holds; an empty list gives a zero-length array.
            ReportData[] results = (ReportData[])
                                   datas.toArray(new ReportData[datas.size()]);
            return results;
        } catch (Exception ex) {
            throw ex;
        } finally {
            // The statement is closed on success and on failure alike, and closing it also closes
            // the result set rt obtained from it.
            if (st != null) {
                st.close();
            }
        }
    }

    /**
     * 加载表格数据（单记录表用）
     * @param reportFile ReportFile
     * @param thesearch Properties
     * @param conn Connection
     * @throws Exception
     * @return ReportData
     */
    public static ReportData loadReportData(ReportFile reportFile,
                                            Properties thesearch,
                                            Connection conn) throws Exception {
        // Reads one main record picked by its primary key values and then, for variable-row
        // reports, all detail rows that share those key values. Returns null when no main row
        // matches or the report has no main data items.
        ReportData reportData = null;
        PreparedStatement st = null;
        ResultSet rt = null;

        if (reportFile.getReportType() == ReportFile.ReportTypeMultiRecordReport) {
            throw new Exception("本函数不支持多记录表！");
        }

        try {
            //获的WHERE参数
            if (reportFile.getPrimaryKey().equals("")) {
                throw new Exception("表格文件 " + reportFile.getReportName() +
                                    " 未定义主键!");
            }
            String theparams = "";
            ArrayList paramvalues = new ArrayList();
            // The key definition is a comma-separated list of column names; "ID,YEAR" gives
            // ["ID","YEAR"], and each name is also the property name looked up in thesearch.
            String[] tempstr = split(reportFile.getPrimaryKey(), ",");
            for (int i = 0; i < tempstr.length; i++) {
                String key = tempstr[i];
                // Every key column needs a value, and a missing property stops the load before any
                // SQL runs. An empty string is accepted and bound as it is.
                if (thesearch.getProperty(key) == null) {
                    throw new Exception("没有设置主键 " + key + " 的值!");
                }
                // Builds one placeholder per key and collects the values in the same order. For
                // ID=7 and YEAR=2 the loop yields "ID=? and YEAR=? and " with values ["7","2"];
                // cutting the last five characters removes the trailing " and " to leave "ID=? and
                // YEAR=?".
                theparams += key + "=? and ";
                paramvalues.add(thesearch.getProperty(key));
            }
            theparams = theparams.substring(0, theparams.length() - 5);
            //装载主表数据
            String dataitemnames = "";
            ArrayList dataItems = reportFile.getMainDataItems();
            for (int i = 0; i <= dataItems.size() - 1; i++) {
                DataItem dataItem = (DataItem) dataItems.get(i);
                dataitemnames += dataItem.getName() + ",";
            }
            if (!dataitemnames.equals("")) {
                dataitemnames = dataitemnames.substring(0,
                        dataitemnames.length() - 1);
                String sql = "select " + dataitemnames + " from " +
                             reportFile.getMainTableName();
                sql = sql + " where " + theparams;
                // Key values are bound with setString through prepare, whatever the key column
                // types are.
                st = prepare(conn, sql, paramvalues);
                rt = st.executeQuery();
                // Only the first matching row is used: the break after filling it leaves any
                // further rows unread, and reportData stays null when no row matches.
                while (rt.next()) {
                    reportData = new ReportData(reportFile);
                    for (int i = 0; i < dataItems.size(); i++) {
                        DataItem item = (DataItem) dataItems.get(i);
                        String value = null;
                        if (item.getType() == DataItem.DATATYPEDATE) { //如果是DATETIME类型的就要进行转换
                            value = dateToString(rt.getTimestamp(item.getName()));
                        } else {
                            value = rt.getString(item.getName());
                        }
                        reportData.setMainDataAttrib(item.getName(), value);
                    } //设置到数据对象中
                    break;
                }
            }
            //装载从表数据如果有从表，且有数据
            if (reportData != null && reportFile.isVarRow()) {
                dataitemnames = "";
                dataItems = reportFile.getDetailDataItems();
                for (int i = 0; i <= dataItems.size() - 1; i++) {
                    DataItem dataItem = (DataItem) dataItems.get(i);
                    dataitemnames += dataItem.getName() + ",";
                }
                if (!dataitemnames.equals("")) {
                    dataitemnames = dataitemnames.substring(0,
                            dataitemnames.length() - 1);
                    String sql = "select " + dataitemnames + " from " +
                                 reportFile.getDetailTableName();
                    // The detail query reuses the main table's key condition and values, so the
                    // detail table must hold key columns with the same names as the main table's
                    // key.
                    sql = sql + " where " + theparams;
                    // The main-table statement is closed before st is reassigned, because the
                    // finally block only closes whichever statement st holds last.
                    st.close();
                    st = prepare(conn, sql, paramvalues);
                    rt = st.executeQuery();
                    while (rt.next()) {
                        // Each detail result row starts a new detail entry before its columns are
                        // set, so the detail entries follow the query's row order.
                        reportData.newDetailData();
                        for (int i = 0; i < dataItems.size(); i++) {
                            DataItem item = (DataItem) dataItems.get(i);
                            String value = null;
                            if (item.getType() == DataItem.DATATYPEDATE) { //如果是DATETIME类型的就要进行转换
                                value = dateToString(rt.getTimestamp(item.
                                        getName()));
                            } else {
                                value = rt.getString(item.getName());
                            }
                            reportData.setDetailDataAttrib(item.getName(), value);
                        } //设置到数据对象中
                    }
                    reportData.refreshDetailData(); //移到第一条记录
                }
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (st != null) {
                st.close();
            }
        }
        // Reached after the finally block has closed the statement; the value is null when nothing
        // matched.
        return reportData;
    }

    /**
     * 加载表格数据（多记录表用）
     * @param reportFile ReportFile
     * @param filter String
     * @param orderby String
     * @param conn Connection
     * @throws Exception
     * @return ReportData
     */
    public static ReportData loadReportData(ReportFile reportFile, String filter,
                                            String orderby, Connection conn) throws
            Exception {
        // Loads every detail-table row selected by the free-text filter and order into one
        // ReportData as a list of detail entries; this path reads no main-table data.
        ReportData reportData = null;
        Statement st = null;
        ResultSet rt = null;

        // This is the inverse of the single-record guard: only multi-record reports are accepted
        // here, and the check runs before any statement exists.
        if (reportFile.getReportType() != ReportFile.ReportTypeMultiRecordReport) {
            throw new Exception("本函数仅支持多记录表！");
        }

        try {
            st = conn.createStatement();
            String dataitemnames = "";
            ArrayList dataItems = reportFile.getDetailDataItems();
            for (int i = 0; i <= dataItems.size() - 1; i++) {
                DataItem dataItem = (DataItem) dataItems.get(i);
                dataitemnames += dataItem.getName() + ",";
            }
            // With no detail data items no query runs and null is returned.
            if (!dataitemnames.equals("")) {
                dataitemnames = dataitemnames.substring(0,
                        dataitemnames.length() - 1);
                //装载从表数据
                String sql = "select " + dataitemnames + " from " +
                             reportFile.getDetailTableName();
                if (filter != null && !filter.equals("")) {
                    if (filter.toLowerCase().startsWith("where")) {
                        sql = sql + " " + filter;
                    } else {
                        sql = sql + " where " + filter;
                    }
                }
                if (orderby != null && !orderby.equals("")) {
                    if (orderby.toLowerCase().startsWith("order by")) {
                        sql = sql + " " + orderby;
                    } else {
                        sql = sql + " order by " + orderby;
                    }
                }
                rt = st.executeQuery(sql);
                // The ReportData is created before the first row is read, so an empty result still
                // produces an object with zero records, which the check below turns into null.
                reportData = new ReportData(reportFile);
                while (rt.next()) {
                    reportData.newDetailData();
                    for (int i = 0; i < dataItems.size(); i++) {
                        DataItem item = (DataItem) dataItems.get(i);
                        String value = null;
                        if (item.getType() == DataItem.DATATYPEDATE) { //如果是DATETIME类型的就要进行转换
                            value = dateToString(rt.getTimestamp(item.getName()));
                        } else {
                            value = rt.getString(item.getName());
                        }
                        reportData.setDetailDataAttrib(item.getName(), value);
                    } //设置到数据对象中
                }
                reportData.refreshDetailData(); //移动到第一条记录
                if (reportData.getRecordAmount() == 0) {
                    reportData = null; //如果没有记录则表示没有这条数据，此时返回为null
                }
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (st != null) {
                st.close();
            }
        }
        return reportData;
    }

    /**
     * 保存表格数据（单记录表用）
     * @param reportFile ReportFile
     * @param thesearchvalue Properties
     * @param thedata ReportData
     * @param updateDetailData boolean
     * @param conn Connection
     * @throws Exception
     */
    public static void saveReportData(ReportFile reportFile,
                                      Properties thesearchvalue,
                                      ReportData thedata,
                                      boolean updateDetailData,
                                      Connection conn) throws Exception {
        // This flag is true when the caller has already switched auto-commit off and so owns the
        // transaction. In that case this method never commits, rolls back or restores auto-commit.
        boolean outTransaction = false;

        if (reportFile.getReportType() == ReportFile.ReportTypeMultiRecordReport) {
            throw new Exception("本函数不支持多记录表！");
        }

        try {
            // If auto-commit was on, it is turned off here so the main update, the detail delete
            // and the detail inserts commit or roll back together; the finally block sets it back
            // to true.
            outTransaction = !conn.getAutoCommit();
            if (!outTransaction) {
                conn.setAutoCommit(false); //开始事务处理
            }

            //保存主表数据
            if (reportFile.getPrimaryKey().equals("")) {
                throw new Exception("表格文件 " + reportFile.getReportName() +
                                    " 未定义主键!");
            }
            //取WHERE参数
            String theparams = "";
            ArrayList paramvalues = new ArrayList();
            String[] tempstr = split(reportFile.getPrimaryKey(), ",");
            for (int i = 0; i < tempstr.length; i++) {
                String key = tempstr[i];
                if (thesearchvalue.getProperty(key) == null) {
                    throw new Exception("没有设置主键 " + key + " 的值!");
                }
                theparams += key + "=? and ";
                paramvalues.add(thesearchvalue.getProperty(key));
            }
            theparams = theparams.substring(0, theparams.length() - 5);
            //更新主表
            ArrayList dataItems = reportFile.getMainDataItems();
            String updatefields = "";
            ArrayList updateparams = new ArrayList();
            for (int i = 0; i < dataItems.size(); i++) {
                DataItem thedataitem = (DataItem) dataItems.get(i);
                // Key columns are left out of the SET list because they only identify the row in
                // the where clause.
                if (!reportFile.isPrimaryKey(thedataitem.getName())) {
                    String thevalue = thedata.getMainDataAttrib(thedataitem.
                            getName());
                    // A null attribute is written as a literal null rather than a placeholder, so
                    // updateparams holds only non-null values and stays aligned with the ? marks.
                    if (!(thevalue == null)) {
                        updatefields = updatefields + thedataitem.getName() +
                                "=?,";
                        updateparams.add(thevalue);
                    } else {
                        updatefields = updatefields + thedataitem.getName() +
                                "=null,";
                    }
                }
            }
            // If every main data item is a key column, nothing is left to set and the update is
            // skipped.
            if (!updatefields.equals("")) {
                updatefields = updatefields.substring(0,
                        updatefields.length() - 1);
                // Example: items ID (key), NAME "a" and MEMO null give "update T set
                // NAME=?,MEMO=null where ID=?". The key values are appended after the SET values,
                // giving parameters ["a","7"] in placeholder order.
                String sql = "update " + reportFile.getMainTableName() +
                             " set ";
                sql = sql + updatefields;
                sql = sql + " where " + theparams;
                updateparams.addAll(paramvalues);
                executeUpdate(conn, sql, updateparams);
            }
            //保存从表数据
            if (reportFile.isVarRow() && updateDetailData) {
                String sql = "delete from " + reportFile.getDetailTableName() +
                             " where ";
                sql = sql + theparams;
                executeUpdate(conn, sql, paramvalues);
                //按主键填充插入字段名
                String insertfields = "";
                String insertvalues = "";
                // Every inserted detail row starts with the key columns. With key "ID,YEAR" each
                // insert begins with "ID,YEAR," and "?,?," before the row's own columns.
                for (int j = 0; j < tempstr.length; j++) {
                    String key = tempstr[j];
                    insertfields = insertfields + key + ",";
                    insertvalues = insertvalues + "?,";
                }
                dataItems = reportFile.getDetailDataItems();
                thedata.refreshDetailData();
                while (thedata.nextDetailData()) {
                    String thefields = insertfields;
                    String thevalues = insertvalues;
                    // Each row gets a fresh copy of the key values, so parameters added for one
                    // row do not carry over into the next row's insert.
                    ArrayList rowparams = new ArrayList(paramvalues);

                    for (int i = 0; i < dataItems.size(); i++) {
                        DataItem thedataitem = (DataItem) dataItems.get(i);
                        String thevalue = thedata.getDetailDataAttrib(thedataitem.
                                getName());
                        // Null detail values are left out of the column list altogether, so those
                        // columns get whatever the table gives an omitted column.
                        if (!(thevalue == null)) {
                            thefields = thefields + thedataitem.getName() + ",";
                            thevalues = thevalues + "?,";
                            rowparams.add(thevalue);
                        }
                    }
                    // Cuts the trailing comma from both lists; the key prefix keeps them non-empty
                    // at this point.
                    thefields = thefields.substring(0, thefields.length() - 1);
                    thevalues = thevalues.substring(0, thevalues.length() - 1);
                    sql = "insert into " + reportFile.getDetailTableName();
                    sql = sql + "(" + thefields + ")";
                    sql = sql + " values(" + thevalues + ")";
                    // Each row is its own prepared insert, opened and closed inside executeUpdate.
                    executeUpdate(conn, sql, rowparams);
                }
            }
            if (!outTransaction) {
                conn.commit();
            }
        } catch (Exception ex) {
            // Rollback happens only for a transaction this method began. A caller-owned
            // transaction is left for the caller to handle after the exception is rethrown.
            if (!outTransaction) {
                conn.rollback();
            }
            throw ex;
        } finally {
            // Restores the auto-commit mode found on entry; this is skipped for caller-owned
            // transactions so the caller's setting stays untouched.
            if (!outTransaction) {
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * 保存表格数据（多记录表用）
     * @param reportFile ReportFile
     * @param filter String
     * @param thedata ReportData
     * @param conn Connection
     * @throws Exception
     */
    public static void saveReportData(ReportFile reportFile,
                                      String filter,
                                      ReportData thedata,
                                      Connection conn) throws Exception {
        // Replaces the detail rows selected by filter with the rows held in thedata. When this
        // method starts the transaction, the delete and all the inserts share it.
        Statement st = null;
        boolean outTransaction = false;

        if (reportFile.getReportType() != ReportFile.ReportTypeMultiRecordReport) {
            throw new Exception("本函数仅支持多记录表！");
        }

        try {
            outTransaction = !conn.getAutoCommit();
            if (!outTransaction) {
                conn.setAutoCommit(false); //开始事务处理
            }
            st = conn.createStatement();

            String sql = "";
            //清空从表以前的数据
            if (filter != null && !filter.equals("")) {
                if (filter.toLowerCase().startsWith("where")) {
                    sql = "delete from " + reportFile.getDetailTableName() +
                          " " + filter;
                } else {
                    sql = "delete from " + reportFile.getDetailTableName() +
                          " where " + filter;
                }
                st.executeUpdate(sql);
            } else {
                sql = "delete from " + reportFile.getDetailTableName();
                st.executeUpdate(sql);
            }
            //保存从表数据
            ArrayList dataItems = reportFile.getDetailDataItems();
            thedata.refreshDetailData();
            while (thedata.nextDetailData()) {
                String thefields = "";
                String thevalues = "";
                // Unlike the single-record save, no key columns are prefixed: each insert holds
                // only the row's own non-null detail values.
                ArrayList rowparams = new ArrayList();
                for (int i = 0; i < dataItems.size(); i++) {
                    DataItem thedataitem = (DataItem) dataItems.get(i);
                    String thevalue = thedata.getDetailDataAttrib(thedataitem.
                            getName());
                    if (!(thevalue == null)) {
                        thefields = thefields + thedataitem.getName() + ",";
                        thevalues = thevalues + "?,";
                        rowparams.add(thevalue);
                    }
                }
                thefields = thefields.substring(0, thefields.length() - 1);
                thevalues = thevalues.substring(0, thevalues.length() - 1);
                sql = "insert into " + reportFile.getDetailTableName();
                sql = sql + "(" + thefields + ")";
                sql = sql + " values(" + thevalues + ")";
                // The inserts go through per-row prepared statements, while the delete above used
                // the plain statement st.
                executeUpdate(conn, sql, rowparams);
            }
            if (!outTransaction) {
                conn.commit();
            }
        } catch (Exception ex) {
            if (!outTransaction) {
                conn.rollback();
            }
            throw ex;
        } finally {
            // Only st needs closing here, because the per-row prepared statements are closed
            // inside executeUpdate.
            if (st != null) {
                st.close();
            }
            if (!outTransaction) {
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * 添加表格数据
     * @param reportFile ReportFile
     * @param thedata ReportData
     * @param conn Connection
     * @throws Exception
     */
    public static void appendReportData(ReportFile reportFile,
                                        ReportData thedata,
                                        Connection conn) throws Exception {
        // Inserts thedata as new rows without deleting anything first. There is no report-type
        // guard: single-record and one-to-many reports get a main-table row, and any report with
        // variable rows gets its detail rows.
        boolean outTransaction = false;

        try {
            outTransaction = !conn.getAutoCommit();
            if (!outTransaction) {
                conn.setAutoCommit(false); //开始事务处理
            }
            if (reportFile.getReportType() == ReportFile.ReportTypeSingleRecordReport ||
                reportFile.getReportType() == ReportFile.ReportTypeOneToManyReport) {
                ArrayList dataItems = reportFile.getMainDataItems();
                String insertfields = "";
                String insertvalues = "";
                ArrayList insertparams = new ArrayList();
                for (int i = 0; i < dataItems.size(); i++) {
                    DataItem thedataitem = (DataItem) dataItems.get(i);
                    String thevalue = thedata.getMainDataAttrib(thedataitem.
                            getName());
                    // Only non-null main attributes become columns, so null ones are left to the
                    // table's handling of omitted columns.
                    if (!(thevalue == null)) {
                        insertfields = insertfields + thedataitem.getName() +
                                       ",";
                        insertvalues = insertvalues + "?,";
                        insertparams.add(thevalue);
                    }
                }
                insertfields = insertfields.substring(0,
                        insertfields.length() - 1);
                insertvalues = insertvalues.substring(0,
                        insertvalues.length() - 1);
                // Example: NAME "a" and AGE "3" with MEMO null give "insert into T(NAME,AGE)
                // values(?,?)" with parameters ["a","3"].
                String sql = "insert into " + reportFile.getMainTableName();
                sql = sql + "(" + insertfields + ")";
                sql = sql + " values(" + insertvalues + ")";
                executeUpdate(conn, sql, insertparams);
            }
            if (reportFile.isVarRow()) {
                String insertfields = "";
                String insertvalues = "";
                ArrayList insertparams = new ArrayList();
                // One-to-many detail rows carry the main record's key columns, with values taken
                // from thedata's main attributes rather than from a search Properties.
                // Single-record and multi-record reports insert detail columns only.
                if (reportFile.getReportType() == ReportFile.ReportTypeOneToManyReport) {
                    //添加从表数据时 连带主表主键一起填充
                    String[] tempstr = split(reportFile.getPrimaryKey(), ",");
                    for (int i = 0; i < tempstr.length; i++) {
                        String key = tempstr[i];
                        insertfields = insertfields + key + ",";
                        insertvalues = insertvalues + "?,";
                        insertparams.add(thedata.getMainDataAttrib(key));
                    }
                }
                ArrayList dataItems = reportFile.getDetailDataItems();
                thedata.refreshDetailData();
                while (thedata.nextDetailData()) {
                    String thefields = insertfields;
                    String thevalues = insertvalues;
                    // The list is copied per row so each insert starts with just the key values.
                    ArrayList rowparams = new ArrayList(insertparams);
                    for (int i = 0; i < dataItems.size(); i++) {
                        DataItem thedataitem = (DataItem) dataItems.get(i);
                        String thevalue = thedata.getDetailDataAttrib(thedataitem.
                                getName());
                        if (!(thevalue == null)) {
                            thefields = thefields + thedataitem.getName() + ",";
                            thevalues = thevalues + "?,";
                            rowparams.add(thevalue);
                        }
                    }
                    thefields = thefields.substring(0, thefields.length() - 1);
                    thevalues = thevalues.substring(0, thevalues.length() - 1);
                    String sql = "insert into " + reportFile.getDetailTableName();
                    sql = sql + "(" + thefields + ")";
                    sql = sql + " values(" + thevalues + ")";
                    executeUpdate(conn, sql, rowparams);
                }
            }
            if (!outTransaction) {
                conn.commit();
            }
        } catch (Exception ex) {
            if (!outTransaction) {
                conn.rollback();
            }
            throw ex;
        } finally {
            if (!outTransaction) {
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * 删除表格数据（单记录表用）
     * @param reportFile ReportFile
     * @param thesearchvalue Properties
     * @param conn Connection
     */
    public static void deleteReportData(ReportFile reportFile,
                                        Properties thesearchvalue,
                                        Connection conn) throws Exception {
        // Deletes one main record by its key values and, for variable-row reports, every detail
        // row with the same key values, all in one transaction when this method starts it.
        boolean outTransaction = false;
        if (reportFile.getReportType() == ReportFile.ReportTypeMultiRecordReport) {
            throw new Exception("本函数不支持多记录表！");
        }
        try {
            outTransaction = !conn.getAutoCommit();
            if (!outTransaction) {
                conn.setAutoCommit(false); //开始事务处理
            }

            //删除主表数据
            if (reportFile.getPrimaryKey().equals("")) {
                throw new Exception("表格文件 " + reportFile.getReportName() +
                                    " 未定义主键!");
            }
            //取WHERE参数
            String[] tempstr = split(reportFile.getPrimaryKey(), ",");
            String theparams = "";
            ArrayList paramvalues = new ArrayList();
            for (int i = 0; i < tempstr.length; i++) {
                String key = tempstr[i];
                if (thesearchvalue.getProperty(key) == null) {
                    throw new Exception("没有设置主键 " + key + " 的值!");
                }
                theparams += key + "=? and ";
                paramvalues.add(thesearchvalue.getProperty(key));
            }
            // Trims the trailing " and " the same way loadReportData does, leaving for example
            // "ID=? and YEAR=?".
            theparams = theparams.substring(0, theparams.length() - 5);
            String sql = "delete from " + reportFile.getMainTableName() +
                         " where ";
            sql = sql + theparams;
            // The main row is deleted before the detail rows. When the transaction is this
            // method's own, a failure in the detail delete rolls the main delete back too.
            executeUpdate(conn, sql, paramvalues);
            //删除从表数据如果有从表的话
            if (reportFile.isVarRow()) {
                sql = "delete from " + reportFile.getDetailTableName() +
                      " where ";
                sql = sql + theparams;
                executeUpdate(conn, sql, paramvalues);
            }
            if (!outTransaction) {
                conn.commit();
            }
        } catch (Exception ex) {
            if (!outTransaction) {
                conn.rollback();
            }
            throw ex;
        } finally {
            if (!outTransaction) {
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * 删除表格数据（多记录表用）
     * @param reportFile ReportFile
     * @param filter String
     * @param conn Connection
     */
    public static void deleteReportData(ReportFile reportFile, String filter,
                                        Connection conn) throws Exception {
        // Deletes detail rows by the raw filter text, since multi-record reports are handled here
        // through the detail table only.
        Statement st = null;
        boolean outTransaction = false;
        if (reportFile.getReportType() != ReportFile.ReportTypeMultiRecordReport) {
            throw new Exception("本函数仅支持多记录表！");
        }
        try {
            outTransaction = !conn.getAutoCommit();
            if (!outTransaction) {
                conn.setAutoCommit(false); //开始事务处理
            }
            st = conn.createStatement();
            //删除从表数据
            if (filter == null || filter.equals("")) {
                String sql = "delete from " + reportFile.getDetailTableName();
                st.executeUpdate(sql);
            } else {
                String sql = "";
                if (filter.toLowerCase().startsWith("where")) {
                    sql = "delete from " + reportFile.getDetailTableName() +
                          " " + filter;
                } else {
                    sql = "delete from " + reportFile.getDetailTableName() +
                          " where " + filter;
                }
                st.executeUpdate(sql);
            }
            if (!outTransaction) {
                conn.commit();
            }
        } catch (Exception ex) {
            if (!outTransaction) {
                conn.rollback();
            }
            throw ex;
        } finally {
            if (st != null) {
                st.close();
            }
            if (!outTransaction) {
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * 在数据库中按报表文件创建物理表
     * <p><B><I> 注意：此函数当字段是字符类型时必须有长度描述!</I></B></p>
     * @param reportFile ReportFile
     * @param conn Connection
     */
    public static void createTableForSQLServer(ReportFile reportFile,
                                               Connection conn) throws Exception {
        // Holds the split main key names used when building a one-to-many detail table.
        String[] tempstr;
        Statement st = null;
        boolean outTransaction = false;

        try {
            outTransaction = !conn.getAutoCommit();
            if (!outTransaction) {
                conn.setAutoCommit(false); //开始事务处理
            }
            st = conn.createStatement();

            //单记录表
            if (reportFile.getReportType() == ReportFile.ReportTypeSingleRecordReport &&
                reportFile.getPrimaryKey().equals("")) {
                throw new Exception("表格文件 " + reportFile.getReportName() +
                                    " 未定义主键!");
            }

            //多记录表
            if (reportFile.getReportType() == ReportFile.ReportTypeMultiRecordReport &&
                reportFile.getPrimaryKey2().equals("")) {
                throw new Exception("表格文件 " + reportFile.getReportName() +
                                    " 未定义主键!");
            }

            //树型表
            if (reportFile.getReportType() == ReportFile.ReportTypeOneToManyReport
                ) {
                if (reportFile.getPrimaryKey().equals("")) {
                    throw new Exception("表格文件 " + reportFile.getReportName() +
                                        " 未定义主键!");
                }
                if (reportFile.getPrimaryKey2().equals("")) {
                    throw new Exception("表格文件明细数据表 " +
                                        reportFile.getReportName() +
                                        " 未定义主键!");
                }
            }

            //有主表数据表(单记录表及树型表)
            if (reportFile.getReportType() == ReportFile.ReportTypeSingleRecordReport ||
                reportFile.getReportType() == ReportFile.ReportTypeOneToManyReport) {
                String theFields = "";
                ArrayList items = reportFile.getMainDataItems();
                for (int i = 0; i <= items.size() - 1; i++) {
                    DataItem thedataitem = (DataItem) items.get(i);
                    // Type mapping: TEXT of length 20 gives "NAME varchar(20)" and NUMERIC of
                    // length 10 with 2 decimals gives "AMT numeric(10,2)". INTEGER maps to int,
                    // DATE to datetime, IMAGE to ntext and HREF to varchar(256).
                    switch (thedataitem.getType()) {
                    case DataItem.DATATYPETEXT:
                        theFields = theFields + thedataitem.getName() +
                                    " varchar(" +
                                    Integer.toString(thedataitem.getLength()) +
                                    ")";
                        break;
                    case DataItem.DATATYPENUMERIC:
                        theFields = theFields + thedataitem.getName() +
                                    " numeric(" +
                                    Integer.toString(thedataitem.getLength()) +
                                    "," +
                                    Integer.toString(thedataitem.getDeclen()) +
                                    ")";
                        break;
                    case DataItem.DATATYPEINTEGER:
                        theFields = theFields + thedataitem.getName() +
                                    " int";
                        break;
                    case DataItem.DATATYPEDATE:
                        theFields = theFields + thedataitem.getName() +
                                    " datetime";
                        break;
                    case DataItem.DATATYPEIMAGE:
                        theFields = theFields + thedataitem.getName() +
                                    " ntext";
                        break;
                    case DataItem.DATATYPEHREF:
                        theFields = theFields + thedataitem.getName() +
                                    " varchar(256)";
                        break;
                    }
                    // Key columns are declared not null, as the primary key constraint needs.
                    // Every column definition ends with a comma, so the constraint clause can
                    // follow directly.
                    if (reportFile.isPrimaryKey(thedataitem.getName())) {
                        theFields = theFields + " not null,";
                    } else {
                        theFields = theFields + " null,";
                    }
                }
                String sql = "create table " + reportFile.getMainTableName() +
                             " (";
                sql = sql + theFields;
                // With table ORDERS and key "ID,YEAR" this appends "constraint pkORDERS primary
                // key (ID,YEAR))", where the last parenthesis closes the column list.
                sql = sql + "constraint " + "pk" +
                      reportFile.getMainTableName() + " primary key (" +
                      reportFile.getPrimaryKey() + "))";
                st.executeUpdate(sql);
            }
            //有明细数据表
            if (reportFile.isVarRow()) {
                String theFields = "";
                //树型表明细表需要添加主表的主键作字段并设为联合主键一部分
                if (reportFile.getReportType() == ReportFile.ReportTypeOneToManyReport) {
                    tempstr = split(reportFile.getPrimaryKey(), ",");
                    for (int i = 0; i < tempstr.length; i++) {
                        String key = tempstr[i];
                        DataItem thedataitem = reportFile.getMainDataItem(key);
                        switch (thedataitem.getType()) {
                        case DataItem.DATATYPETEXT:
                            theFields = theFields + thedataitem.getName() +
                                        " varchar(" +
                                        Integer.toString(thedataitem.getLength()) +
                                        ")";
                            break;
                        case DataItem.DATATYPENUMERIC:
                            theFields = theFields + thedataitem.getName() +
                                        " numeric(" +
                                        Integer.toString(thedataitem.getLength()) +
                                        "," +
                                        Integer.toString(thedataitem.getDeclen()) +
                                        ")";
                            break;
                        case DataItem.DATATYPEINTEGER:
                            theFields = theFields + thedataitem.getName() +
                                        " int";
                            break;
                        case DataItem.DATATYPEDATE:
                            theFields = theFields + thedataitem.getName() +
                                        " datetime";
                            break;
                        case DataItem.DATATYPEIMAGE:
                            theFields = theFields + thedataitem.getName() +
                                        " ntext";
                            break;
                        case DataItem.DATATYPEHREF:
                            theFields = theFields + thedataitem.getName() +
                                        " varchar(256)";
                            break;
                        }
                        theFields = theFields + " not null,";
                    }
                }
                //加入明细表自己的字段
                ArrayList items = reportFile.getDetailDataItems();
                for (int i = 0; i <= items.size() - 1; i++) {
                    DataItem thedataitem = (DataItem) items.get(i);
                    switch (thedataitem.getType()) {
                    case DataItem.DATATYPETEXT:
                        theFields = theFields + thedataitem.getName() +
                                    " varchar(" +
                                    Integer.toString(thedataitem.getLength()) +
                                    ")";
                        break;
                    case DataItem.DATATYPENUMERIC:
                        theFields = theFields + thedataitem.getName() +
                                    " numeric(" +
                                    Integer.toString(thedataitem.getLength()) +
                                    "," +
                                    Integer.toString(thedataitem.getDeclen()) +
                                    ")";
                        break;
                    case DataItem.DATATYPEINTEGER:
                        theFields = theFields + thedataitem.getName() +
                                    " int";
                        break;
                    case DataItem.DATATYPEDATE:
                        theFields = theFields + thedataitem.getName() +
                                    " datetime";
                        break;
                    case DataItem.DATATYPEIMAGE:
                        theFields = theFields + thedataitem.getName() +
                                    " ntext";
                        break;
                    case DataItem.DATATYPEHREF:
                        theFields = theFields + thedataitem.getName() +
                                    " varchar(256)";
                        break;
                    }
                    // Detail columns decide not null by the detail key (primaryKey2) rather than
                    // the main key.
                    if (reportFile.isPrimaryKey2(thedataitem.getName())) {
                        theFields = theFields + " not null,";
                    } else {
                        theFields = theFields + " null,";
                    }
                }

                String sql = "create table " +
                             reportFile.getDetailTableName() + " (";
                sql = sql + theFields;
                //加入主键
                if (reportFile.getReportType() == ReportFile.ReportTypeOneToManyReport) {
                    sql = sql + "constraint " + "PK" +
                          reportFile.getDetailTableName() + " primary key (" +
                          reportFile.getPrimaryKey() + "," +
                          reportFile.getPrimaryKey2() + "))";
                } else {
                    sql = sql + "constraint " + "PK" +
                          reportFile.getDetailTableName() + " primary key (" +
                          reportFile.getPrimaryKey2() + "))";
                }

                st.executeUpdate(sql);
            }
            if (!outTransaction) {
                conn.commit();
            }
        } catch (Exception ex) {
            if (!outTransaction) {
                conn.rollback();
            }
            throw ex;
        } finally {
            if (st != null) {
                st.close();
            }
            if (!outTransaction) {
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * 在数据库中对表格文件对应的物理表的表结构进行更改
     * <p><B><I> 注意：此函数当字段是字符类型时必须有长度描述!</I></B></p>
     * @param reportFile ReportFile
     * @param conn Connection
     * @throws Exception
     */
    public static void alterTableForSQLServer(ReportFile reportFile,
                                              Connection conn) throws Exception {
        // Adds columns for any data items the tables lack, but never drops, renames or retypes
        // existing columns.
        Statement st = null;
        ResultSet rt = null;
        boolean outTransaction = false;

        try {
            outTransaction = !conn.getAutoCommit();
            if (!outTransaction) {
                conn.setAutoCommit(false); //开始事务处理
            }
            st = conn.createStatement();
            //改主表	有主表数据表(单记录表及树型表)
            if (reportFile.getReportType() == ReportFile.ReportTypeSingleRecordReport ||
                reportFile.getReportType() == ReportFile.ReportTypeOneToManyReport) {
                // The select is used only for its result metadata; rt is closed right after the
                // column names are read, without fetching rows.
                String sql = "select * from " + reportFile.getMainTableName();
                rt = st.executeQuery(sql);
                ResultSetMetaData meta = rt.getMetaData();
                ArrayList columnNames = new ArrayList();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    columnNames.add(meta.getColumnName(i));
                }
                rt.close();
                ArrayList dataItems = reportFile.getMainDataItems();
                String insertfields = "";
                for (int i = 0; i <= dataItems.size() - 1; i++) {
                    DataItem thedataitem = (DataItem) dataItems.get(i);
                    // ArrayList.contains compares with equals, so a data item name must match the
                    // metadata column name exactly, including letter case, to count as present.
                    if (!(columnNames.contains(thedataitem.getName()))) {
                        switch (thedataitem.getType()) {
                        case DataItem.DATATYPETEXT:
                            insertfields = insertfields + thedataitem.getName() +
                                           " varchar(" +
                                           Integer.toString(thedataitem.
                                    getLength()) + ")";
                            break;
                        case DataItem.DATATYPENUMERIC:
                            insertfields = insertfields + thedataitem.getName() +
                                           " numeric(" +
                                           Integer.toString(thedataitem.
                                    getLength()) +
                                           "," +
                                           Integer.toString(thedataitem.
                                    getDeclen()) + ")";
                            break;
                        case DataItem.DATATYPEINTEGER:
                            insertfields = insertfields + thedataitem.getName() +
                                           " int";
                            break;
                        case DataItem.DATATYPEDATE:
                            insertfields = insertfields + thedataitem.getName() +
                                           " datetime";
                            break;
                        case DataItem.DATATYPEIMAGE:
                            insertfields = insertfields + thedataitem.getName() +
                                           " ntext";
                            break;
                        case DataItem.DATATYPEHREF:
                            insertfields = insertfields + thedataitem.getName() +
                                           " varchar(256)";
                            break;
                        }
                        // Every added column is nullable, key items included, so rows already in
                        // the table hold null there.
                        insertfields = insertfields + " null,";
                    }
                }
                if (!insertfields.equals("")) {
                    insertfields = insertfields.substring(0,
                            insertfields.length() - 1);
                    // All missing columns go into one statement, e.g. "alter table T add AGE int
                    // null,BIRTH datetime null".
                    sql = "alter table " + reportFile.getMainTableName() +
                          " add " + insertfields;
                    st.executeUpdate(sql);
                }
            }
            //改从表	有明细数据表
            if (reportFile.isVarRow()) {
                String sql = "select * from " + reportFile.getDetailTableName();
                rt = st.executeQuery(sql);
                ResultSetMetaData meta = rt.getMetaData();
                ArrayList columnNames = new ArrayList();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    columnNames.add(meta.getColumnName(i));
                }
                rt.close();
                ArrayList dataItems = reportFile.getDetailDataItems();
                String insertfields = "";
                for (int i = 0; i <= dataItems.size() - 1; i++) {
                    DataItem thedataitem = (DataItem) dataItems.get(i);
                    if (!(columnNames.contains(thedataitem.getName()))) {
                        switch (thedataitem.getType()) {
                        case DataItem.DATATYPETEXT:
                            insertfields = insertfields + thedataitem.getName() +
                                           " varchar(" +
                                           Integer.toString(thedataitem.
                                    getLength()) + ")";
                            break;
                        case DataItem.DATATYPENUMERIC:
                            insertfields = insertfields + thedataitem.getName() +
                                           " numeric(" +
                                           Integer.toString(thedataitem.
                                    getLength()) +
                                           "," +
                                           Integer.toString(thedataitem.
                                    getDeclen()) + ")";
                            break;
                        case DataItem.DATATYPEINTEGER:
                            insertfields = insertfields + thedataitem.getName() +
                                           " int";
                            break;
                        case DataItem.DATATYPEDATE:
                            insertfields = insertfields + thedataitem.getName() +
                                           " datetime";
                            break;
                        case DataItem.DATATYPEIMAGE:
                            insertfields = insertfields + thedataitem.getName() +
                                           " ntext";
                            break;
                        case DataItem.DATATYPEHREF:
                            insertfields = insertfields + thedataitem.getName() +
                                           " varchar(256)";
                            break;
                        }
                        insertfields = insertfields + " null,";
                    }
                }
                if (!insertfields.equals("")) {
                    insertfields = insertfields.substring(0,
                            insertfields.length() - 1);
                    sql = "alter table " + reportFile.getDetailTableName() +
                          " add " + insertfields;
                    st.executeUpdate(sql);
                }
            }
            if (!outTransaction) {
                conn.commit();
            }
        } catch (Exception ex) {
            if (!outTransaction) {
                conn.rollback();
            }
            throw ex;
        } finally {
            if (st != null) {
                st.close();
            }
            if (!outTransaction) {
                conn.setAutoCommit(true);
            }
        }
    }

    /**
     * 删除表格文件对应的物理表
     * @param reportFile ReportFile
     * @param conn Connection
     * @throws Exception
     */
    public static void dropTable(ReportFile reportFile, Connection conn) throws
            Exception {
        // Drops the main table for single-record and one-to-many reports, then the detail table
        // for variable-row reports. If either drop fails, the exception is rethrown after the
        // rollback step.
        Statement st = null;
        boolean outTransaction = false;
        try {
            outTransaction = !conn.getAutoCommit();
            if (!outTransaction) {
                conn.setAutoCommit(false); //开始事务处理
            }
            st = conn.createStatement();
            //删除主表	有主表数据表(单记录表及树型表)
            if (reportFile.getReportType() == ReportFile.ReportTypeSingleRecordReport ||
                reportFile.getReportType() == ReportFile.ReportTypeOneToManyReport) {
                String sql = "drop table " + reportFile.getMainTableName();
                st.executeUpdate(sql);
            }
            //删除从表	有明细数据表
            if (reportFile.isVarRow()) {
                String sql = "drop table " + reportFile.getDetailTableName();
                st.executeUpdate(sql);
            }
            if (!outTransaction) {
                conn.commit();
            }
        } catch (Exception ex) {
            if (!outTransaction) {
                conn.rollback();
            }
            throw ex;
        } finally {
            if (st != null) {
                st.close();
            }
            if (!outTransaction) {
                conn.setAutoCommit(true);
            }
        }
    }

    //按 ? 的顺序以参数值准备语句
    private static PreparedStatement prepare(Connection conn, String sql,
                                             ArrayList values) throws Exception {
        // Each value is bound with setString at position i + 1, since JDBC parameter indexes start
        // at 1, and every element must be a String for the cast to hold. The caller closes the
        // returned statement.
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < values.size(); i++) {
            ps.setString(i + 1, (String) values.get(i));
        }
        return ps;
    }

    /**
     * Returns the affected row count, which the callers here do not use; the statement is closed
     * even when the update throws.
     */
    private static int executeUpdate(Connection conn, String sql,
                                     ArrayList values) throws Exception {
        PreparedStatement ps = prepare(conn, sql, values);
        try {
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Formats with a 24-hour clock to whole seconds, dropping any fractional seconds of a
     * Timestamp, in the JVM's default time zone; null in gives null out.
     */
    private static String dateToString(Date thedate) {
        if (thedate == null) {
            return null;
        }
        // A new formatter is made per call, so no SimpleDateFormat instance is shared between
        // calls.
        SimpleDateFormat theDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        return theDateFormat.format(thedate);
    }

    /**
     * Returns null, not an empty array, for null or empty input.
     */
    private static String[] split(String str, String delimiters) throws Exception {
        if (str == null || str.equals("")) {
            return null;
        }
        // Each character of delimiters is a separator and runs of them collapse, so "ID,,YEAR,"
        // gives ["ID","YEAR"]. Spaces are not trimmed, so "ID, YEAR" gives ["ID"," YEAR"].
        StringTokenizer stk = new StringTokenizer(str, delimiters);
        Vector vc = new Vector();
        String[] rs = null;
        while (stk.hasMoreElements()) {
            String ext = (String) stk.nextElement();
            if (ext != null && !ext.equals("")) {
                vc.add(ext);
            }
        }
        // Copies the collected tokens into an array sized exactly to their count.
        rs = new String[vc.size()];
        for (int i = 0; i < vc.size(); i++) {
            rs[i] = (String) vc.get(i);
        }
        return rs;
    }
}
