/*
 * Declares a SQLite access contract: attach or open a database, build insert, update and delete
 * SQL text from field-name/value maps, then run statements, Cursor queries or integer aggregate
 * queries.
 */
package com.talderia.mcframe.interfaces;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

public interface IADO
{
    void SetDB(SQLiteDatabase db);
    boolean OpenDB(String dbPath);

    String GenInsertSql(String table, Map<String,String> fieldNameValues);
    String GenUpdateSql(String table, Map<String,String> whereFieldNameValues, Map<String,String> setFieldNameValues);
    String GenDeleteSql(String table, Map<String,String> whereFieldNameValues);

    void DoSqlNonQuery(String sqlCmd);
    Cursor DoSqlRead(String sqlCmd);
    int Aggregation(String sqlCmd);
}
