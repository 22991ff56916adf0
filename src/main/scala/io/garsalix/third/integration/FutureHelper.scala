package io.garsalix.third.integration

import scala.concurrent.{ExecutionContext, Future}

object FutureHelper {
  /**
   * Starts each thunk only once the previous future has succeeded; the first failure fails the
   * result and the remaining thunks are not run.
   */
  def sequentiallyExecute[T](thunks: Seq[() => Future[T]])(implicit ec: ExecutionContext): Future[Seq[T]] =
    thunks.foldLeft(Future.successful(Vector.empty[T])) { (acc, thunk) =>
      acc.flatMap(done => thunk().map(done :+ _))
    }
}
