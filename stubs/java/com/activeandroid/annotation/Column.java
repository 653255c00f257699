package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for ActiveAndroid's annotation of the same name (the ORM can't be had here: no
 * registry serves it). Marks a field of a {@link com.activeandroid.Model} subclass as a column
 * of its table. Only fields of Model subclasses are read; on any other class it does nothing.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();

    /** A unique column: inserting a row with a value already stored fails (the insert returns -1). */
    boolean unique() default false;
}
