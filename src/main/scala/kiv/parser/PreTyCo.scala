/*
 * Pairs a constructor's symbol and location with its arity; pretyco_equals ignores the location,
 * and the companion builds one at ZeroLocation from a bare symbol.
 */
package kiv.parser

import kiv.printer.{Prepenv, Prepobj}
import kiv.util.KivType

case class PreTyCo(pretycosymloc : SymbolAndLocation, pretycoarity : Int) extends KivType {
  def pretycosym = pretycosymloc.sym
  def pretycoloc = pretycosymloc.loc
  def pretyco_equals(that : PreTyCo) = (pretycosymloc.sym == that.pretycosymloc.sym && pretycoarity == that.pretycoarity)

  override def prep(container: Any, pos : Int, pe : Prepenv) : Prepobj = pe.prep_pretyco(container, pos, this)
}

object PreTyCo {
  def apply(sym : Symbol, arity : Int) = new PreTyCo(SymbolAndLocation(sym, ZeroLocation), arity)
}
