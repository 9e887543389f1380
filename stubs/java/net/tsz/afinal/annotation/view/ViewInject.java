/* Stand-in for afinal's ViewInject annotation (library not served by any registry): marks a field
   to be filled by findViewById(id), optionally wiring a click to the named public method(View). */
package net.tsz.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
    int id();

    String click() default "";
}
