package core.util;

import core.GameLoop;

import java.util.Vector;

/**
 * Shared pool of reusable objects: slot {@code index} of {@code pool} is handed out
 * again and again, and the pool grows on demand with new instances of {@code className}.
 */
public final class ObjectPool {
    public static Object get(Vector pool, int index, String className) {
        while (pool.size() <= index) {
            pool.addElement(GameLoop.instantiate(className));
        }
        return pool.elementAt(index);
    }
}
