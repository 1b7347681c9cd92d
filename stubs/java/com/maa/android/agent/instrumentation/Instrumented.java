// Stand-in for the MAA agent's marker annotation on instrumented classes; nothing reads it.
package com.maa.android.agent.instrumentation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface Instrumented {
}
