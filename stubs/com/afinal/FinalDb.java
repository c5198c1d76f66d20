// Stand-in for afinal's FinalDb (com.afinal repackaging of net.tsz.afinal): the app's object store,
// a small ORM over SQLiteDatabase. One table a bean class (TableInfo: class name with '.' -> '_'),
// created on first use with untyped columns as afinal does; an int/long key is AUTOINCREMENT, left
// out on save and set back on the bean. Null fields are not written. Where and order-by texts are
// raw SQL from the callers. One instance a database name, as afinal keeps them.
package com.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.afinal.db.table.TableInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one open SQLiteDatabase per database name and maps beans to tables through TableInfo;
 * every save, update, delete and find first runs checkTable so the table exists before its SQL
 * runs, then moves field values to and from ContentValues and cursor rows by reflection.
 */
public class FinalDb {

    private static final String DEFAULT_DB_NAME = "afinal.db";
    private static final Map<String, FinalDb> daoMap = new HashMap<String, FinalDb>();

    private final Context app;
    private final SQLiteDatabase db;
    private final boolean debug;
    private final Set<String> checkedTables = Collections.synchronizedSet(new HashSet<String>());

    private FinalDb(Context app, String dbName, boolean debug) {
        this.app = app;
        this.debug = debug;
        this.db = app.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
    }

    public static FinalDb create(Context context, boolean isDebug) {
        return create(context, DEFAULT_DB_NAME, isDebug);
    }

