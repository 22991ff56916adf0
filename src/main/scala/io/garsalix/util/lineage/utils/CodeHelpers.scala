package io.garsalix.util.lineage.utils

object CodeHelpers {

  implicit class SeqReduceOrEmpty[A](val xs: Seq[A]) extends AnyVal {
    /** Like `reduce`, but an empty Seq gives `empty`. */
    def reduceOrEmpty(empty: A)(op: (A, A) => A): A = if (xs.isEmpty) empty else xs.reduce(op)
  }

}
