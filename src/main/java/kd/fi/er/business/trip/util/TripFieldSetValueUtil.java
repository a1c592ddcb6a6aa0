package kd.fi.er.business.trip.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import kd.bos.dataentity.entity.DynamicObject;

public class TripFieldSetValueUtil {

    private static final TripFieldSetValueUtil INSTANCE = new TripFieldSetValueUtil();

    public static TripFieldSetValueUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Copies each field of the model, declared in modelClass or its superclasses, into the bill's
     * property of the same name. A field that is not set, or that the bill has no property for, is
     * passed over.
     */
    public void HandleAllClassField(DynamicObject bill, Object model, Class<?> modelClass) {
        for (Class<?> cls = modelClass; cls != null; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || !bill.containsProperty(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    Object value = field.get(model);
                    if (value != null) {
                        bill.set(field.getName(), value);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
