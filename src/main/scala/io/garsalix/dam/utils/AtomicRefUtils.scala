package io.garsalix.dam.utils

import java.util.concurrent.atomic.AtomicReference

object AtomicRefUtils {
  implicit class AtomicRefUpdateHelper[T](atomicRef: AtomicReference[T]) {
    /** ensures that updated is computed from the current state for sure */
    def atomicallyUpdate(updateFn: T => T): T =
      // updateAndGet may call updateFn again under contention, so keep it side-effect free.
      atomicRef.updateAndGet(oldValue => updateFn(oldValue))
  }
}
