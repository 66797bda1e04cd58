/*
 * Lazily created singleton that wraps the xUtils DbManager for buildingInfo.db. Each method
 * fetches the manager through x.getDb with the same config, runs one operation on
 * BuildingCacheInfo rows, and catches DbException. On failure the error is printed and the method
 * returns null, false or nothing, so errors never reach callers.
 */
package com.elletix.funsoso.db;

import com.elletix.funsoso.bean.BuildingCacheInfo;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * 型能测评缓存页面的数据库管理
 */

public class BuildingInfoCacheDb {

    private BuildingInfoCacheDb() { }

    private static BuildingInfoCacheDb instance = null;

    /**
     * Checks instance once without the lock and again inside it. Two threads arriving together
     * therefore build only one object.
     */
    public static BuildingInfoCacheDb getInstance() {
        if (instance == null) {
            synchronized (BuildingInfoCacheDb.class) {
                if (instance == null) {
                    instance = new BuildingInfoCacheDb();
                }
            }
        }
        return instance;
    }

    /**
     * Shared by every method so that all calls open the same database file. Write-ahead logging is
     * switched on each time the database is opened.
     */
    private final DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
            .setDbName("buildingInfo.db")
            .setDbVersion(0)
            .setDbOpenListener(new DbManager.DbOpenListener() {
                @Override
                public void onDbOpened(DbManager db) {
                    db.getDatabase().enableWriteAheadLogging();
                }
            })
            ;

    /**
     * Returns null when the query throws. An empty table gives an empty or null result, depending
     * on the library.
     */
    public List<BuildingCacheInfo> queryAll() {
        DbManager db = x.getDb(daoConfig);
        List<BuildingCacheInfo>   list = null;
        try {
            list = db.findAll(BuildingCacheInfo.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Looks the row up by its bid primary key. The result is null both when no row matches and
     * when the query fails, and callers cannot tell these apart.
     */
    public BuildingCacheInfo querySingle(String id) {
        BuildingCacheInfo info = null;
        DbManager db = x.getDb(daoConfig);
        try {
            info =  db.findById(BuildingCacheInfo.class, id);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * The only method that reports failure. It returns true only when db.save completes without a
     * DbException.
     */
    public boolean save(BuildingCacheInfo info) {
        DbManager db = x.getDb(daoConfig);
        try {
            db.save(info);
            return true;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes each given column and value pair to rows whose bid equals id. An id with no match
     * changes nothing, and a failure is only printed.
     */
    public void update(String id,KeyValue... keyValue){
        DbManager db = x.getDb(daoConfig);
        try {
            db.update(BuildingCacheInfo.class, WhereBuilder.b("bid","=",id),keyValue);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads every row first and then deletes that list. A null result from a failed query, or an
     * empty table, skips the delete entirely.
     */
    public void delAll() {
        List<BuildingCacheInfo>  list = queryAll();
        if (list != null) {
            if (list.size() > 0) {
            DbManager db = x.getDb(daoConfig);
            try {
                db.delete(list);
            } catch (DbException e) {
                e.printStackTrace();
            }
            }
        }
    }
}
