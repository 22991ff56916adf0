/*
 * Reads the bytecode of a writer class through the thread's context class loader and rewrites it
 * with ASM so that its runCommand method calls damHandleWriteCommand. It then hands the patched
 * bytes to Loader under the same class name. When a patched runCommand runs, damHandleWriteCommand
 * builds the command's query execution. It runs that execution only when the thread's job group id
 * equals DAM_ALLOW_SPARK_WRITES_JOB_GROUPID, and it reports success to listeners either way. The
 * visitor depends on ASM calling visit before visitMethod, because visit records the class name
 * that classNameMatches tests.
 */
package io.garsalix.third.integration.spark.nowrites

/**
 * Hacking DataFrameWriter.runCommand to only report writes to DAM instead of running them
 */

import java.io.InputStream

import io.garsalix.dam.util.Loader
import io.garsalix.third.integration.logging.ErrorCapturerUtil
import io.garsalix.third.integration.spline.DamLogging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.dam.DamSparkHacks
import org.objectweb.asm.{ClassReader, ClassVisitor, ClassWriter, MethodVisitor, Opcodes}

object SparkWritesDisabler extends DamLogging {

  /**
   * Setting this value as the spark.jobGroup.id local property on the calling thread makes patched
   * writers run the real write as well as reporting it.
   */
  val DAM_ALLOW_SPARK_WRITES_JOB_GROUPID = "dam-allow-spark-writes"

  def disableSparkWritesForWriterClass(className: String): Option[String] = {

    ErrorCapturerUtil.captureErrors("error when disabling Spark writes") {

      damLogWarn("Trying to disable spark writes...")

      // Turns the binary name into a resource path, so "org.apache.spark.sql.DataFrameWriter"
      // becomes "org/apache/spark/sql/DataFrameWriter.class"; getResourceAsStream returns null
      // when no such resource exists.
      val is: InputStream = Thread.currentThread.getContextClassLoader.getResourceAsStream(className.replace('.', '/') + ".class")

      // The ClassReader constructor reads the whole stream, so the stream can be closed at once;
      // Option guards against closing a null stream.
      val reader = try new ClassReader(is) finally Option(is).foreach(_.close())
      // COMPUTE_FRAMES makes ASM work out the stack map frames and max stack/locals, since
      // generateNewBody emits instructions without any.
      val writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES)
      // ASM uses internal names with slashes, the same form that visit later stores in
      // actualClassName.
      val visitor = new SparkWritesDisablerVisitor(writer, className.replace(".", "/"))
      // Methods the visitor does not match are copied through unchanged to the writer.
      reader.accept(visitor, ClassReader.EXPAND_FRAMES)

      Loader.loadClass(writer.toByteArray, className)

      damLogWarn("Trying to disable spark writes done.")
      className
    }
  }

  def disableSparkWrites(): Unit = {

    disableSparkWritesForWriterClass("org.apache.spark.sql.DataFrameWriter")

  }

  /**
   * Takes the same parameters as expectedMethodDesc and returns Unit, so the rewritten runCommand
   * can pass its three arguments straight through.
   */
  def damHandleWriteCommand(session: SparkSession, name: String, command: LogicalPlan): Unit = {

    // executePlan only builds the QueryExecution; nothing runs until toRdd is forced below.
    val qe = session.sessionState.executePlan(command)

    // Option handles a null property, which is the case when no job group is set on the thread.
    if (Option(session.sparkContext.getLocalProperty("spark.jobGroup.id"))
      .contains(DAM_ALLOW_SPARK_WRITES_JOB_GROUPID)) {
      damLogWarn(s"Spark writes disabled, but still running original spark write command as writes were forced by jobGroup=$DAM_ALLOW_SPARK_WRITES_JOB_GROUPID")
      // Forcing toRdd executes the physical plan, which performs the actual write.
      qe.toRdd
      DamSparkHacks.callSparkListenerOnSuccess(name, qe)
    } else {
      damLogWarn(s"Logging a write to DAM when actual spark writes disabled...")
      // Listeners are told the write succeeded even though nothing ran, so they still see the
      // plan.
      DamSparkHacks.callSparkListenerOnSuccess(name, qe)
    }
  }
}

