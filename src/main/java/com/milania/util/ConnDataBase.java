/*
 * Opens MySQL connections and runs SQL against two databases, a main one and a vd one, each with
 * read and write credentials picked by the context value from getContext (1 or 2). Every query
 * method first calls its matching setUp method. That method looks up URL, user and password by key
 * and hands them to connMysql, which replaces the one static connection shared by all instances.
 * Lookups return a string, raw queries a live ResultSet and updates a success flag, and SQL
 * failures are printed rather than thrown.
 */
package com.milania.util;

import static com.milania.file.Dom4jXml.getContext;
import static com.milania.file.Dom4jXml.getDataBaseValue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.testng.annotations.Test;

public class ConnDataBase {
    /**
     * conn and st are static, so all instances share one connection. Every query method opens a
     * new connection into this field and closes the one it replaces; tearDown closes the last.
     */
    private static Connection  conn;
    private static Statement  st;
    /**
     * Holds the last lookup result; selectUnit and medSelectUnit reset and return it, so it reads
     * as the value of whichever of them ran last.
     */
    public  String customer_id = "";
    private String sqlURL;
    private String sqlUSER;
    private String sqlPASS;

    //写操作
    public void setUpWrite() {
        // Context 1 uses write-only keys and prints the URL and user; context 2 reuses the same
        // test keys as setUpRead, so in test context reads and writes share one account. Any other
        // context value leaves the previous URL, user and password in place and reconnects with
        // them.
        switch(getContext()) {
            case 1://line
                sqlURL = getDataBaseValue("lineWriteURL");
                sqlUSER = getDataBaseValue("lineWriteUser");
                sqlPASS = getDataBaseValue("lineWritePass");
                System.out.println("链接数据库：" + sqlURL + " " + sqlUSER);
                break;
            case 2://test
                sqlURL = getDataBaseValue("testURL");
                sqlUSER = getDataBaseValue("testUser");
                sqlPASS = getDataBaseValue("testPass");
                break;
        }
        connMysql(sqlURL, sqlUSER, sqlPASS);
    }
    //读操作
    public void setUpRead() {
        switch(getContext()) {
            case 1://line
                sqlURL = getDataBaseValue("lineURL");
                sqlUSER = getDataBaseValue("lineUser");
                sqlPASS = getDataBaseValue("linePass");
                break;
            case 2://test
                sqlURL = getDataBaseValue("testURL");
                sqlUSER = getDataBaseValue("testUser");
                sqlPASS = getDataBaseValue("testPass");
                break;
        }
        connMysql(sqlURL, sqlUSER, sqlPASS);
    }
    //vd库-读
    public void medSetUpRead() {
        switch(getContext()) {
            case 1://line
                sqlURL = getDataBaseValue("medLineURL");
                sqlUSER = getDataBaseValue("medLineUser");
                sqlPASS = getDataBaseValue("medLinePass");
                break;
            case 2://test
                sqlURL = getDataBaseValue("medTestURL");
                sqlUSER = getDataBaseValue("medTestUser");
                sqlPASS = getDataBaseValue("medTestPass");
                break;
        }
        connMysql(sqlURL, sqlUSER, sqlPASS);
    }
    //vd数据库-写
    public void medSetUpWrite() {
        // Context 2 falls back to the same medTest keys that medSetUpRead uses.
        switch(getContext()) {
            case 1://line
                sqlURL = getDataBaseValue("medLineWriteURL");
                sqlUSER = getDataBaseValue("medLineWriteUser");
                sqlPASS = getDataBaseValue("medLineWritePass");
                break;
            case 2://test
                sqlURL = getDataBaseValue("medTestURL");
                sqlUSER = getDataBaseValue("medTestUser");
                sqlPASS = getDataBaseValue("medTestPass");
                break;
        }
        connMysql(sqlURL, sqlUSER, sqlPASS);
    }

