package com.ef;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class Config {

    /**
     * Opens a connection to the database that schema.sql creates. The system properties db.url,
     * db.user and db.password point it at another server.
     */
    public static Connection getCon() throws SQLException {
        return DriverManager.getConnection(
                System.getProperty("db.url", "jdbc:mariadb://localhost:3306/parser"),
                System.getProperty("db.user", "parser"),
                System.getProperty("db.password", "parser"));
    }
}
