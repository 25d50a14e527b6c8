package kiv.util

import scala.reflect.ClassTag

object ScalaExtensions {
  implicit class ListExtensions[A](val l: List[A]) extends AnyVal {
    /** The elements that are instances of T. */
    def filterType[T](implicit ct: ClassTag[T]): List[T] = l.collect { case x: T => x }
  }
}
