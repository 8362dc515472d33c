/*
 * Builds dynamic proxies for any interface, all sharing one stateless handler. Every call arrives
 * in invoke. invoke handles Object's equals, hashCode and toString itself and otherwise answers
 * the zero value of the method's return type, so a proxy can stand where a real implementation is
 * expected without side effects.
 */
package com.cydero.analytics;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Makes instances of an interface whose methods do nothing: they answer false, zero or null as the
 * return type needs. Object's own methods behave as for any object (identity equality).
 */
class NoOpFactory {
  private static final InvocationHandler NO_OP_HANDLER = new InvocationHandler() {
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
      String name = method.getName();
      // Only methods declared by Object reach this branch, so an interface method that happens to
      // be named equals still gets a default value.
      if (method.getDeclaringClass() == Object.class) {
        if (name.equals("equals")) {
          // Equality is by reference, so two proxies of the same interface are never equal to each
          // other.
          return proxy == args[0];
        } else if (name.equals("hashCode")) {
          return System.identityHashCode(proxy);
        } else if (name.equals("toString")) {
          // The proxy implements only the one interface given to create, so index 0 names it; a
          // Logger proxy, for example, prints as NoOpLogger.
          return "NoOp" + proxy.getClass().getInterfaces()[0].getSimpleName();
        }
      }
      return defaultValue(method.getReturnType());
    }
  };

  private NoOpFactory() {
  }

  @SuppressWarnings("unchecked")
  static <T> T create(Class<T> type) {
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, NO_OP_HANDLER);
  }

  private static Object defaultValue(Class<?> type) {
    // Reference returns and void get null. So a boxed Integer return yields null, not 0, while a
    // primitive int return yields a boxed 0, which the proxy can unbox without failing.
    if (!type.isPrimitive() || type == void.class) {
      return null;
    } else if (type == boolean.class) {
      return false;
    } else if (type == char.class) {
      return '\0';
    } else if (type == byte.class) {
      return (byte) 0;
    } else if (type == short.class) {
      return (short) 0;
    } else if (type == int.class) {
      return 0;
    } else if (type == long.class) {
      return 0L;
    } else if (type == float.class) {
      return 0f;
    } else {
      return 0d;
    }
  }
}
