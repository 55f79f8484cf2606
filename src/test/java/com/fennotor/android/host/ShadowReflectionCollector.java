package com.fennotor.android.host;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: Robolectric adds an instance field to each class it instruments, android.os.Build
 * among them, and ACRA's ReflectionCollector reads every public field as a constant, so its
 * NullPointerException ended the report's collection (the log with it). This reads the class's
 * constants, its public static fields, as on a device. Registered in robolectric.properties.
 */
@Implements(className = "org.acra.collector.ReflectionCollector", isInAndroidSdk = false)
public class ShadowReflectionCollector {

    @Implementation
    public static String collectConstants(Class<?> someClass, String prefix) {
        StringBuilder result = new StringBuilder();
        for (Field field : someClass.getFields()) {
            // Only static fields are read; an instance field has no value for field.get(null).
            if (Modifier.isStatic(field.getModifiers())) {
                if (prefix != null && prefix.length() > 0) {
                    // The prefix goes on every line, the "N/A" ones too.
                    result.append(prefix).append('.');
                }
                try {
                    Object value = field.get(null);
                    // Object arrays are printed element by element rather than as an array
                    // reference.
                    result.append(field.getName()).append('=').append(value instanceof Object[]
                            ? Arrays.toString((Object[]) value) : String.valueOf(value)).append('\n');
                } catch (IllegalAccessException e) {
                    // An unreadable field still gets a line, so one field cannot end the
                    // collection.
                    result.append(field.getName()).append("=N/A\n");
                }
            }
        }
        return result.toString();
    }
}
