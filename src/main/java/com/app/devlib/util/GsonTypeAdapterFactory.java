/*
 * Wraps every Gson adapter so that a value whose JSON does not fit its Java type becomes null
 * instead of failing the whole parse. Writing goes straight to the delegate. Reading first parses
 * the value into a tree, then lets the delegate convert it and catches the conversion errors.
 */
package com.app.devlib.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * 容错解析：类型不符的值被跳过（取默认值），而不是整个解析失败
 */
public class GsonTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // getDelegateAdapter skips this factory, so the wrapper does not wrap itself and recurse
        // forever.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                // The whole value is read first, so a failure leaves the reader at the next value.
                JsonElement element = JsonParser.parseReader(in);
                try {
                    return delegate.fromJsonTree(element);
                } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
                    // For a primitive field the null leaves the field's default: versionCode "new"
                    // stays 0, while versionName in the same object still parses.
                    return null;
                }
            }
        };
    }
}
