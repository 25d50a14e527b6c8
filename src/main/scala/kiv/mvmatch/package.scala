package kiv

/** Patterns are expressions, programs and sequents that may hold metavariables. */
package object mvmatch {
  type PatExpr = kiv.expr.Expr
  type PatProg = kiv.prog.Prog
  type PatSeq = kiv.proof.Seq
}
