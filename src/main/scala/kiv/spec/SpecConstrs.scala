package kiv.spec

import kiv.expr.{Op, Xov}
import kiv.parser.{PreMapping, PreMorphism, PreSymren}
import kiv.signature.Signature

object DataspecFct {
  def mkselector(selop: Op, comment: String): Selector = Selector(selop, comment)
}

object DataspecConstrs {
  def mkgendataspec(name: String, paramspec: Spec, usedspecs: List[Spec], datasortdefs: List[Datasortdef], vars: List[(Xov, String)],
                    sizefcts: List[(Op, String)], lessprds: List[(Op, String)], comment: String): Spec =
    mkdataspec("generic data", name, Some(paramspec), usedspecs, datasortdefs, vars, sizefcts, lessprds, comment)
  def mkbasicdataspec(name: String, usedspecs: List[Spec], datasortdefs: List[Datasortdef], vars: List[(Xov, String)],
                      sizefcts: List[(Op, String)], lessprds: List[(Op, String)], comment: String): Spec =
    mkdataspec("data", name, None, usedspecs, datasortdefs, vars, sizefcts, lessprds, comment)

  /** The signature is that of the parameter and used specifications with the sorts, constructors, test
    * predicates and selectors of the data sorts, the size functions, order predicates and variables. */
  private def mkdataspec(kind: String, name: String, paramspec: Option[Spec], usedspecs: List[Spec], datasortdefs: List[Datasortdef],
                         vars: List[(Xov, String)], sizefcts: List[(Op, String)], lessprds: List[(Op, String)], comment: String): Spec = {
    val ops = datasortdefs.flatMap(_.constructordefs.flatMap(c => c.constr :: c.testprd.toList ::: c.selectors.map(_.selop))).collect { case op: Op => op }
    val own = new Signature(datasortdefs.map(_.sort.tyco), (ops ::: sizefcts.map(_._1) ::: lessprds.map(_._1)).distinct, vars.map(_._1), Nil, Nil)
    val sig = (paramspec.toList ::: usedspecs).foldRight(own)((s, sig) => s.specsignature.union(sig))
    Spec(name, kind, sig, usedspecs, paramspec, datasortdefs, Nil, Nil, Nil, comment)
  }
}

object EnrGenspecConstrs {
  def mkunionspec(name: String, specs: List[Spec], comment: String, paramp: Boolean): Spec =
    throw new UnsupportedOperationException("union specifications: issue 8")
}

object CheckEnrGenDataspec {
  def check_arities(sortmaps: List[Sortmap], symrens: List[PreSymren]): List[String] =
    throw new UnsupportedOperationException("instantiations: issue 8")
}

object CheckInstspec {
  def check_mapping_and_extend_domain(mapping: Mapping, pspec: Spec, gspec: Spec, aspec: Spec, premapping: Option[PreMapping]): (Mapping, List[String]) =
    throw new UnsupportedOperationException("instantiations: issue 8")
}

object InstspecConstr {
  def mkinstantiatedspec(name: String, paramspecs: List[Spec], gspec: Spec, actualspecs: List[Spec], mapping: Mapping,
                         comment: String, premapping: Option[PreMapping]): Spec =
    throw new UnsupportedOperationException("instantiations: issue 8")
}

object CheckRenActspec {
  def check_morphism_and_extend_domain(morphism: Morphism, sig: Signature, symrens: List[Symren], actvars: List[Xov],
                                       premorphism: Option[PreMorphism]): (Morphism, List[String]) =
    throw new UnsupportedOperationException("renamings: issue 8")
  def mkrenamedspec(name: String, spec: Spec, morphism: Morphism, comment: String, premorphism: Option[PreMorphism]): Spec =
    throw new UnsupportedOperationException("renamings: issue 8")
  def mkactualizedspec(name: String, spec: Spec, actualspecs: List[Spec], morphism: Morphism, comment: String, premorphism: Option[PreMorphism]): Spec =
    throw new UnsupportedOperationException("actualizations: issue 8")
}
