/*
 * Creates an object from a class name through reflection, using its no-argument constructor.
 */
package kd.eafc.common.util;

/**
 * 反射创建对象（接收方"定制化开发"实现类等）。
 */
public final class BeanUtils {

    private BeanUtils() {
    }

    /** 按类名用无参构造器创建实例 */
    public static Object getNewBean(String className) throws Exception {
        if (className == null || className.trim().isEmpty()) {
            throw new IllegalArgumentException("类名为空");
        }
        // Uses the thread's context class loader when one is set, otherwise this class's loader;
        // the class is initialized on loading.
        Class<?> clazz = Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader() != null
            ? Thread.currentThread().getContextClassLoader() : BeanUtils.class.getClassLoader());
        // Any failure, such as an unknown class, no no-argument constructor or a throwing
        // constructor, propagates as a checked exception.
        return clazz.getDeclaredConstructor().newInstance();
    }
}
