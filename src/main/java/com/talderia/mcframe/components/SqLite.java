/*
 * Wraps an Android SQLiteDatabase: the handle is either opened from a path or supplied by the
 * caller, and raw SQL strings then run through it. Three helpers build INSERT, DELETE and UPDATE
 * text from column-to-value maps, which the caller passes to DoSqlNonQuery. Values are quoted with
 * their single quotes doubled, while keys and table names go in unchanged. The execute and query
 * methods share one lock object, while OpenDB and SetDB replace the handle without it.
 */
package com.talderia.mcframe.components;

import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;

import com.talderia.mcframe.interfaces.IADO;

import java.util.Map;

public class SqLite implements IADO {

    private SQLiteDatabase db;
    /**
     * Held by DoSqlNonQuery, DoSqlRead and Aggregation, so only one of them uses the handle at a
     * time.
     */
    private Object lock = new Object();

    //打开数据库
    @Override
    public boolean OpenDB(String path) {
        boolean result = false;

        try {
            // The field is assigned only when the open succeeds, so a failed call leaves any
            // earlier handle in place and returns false.
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            result = true;
        } catch (SQLiteCantOpenDatabaseException e) {
            result = false;
        }catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    //设置外部打开的数据库对象
    @Override
    public void SetDB(SQLiteDatabase db) {
        this.db = db;
    }

    //执行SQL语句（Insert、Update、Delete）
    @Override
    public void DoSqlNonQuery(String strSql) {
        synchronized (lock) {
            db.execSQL(strSql);
        }
    }

    //执行SQL查询语句
    @Override
    public Cursor DoSqlRead(String strSql) {
        synchronized (lock) {
            Cursor c = null;
            try {
                // If no handle was ever set, rawQuery throws NullPointerException, which is
                // swallowed so the method returns null. The caller owns any returned cursor and
                // must close it.
                c = db.rawQuery(strSql, null);
            } catch (NullPointerException e) {
            }

            return c;
        }
    }

    //执行聚合函数语句（Sum,Max等）
    @Override
    public int Aggregation(String strSql)
    {
        synchronized (lock) {
            Cursor cursor = db.rawQuery(strSql,null);
            cursor.moveToFirst();
            // Reads column 0 of the first row, so the query must yield at least one row whose
            // first column is numeric.
            int iNum=cursor.getInt(0);
            cursor.close();
            return iNum;
        }
    }

    //单引号转义，防止值中的引号破坏SQL语句
    private static String EscapeValue(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    //生成Insert语句
    @Override
    public String GenInsertSql(String strTable, Map<String, String> mapDatas) {
        // The map needs at least one entry, because the trims below always cut the last character
        // whether or not a comma was appended.
        String strSql = "INSERT OR IGNORE INTO " + strTable + "(";
        String temp = "";
        for (Map.Entry<String, String> entry : mapDatas.entrySet()) {
            strSql = strSql + entry.getKey() + ",";
            // For example, the value it's becomes 'it''s', so the map {name=it's} gives INSERT OR
            // IGNORE INTO t(name) VALUES('it''s').
            temp = temp + "'" + EscapeValue(entry.getValue()) + "',";
        }
        strSql = strSql.substring(0, strSql.length() - 1); //去掉最后一个逗号元素
        temp = temp.substring(0, temp.length() - 1); //去掉最后一个逗号元素
        strSql = strSql + ") VALUES(" + temp + ")";

        return strSql;
    }

    //生成Delete语句
    @Override
    public String GenDeleteSql(String strTable, Map<String, String> mapKeys) {
        String strSql = "DELETE FROM " + strTable + " WHERE ";
        for (Map.Entry<String, String> item : mapKeys.entrySet()) {
            strSql = strSql + item.getKey() + " = '" + EscapeValue(item.getValue()) + "' AND ";
        }

        strSql = strSql.substring(0, strSql.length() - 5); //去掉最后一个" AND "
        return strSql;
    }

    //生成Update语句
    @Override
    public String GenUpdateSql(String strTable, Map<String, String> mapSeq, Map<String, String> mapDatas) {
        String strSql = "UPDATE " + strTable + " SET ";

        for (Map.Entry<String, String> item : mapDatas.entrySet()) {
            strSql = strSql + item.getKey() + " = '" + EscapeValue(item.getValue()) + "',";
        }

        strSql = strSql.substring(0, strSql.length() - 1); //去掉最后一个逗号元素
        strSql = strSql + " WHERE ";
        for (Map.Entry<String, String> item : mapSeq.entrySet()) {
            strSql = strSql + item.getKey() + " = '" + EscapeValue(item.getValue()) + "' and ";
        }

        // Cutting four characters removes the final "and " and leaves one space after the last
        // closing quote.
        strSql = strSql.substring(0, strSql.length() - 4); //去掉最后的"and "
        return strSql;
    }
}
