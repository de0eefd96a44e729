/*
 * Gives persisted objects a base whose SQL helpers all forward to the data interface held by the
 * MContext singleton. Subclasses build statements from a table name and column maps with the
 * Gen*Sql methods, then run them through DoSqlNonQuery, DoSqlRead or Aggregation. Persistence does
 * not run SQL itself; it queues the whole entity on the context's SQL pool.
 */
package com.talderia.mcframe.persistence;

import android.database.Cursor;

import com.talderia.mcframe.lib.MContext;

import java.util.Map;

public abstract  class Entity {
    protected void DoSqlNonQuery(String sql)
    {
        MContext.Instance().getIData().DoSqlNonQuery(sql);
    }
    protected Cursor DoSqlRead(String sql)
    {
        return MContext.Instance().getIData().DoSqlRead(sql);
    }
    protected int Aggregation(String sql){
        return MContext.Instance().getIData().Aggregation(sql);
    }
    protected String GenInsertSql(String tbName, Map<String,String> val)
    {
       return MContext.Instance().getIData().GenInsertSql(tbName,val);
    }
    protected String GenDeleteSql(String tbName, Map<String,String> val){
        return MContext.Instance().getIData().GenDeleteSql(tbName,val);
    }
    protected String GenUpdateSql(String tbName, Map<String,String> val,Map<String,String> seta){
        return MContext.Instance().getIData().GenUpdateSql(tbName,val,seta);
    }
    protected void Persistence()
    {
        MContext.Instance().GetSqlPool().Append(this);
    }
    /**
     * Subclasses write their own storage logic here, usually with the protected helpers above.
     */
    public abstract void Save();
}
