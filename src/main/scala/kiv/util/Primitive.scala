package kiv.util

/** List functions. The _eq versions compare with eq, the others with ==; "det" keeps the first occurrence. */
object Primitive {
  def FlatMap[A, B](f: A => List[B], l: List[A]): List[B] = l.flatMap(f)
  def Forall2[A, B](f: (A, B) => Boolean, l1: List[A], l2: List[B]): Boolean =
    l1.length == l2.length && l1.zip(l2).forall(p => f(p._1, p._2))
  def flatten1[A](l: List[List[A]]): List[A] = l.flatten
  def detunion[A](l1: List[A], l2: List[A]): List[A] = l1 ::: l2.filterNot(l1.contains(_)).distinct
  def detunion_eq[A](l1: List[A], l2: List[A]): List[A] =
    l2.foldLeft(l1)((res, x) => if (res.exists(_.asInstanceOf[AnyRef] eq x.asInstanceOf[AnyRef])) res else res :+ x)
  def detdifference_eq[A](l1: List[A], l2: List[A]): List[A] =
    l1.filterNot(x => l2.exists(_.asInstanceOf[AnyRef] eq x.asInstanceOf[AnyRef]))
  def detunionmap[A, B](f: A => List[B], l: List[A]): List[B] = l.foldLeft(List[B]())((res, x) => detunion(res, f(x)))
  def detunionmap_eq[A, B](f: A => List[B], l: List[A]): List[B] = l.foldLeft(List[B]())((res, x) => detunion_eq(res, f(x)))
  def assocsndbag[A, B](key: A, l: List[(A, B)]): Option[B] = l.find(_._1 == key).map(_._2)
  def list_tuple2_mapcan[A, B, C](f: A => (List[B], List[C]), l: List[A]): (List[B], List[C]) = {
    val res = l.map(f)
    (res.flatMap(_._1), res.flatMap(_._2))
  }
  /** Maps f over l and drops the elements on which f fails. */
  def mapremove[A, B](f: A => B, l: List[A]): List[B] =
    l.flatMap(x => try List(f(x)) catch { case _: Failure => Nil })
}
