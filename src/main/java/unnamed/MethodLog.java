package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a method whose calls are traced. Nothing weaves it; the traced methods call AspectTracer
 * themselves.
 */
@Target(ElementType.METHOD)
public @interface MethodLog {
}
