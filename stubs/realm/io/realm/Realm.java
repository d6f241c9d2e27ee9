// Stand-in for Realm (io.realm.Realm): Realm's native library can't load on a desktop JVM/Robolectric.
// 进程里只有一个对象库，所有实例和线程共用；每次提交事务把整个库写进 filesDir/realm.json，
// Realm.init 时读回，所以重新启动应用后数据还在。
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    //类 -> 这个类的对象。只存有主键的类；没有主键的对象(轨迹点)存在引用它的列表里
    private static final Map<Class<?>, List<RealmObject>> STORE = new LinkedHashMap<>();
    //写事务锁，同一时间只有一个线程在写
    private static final ReentrantLock WRITE = new ReentrantLock();
    private static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new TypeAdapterFactory() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            if (type.getRawType() != RealmList.class) {
                return null;
            }
            final Class<?> elementClass = (Class<?>) ((ParameterizedType) type.getType()).getActualTypeArguments()[0];
            final Field key = primaryKey(elementClass);
            final TypeAdapter<Object> elementAdapter = (TypeAdapter<Object>) gson.getAdapter(elementClass);
            return (TypeAdapter<T>) new TypeAdapter<RealmList<Object>>() {
                @Override
                public void write(JsonWriter out, RealmList<Object> list) throws IOException {
                    //有主键的对象只写主键
                    out.beginArray();
                    for (Object object : list) {
                        if (key != null) {
                            out.value((String) get(key, object));
                        } else {
                            elementAdapter.write(out, object);
                        }
                    }
                    out.endArray();
                }

                @Override
                public RealmList<Object> read(JsonReader in) throws IOException {
                    //按主键换回库里的同一个对象
                    RealmList<Object> list = new RealmList<>();
                    in.beginArray();
                    while (in.hasNext()) {
                        list.add(key != null ? find(elementClass, in.nextString()) : elementAdapter.read(in));
                    }
                    in.endArray();
                    return list;
                }
            };
        }
    }).create();
    private static File file;
    //事务开始时每个类的对象列表，取消事务时换回(已存对象的字段修改不撤销)
    private static Map<Class<?>, List<RealmObject>> before;
    private boolean closed = false;

    public static synchronized void init(Context context) {
        file = new File(context.getFilesDir(), "realm.json");
        STORE.clear();
        if (!file.exists()) {
            return;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            JsonObject json = GSON.fromJson(reader, JsonObject.class);
            //先读没有列表的类(标签)，再读用列表引用它们的类(地点、轨迹)
            for (int pass = 0; pass < 2; pass++) {
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    Class<?> c = Class.forName(entry.getKey());
                    if (hasList(c) == (pass == 1)) {
                        List<RealmObject> list = GSON.fromJson(entry.getValue(), TypeToken.getParameterized(List.class, c).getType());
                        STORE.put(c, list);
                    }
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a new object on every call, unlike Realm, which hands back a cached,
     * reference-counted instance per thread.
     */
    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public void beginTransaction() {
        checkOpen();
        WRITE.lock();
        synchronized (Realm.class) {
            before = new LinkedHashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : STORE.entrySet()) {
                before.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }
    }

    public void commitTransaction() {
        save();
        WRITE.unlock();
    }

    public void cancelTransaction() {
        synchronized (Realm.class) {
            for (Map.Entry<Class<?>, List<RealmObject>> entry : STORE.entrySet()) {
                entry.getValue().clear();
                entry.getValue().addAll(before.getOrDefault(entry.getKey(), new ArrayList<>()));
            }
        }
        WRITE.unlock();
    }

    public boolean isInTransaction() {
        return WRITE.isHeldByCurrentThread();
    }

    //关闭后这个实例不能再用
    public void close() {
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        synchronized (Realm.class) {
            return new RealmQuery<>(new RealmResults<>((List<E>) list(clazz)));
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        // No write-transaction check is made here; Realm throws IllegalStateException when
        // createObject is called outside one.
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            primaryKey(clazz).set(object, primaryKeyValue);
            put(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    //库里存的就是传入的对象，同一主键已有的对象被替换
    public <E extends RealmObject> E copyToRealm(E object) {
        // Realm itself returns a managed copy and throws when the primary key already exists; here
        // the given object is stored and returned.
        put(object);
        return object;
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        put(object);
        return object;
    }

    public void insert(RealmObject object) {
        put(object);
    }

    public void insertOrUpdate(RealmObject object) {
        put(object);
    }

    private static synchronized void put(RealmObject object) {
        Field key = primaryKey(object.getClass());
        // Objects of a class without a primary key are silently not stored, whereas Realm's
        // copyToRealm and insert do store them.
        if (key == null) {
            return;
        }
        List<RealmObject> list = list(object.getClass());
        Object value = get(key, object);
        for (int i = 0; i < list.size(); i++) {
            if (value.equals(get(key, list.get(i)))) {
                list.set(i, object);
                return;
            }
        }
        list.add(object);
    }

    static synchronized void remove(RealmObject object) {
        List<RealmObject> list = STORE.get(object.getClass());
        if (list != null) {
            list.remove(object);
        }
    }

    private static synchronized RealmObject find(Class<?> clazz, String value) {
        Field key = primaryKey(clazz);
        for (RealmObject object : list(clazz)) {
            if (value.equals(get(key, object))) {
                return object;
            }
        }
        return null;
    }

    private static synchronized void save() {
        JsonObject json = new JsonObject();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : STORE.entrySet()) {
            json.add(entry.getKey().getName(), GSON.toJsonTree(entry.getValue(), TypeToken.getParameterized(List.class, entry.getKey()).getType()));
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            GSON.toJson(json, writer);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static List<RealmObject> list(Class<?> clazz) {
        List<RealmObject> list = STORE.get(clazz);
        if (list == null) {
            list = new ArrayList<>();
            STORE.put(clazz, list);
        }
        return list;
    }

    private static boolean hasList(Class<?> clazz) {
        for (Field f : clazz.getDeclaredFields()) {
            if (f.getType() == RealmList.class) {
                return true;
            }
        }
        return false;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field f : clazz.getDeclaredFields()) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    static Field field(Class<?> clazz, String name) {
        try {
            Field f = clazz.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
