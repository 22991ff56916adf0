/*
 * Rewrites Spark ML classes with ASM as they are loaded, so that saving and training a model
 * report to Notified. MLWriter is rewritten first and gains a public MLWritable field with an
 * accessor, a setter and a getter. A write method in a writable class then stores its own instance
 * into the returned writer, and saveImpl in a writer passes that instance and the path to
 * Notified.saveModel. Class names come from ScannerUtil, and a class that fails is logged and
 * skipped.
 */
package io.garsalix.third.integration.spark.model

import io.garsalix.dam.util.Loader
import com.typesafe.scalalogging.LazyLogging
import org.objectweb.asm._
import org.objectweb.asm.Opcodes.ASM9
import org.objectweb.asm.commons.AdviceAdapter

import scala.util.{Failure, Try}

/**
 * activate is a val, so all injection runs once, when this object is first initialised. Each
 * inject returns a Try and logs its failure, so one failing class does not stop the others.
 */
object DamModelPublisher extends LazyLogging {

  // injects and loads in current context class loader
  def inject(className: String, isWritable: Boolean) = Try {
    logger.info(s"Injecting DAM into model class $className")
    val is = Thread.currentThread().getContextClassLoader.getResourceAsStream(className.replace('.', '/') + ".class")
    // getResourceAsStream yields null for a missing class file, so the Option guard keeps close
    // from failing then; otherwise the stream is closed once ClassReader has read the bytes.
    val reader = try new ClassReader(is) finally Option(is).foreach(_.close())
    // COMPUTE_MAXS recomputes stack and local sizes, because the injected calls push extra values.
    val writer = new ClassWriter(ClassWriter.COMPUTE_MAXS)
      val visitor = new DamModelPublishingVisitor(writer, className, isWritable)
    reader.accept(visitor, ClassReader.EXPAND_FRAMES)
    // Returning the name lets callers see which classes succeeded.
    Loader.loadClass(writer.toByteArray, className)
    className
  }.recoverWith { case e => logger.warn(s"Injecting DAM into model class $className failed", e); Failure(e) }

  // injects everything found on the classpath by ScannerUtil
  val activate = {

    // injects into MLWriter
    val mlWriterClassName = "org.apache.spark.ml.util.MLWriter"
    // MLWriter receives the field and accessors that the instrumented write and saveImpl bodies
    // call. When it cannot be injected (already loaded), the classes below are left as they are.
    val mlWriterInjection = DamModelPublisher.inject(mlWriterClassName, isWritable = false)
    // Shadows the outer inject. If MLWriter failed, every call below returns that same Failure
    // without reading its class, so the warning is logged once rather than once per class.
    def inject(className: String, isWritable: Boolean) = mlWriterInjection.flatMap(_ => DamModelPublisher.inject(className, isWritable))
    // injects into MLWriters
    val injectedMLWriters = ScannerUtil.sparkMlWriters.map(w => inject(w, isWritable = false))

    // injects into MLWritables and Predictors
    val mlWritables = ScannerUtil.sparkMlWritables
    val predictors = ScannerUtil.sparkPredictors
    // classes that are always injected as writables
    val manually = Set("org.apache.spark.ml.clustering.LDAModel",
      "org.apache.spark.ml.feature.LSH",
      "org.apache.spark.ml.feature.LSHModel"
    )
    // The three manual classes go first and are removed from the scanned sets, so none of them is
    // rewritten a second time here.
    val injectedML = manually.map(s => inject(s, isWritable = true)) ++
      (mlWritables -- manually).map(s => inject(s, isWritable = true)) ++
      (predictors -- manually).map(s => inject(s, isWritable = true))

    mlWriterClassName :+ (injectedMLWriters ++ injectedML)
  }

}

/**
 * Copies a class unchanged except in two ways: every method passes through
 * DamModelPublishingAdapter, and MLWriter gains the field and methods that the adapter's calls
 * depend on.
 */
