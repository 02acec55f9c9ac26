package com.talbevan.android.utility.view;

import java.lang.reflect.InvocationTargetException;

/**
 * Calls methods by name and turns lookup, access and invocation failures into a fallback value
 * instead of an exception.
 */
public class ReflectionUtils
{

  /**
   * @param object
   *          : object on which the method should be called
   * @param methodName
   *          : method to be called on the object
   * @param parameterTypes
   *          : parameter types of the method to be called
   * @param parameterValues
   *          : parameter values of the method to be called
   * @return result of the invoked method, if it was possible to call it, null otherwise
   */
  public static Object tryInvoke(Object object, String methodName, Class<?>[] parameterTypes,
                                 Object... parameterValues)
  {
    Object invocationResult = null;
    try {
      // getMethod finds only public methods, inherited ones included, and parameterTypes must
      // match exactly. A null object still throws NullPointerException. A void method also gives
      // null, the same as a failure.
      invocationResult = object.getClass().getMethod(methodName, parameterTypes).invoke(object, parameterValues);
    }
    catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
      // If this does not work, we play dumb and return null
    }
    return invocationResult;
  }

  /**
   * @param object
   *          : object on which the no-argument method methodName is called
   * @param methodName
   *          : method
   * @param defaultValue
   *          : value returned if the method cannot be called
   * @return result of the method if it was possible to execute successfully the method,
   *         defaultValue otherwise
   */
  @SuppressWarnings("unchecked")
  public static <E> E callWithDefault(Object object, String methodName, E defaultValue)
  {
    E result = defaultValue;
    try {
      // The cast is unchecked, so a wrong return type fails with ClassCastException where the
      // caller uses the result. A method that returns null gives null, not defaultValue.
      result = (E) object.getClass().getMethod(methodName).invoke(object);
    }
    catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
      // If this does not work, we play dumb and return defaultValue
    }
    return result;
  }

}
