/*
 * Turns a JSON string into an object of the type the caller passes in, using Gson that skips
 * final, transient and static fields. Any failure while parsing is rethrown as a DataException
 * that carries the original exception's message.
 */
package com.selnenia.yoneighbor.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.obtalia.reloaded.networking.exceptions.DataException;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

public class JsonProvider {
    public static <T> T getObject(String jsonData, Type type) throws DataException {
        T result;
        try {
            // A new Gson instance is built on every call, so its settings cannot leak between
            // callers.
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .serializeNulls()
                    .create();
            result = gson.fromJson(jsonData, type);
        } catch (Exception ex) {
            throw new DataException(ex.getMessage());
        }
        return result;
    }
}
