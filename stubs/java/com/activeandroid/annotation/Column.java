// Stand-in for ActiveAndroid's @Column (ActiveAndroid: a small ORM over android.database.sqlite):
// marks a Model field stored in the column of that name, optionally indexed.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name() default "";

    boolean index() default false;
}
