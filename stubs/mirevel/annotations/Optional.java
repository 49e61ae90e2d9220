/*
 * Stand-in for the transaction engine's API, which can't be had here: marks a parameter that the
 * engine leaves null when the context holds no value for it.
 */
package mirevel.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Optional
{
}
