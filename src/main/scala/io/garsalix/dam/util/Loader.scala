package io.garsalix.dam.util

import java.lang.reflect.InvocationTargetException

object Loader {

  private val defineClassMethod = {
    val m = classOf[ClassLoader].getDeclaredMethod("defineClass", classOf[String], classOf[Array[Byte]], classOf[Int], classOf[Int])
    m.setAccessible(true)
    m
  }

  /**
   * Defines className from bytes in the loader that would otherwise load it: starting from the
   * context class loader, the highest ancestor that still sees the class file. Fails with an
   * IllegalStateException (non-fatal, so callers' Try catches it) whose cause is the LinkageError
   * when that loader has already loaded the class.
   */
  def loadClass(bytes: Array[Byte], className: String): Class[_] = {
    val resource = className.replace('.', '/') + ".class"
    var loader = Thread.currentThread().getContextClassLoader
    while (loader.getParent != null && loader.getParent.getResource(resource) != null) loader = loader.getParent
    try defineClassMethod.invoke(loader, className, bytes, Int.box(0), Int.box(bytes.length)).asInstanceOf[Class[_]]
    catch { case e: InvocationTargetException => throw new IllegalStateException(s"cannot define $className", e.getCause) }
  }
}
