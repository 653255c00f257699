/*
 * Keeps one cached TableInfo per model class, holding the table name (from the Table annotation,
 * otherwise the class's simple name) and the non-static Column fields of the class and its
 * superclasses up to Model. database() runs CREATE TABLE IF NOT EXISTS once for each table name,
 * and runs it again after ActiveAndroid opens a new database and clears that set. toValues and
 * fromCursor use reflection to copy those fields to and from a row: booleans are stored as 0 or 1,
 * and a referenced model is stored as its row id.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the ActiveAndroid stand-in (the ORM can't be had here): what a model class's
 * {@link Table} and {@link Column} annotations say about its table, how a model becomes a row and
 * a row a model. A table is created the first time its class is used. Every table has the row id
 * column "Id".
 */
public final class TableInfo {
    public static final String ID_COLUMN = "Id";

    private static final Map<Class<?>, TableInfo> INFOS = new HashMap<>();
    private static final Set<String> CREATED = new HashSet<>();

    private final Class<? extends Model> type;
    private final String tableName;
    private final List<Field> fields = new ArrayList<>();

    private TableInfo(Class<? extends Model> type) {
        this.type = type;
        Table table = type.getAnnotation(Table.class);
        tableName = table != null ? table.name() : type.getSimpleName();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
    }

    public static synchronized TableInfo of(Class<? extends Model> type) {
        TableInfo info = INFOS.get(type);
        if (info == null) {
            info = new TableInfo(type);
            INFOS.put(type, info);
        }
        return info;
    }

    /** A newly opened database has none of the tables this process created before. */
    static synchronized void forgetCreatedTables() {
        CREATED.clear();
    }

    public String getTableName() {
        return tableName;
    }

    /** The database, with this class's table created if it did not exist yet. */
    public SQLiteDatabase database() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        synchronized (TableInfo.class) {
            if (!CREATED.contains(tableName)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(tableName))
                        .append(" (").append(ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
                for (Field field : fields) {
                    Column column = field.getAnnotation(Column.class);
                    sql.append(", ").append(quote(column.name())).append(' ').append(sqlType(field.getType()));
                    if (column.unique()) {
                        sql.append(" UNIQUE ON CONFLICT FAIL");
                    }
                }
                db.execSQL(sql.append(')').toString());
                CREATED.add(tableName);
            }
        }
        return db;
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(model);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                    values.put(name, ((Number) value).intValue());
                } else if (value instanceof Long) {
                    values.put(name, (Long) value);
                } else if (value instanceof Float || value instanceof Double) {
                    values.put(name, ((Number) value).doubleValue());
                } else if (value instanceof byte[]) {
                    values.put(name, (byte[]) value);
                } else if (value instanceof Model) {
                    values.put(name, ((Model) value).mId);
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /** Builds a model from the cursor's current row (through the class's no-argument constructor). */
    @SuppressWarnings("unchecked")
    public <T extends Model> T fromCursor(Cursor cursor) {
        try {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = (T) constructor.newInstance();
            model.mId = cursor.getLong(cursor.getColumnIndexOrThrow(ID_COLUMN));
            for (Field field : fields) {
                int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                if (index < 0) {
                    continue;
                }
                Class<?> t = field.getType();
                boolean isNull = cursor.isNull(index);
                if (isNull && !t.isPrimitive()) {
                    field.set(model, null);
                } else if (isNull) {
                    continue;
                } else if (t == String.class || t == CharSequence.class) {
                    field.set(model, cursor.getString(index));
                } else if (t == int.class || t == Integer.class) {
                    field.set(model, cursor.getInt(index));
                } else if (t == long.class || t == Long.class) {
                    field.set(model, cursor.getLong(index));
                } else if (t == short.class || t == Short.class) {
                    field.set(model, cursor.getShort(index));
                } else if (t == byte.class || t == Byte.class) {
                    field.set(model, (byte) cursor.getInt(index));
                } else if (t == boolean.class || t == Boolean.class) {
                    field.set(model, cursor.getInt(index) != 0);
                } else if (t == float.class || t == Float.class) {
                    field.set(model, cursor.getFloat(index));
                } else if (t == double.class || t == Double.class) {
                    field.set(model, cursor.getDouble(index));
                } else if (t == byte[].class) {
                    field.set(model, cursor.getBlob(index));
                } else {
                    throw new IllegalStateException("Column type not handled: " + t + " of " + field);
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can't build " + type.getName() + " from a row", e);
        }
    }

    private static String sqlType(Class<?> t) {
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == byte.class || t == Byte.class || t == boolean.class || t == Boolean.class
                || Model.class.isAssignableFrom(t)) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        return "TEXT";
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
