// Stand-in for the platform's ServiceFactory: an object of the service interface, whose methods do nothing.
package kd.bos.service;

import java.lang.reflect.Proxy;

public class ServiceFactory {

    public static <T> T getService(Class<T> cls) {
        return cls.cast(Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[] {cls}, (proxy, method, args) -> null));
    }
}