class DamModelPublishingVisitor(cv: ClassVisitor, className: String, isWritable: Boolean)
  extends ClassVisitor(ASM9, cv) {
  /**
   * Becomes true when MLWriter already declares the field, so visitEnd adds no duplicate field or
   * methods.
   */
  var isFieldPresent = false
  val injectedMLFieldName = "mlInstanceInjectedByDAM"
  val mlWriterClassName = "org.apache.spark.ml.util.MLWriter"
  /**
   * Field and method instructions need this slash-separated internal form; the regex escapes the
   * dot.
   */
  val mlWriterClassNamePath = mlWriterClassName.replaceAll("\\.","/")

  override def visitMethod(access: Int, name: String, desc: String, signature: String, exceptions: Array[String]): MethodVisitor = {
    val mv = cv.visitMethod(access, name, desc, signature, exceptions)
    new DamModelPublishingAdapter(ASM9, className, access, name, desc, mv, isWritable)
  }

  override def visitField(access: Int, name: String, desc: String, signature: String, value: scala.Any): FieldVisitor = {
    if (className == mlWriterClassName) {
      if (name.equals(injectedMLFieldName)) {
        isFieldPresent = true
      }
    }
    cv.visitField(access, name, desc, signature, value)
  }

  override def visitEnd() = {
    if (className == mlWriterClassName) {
      if (!isFieldPresent) {
        // The field is public and has no initial value, so it holds null until the setter runs.
        val fv = cv.visitField(Opcodes.ACC_PUBLIC, injectedMLFieldName, Type.getType(classOf[org.apache.spark.ml.util.MLWritable]).toString, null, null)
        if (fv != null) fv.visitEnd()

        // accessor returning the injected field
        val accessor = cv.visitMethod(Opcodes.ACC_PUBLIC, "mlInstanceInjectedByDAM", s"()Lorg/apache/spark/ml/util/MLWritable;", null, null)
        accessor.visitCode()
        accessor.visitVarInsn(Opcodes.ALOAD, 0)
        accessor.visitFieldInsn(Opcodes.GETFIELD, mlWriterClassNamePath, injectedMLFieldName, s"Lorg/apache/spark/ml/util/MLWritable;")
        accessor.visitInsn(Opcodes.ARETURN)
        // The stack holds this, then the field value, one slot at a time; the only local is this.
        accessor.visitMaxs(1, 1)
        accessor.visitEnd()

        // setter storing the argument into the injected field
        val setter = cv.visitMethod(Opcodes.ACC_PUBLIC, "setMlInstanceInjectedByDAM", "(Lorg/apache/spark/ml/util/MLWritable;)V", null, null)
        setter.visitCode()
        setter.visitVarInsn(Opcodes.ALOAD, 0)
        setter.visitVarInsn(Opcodes.ALOAD, 1)
        setter.visitFieldInsn(Opcodes.PUTFIELD, mlWriterClassNamePath, injectedMLFieldName, s"Lorg/apache/spark/ml/util/MLWritable;")
        setter.visitInsn(Opcodes.RETURN)
        setter.visitMaxs(2, 2)
        setter.visitEnd()

        // getter delegating to the accessor above
        val getter = cv.visitMethod(Opcodes.ACC_PUBLIC, "getMlInstanceInjectedByDAM", s"()Lorg/apache/spark/ml/util/MLWritable;", null, null)
        getter.visitCode()
        getter.visitVarInsn(Opcodes.ALOAD, 0)
        getter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, mlWriterClassNamePath, "mlInstanceInjectedByDAM", s"()Lorg/apache/spark/ml/util/MLWritable;", false)
        getter.visitInsn(Opcodes.ARETURN)
        getter.visitMaxs(1, 1)
        getter.visitEnd()
      }
    }
    cv.visitEnd()
  }

}

class DamModelPublishingAdapter(api: Int, owner: String, access: Int, name: String, desc: String, mv: MethodVisitor, isWritable: Boolean) extends AdviceAdapter(api, mv, access, name, desc) with LazyLogging {

  /**
   * AdviceAdapter calls this before each return and athrow, passing that opcode, and the code
   * emitted here runs just before it.
   */
  override def onMethodExit(opcode: Int): Unit = {
    if (!isWritable) {
      // On the writer side only saveImpl is touched, and only on a normal return, so a failed save
      // sends no notification.
      if ((name == ("saveImpl")) && (opcode != Opcodes.ATHROW)) {
        logger.debug("Injecting saveModel notification into " + name + " of " + owner)
        // Notified.saveModel(this.getMlInstanceInjectedByDAM, path)
        mv.visitFieldInsn(Opcodes.GETSTATIC, "io/garsalix/third/integration/ml/Notified$", "MODULE$", "Lio/garsalix/third/integration/ml/Notified$;")
        mv.visitVarInsn(Opcodes.ALOAD, 0)
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/apache/spark/ml/util/MLWriter", "getMlInstanceInjectedByDAM", "()Lorg/apache/spark/ml/util/MLWritable;", false)
        // Local 1 is the first argument, the path. The stack is now module, model, path, and
        // saveModel consumes all three.
        mv.visitVarInsn(Opcodes.ALOAD, 1)
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "io/garsalix/third/integration/ml/Notified$", "saveModel", "(Lorg/apache/spark/ml/util/MLWritable;Ljava/lang/String;)V", false)
      }
    } else {
      if ((name == "write") && (opcode != Opcodes.ATHROW)) {
        logger.debug("Injecting setMlInstanceInjectedByDAM into " + name + " of " + owner)
        // returnedWriter.setMlInstanceInjectedByDAM(this)
        dup() // duplicate the returned MLWriter
        mv.visitVarInsn(Opcodes.ALOAD, 0) // load this - the model
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "org/apache/spark/ml/util/MLWriter","setMlInstanceInjectedByDAM", "(Lorg/apache/spark/ml/util/MLWritable;)V", false)
      }
      val returnType: String = Type.getReturnType(desc).getClassName

      if (name == "train") logger.debug("Return type is: " + returnType + ". Of description: " + desc)

      // Only a descriptor returning exactly PredictionModel matches, so a train declared with a
      // narrower model type is not instrumented.
      val trainPredictionModel = (name == "train" &&
        (returnType == "org.apache.spark.ml.PredictionModel")
      )
      // KMeans.fit is matched through the dotted owner name that inject passes in.
      val proceed = trainPredictionModel ||
        (name == "fit" && owner == "org.apache.spark.ml.clustering.KMeans") // KMeans

      if (proceed) {
        if (opcode != Opcodes.ATHROW) {
          logger.debug("Injecting trainModel notification into " + name + " of " + owner + " returning " + returnType)
          // Notified.trainModel(this, dataset)
          mv.visitFieldInsn(Opcodes.GETSTATIC, "io/garsalix/third/integration/ml/Notified$", "MODULE$", "Lio/garsalix/third/integration/ml/Notified$;")
          mv.visitVarInsn(Opcodes.ALOAD, 0) // load this
          // For both train and fit, local 1 is the first argument, passed as a Dataset. trainModel
          // returns void, so the method's own return value stays on the stack.
          mv.visitVarInsn(Opcodes.ALOAD, 1) // load the dataset argument
          mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "io/garsalix/third/integration/ml/Notified$", "trainModel", "(Ljava/lang/Object;Lorg/apache/spark/sql/Dataset;)V", false)
        }
      }
    }

  }

}
