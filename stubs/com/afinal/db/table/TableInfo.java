// Stand-in for afinal's TableInfo (com.afinal repackaging of net.tsz.afinal): how FinalDb maps a bean
// class to a table. The cache tableInfoMap is cleared by the app when it switches databases.
package com.afinal.db.table;

import com.afinal.annotation.sqlite.Id;
import com.afinal.annotation.sqlite.Transient;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TableInfo {

    public static final Map<String, TableInfo> tableInfoMap = new ConcurrentHashMap<String, TableInfo>();

    private static final List<Class<?>> PLAIN_TYPES = Arrays.<Class<?>>asList(String.class,
            int.class, Integer.class, long.class, Long.class, short.class, Short.class,
            byte.class, Byte.class, float.class, Float.class, double.class, Double.class,
            boolean.class, Boolean.class, char.class, Character.class, Date.class, java.sql.Date.class);

    /** Class name with '.' replaced by '_'. */
    public final String tableName;
    /** Key field: the @Id field, else a field named id or _id. */
    public final Field id;
    /** An int or long key is numbered by SQLite. */
    public final boolean autoId;
    /** The other stored fields: non-static, not @Transient, of a plain type. */
    public final List<Field> columns = new ArrayList<Field>();

    private TableInfo(Class<?> clazz) {
        tableName = clazz.getName().replace('.', '_');
        Field key = null, named = null, underscored = null;
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()
                        || f.isAnnotationPresent(Transient.class) || !PLAIN_TYPES.contains(f.getType()))
                    continue;
                f.setAccessible(true);
                if (f.isAnnotationPresent(Id.class) && key == null) key = f;
                else if (f.getName().equals("id") && named == null) named = f;
                else if (f.getName().equals("_id") && underscored == null) underscored = f;
                fields.add(f);
            }
        }
        if (key == null) key = named != null ? named : underscored;
        if (key == null)
            throw new IllegalStateException("FinalDb: " + clazz.getName() + " has no @Id, id or _id field");
        id = key;
        fields.remove(key);
        columns.addAll(fields);
        Class<?> t = key.getType();
        autoId = t == int.class || t == Integer.class || t == long.class || t == Long.class;
    }

    public static TableInfo get(Class<?> clazz) {
        TableInfo info = tableInfoMap.get(clazz.getName());
        if (info == null) {
            info = new TableInfo(clazz);
            tableInfoMap.put(clazz.getName(), info);
        }
        return info;
    }
}
