/*
 * Gson asks the factory for each type. For classes in the model package it wraps Gson's next
 * adapter, reads as usual, then runs fillNulls on the result. Enums and other types get null, so
 * Gson uses its other adapters for them. Nested model objects and model elements of lists are read
 * through this same factory, so they are filled too.
 */
package com.velberel.dating.net.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * For the app's model classes: after an object is read, its null String fields become "" and its
 * null List fields empty lists. Nested objects stay null when absent. Writing is unchanged.
 */
public class NonNullFieldFactory implements TypeAdapterFactory {

    private static final String MODEL_PACKAGE = "com.velberel.dating.model.";

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> raw = type.getRawType();
        // The prefix also matches subpackages.
        if (raw.isEnum() || !raw.getName().startsWith(MODEL_PACKAGE)) {
            return null;
        }
        // getDelegateAdapter skips this factory, so the adapter does not wrap itself endlessly.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                T value = delegate.read(in);
                if (value != null) {
                    fillNulls(value);
                }
                return value;
            }
        };
    }

    private static void fillNulls(Object obj) {
        // Superclasses are walked too, so inherited fields are filled. Reading {"id":"7"} as
        // Country leaves name and iso as "".
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                Class<?> t = f.getType();
                if (Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                    continue;
                }
                // A reflection failure is swallowed for that field alone, leaving it as it was
                // while the rest continue.
                try {
                    f.setAccessible(true);
                    if (f.get(obj) != null) {
                        continue;
                    }
                    if (t == String.class) {
                        f.set(obj, "");
                    } else if (List.class.isAssignableFrom(t) && t.isAssignableFrom(ArrayList.class)) {
                        f.set(obj, new ArrayList<>());
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }
}