    private void connMysql(String sqlURL, String sqlUSER, String sqlPASS) {
        try {
            // Loading the driver class by name registers it with DriverManager before
            // getConnection runs.
            Class.forName("com.mysql.jdbc.Driver");
            // The configured URL must not already carry a query string, since "?useSSL=false" is
            // appended. On failure only a message is printed, and conn keeps its earlier value,
            // closed, or null before any success.
            if (conn != null) {
                conn.close();
            }
            conn = DriverManager.getConnection(sqlURL + "?useSSL=false", sqlUSER, sqlPASS);
        } catch (Exception e) {
            System.out.println("数据库连接失败" + e.getMessage());
        }
    }

    /**
     * Closes the shared static connection, so it ends the connection for every instance, not only
     * this one.
     */
    public void tearDown(){
        try {
            conn.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public String selectUnit(String tableName, String columnName, String value, String column) {
        setUpRead();
        // Reset first so a value from the previous call can't carry into this result.
        customer_id = "";
        try {
            // Only value is bound as a parameter; tableName and columnName are pasted into the SQL
            // text, and column names the result column to read, e.g. ("user", "phone", "138",
            // "id") reads id from rows where phone = '138'.
            PreparedStatement statement = conn.prepareStatement("SELECT * FROM " + tableName + " WHERE " + columnName + " = ?");
            statement.setString(1, value);
            st = statement;
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()){
                // Only the last matching row's value is kept. With no match or on failure, an
                // empty string is returned.
                customer_id = resultSet.getString(column);
            }
            statement.close();
        } catch (SQLException e) {
            System.out.println("查询数据失败" + e.getMessage());
        }
        return customer_id;
    }

    //vd库-查询
    public String medSelectUnit(String tableName, String columnName, String value, String column) {
        // Same lookup as selectUnit but over the vd read connection, and it also keeps only the
        // last matching row.
        medSetUpRead();
        customer_id = "";
        try {
            PreparedStatement statement = conn.prepareStatement("SELECT * FROM " + tableName + " WHERE " + columnName + " = ?");
            statement.setString(1, value);
            st = statement;
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next()){
                customer_id = resultSet.getString(column);
            }
            statement.close();
        } catch (SQLException e) {
            System.out.println("查询数据失败" + e.getMessage());
        }
        return customer_id;
    }

    public ResultSet selectSql(String sqlStr){
        // The ResultSet depends on conn and st staying open: the next call of any method here that
        // connects closes conn and with it this result, so the caller must finish reading first.
        // On failure null is returned.
        setUpRead();
        ResultSet resultSet = null;
        try {
            st = conn.createStatement();
            resultSet = st.executeQuery(sqlStr);
        } catch (SQLException e) {
            System.out.println("查询数据失败" + e.getMessage());
        }
        return resultSet;
    }

    //vd库执行sql-查询
    public ResultSet medSelectSql(String sqlStr) {
        // Same as selectSql but over the vd read connection, with the same read-before-next-call
        // rule and null on failure.
        medSetUpRead();//vd-read
        ResultSet resultSet = null;
        try {
            st = conn.createStatement();
            resultSet = st.executeQuery(sqlStr);
        } catch (SQLException e) {
            System.out.println("查询数据失败" + e.getMessage());
        }
        return resultSet;
    }

    public boolean deleteSql( String sqlStr) {
        // Runs any statement executeUpdate accepts, not only deletes, over the write connection;
        // true means it ran without an SQLException, even if no rows changed.
        setUpWrite();
        boolean flag = false;
        try {
            st = conn.createStatement();
            st.executeUpdate(sqlStr);
            flag = true;
        } catch (SQLException e) {
            System.out.println("更新数据失败" + e.getMessage());
        }
        return flag;
    }

    //vd库-更新
    public boolean medDeleteSql( String sqlStr) {
        // Same as deleteSql over the vd write connection.
        medSetUpWrite();
        boolean flag = false;
        try {
            st = conn.createStatement();
            st.executeUpdate(sqlStr);
            flag = true;
        } catch (SQLException e) {
            System.out.println("查询数据失败" + e.getMessage());
        }
        return flag;
    }

    /**
     * A TestNG test that only opens the vd write connection and leaves it in the shared field.
     */
    @Test
    public void f (){
        medSetUpWrite();
    }

}