    /** The open instance for dbName; the context is only used to open it the first time. */
    public static synchronized FinalDb create(Context context, String dbName, boolean isDebug) {
        FinalDb dao = daoMap.get(dbName);
        boolean attached = !(context instanceof ContextWrapper) || ((ContextWrapper) context).getBaseContext() != null;
        Context app = attached ? context.getApplicationContext() : null;
        // Unlike afinal, which hands back the cached instance for a name whatever the context,
        // this stub reopens the database when the Application context differs from the one it was
        // opened under; a wrapper with no base context gives a null app and keeps the cached
        // instance.
        if (dao != null && dao.db.isOpen() && (app == null || app == dao.app))
            return dao;
        if (dao != null && dao.db.isOpen())
            dao.db.close(); // opened under an earlier Application (tests start a new one each time)
        dao = new FinalDb(app, dbName, isDebug);
        daoMap.put(dbName, dao);
        return dao;
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    /** Commits what was done since beginTransaction. */
    public void endTransaction() {
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void save(Object entity) {
        TableInfo t = checkTable(entity.getClass());
        ContentValues cv = values(t, entity);
        if (!t.autoId) {
            Object key = get(t.id, entity);
            if (key != null) put(cv, t.id.getName(), key);
        }
        if (debug) Log.d("FinalDb", "insert " + t.tableName + " " + cv);
        long rowId = db.insertOrThrow(quote(t.tableName), quote(t.id.getName()), cv);
        // afinal's save does not write the generated key back to the bean (its saveBindId does);
        // this stub sets it here, narrowing the row id to int for an int or Integer key.
        if (t.autoId && rowId != -1) {
            Class<?> type = t.id.getType();
            set(t.id, entity, type == long.class || type == Long.class ? (Object) rowId : (Object) (int) rowId);
        }
    }

    public void update(Object entity) {
        TableInfo t = checkTable(entity.getClass());
        ContentValues cv = values(t, entity);
        if (cv.size() == 0) return;
        if (debug) Log.d("FinalDb", "update " + t.tableName + " " + cv);
        db.update(quote(t.tableName), cv, quote(t.id.getName()) + "=?",
                new String[]{String.valueOf(get(t.id, entity))});
    }

    public void update(Object entity, String strWhere) {
        TableInfo t = checkTable(entity.getClass());
        ContentValues cv = values(t, entity);
        if (cv.size() == 0) return;
        if (debug) Log.d("FinalDb", "update " + t.tableName + " " + cv + " where " + strWhere);
        db.update(quote(t.tableName), cv, empty(strWhere) ? null : strWhere, null);
    }

    public void delete(Object entity) {
        TableInfo t = checkTable(entity.getClass());
        deleteById(entity.getClass(), get(t.id, entity));
    }

    public void deleteById(Class<?> clazz, Object id) {
        TableInfo t = checkTable(clazz);
        db.delete(quote(t.tableName), quote(t.id.getName()) + "=?", new String[]{String.valueOf(id)});
    }

    public void deleteByWhere(Class<?> clazz, String strWhere) {
        TableInfo t = checkTable(clazz);
        if (debug) Log.d("FinalDb", "delete " + t.tableName + " where " + strWhere);
        db.delete(quote(t.tableName), empty(strWhere) ? null : strWhere, null);
    }

    public void deleteAll(Class<?> clazz) {
        deleteByWhere(clazz, null);
    }

    public void dropTable(Class<?> clazz) {
        TableInfo t = TableInfo.get(clazz);
        db.execSQL("DROP TABLE IF EXISTS " + quote(t.tableName));
        checkedTables.remove(t.tableName);
    }

    public <T> T findById(Object id, Class<T> clazz) {
        TableInfo t = checkTable(clazz);
        List<T> list = query(clazz, t, quote(t.id.getName()) + "=?", new String[]{String.valueOf(id)}, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> List<T> findAll(Class<T> clazz) {
        return findAllByWhere(clazz, null, null);
    }

    public <T> List<T> findAll(Class<T> clazz, String orderBy) {
        return findAllByWhere(clazz, null, orderBy);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
        return findAllByWhere(clazz, strWhere, null);
    }

    public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere, String orderBy) {
        TableInfo t = checkTable(clazz);
        return query(clazz, t, empty(strWhere) ? null : strWhere, null, empty(orderBy) ? null : orderBy);
    }

    private <T> List<T> query(Class<T> clazz, TableInfo t, String where, String[] args, String orderBy) {
        if (debug) Log.d("FinalDb", "select " + t.tableName + " where " + where + " order by " + orderBy);
        List<T> list = new ArrayList<T>();
        Cursor c = db.query(quote(t.tableName), null, where, args, null, null, orderBy);
        try {
            while (c.moveToNext()) {
                T bean = newInstance(clazz);
                read(c, t.id, bean);
                for (Field f : t.columns) read(c, f, bean);
                list.add(bean);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private TableInfo checkTable(Class<?> clazz) {
        TableInfo t = TableInfo.get(clazz);
        if (!checkedTables.contains(t.tableName)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(t.tableName))
                    .append(" (").append(quote(t.id.getName()))
                    .append(t.autoId ? " INTEGER PRIMARY KEY AUTOINCREMENT" : " TEXT PRIMARY KEY");
            for (Field f : t.columns) sql.append(", ").append(quote(f.getName()));
            sql.append(")");
            if (debug) Log.d("FinalDb", sql.toString());
            db.execSQL(sql.toString());
            checkedTables.add(t.tableName);
        }
        return t;
    }

    private static ContentValues values(TableInfo t, Object entity) {
        ContentValues cv = new ContentValues();
        for (Field f : t.columns) {
            Object v = get(f, entity);
            if (v != null) put(cv, f.getName(), v);
        }
        return cv;
    }

    private static void put(ContentValues cv, String key, Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) cv.put(key, ((Number) v).intValue());
        else if (v instanceof Long) cv.put(key, (Long) v);
        else if (v instanceof Float || v instanceof Double) cv.put(key, ((Number) v).doubleValue());
        else if (v instanceof Boolean) cv.put(key, (Boolean) v ? 1 : 0);
        else if (v instanceof Date) cv.put(key, ((Date) v).getTime());
        else cv.put(key, v.toString());
    }

    private static void read(Cursor c, Field f, Object bean) {
        int i = c.getColumnIndex(f.getName());
        if (i < 0 || c.isNull(i)) return;
        Class<?> type = f.getType();
        Object v;
        if (type == int.class || type == Integer.class) v = c.getInt(i);
        else if (type == long.class || type == Long.class) v = c.getLong(i);
        else if (type == short.class || type == Short.class) v = c.getShort(i);
        else if (type == byte.class || type == Byte.class) v = (byte) c.getInt(i);
        else if (type == float.class || type == Float.class) v = c.getFloat(i);
        else if (type == double.class || type == Double.class) v = c.getDouble(i);
        else if (type == boolean.class || type == Boolean.class) {
            String s = c.getString(i);
            v = "1".equals(s) || "true".equalsIgnoreCase(s);
        } else if (type == char.class || type == Character.class) {
            String s = c.getString(i);
            if (s.isEmpty()) return;
            v = s.charAt(0);
        } else if (type == Date.class) v = new Date(c.getLong(i));
        else if (type == java.sql.Date.class) v = new java.sql.Date(c.getLong(i));
        else v = c.getString(i);
        set(f, bean, v);
    }

    private static Object get(Field f, Object bean) {
        try {
            return f.get(bean);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void set(Field f, Object bean, Object v) {
        try {
            f.set(bean, v);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static <T> T newInstance(Class<T> clazz) {
        try {
            java.lang.reflect.Constructor<T> ctor = clazz.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("FinalDb: cannot create " + clazz.getName(), e);
        }
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }

    private static boolean empty(String s) {
        return s == null || s.trim().length() == 0;
    }
}
