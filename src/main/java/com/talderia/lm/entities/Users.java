/*
 * Stores login accounts in a Users table through SQL helpers inherited from Entity. CreateTable
 * must run first: it creates the table and seeds twelve rows, eleven of them named super. Login
 * counts rows that match both name and password. Update rewrites the password on every row whose
 * name equals the userName field. Delete removes rows found by password suffix. Each query is
 * built by joining strings, with escape doubling the quotes in every value put in.
 */
package com.talderia.lm.entities;

import com.talderia.mcframe.persistence.Entity;

public class Users extends Entity {
	/**
	 * Held in a static field and shared by all callers, so a userName set on it carries over to
	 * later Update calls.
	 */
	public static Users u = new Users();
	private String userName;
	private String passwd;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	@Override
	public void Save() {
	}

	// Doubles single quotes so the value stays inside an SQL string literal
	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Any non-zero count is a success. A null argument turns into the text null inside the quotes.
	 */
	public boolean Login(String userName, String passwd) {
		String strSql = "select count(*) from Users where userName = '"
				+ escape(userName) + "' and passwd = '" + escape(passwd) + "'";
		int result = Aggregation(strSql);
		return !(result == 0);
	}

	public void CreateTable() {
		String sqlStr = "CREATE TABLE Users(Id INTEGER PRIMARY KEY AUTOINCREMENT,UserName VARCHAR(50) NOT NULL,Passwd VARCHAR(50) NOT NULL)";
		DoSqlNonQuery(sqlStr);
		sqlStr = "INSERT INTO Users (UserName,Passwd) VALUES ('sys', 'sys')";
		DoSqlNonQuery(sqlStr);
		sqlStr = "INSERT INTO Users (UserName,Passwd) VALUES ('super', 'super')";
		DoSqlNonQuery(sqlStr);
		sqlStr = "INSERT INTO Users (UserName,Passwd) VALUES ('super', 'acmeco1')";
		DoSqlNonQuery(sqlStr);
		sqlStr = "INSERT INTO Users (UserName,Passwd) VALUES ('super', 'acmeco2')";
		DoSqlNonQuery(sqlStr);
		sqlStr = "INSERT INTO Users (UserName,Passwd) VALUES ('super', 'acmeco3')";
		DoSqlNonQuery(sqlStr);
		sqlStr = "INSERT INTO Users (UserName,Passwd) VALUES ('super', 'acmeco4')";
		DoSqlNonQuery(sqlStr);
		sqlStr = "INSERT INTO Users (UserName,Passwd) VALUES ('super', 'acmeco5')";
		DoSqlNonQuery(sqlStr);
		sqlStr = "INSERT INTO Users (UserName,Passwd) VALUES ('super', 'acmeco6')";
		DoSqlNonQuery(sqlStr);
		sqlStr = "INSERT INTO Users (UserName,Passwd) VALUES ('super', 'acmeco7')";
		DoSqlNonQuery(sqlStr);
		sqlStr = "INSERT INTO Users (UserName,Passwd) VALUES ('super', 'acmeco8')";
		DoSqlNonQuery(sqlStr);
		sqlStr = "INSERT INTO Users (UserName,Passwd) VALUES ('super', 'acmeco9')";
		DoSqlNonQuery(sqlStr);
		sqlStr = "INSERT INTO Users (UserName,Passwd) VALUES ('super', 'acmeco0')";
		DoSqlNonQuery(sqlStr);
	}

	/**
	 * Rows are found by the userName field, not by a parameter, so setUserName must be called
	 * first. With super, all eleven seeded rows change.
	 */
	public void Update(String password) {
		String sqlStr = "UPDATE Users SET Passwd = '" + escape(password)
				+ "' WHERE UserName = '" + escape(userName) + "'";
		DoSqlNonQuery(sqlStr);
	}

	public void Delete(String index) {
		// The index is added after a fixed prefix, so an index of 3 removes the seeded row whose
		// password ends in 3.
		String sqlStr = "DELETE FROM Users WHERE Passwd = 'acmeco" + escape(index) + "'";
		DoSqlNonQuery(sqlStr);
	}
}
