package kiv.parser

import kiv.expr.Xov
import kiv.prog.ExceptionSpecification
import kiv.spec.{Datasortdef, Morphism, Sortmap, Spec, Symmap}
import kiv.signature.Signature

/** Conversion of data sort definitions into signature definitions and data sorts. */
trait PreconstructordefParserActions { this: Parse =>
  def predatasortdef_to_datasortdef(d: PreDatasortdef): Datasortdef = throw new UnsupportedOperationException("issue 6")
  def allpredatatycodef_topdefs(d: PreDatasortdef): List[PreSigOp] = throw new UnsupportedOperationException("issue 6")
  def allpredatasortdef_popdefs(d: PreDatasortdef, vars: List[Xov]): (List[PreSigOp], List[PreSigOp]) = throw new UnsupportedOperationException("issue 6")
}

/** Conversion of parsed specifications and the signature work that it needs. */
trait SpecActions { this: Parse =>
  def convertPreSpecToSpec(specName: String, prespec: PreSpec): Spec = throw new UnsupportedOperationException("issue 6")
  def installPOpDefs(defs: List[PreSigOp]): (List[String], kiv.signature.Csignature) = throw new UnsupportedOperationException("issue 6")
  def setparserspecsig(spec: Spec, toplevel: Boolean = false, addvars: Boolean = true): Unit = throw new UnsupportedOperationException("issue 8")
  def setparserspeclistsig(specs: List[Spec], toplevel: Boolean): Unit = throw new UnsupportedOperationException("issue 8")
  def install_extpremorphism(sortmaps: List[Sortmap], maps: List[Symmap], premapping: PreMapping, premorphism: PreMorphism,
                             gsig: Signature, psig: Signature, asig: Signature): Unit = throw new UnsupportedOperationException("issue 8")
  def install_premorphism(premorphism: PreMorphism): Unit = throw new UnsupportedOperationException("issue 8")
  def premorphismtomorphism(premorphism: PreMorphism): Morphism = throw new UnsupportedOperationException("issue 8")
  def addRenamedPOpsToSignature(prens: List[PreSymren], morphism: Morphism, actvars: List[Xov]): Unit = throw new UnsupportedOperationException("issue 8")
  def extendMorphismWithPOps(morphism: Morphism, prens: List[PreSymren]): Morphism = throw new UnsupportedOperationException("issue 8")
}
