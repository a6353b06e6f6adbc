/*
 * Checks ConnDataBase's paired methods, where the plain ones and the med-prefixed ones reach two
 * separate databases. Before each test a customer table is rebuilt in both with different rows, so
 * a returned value shows which database answered. The tests cover single-value lookup, row
 * queries, statements that report success as a boolean, and that repeated calls leave no extra
 * open connections.
 */
package com.milania.util;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/** Runs against the test databases of config.xml (context 2), which .ci/run creates. */
public class ConnDataBaseTest {
    /**
     * TestNG runs all test methods on one instance, so this object is shared between tests.
     */
    private final ConnDataBase db = new ConnDataBase();

    @BeforeMethod
    public void setUpTables() {
        // deleteSql also runs DDL and inserts; true means the statement ran.
        assertTrue(db.deleteSql("DROP TABLE IF EXISTS customer"));
        assertTrue(db.deleteSql("CREATE TABLE customer (id INT PRIMARY KEY, name VARCHAR(20))"));
        assertTrue(db.deleteSql("INSERT INTO customer VALUES (1, 'alice'), (2, 'bob')"));
        assertTrue(db.medDeleteSql("DROP TABLE IF EXISTS customer"));
        assertTrue(db.medDeleteSql("CREATE TABLE customer (id INT PRIMARY KEY, name VARCHAR(20))"));
        // Ids 7 and 8 against 1 and 2 let a lookup of alice tell the databases apart.
        assertTrue(db.medDeleteSql("INSERT INTO customer VALUES (7, 'alice'), (8, 'carol')"));
    }

    @Test
    public void selectUnitReadsEachDatabase() {
        // Looks up the id of the row whose name is alice and returns it as a string.
        assertEquals(db.selectUnit("customer", "name", "alice", "id"), "1");
        assertEquals(db.medSelectUnit("customer", "name", "alice", "id"), "7");
        // A key with no row gives an empty string, not the previous lookup's value.
        assertEquals(db.selectUnit("customer", "name", "nobody", "id"), "");
        assertEquals(db.medSelectUnit("customer", "name", "nobody", "id"), "");
    }

    @Test
    public void eachCallReplacesTheConnection() throws SQLException {
        // The count is taken before and after ten calls; an equal count means no call leaves its
        // connection open.
        int before = openConnections();
        for (int i = 0; i < 5; i++) {
            db.selectUnit("customer", "name", "alice", "id");
            db.medDeleteSql("UPDATE customer SET name = 'erin' WHERE id = 7");
        }
        assertEquals(openConnections(), before);
    }

    @Test
    public void selectSqlReturnsRows() throws SQLException {
        assertEquals(names(db.selectSql("SELECT name FROM customer ORDER BY id")), List.of("alice", "bob"));
        assertEquals(names(db.medSelectSql("SELECT name FROM customer ORDER BY id")), List.of("alice", "carol"));
    }

    @Test
    public void deleteSqlChangesRowsOrFailsOnBadSql() throws SQLException {
        assertTrue(db.deleteSql("DELETE FROM customer WHERE id = 1"));
        assertEquals(names(db.selectSql("SELECT name FROM customer")), List.of("bob"));
        assertTrue(db.medDeleteSql("UPDATE customer SET name = 'dave' WHERE id = 8"));
        assertEquals(names(db.medSelectSql("SELECT name FROM customer ORDER BY id")), List.of("alice", "dave"));
        // A bad statement returns false rather than throwing.
        assertFalse(db.deleteSql("DELETE FROM no_such_table"));
        assertFalse(db.medDeleteSql("UPDATE customer SET"));
    }

    private int openConnections() throws SQLException {
        // Counts the server sessions of user milania through selectSql itself, the same way both
        // times.
        ResultSet rows = db.selectSql("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER = 'milania'");
        // COUNT(*) always yields one row, so next() only moves onto it.
        rows.next();
        return rows.getInt(1);
    }

    private static List<String> names(ResultSet rows) throws SQLException {
        List<String> names = new ArrayList<>();
        while (rows.next()) {
            names.add(rows.getString("name"));
        }
        return names;
    }
}