/**
 * Sits between ClassReader and ClassWriter and checks each method against the runCommand name, the
 * exact descriptor and the recorded class name.
 */
class SparkWritesDisablerVisitor(classWriter: ClassVisitor, expectedClassName: String) extends ClassVisitor(Opcodes.ASM4, classWriter) with DamLogging {
  var actualClassName: Option[String] = None
  val expectedMethodDesc = "(Lorg/apache/spark/sql/SparkSession;Ljava/lang/String;Lorg/apache/spark/sql/catalyst/plans/logical/LogicalPlan;)V"

  override def visitMethod(access: Int, name: String, desc: String, signature: String, exceptions: Array[String]): MethodVisitor = {

    // Logs every method whose name contains runCommand, including overloads that do not match.
    if (name.contains("runCommand")) damLogInfo(s"visitMethod(class='$actualClassName', access=$access, oldName=$name, desc=$desc, signature=$signature, exceptions=$exceptions)")

    // All three conditions must hold, so runCommand overloads with other descriptors, and any
    // other class, pass through untouched.
    if (
      name == "runCommand" &&
        desc == expectedMethodDesc &&
        classNameMatches
    ) {
      generateNewBody(access, desc, signature, exceptions, name)
    } else {
      super.visitMethod(access, name, desc, signature, exceptions)
    }
  }

  private def classNameMatches: Boolean = {
    actualClassName match {
      // Tests containment, not equality, so any internal name that contains the expected one also
      // matches.
      case Some(className) => className.contains(expectedClassName)
      case None =>
        damLogWarn(s"class name not provided by ASM4")
        false
    }
  }

  // replaces the method body by a call to SparkWritesDisabler.damHandleWriteCommand(session, name, command)
  private def generateNewBody(access: Int, desc: String, signature: String, exceptions: Array[String], name: String): MethodVisitor = {
    // cv is the ClassWriter given to the constructor, so the new method is declared with the
    // original access flags and signature.
    val mv: MethodVisitor = cv.visitMethod(access, name, desc, signature, exceptions)
    mv.visitCode()
    damLogWarn("Patching DataFrameWriter.runCommand to disable spark writes...")
    // Prints a fixed notice to standard output each time the patched method is called.
    mv.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/System", "out", "Ljava/io/PrintStream;")
    mv.visitLdcInsn("Spark writes disabled by DAM, only reporting to DAM!")
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/io/PrintStream", "println", "(Ljava/lang/String;)V")
    val damHandlerClassName = "io/garsalix/third/integration/spark/nowrites/SparkWritesDisabler"
    // A Scala object compiles to a class whose name ends in $, and its singleton sits in the
    // static MODULE$ field; "$$" in the interpolator yields a single $.
    val damHandlerObjectName = s"$damHandlerClassName$$"
    mv.visitFieldInsn(Opcodes.GETSTATIC, damHandlerObjectName, "MODULE$", s"L$damHandlerObjectName;")
    // Slot 0 is this. Slots 1 to 3 follow the order of the parameters in expectedMethodDesc.
    mv.visitVarInsn(Opcodes.ALOAD, 1) // session
    mv.visitVarInsn(Opcodes.ALOAD, 2) // name
    mv.visitVarInsn(Opcodes.ALOAD, 3) // command (logical plan)
    // Reuses expectedMethodDesc because damHandleWriteCommand has the same parameter types and a
    // void result.
    mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, damHandlerObjectName, "damHandleWriteCommand", expectedMethodDesc)
    mv.visitInsn(Opcodes.RETURN)
    mv.visitEnd()
    mv
  }

  override def visit(version: Int, access: Int, name: String, signature: String, superName: String, interfaces: Array[String]): Unit = {
    // Records the internal name, for example "org/apache/spark/sql/DataFrameWriter", before any
    // visitMethod call reads it.
    actualClassName = Some(name)
    super.visit(version, access, name, signature, superName, interfaces)
  }
}
