/*
 * Turns a JSON string into an object of the given type with Gson, skipping final, transient and
 * static fields; a new Gson is built on every call.
 */
package com.selnenia.fcmlibrary.api.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

public class JsonProvider {
    
    public static  <T> T getObject(String str, Type type){
        
        final Gson gson = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .create(); 
        
        T obj = gson.fromJson(str, type);
        return obj;
    }
}
