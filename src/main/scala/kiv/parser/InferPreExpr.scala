/*
 * Infers types for parsed but not yet typed expressions, programs, assertions and procedure calls.
 * Every method threads two pieces of state: an environment from variable symbols to pretypes, and
 * a list of alternative substitutions for pretype variables. Each method takes both, adds bindings
 * or alternatives, and returns them with the inferred pretype. A constraint is imposed by unifying
 * in each alternative and keeping those where it succeeds; when none remain, a Parsererror with a
 * readable message is thrown. Overloaded operators and numerals multiply the alternatives, so
 * ambiguity is settled by whichever later constraints rule alternatives out. inferExpr and
 * inferPExpr/inferProg recurse into each other, and the parameterless entry points start from an
 * empty environment and one empty substitution.
 */
package kiv.parser

import kiv.expr._
import kiv.prog._
import kiv.parser.Parse.return_sym
import kiv.printer.Prettyprint
import kiv.util.Primitive._
import kiv.util.ScalaExtensions._
import kiv.signature._
import kiv.util._

/**
 * The self-type means this trait can only be mixed into a Parse. Callers must pass the returned
 * environment and alternatives on to the next inference step. Reusing an older pair would drop
 * variable bindings or bring back alternatives that a constraint already rejected.
 */
trait InferPreExpr { this : Parse =>

  /**
   * Pretypes of the global unit, bool and nat types, converted once and used as unification
   * targets. Unit is used for statements, bool for formulas and conditions, and nat for loop
   * counts and bounded-call bounds.
   */
  val unitPreType : PreType = GlobalSig.unit_type.typetopretype
  val boolPreType : PreType = GlobalSig.bool_type.typetopretype
  val natPreType  : PreType = GlobalSig.nat_type.typetopretype

  /*
   * environments = Map[Symbol, PreType] represent mappings between Xov symbols and their types, which are initially empty
   * substitutions = Map[PreSysTyOv, PreType] represent possible replacements for PreSysTyOv
   * substLists = List[Map[PreSysTyOv, PreType]] represent all possible substitutions; in this representation, we keep different possible substitutions and drop them if they run into conflicts
   */

  def inferAssertion(env: Environment,
                     substList: List[Substitution],
                     preassertion: PreAssertion)
  : (Environment, List[Substitution]) =
    // Call assertions add no constraints. Formula-like assertions are constrained to bool and
    // throw when no alternative allows that. Bounds are inferred but left at whatever type they
    // get.
    preassertion match {
      case _: PreSkipCallassert => (env, substList)

      case _: PreCallassert => (env, substList)

      // The substitution's terms are inferred first, so an optional follow-up assertion is checked
      // against the environment and alternatives those terms produced.
      case PreApplyContractassert(subst, followupAssert) =>
        val (newEnv0, newSubstList0) = inferSubst(env, substList, subst)
        followupAssert match {
          case None => (newEnv0, newSubstList0)
          case Some(fua) => inferAssertion(newEnv0, newSubstList0, fua)
        }

      case PreInvassert(invariant, exceptions, wfbound) =>
        val (newEnv1, newSubstList1, newTy1) = inferExpr(env, substList, invariant)
        // Alternatives in which the invariant's type cannot unify with bool are dropped. The error
        // is built from the list before filtering, so it can show the types the invariant could
        // have had.
        val newSubstList2 = mapremove(Unification.unify(_, newTy1, boolPreType), newSubstList1)
        if(newSubstList2.isEmpty)
          throw Typeinfererror(invariant, "", List(boolPreType), newSubstList1, newTy1)
        val (newEnv2, newSubstList3) = inferExceptionSpecification(newEnv1, newSubstList2, exceptions)
        // A present wfbound is inferred with no type constraint. Without one, the state after the
        // exception specifications passes through unchanged.
        val (newEnv3, newSubstList4, newTy2) = wfbound.fold((newEnv2, newSubstList3, newTy1)){ x => inferExpr(newEnv2, newSubstList3, x) }
        (newEnv3, newSubstList4)

      // Handled exactly like PreInvassert: boolean invariant, then the exception specifications,
      // then an unconstrained optional bound.
      case PreAssumeInvassert(invariant, exceptions, wfbound) =>
        val (newEnv1, newSubstList1, newTy1) = inferExpr(env, substList, invariant)
        val newSubstList2 = mapremove(Unification.unify(_, newTy1, boolPreType), newSubstList1)
        if(newSubstList2.isEmpty)
          throw Typeinfererror(invariant, "", List(boolPreType), newSubstList1, newTy1)
        val (newEnv2, newSubstList3) = inferExceptionSpecification(newEnv1, newSubstList2, exceptions)
        val (newEnv3, newSubstList4, newTy2) = wfbound.fold((newEnv2, newSubstList3, newTy1)){ x => inferExpr(newEnv2, newSubstList3, x) }
        (newEnv3, newSubstList4)

      // Well-founded and structural bounds are inferred only to record their variables and
      // alternatives; their type is not constrained.
      case PreWfassert(wfbound) =>
        val (newEnv1, newSubstList1, newTy1) = inferExpr(env, substList, wfbound)
        (newEnv1, newSubstList1)

      case PreStructassert(structbound) =>
        val (newEnv1, newSubstList1, newTy1) = inferExpr(env, substList, structbound)
        (newEnv1, newSubstList1)

      // Cut, generalised cut, establish, assume and weak-assume assertions all carry one formula.
      // Each is typed the same way: infer it, keep the alternatives that make it bool, throw if
      // none are left.
      case PreCutassert(cutfma) =>
        val (newEnv1, newSubstList1, newTy1) = inferExpr(env, substList, cutfma)
        val newSubstList2 = mapremove(Unification.unify(_, newTy1, boolPreType), newSubstList1)
        if(newSubstList2.isEmpty)
          throw Typeinfererror(cutfma, "", List(boolPreType), newSubstList1, newTy1)
        (newEnv1, newSubstList2)

      case PreGenCutassert(cutfma) =>
        val (newEnv1, newSubstList1, newTy1) = inferExpr(env, substList, cutfma)
        val newSubstList2 = mapremove(Unification.unify(_, newTy1, boolPreType), newSubstList1)
        if(newSubstList2.isEmpty)
          throw Typeinfererror(cutfma, "", List(boolPreType), newSubstList1, newTy1)
        (newEnv1, newSubstList2)

      case PreEstablishassert(cutfma) =>
        val (newEnv1, newSubstList1, newTy1) = inferExpr(env, substList, cutfma)
        val newSubstList2 = mapremove(Unification.unify(_, newTy1, boolPreType), newSubstList1)
        if(newSubstList2.isEmpty)
          throw Typeinfererror(cutfma, "", List(boolPreType), newSubstList1, newTy1)
        (newEnv1, newSubstList2)

      case PreAssumeassert(cutfma) =>
        val (newEnv1, newSubstList1, newTy1) = inferExpr(env, substList, cutfma)
        val newSubstList2 = mapremove(Unification.unify(_, newTy1, boolPreType), newSubstList1)
        if(newSubstList2.isEmpty)
          throw Typeinfererror(cutfma, "", List(boolPreType), newSubstList1, newTy1)
        (newEnv1, newSubstList2)

      case PreWeakAssumeassert(cutfma) =>
        val (newEnv1, newSubstList1, newTy1) = inferExpr(env, substList, cutfma)
        val newSubstList2 = mapremove(Unification.unify(_, newTy1, boolPreType), newSubstList1)
        if(newSubstList2.isEmpty)
          throw Typeinfererror(cutfma, "", List(boolPreType), newSubstList1, newTy1)
        (newEnv1, newSubstList2)
    }

  /**
   * Infers each term left to right and threads the environment and alternatives. The term types
   * are discarded and not related to one another here.
   */
  def inferSubst(env: Environment, substList: List[Substitution], presubst: PreSubstlist): (Environment, List[Substitution]) = {
    var newEnv = env
    var newSubstList = substList

    for(pterm <- presubst.terms) {
      val (newEnv2, newSubstList2, newTy1) = inferExpr(newEnv, newSubstList, pterm)
      newEnv = newEnv2
      newSubstList = newSubstList2
    }

    (newEnv, newSubstList)
  }

  /**
   * Folds over the specifications in order. An operator-specific entry first infers its operator,
   * which may branch the alternatives for an overloaded operator, and then requires its formula to
   * be bool. A default entry only checks the formula.
   */
  def inferExceptionSpecification(env: Environment,
                                  substList: List[Substitution],
                                  exceptions: List[PreExceptionSpecification]):
  (Environment, List[Substitution]) = {
    exceptions.foldLeft(env, substList)({case ((env0, substList0), specification) => {
      specification match {
        case PreOpExceptionSpecification(oporopmv, fma) => {
          val (newEnv3, newSubstList3) = inferOpOrOpmv(env0, substList0, oporopmv)
          inferFormula(newEnv3, newSubstList3, fma)
        }
        case PreDefaultExceptionSpecification(fma) => inferFormula(env0, substList0, fma)
      }
    }})
  }
  /**
   * Left-to-right inference lets later expressions see variable types recorded by earlier ones.
   * The returned type list matches preexprs in order and length.
   */
  def inferExprs(env: Environment, substList: List[Substitution], preexprs: List[PreExpr]): (Environment, List[Substitution], List[PreType]) =
    preexprs.foldLeft((env, substList, List[PreType]()))({
      case ((env0, substList0, pretys), preexpr) => {
        val (newEnv, newSubstList, ty) = inferExpr(env0, substList0, preexpr)
        (newEnv, newSubstList, pretys :+ ty)
    }})

  /**
   * Requires each expression to be a formula, in list order, and returns no types.
   */
  def inferFormulas(env: Environment, substList: List[Substitution], preexprs: List[PreExpr]): (Environment, List[Substitution]) =
    preexprs.foldLeft((env, substList))({
      case ((env0, substList0), preexpr) => inferFormula(env0, substList0, preexpr)
    })

  /**
   * Like inferExprs for expression-or-program nodes, but also passes precalls through, so
   * procedure precalls inside the programs can be resolved.
   */
  def inferPExprs(env: Environment,
                  substList: List[Substitution],
                  preexprs: List[PrePExpr],
                  precalls: Map[Symbol, Either[PreType, ProcType]]):
  (Environment, List[Substitution], List[PreType]) =
    preexprs.foldLeft((env, substList, List[PreType]()))({
      case ((env0, substList0, pretys), preexpr) => {
        val (newEnv, newSubstList, ty) = inferPExpr(env0, substList0, preexpr, precalls)
        (newEnv, newSubstList, pretys :+ ty)
      }})

  /**
   * PrePAp nodes go to inferPAp with no error location. Plain expressions go to inferExpr, which
   * never sees precalls. Programs go to inferProg.
   */
  def inferPExpr(env: Environment, substList: List[Substitution], prepexpr: PrePExpr, precalls: Map[Symbol, Either[PreType, ProcType]]): (Environment, List[Substitution], PreType) =
    prepexpr match {
      case PrePAp(pfct, ptermlist) => inferPAp(env, substList, pfct, ptermlist, None, precalls)
      case e: PreExpr => inferExpr(env, substList, e)
      case p: PreProg => inferProg(env, substList, p, precalls map { x => (x._1, x._2) })
    }

  /**
   * Infers pe, then keeps only the alternatives where its type unifies with ty. Only the
   * environment and alternatives are returned, because the type is ty in every survivor. The error
   * lists the types pe could have had before the filter.
   */
  def inferPExprOfType(env: Environment, substList: List[Substitution], pe: PrePExpr, precalls: Map[Symbol, Either[PreType, ProcType]], ty: PreType): (Environment, List[Substitution]) = {
    val (newEnv1, newSubstList1, newTy1) = inferPExpr(env, substList, pe, precalls)
    val newSubstList2 = mapremove(Unification.unify(_, newTy1, ty), newSubstList1)
    if(newSubstList2.isEmpty)
      throw Typeinfererror(pe, "", List(ty), newSubstList1, newTy1)
    (newEnv1, newSubstList2)
  }

  /**
   * Effect-only statements get unit. Branching constructs take the type of their first branch and
   * force the other branches to unify with it. Sub-programs are inferred in the order each case
   * shows, and the environment and alternatives flow from one to the next.
   */
  def inferProg(env: Environment,
                substList: List[Substitution],
                preprog: PreProg,
                precalls: Map[Symbol, Either[PreType, ProcType]])
  : (Environment, List[Substitution], PreType) =
    preprog match {
      case _: NullaryPreProg => (env, substList, unitPreType)
      // The starred body must be unit, and the star program itself is unit.
      case PrePstar(prog) =>
        val (newEnv1, newSubstList1) = inferPExprOfType(env, substList, prog, precalls, unitPreType)
        (newEnv1, newSubstList1, unitPreType)

      // The guard component is not typed here; the result is the guarded program's type.
      case PreWhen(_, prog) => inferPExpr(env, substList, prog, precalls)

      // Placed ahead of the BinaryPreProg case, so a sequential composition that is also binary is
      // typed here. The first part must be unit and the whole takes the second part's type: in x
      // := 1; e the composition has e's type.
      case PreSequentialcomposition(prog1, prog2, _) =>
        val (newEnv1, newSubstList2) = inferPExprOfType(env, substList, prog1, precalls, unitPreType)
        inferPExpr(newEnv1, newSubstList2, prog2, precalls)

      // The remaining binary programs need both sides to share a type. prog1 is inferred first and
      // fixes the result, and prog2 is checked against it.
      case binprog: BinaryPreProg =>
        val (newEnv1, newSubstList1, typ1) = inferPExpr(env, substList, binprog.prog1, precalls)
        val (newEnv2, newSubstList3) = inferPExprOfType(newEnv1, newSubstList1, binprog.prog2, precalls, typ1)
        (newEnv2, newSubstList3, typ1)

      // Both labels are formulas and both interleaved programs must be unit. Inference runs
      // label1, prog1, label2, prog2 in that order, and the whole is unit.
      case interleaving: Interleaving =>
        val (newEnv1, newSubstList2) = inferFormula(env, substList, interleaving.label1)
        val (newEnv2, newSubstList4) = inferPExprOfType(newEnv1, newSubstList2, interleaving.prog1, precalls, unitPreType)
        val (newEnv3, newSubstList6) = inferFormula(newEnv2, newSubstList4, interleaving.label2)
        val (newEnv4, newSubstList8) = inferPExprOfType(newEnv3, newSubstList6, interleaving.prog2, precalls, unitPreType)
        (newEnv4, newSubstList8, unitPreType)

      // The condition must be bool. An else branch must unify with the then branch's type; without
      // one, the then branch's type is returned unconstrained.
      case pai: PreAnyIf =>
        val (newEnv1, newSubstList2) = inferPExprOfType(env, substList, pai.bxp, precalls, boolPreType)
        val (newEnv2, newSubstList3, typ1) = inferPExpr(newEnv1, newSubstList2, pai.prog1, precalls)
        pai.prog2 match {
          case None => (newEnv2, newSubstList3, typ1)
          case Some(p2) =>
            val (newEnv3, newSubstList4) = inferPExprOfType(newEnv2, newSubstList3, p2, precalls, typ1)
            (newEnv3, newSubstList4, typ1)
        }

      // Only a PreEhl1 yields handlers; any other handler-list form is typed as having none.
      case ptc: PreTryCatch =>
        val handlers: List[PreExceptionHandler] =
          ptc.ehl match {
            case PreEhl1(handlerlist) => handlerlist
            case _ => List()
          }

        val (newEnv1, newSubstList1, typ1) = inferPExpr(env, substList, ptc.prog, precalls)

        // Each handler's operator is inferred first, which may branch the alternatives. Then the
        // handler body must have the same type as the try body, so the whole try-catch keeps that
        // type.
        val (finalEnv, finalSubstList) = handlers.foldLeft((newEnv1, newSubstList1))({
          case ((incrementalEnv, incrementalSubst), handler) =>
            handler match {
              case PreOpHandler(op, prog) =>
                val (newEnv2, newSubstList2) = inferOpOrOpmv(incrementalEnv, incrementalSubst, op)
                inferPExprOfType(newEnv2, newSubstList2, prog, precalls, typ1)

              case PreDefaultHandler(prog) =>
                inferPExprOfType(incrementalEnv, incrementalSubst, prog, precalls, typ1)
            }
        })
        (finalEnv, finalSubstList, typ1)

      // The scrutinee is typed first and every pattern must unify with its type. matchcases must
      // not be empty, because head is taken without a check.
      case PreMatchProg(matchvar, matchcases, _) =>
        val (envMatchVar, substListMatchVar, typMatchVar) =
          inferPExpr(env, substList, matchvar, precalls)

        val firstMatchCase = matchcases.head

        val (envFirstPat, substListFirstPat) =
          inferPExprOfType(envMatchVar, substListMatchVar, firstMatchCase.matchPat, precalls, typMatchVar)
        val (envFirstCase, substListFirstCase, typFirstProg) =
          inferPExpr(envFirstPat, substListFirstPat, firstMatchCase.prog, precalls)

        // The first case's body fixes the result type. Each later pattern is checked against the
        // scrutinee's type, and each later body against that first body type.
        val (finalEnv, finalSubstList) = matchcases.tail.foldLeft((envFirstCase, substListFirstCase))({
          case ((incrementalEnv, incrementalSubst), matchcase) =>
            val (envPat, substListPat) =
              inferPExprOfType(incrementalEnv, incrementalSubst, matchcase.matchPat, precalls, typMatchVar)
            val (envCase, substListCase) =
              inferPExprOfType(envPat, substListPat, matchcase.prog, precalls, typFirstProg)
            (envCase, substListCase)
        })
        (finalEnv, finalSubstList, typFirstProg)

      // A throw can stand where any type is expected, so its type is a fresh, unconstrained
      // variable. That variable is also written to the node's systyov field.
      case pt@PreThrow(op, _, _) =>
        val (newEnv1, newSubstList1) = inferOpOrOpmv(env, substList, op)
        val anyTy = PreSysTyOv.generateNextPreSysTyOv
        pt.systyov = anyTy
        (newEnv1, newSubstList1, anyTy)

      // Condition bool, body unit, and the loop as a whole is unit.
      case paw: PreAnyWhile =>
        val (newEnv1, newSubstList2) = inferPExprOfType(env, substList, paw.bxp, precalls, boolPreType)
        val (newEnv3, newSubstList4) = inferPExprOfType(newEnv1, newSubstList2, paw.prog, precalls, unitPreType)
        (newEnv3, newSubstList4, unitPreType)

      // Assignments are inferred in list order, so a later one sees variable types fixed by
      // earlier ones; the statement itself is unit.
      case PreParasg1(patassignlist1) =>
        val (newEnv, newSubstList) =
          patassignlist1.foldLeft((env, substList))({
            case ((tupEnv, tupSubst), a) =>
              inferAssign(tupEnv, tupSubst, a, precalls)
          })
        (newEnv, newSubstList, unitPreType)

      // Both assignment lists are concatenated, first before second, and then handled like
      // PreParasg1.
      case PreParasg3(patassignlist1, patassignlist2) =>
        val assignlist = patassignlist1 ::: patassignlist2
        val (newEnv, newSubstList) =
          assignlist.foldLeft((env, substList))({
            case ((tupEnv, tupSubst), a) =>
              inferAssign(tupEnv, tupSubst, a, precalls)
          })
        (newEnv, newSubstList, unitPreType)

      // Assignment and program metavariables impose no constraints and are treated as unit.
      case _: PreParasgmv | _: PreProgmv => (env, substList, unitPreType)

      case PreLoop(prog, expr, _, _, _, _) =>
        val (newEnv1, newSubstList1, newTy1) = inferExpr(env, substList, expr)
        // The iteration count must be nat; alternatives where it cannot be are dropped before the
        // body is inferred. The loop takes its body's type.
        val newSubstList2 = mapremove(Unification.unify(_, newTy1, natPreType), newSubstList1)
        if(newSubstList2.isEmpty)
          throw Typeinfererror(expr, "", List(natPreType), newSubstList1, newTy1)
        inferPExpr(newEnv1, newSubstList2, prog, precalls)

      // The whole program node is passed along so that a final, generic type error can point at
      // the call.
      case PreCall(PreProc(proc, procloc), apl) =>
        inferCall(env, substList, proc.procsym, procloc, proc.proctype, apl, precalls, preprog)

      case PreBcall(PreProc(proc, procloc), apl, expr) =>
        inferBCall(env, substList, proc.procsym, procloc, proc.proctype, apl, expr, precalls, preprog)

      // Bound variables are inferred first, which enters polymorphic ones into the environment.
      // Then the condition is checked as a formula and the body is inferred. An optional second
      // program must match the body's type, which is the result.
      case choose: PreAnyChoose =>
        val xovlist = xovlistOfVl(choose.patchoosevl)

        val (newEnv, newSubstList) =
            xovlist.foldLeft((env, substList))({
              case ((tupEnv, tupSubst), x) =>
                val (tempEnv, tempSubsts, _) = inferExpr(tupEnv, tupSubst, x)
                (tempEnv, tempSubsts)})

        val (newEnv2, newSubstList3) = inferFormula(newEnv, newSubstList, choose.bxp)
        val (newEnv3, newSubstList4, typ1) = inferPExpr(newEnv2, newSubstList3, choose.prog, precalls)
        choose.prog2 match {
          case None => (newEnv3, newSubstList4, typ1)
          case Some(p2) =>
            val (newEnv5, newSubstList5) = inferPExprOfType(newEnv3, newSubstList4, p2, precalls, typ1)
            (newEnv5, newSubstList5, typ1)
        }

      // Variables first, then the boolean condition, then a unit body; the forall statement is
      // unit.
      case PreForall(_, vl, _, expr, _, prog, _) =>
        val xovlist = xovlistOfVl(vl)

        val (newEnv, newSubstList) =
          xovlist.foldLeft((env, substList))({
            case ((tupEnv, tupSubst), x) =>
              val (tempEnv, tempSubsts, _) = inferExpr(tupEnv, tupSubst, x)
              (tempEnv, tempSubsts)})

        val (newEnv2, newSubstList3) = inferFormula(newEnv, newSubstList, expr)
        val (newEnv4, newSubstList4) = inferPExprOfType(newEnv2, newSubstList3, prog, precalls, unitPreType)
        (newEnv4, newSubstList4, unitPreType)

      // Declarations are processed in order, so a later initializer sees the types of earlier
      // declared variables. Each PreVardecl unifies its variable with its initializer. A
      // PreRvardecl only infers its variable. The let takes its body's type.
      case let: PreAnyLet =>
        val vdlist = vdecllistOfVdl(let.patvdl)

        var newEnv = env
        var newSubstList = substList

        for(vardecl <- vdlist) {
          vardecl match {
            case PreVardecl(xov, expr) =>
              val (newEnv2, newSubstList2, newTy2) = inferPExpr(newEnv, newSubstList, xov, precalls)
              val (newEnv3, newSubstList3, newTy3) = inferPExpr(newEnv2, newSubstList2, expr, precalls)
              val newSubstList4 = mapremove(Unification.unify(_, newTy2, newTy3), newSubstList3)
              // When variable and initializer have no common type in any alternative, the message
              // lists each side's distinct possible types under the alternatives from before
              // unification.
              if(newSubstList4.isEmpty){
                throw Parsererror(List(Prettyprint.lformat("Type Error in let: No common type for ~A (possible types: ~{~A~^; ~}) and ~A (possible types: ~{~A~^; ~})", make_printable(xov), newSubstList3.map(ApplySubstitution.applySubstRecursive(newTy2, _).pp_pretype).distinct, make_printable(expr), newSubstList3.map(ApplySubstitution.applySubstRecursive(newTy3, _).pp_pretype).distinct)), xov.location)
              }
              newEnv = newEnv3
              newSubstList = newSubstList4

            case PreRvardecl(xov) =>
              val (newEnv2, newSubstList2, newTy2) = inferPExpr(newEnv, newSubstList, xov, precalls)
              newEnv = newEnv2
              newSubstList = newSubstList2
          }
        }

        inferPExpr(newEnv, newSubstList, let.prog, precalls)

      // The atomic condition must be bool, and the atomic block takes its program's type.
      case PreAtomic(expr, prog, _, _, _) =>
        val (newEnv1, newSubst1) = inferFormula(env, substList, expr)
        inferPExpr(newEnv1, newSubst1, prog, precalls)

      // Await and expression-programs only check their formula as bool and are unit.
      case PreAwait(patbxp, _, _) =>
        val (newEnv1, newSubst1) = inferFormula(env, substList, patbxp)
        (newEnv1, newSubst1, unitPreType)

      case PreExprprog(patfma, _, _) =>
        val (newEnv1, newSubst1) = inferFormula(env, substList, patfma)
        (newEnv1, newSubst1, unitPreType)

      // The result depends on what precalls records for the symbol. With no entry, the arguments
      // are inferred on their own and the call is unit. Left(type) infers the arguments and
      // returns that type without relating it to them. Right(proctype) runs the full, checked
      // inferCall.
      case PrePrecall(procsym, preapl) =>
        precalls.get(procsym.sym) match {
          case None =>
            // Can't do anything useful, just do very weak inference on the parameters
            val exprs = preapl.avalueparams ::: preapl.avarparams ::: preapl.aoutparams
            val (newEnv, newsubstList) =
              exprs.foldLeft((env, substList))({
                case ((tupEnv, tupSubst), preexpr) =>
                  val (newEnv, newSubstList, newType) = inferPExpr(tupEnv, tupSubst, preexpr, precalls)
                  (newEnv, newSubstList)})
            (newEnv, newsubstList, unitPreType)

          case Some(Left(kivtype)) =>
            val exprs = preapl.avalueparams ::: preapl.avarparams ::: preapl.aoutparams
            val (newEnv, newsubstList) =
              exprs.foldLeft((env, substList))({
                case ((tupEnv, tupSubst), preexpr) =>
                  val (newEnv, newSubstList, newType) = inferPExpr(tupEnv, tupSubst, preexpr, precalls)
                  (newEnv, newSubstList)})
            (newEnv, newsubstList, kivtype)

          case Some(Right(proctype)) =>
            inferCall(env, substList, procsym.sym, procsym.loc, proctype, preapl, precalls, preprog)
        }

      // The optional action is inferred with an unconstrained type, then each assertion in order.
      // Then comes the optional program, whose type becomes the result; without a program the
      // result is unit.
      case PreAnnotated(_, optaction, PreAssertions(preal), optprog, _) =>
        val (newEnv, newSubstList) =
          optaction match {
            case Some(action) =>
              val (actionEnv, actionSubstList, _) = inferExpr(env, substList, action)
              (actionEnv, actionSubstList)
            case None => (env, substList)
          }

        val (newEnv0, newSubstList0) =
          preal.foldLeft((newEnv, newSubstList))({
            case ((tupEnv, tupSubst), a) => inferAssertion(tupEnv, tupSubst, a)})

        optprog match {
          case None => (newEnv0, newSubstList0, unitPreType)
          case Some(p) => inferPExpr(newEnv0, newSubstList0, p, precalls)
        }

      case _: PreLabeled =>
        throw Parsererror("Internal error: Labeled should never be parsed")

      // return_sym in the threaded environment records the type of the first return expression
      // met. A return without an expression leaves the environment alone and gets a fresh,
      // unconstrained type.
      case PreReturnProg(_, _, returnexpr, _) =>
        val anyTy = PreSysTyOv.generateNextPreSysTyOv
        if(!returnexpr.isEmpty) {
          val (newEnv1, newSubst1, typ1) = inferPExpr(env, substList, returnexpr.get, precalls)
          // A later return must unify with the recorded type in some alternative, and yields its
          // own expression's type. The first return instead stores its type and yields a fresh
          // variable.
          if(env.contains(return_sym)) {
            val ty = env(return_sym)
            val newSubst2 = mapremove(Unification.unify(_, typ1, ty), newSubst1)
            if (newSubst2.isEmpty)
              throw Parsererror("Return Type is different to the return type before")
            (newEnv1, newSubst2, typ1)
          }
          else
            (newEnv1 + (return_sym -> typ1), newSubst1, anyTy)
        }
        else (env, substList, anyTy)

      // Without a target variable, the body must be unit. With one, target and body must share a
      // type. Either way the statement itself is unit.
      case PreReturnAsg(optXov, body) =>
        if(optXov.isEmpty) {
          val (newEnv1, newSubst1) = inferPExprOfType(env, substList, body, precalls, unitPreType)
          (newEnv1, newSubst1, unitPreType)
        }
        else {
          val (newEnv1, newSubstList1, ty11) = inferExpr(env, substList, optXov.get)
          val (newEnv2, newSubstList2, ty21) = inferPExpr(newEnv1, newSubstList1, body, precalls)
          // Target and body types are unified per alternative. The error names both sides with
          // their possible types and combines both locations.
          val newSubstList3 = mapremove(Unification.unify(_, ty11, ty21), newSubstList2)
          if(newSubstList3.isEmpty){
            throw Parsererror(List(Prettyprint.lformat("Type Error in return: No common type for ~A (possible types: ~{~A~^; ~}) and ~A (possible types: ~{~A~^; ~})", make_printable(optXov.get), newSubstList2.map(ApplySubstitution.applySubstRecursive(ty11, _).pp_pretype).distinct, make_printable(body), newSubstList2.map(ApplySubstitution.applySubstRecursive(ty21, _).pp_pretype).distinct)), Location.OptLocation(optXov.get.location) ++ body.location)
          }
          (newEnv2, newSubstList3, unitPreType)
        }
    }

  /**
   * Arguments are inferred left to right, then the callee. The callee's type is then unified with
   * (argument types) -> fresh result variable in each alternative. For f(a), with f : (nat) ->
   * bool and a : nat, the fresh variable is bound to bool and returned as the application's type.
   */
  def inferPAp(env: Environment,
               substList: List[Substitution],
               expr: PrePExpr,
               exprlist: List[PrePExpr],
               errorlocation: Option[Location],
               precalls: Map[Symbol, Either[PreType, ProcType]] = Map()):
  (Environment, List[Substitution], PreType) = {
    // infer all the types of the arguments
    var newEnv = env
    var newSubstList = substList
    var tyList: List[PreType] = List()
    for(e <- exprlist) {
      val (newEnv2, newSubstList2, argty) = inferPExpr(newEnv, newSubstList, e, precalls)
      newEnv = newEnv2
      newSubstList = newSubstList2
      tyList = tyList :+ argty
    }

    // Because the callee is inferred after the arguments, its alternatives already include any
    // branching the arguments caused.
    val (newEnv3, newSubstList3, ty1) = inferPExpr(newEnv, newSubstList, expr, precalls)
    val newTy = PreSysTyOv.generateNextPreSysTyOv
    val preFunTy = PreFuntype(tyList, newTy)

    // let's first pretend that we are inferring the type of a normal function...
    val possibleFunTys = newSubstList3.map(x => ApplySubstitution.applySubstRecursive(ty1, x))
    val resultSubstListFun = mapremove(Unification.unify(_, preFunTy, ty1), newSubstList3)
    val resultSubstList =
      // Outside Scala-style parsing, only the ordinary function reading is tried.
      if(!Parse.scalaparse)
        resultSubstListFun
      else {
        // Additionally, analyze whether we are looking at invocation of a right-associative scala-like bracket operator, i.e. []()
        val newTy2 = PreSysTyOv.generateNextPreSysTyOv
        // Bracket reading: the callee becomes the first argument of a ]-operator that shares the
        // same result variable newTy.
        val preFunTy2 = PreFuntype(ty1 :: tyList, newTy)
        var bracketops = List[Op]()
        // Gathers every Op entry whose symbol name starts with ']' from parser_sig; filterType
        // keeps only Op entries.
        parser_sig.forEach((sym, entries) =>
          if(sym.name(0) == ']')
            bracketops = entries.map(_._1).filterType[Op] ::: bracketops)

        // Only bracket operators with priority 2 and a function type of arity argument count + 1
        // qualify. For f(a, b), only three-argument operators are considered, typed (type of f,
        // type of a, type of b) -> result.
        val apops = bracketops.filter(_.prioint == 2).filter(op => op.typ.funtypep && op.typ.typelist.length == exprlist.length + 1)
        val apoppretypes = apops.map(x => PreSysTyOv.instance(x.typ))
        // Now, we need to do plumbing in the style of an Applicative Functor or Monadic bind (>>=)

        val newSubstList4 = newSubstList3.flatMap((subst: Map[PreSysTyOv, PreType]) => {
          apoppretypes.map((prety: PreType) => {
            subst + (newTy2 -> prety)
          })
        })
        val resultSubstListOp = mapremove(Unification.unify(_, newTy2, preFunTy2), newSubstList4)

        // Survivors of both readings are kept side by side, so the choice between a function call
        // and a bracket operator stays open for later constraints.
        resultSubstListFun ::: resultSubstListOp
      }

    // When nothing survives, diagnosis runs from coarsest to finest: not a function, wrong arity,
    // one bad argument, and finally a generic mismatch.
    if(resultSubstList.isEmpty) {

      // Thrown when no alternative gives the callee a function type at all. The wording names a
      // variable, a constant or some other object according to the node's class.
      if(!possibleFunTys.exists(_.prefuntypep)){
        val possFunTys = possibleFunTys.distinct
        throw Parsererror(List(Prettyprint.lformat("Type Error in ~A(~{~A~^, ~}): ~A is not a function but ~A with ~A", make_printable(expr), exprlist.map(make_printable(_)), make_printable(expr), (expr match {case _: PreXov => "a variable (xov)" case _: PreOp => "a constant (op)" case _ => "some object"}), if(possFunTys.length == 1) Prettyprint.lformat("type ~A", possFunTys.head.pp_pretype) else Prettyprint.lformat("possible types { ~{~A~^; ~} }", possFunTys.map(_.pp_pretype)))), errorlocation)
      }

      // Thrown when every function candidate's arity differs from the argument count. Candidates
      // (nat) -> nat and (nat, nat) -> nat applied to three arguments report both required counts.
      if(possibleFunTys.filter(_.prefuntypep).forall(_.pretypelist.length != tyList.length))
        throw Parsererror(List(Prettyprint.lformat("Type Error in ~A(~{~A~^, ~}):~%function requires ~{~A~^/~} arguments but gets ~A", make_printable(expr), exprlist.map(make_printable(_)), possibleFunTys.filter(_.prefuntypep).map(_.pretypelist.length).distinct, tyList.length)), errorlocation)

      // Pairs each function candidate of the right arity with the alternative it came from, so the
      // i-th parameter is unified under that alternative's bindings.
      val filteredList = possibleFunTys.zip(newSubstList3).filter(x => x._1.prefuntypep && x._1.pretypelist.length == tyList.length)

      // infer which one of the arguments has the wrong type
      var i = 0
      for(tyTup <- tyList.zip(exprlist)) {
        // Each argument is checked on its own against the full filteredList, not against a list
        // narrowed by earlier arguments. Every candidate has tyList.length parameters, so
        // pretypelist(i) is always in range.
        val argSubstList = mapremove((ftySubst: (PreType, Substitution)) => Unification.unify(ftySubst._2, ftySubst._1.pretypelist(i), tyTup._1), filteredList)
        if(argSubstList.isEmpty) {
          // get shouldty by List.unique
          val shouldty = filteredList.map(x => x._1.pretypelist(i).pp_pretype).distinct
          // Expected types come from the remaining candidates. Given types come from the
          // argument's type under every alternative. Both are printed deduplicated.
          val giventy = newSubstList3.map(x => ApplySubstitution.applySubstRecursive(tyTup._1, x).pp_pretype).distinct

          throw Parsererror(List(Prettyprint.lformat("Type Error in ~A(~{~A~^, ~}): Argument ~A should have ~A, but can only have ~A", make_printable(expr), exprlist.map(make_printable(_)), make_printable(tyTup._2),
            if(shouldty.length == 1) Prettyprint.lformat("the type ~A", shouldty.head)
            else Prettyprint.lformat("a type in { ~{~A~^; ~} }", shouldty),
            if(giventy.length == 1) Prettyprint.lformat("type ~A", giventy.head)
            else Prettyprint.lformat("one in { ~{~A~^; ~} }", giventy))), errorlocation)
        }
        i = i+1
      }

      // Reached when each argument fits some candidate on its own but no candidate fits all of
      // them together. The error lists the expected function types under every alternative.
      val shouldtypes = newSubstList3.map(x => ApplySubstitution.applySubstRecursive(preFunTy, x)).distinct
      throw Typeinfererror(expr, Prettyprint.lformat(" applied on ~{~A~^, ~} ", exprlist.map(make_printable(_))), shouldtypes, newSubstList3, ty1)
    }

    (newEnv3, resultSubstList, newTy)
  }

  /*
   * errorlocation is the location reported with a type error found while
   * matching the arguments against the function type; it is optional.
   */
  def inferAp(env: Environment, substList: List[Substitution], expr: PreExpr, exprlist: List[PreExpr], errorlocation: Option[Location], precalls: Map[Symbol, ProcType] = Map())
  : (Environment, List[Substitution], PreType) = {
    // infer all the types of the arguments
    var newEnv = env
    // Same algorithm as inferPAp, but for plain expressions. Arguments and callee go through
    // inferExpr, and precalls is never consulted. errorlocation may be None, in which case the
    // errors carry no location.
    var newSubstList = substList
    var tyList: List[PreType] = List()
    for(e <- exprlist) {
      val (newEnv2, newSubstList2, argty) = inferExpr(newEnv, newSubstList, e)
      newEnv = newEnv2
      newSubstList = newSubstList2
      tyList = tyList :+ argty
    }

    val newTy = PreSysTyOv.generateNextPreSysTyOv
    val (newEnv3, newSubstList3, ty1) = inferExpr(newEnv, newSubstList, expr)
    val preFunTy = PreFuntype(tyList, newTy)

    val possibleFunTys = newSubstList3.map(x => ApplySubstitution.applySubstRecursive(ty1, x))

    // Ordinary reading: in each alternative, unify the callee's type with (argument types) ->
    // newTy.
    val resultSubstListFun = mapremove(Unification.unify(_, preFunTy, ty1), newSubstList3)
    val resultSubstList =
      if(!Parse.scalaparse)
        resultSubstListFun
      else {
        // Scala-style bracket reading, built the same way as in inferPAp: the callee becomes the
        // first argument of a qualifying ]-operator.
        val newTy2 = PreSysTyOv.generateNextPreSysTyOv
        // Additionally, analyze whether we are looking at invocation of a right-associative scala-like bracket operator, i.e. []()
        val preFunTy2 = PreFuntype(ty1 :: tyList, newTy)
        var bracketops = List[Op]()
        parser_sig.forEach((sym, entries) =>
          if(sym.name(0) == ']')
            bracketops = entries.map(_._1).filterType[Op] ::: bracketops)

        // Qualifying operators have priority 2 and a function type taking one more argument than
        // the application supplies.
        val apops = bracketops.filter(_.prioint == 2).filter(op => op.typ.funtypep && op.typ.typelist.length == exprlist.length + 1)
        val apoppretypes = apops.map(x => PreSysTyOv.instance(x.typ))
        // Now, we need to do plumbing in the style of an Applicative Functor or Monadic bind (>>=)

        val newSubstList4 = newSubstList3.flatMap((subst: Map[PreSysTyOv, PreType]) => {
          apoppretypes.map((prety: PreType) => {
            subst + (newTy2 -> prety)
          })
        })
        val resultSubstListOp = mapremove(Unification.unify(_, newTy2, preFunTy2), newSubstList4)

        // Function and bracket-operator survivors are concatenated, so either reading may still be
        // chosen later.
        resultSubstListFun ::: resultSubstListOp
      }

    // Same four-stage diagnosis as inferPAp: not a function, wrong arity, the first argument that
    // fits no candidate, then a generic mismatch.
    if (resultSubstList.isEmpty) {
      if(!possibleFunTys.exists(_.prefuntypep)){
        val possFunTys = possibleFunTys.distinct
        throw Parsererror(List(Prettyprint.lformat("Type Error in ~A(~{~A~^, ~}): ~A is not a function but ~A with ~A", make_printable(expr), exprlist.map(make_printable(_)), make_printable(expr), (expr match {case _: PreXov => "a variable (xov)" case _: PreOp => "a constant (op)" case _ => "some object"}), if(possFunTys.length == 1) Prettyprint.lformat("type ~A", possFunTys.head.pp_pretype) else Prettyprint.lformat("possible types { ~{~A~^; ~} }", possFunTys.map(_.pp_pretype)))), errorlocation)
      }

      if(possibleFunTys.filter(_.prefuntypep).forall(_.pretypelist.length != tyList.length))
        throw Parsererror(List(Prettyprint.lformat("Type Error in ~A(~{~A~^, ~}):~%function requires ~{~A~^/~} arguments but gets ~A", make_printable(expr), exprlist.map(make_printable(_)), possibleFunTys.filter(_.prefuntypep).map(_.pretypelist.length).distinct, tyList.length)), errorlocation)

      val filteredList = possibleFunTys.zip(newSubstList3).filter(x => x._1.prefuntypep && x._1.pretypelist.length == tyList.length)

      // infer which one of the arguments has the wrong type
      var i = 0
      for(tyTup <- tyList.zip(exprlist)) {
        // filteredList holds only candidates of the right arity, so indexing the i-th parameter
        // stays in range for every argument.
        val argSubstList = mapremove((ftySubst: (PreType, Substitution)) => Unification.unify(ftySubst._2, ftySubst._1.pretypelist(i), tyTup._1), filteredList)
        if(argSubstList.isEmpty) {
          // get shouldty by List.unique
          val shouldty = filteredList.map(x => x._1.pretypelist(i).pp_pretype).distinct
          val giventy = newSubstList3.map(x => ApplySubstitution.applySubstRecursive(tyTup._1, x).pp_pretype).distinct

          throw Parsererror(List(Prettyprint.lformat("Type Error in ~A(~{~A~^, ~}): Argument ~A should have ~A, but can only have ~A", make_printable(expr), exprlist.map(make_printable(_)), make_printable(tyTup._2),
            if(shouldty.length == 1) Prettyprint.lformat("the type ~A", shouldty.head)
            else Prettyprint.lformat("a type in { ~{~A~^; ~} }", shouldty),
            if(giventy.length == 1) Prettyprint.lformat("type ~A", giventy.head)
            else Prettyprint.lformat("one in { ~{~A~^; ~} }", giventy))), errorlocation)
        }
        i = i+1
      }

      val shouldtypes = newSubstList3.map(x => ApplySubstitution.applySubstRecursive(preFunTy, x)).distinct
      throw Typeinfererror(expr, Prettyprint.lformat(" applied on ~{~A~^, ~} ", exprlist.map(make_printable(_))), shouldtypes, newSubstList3, ty1)
    }

    (newEnv3, resultSubstList, newTy)
  }

  /**
   * Returns the expression's pretype, which may be a type variable whose binding differs between
   * alternatives. Formula constructors check that their parts are bool and always yield bool.
   */
  def inferExpr(env: Environment, substList: List[Substitution], preexpr: PreExpr): (Environment, List[Substitution], PreType) =
    preexpr match {

      case PreAp(expr, exprlist, errorlocation) =>
        inferAp(env, substList, expr, exprlist, errorlocation)

      // Parameters are inferred first, which enters polymorphic ones into the environment, then
      // the body. The result is (parameter types) -> body type. Nothing removes the parameter
      // bindings afterwards, so they stay in the returned environment.
      case PreLambda(vl, fma) =>
        val xovlist = xovlistOfVl(vl)

        // infer all the types of the arguments
        var newEnv = env
        var newSubstList = substList
        var tyList: List[PreType] = List()
        for(x <- xovlist) {
          val (newEnv2, newSubstList2, ty) = inferExpr(newEnv, newSubstList, x)
          newEnv = newEnv2
          newSubstList = newSubstList2
          tyList = tyList :+ ty
        }

        val (newEnv2, newSubstList2, ty) = inferExpr(newEnv, newSubstList, fma)
        (newEnv2, newSubstList2, PreFuntype(tyList, ty))

      // Constants without operands, such as truth values, are bool.
      case _: NullaryPreExpr => (env, substList, boolPreType)

      case unexpr: UnaryPreExpr =>
        val (newEnv1, newSubstList1) = inferFormula(env, substList, unexpr.fma)
        (newEnv1, newSubstList1, boolPreType)

      // Bound variables first, then the body as a formula. The fold's type component ends as the
      // last variable's type and is not used, and the binder is bool.
      case PreBinder(_, vl, expr) =>
        val xovlist = xovlistOfVl(vl)

        val (newEnv1, newSubstList1, ty1) =
          xovlist.foldLeft((env, substList, boolPreType))({
            case ((tupEnv, tupSubst, iterty), x) => inferExpr(tupEnv, tupSubst, x)
          })

        val (newEnv2, newSubstList2) = inferFormula(newEnv1, newSubstList1, expr)
        (newEnv2, newSubstList2, boolPreType)

      // A primed variable has the same type as the variable inside it.
      case PrimedXov(fma) =>
        inferExpr(env, substList, fma)

      case binexpr: BinaryPreExpr =>
        // Both operands of a binary connective must be formulas, the left one checked first.
        val (newEnv1, newSubstList1) = inferFormula(env,  substList, binexpr.fma1)
        val (newEnv2, newSubstList2) = inferFormula(newEnv1, newSubstList1, binexpr.fma2)
        (newEnv2, newSubstList2, boolPreType)

      // A metavariable's type comes from its constraint, not from inference, and the alternatives
      // are left untouched.
      case PreExprMetaVariable(patexpr_constr, exprmv) =>
        (env, substList, patexpr_constr.typ.typetopretype)

      // Only PreEsl1 carries exception specifications; a list metavariable contributes none. The
      // program is checked with empty precalls, so any precall inside it takes the weak,
      // unit-typed path.
      case PreWPFma(prog, expr, exceptions) =>
        val excspecs : List[PreExceptionSpecification] = exceptions match {
          case PreEsl1(es) => es
          case _: PreEslmv => List()
        }
        val (newEnv, newSubstList) = inferPExprOfType(env, substList, prog, Map(), unitPreType)
        val (newEnv1, newSubstList1) = inferFormula(newEnv, newSubstList, expr)
        val (newEnv2, newSubstList2) = inferExceptionSpecification(newEnv1, newSubstList1, excspecs)
        (newEnv2, newSubstList2, boolPreType)

      // Rely, guarantee, invariant and the optional run formula must be bool, in that order. Then
      // the program must be unit, the postcondition bool, and the exception specifications are
      // checked. The formula is bool.
      case PreRGFma(vl, rely, guar, inv, optrun, prog, expr, exceptions) =>
        val xovlist = xovlistOfVl(vl)
        val (newEnv, newSubstList) = inferFormula(env, substList, rely)
        val (newEnv1, newSubstList1) = inferFormula(newEnv, newSubstList, guar)
        val (newEnv2, newSubstList2) = inferFormula(newEnv1, newSubstList1, inv)
        val (newEnv3, newSubstList3) = optrun.fold((newEnv2, newSubstList2))({ x => inferFormula(newEnv2, newSubstList2, x)})
        val (newEnv4, newSubstList4) = inferPExprOfType(newEnv3, newSubstList3, prog, Map(), unitPreType)
        val (newEnv5, newSubstList5) = inferFormula(newEnv4, newSubstList4, expr)
        val excspecs : List[PreExceptionSpecification] = exceptions match {
          case PreEsl1(es) => es
          case _: PreEslmv => List()
        }
        val (newEnv6, newSubstList6) = inferExceptionSpecification(newEnv5, newSubstList5, excspecs)

        (newEnv6, newSubstList6, boolPreType)

      // Variables first, then a unit program with empty precalls; the formula itself is bool.
      case PreVarprogexpr(vl, prog) =>
        val xovlist = xovlistOfVl(vl)
        val (newEnv, newSubstList) =
          xovlist.foldLeft((env, substList))({
            case ((tupEnv, tupSubst), x) =>
              val (tempEnv, tempSubsts, tempTy) = inferExpr(tupEnv, tupSubst, x)
              (tempEnv, tempSubsts)})
        val (newEnv2, newSubstList2) = inferPExprOfType(newEnv, newSubstList, prog, Map(), unitPreType)
        (newEnv2, newSubstList2, boolPreType)

      // An optional exception operator is inferred, possibly branching for overloads; the formula
      // is bool either way.
      case PreLastExc(optpreop) =>
        if(optpreop.nonEmpty){
          val (newEnv1, newSubstList1) = inferOpOrOpmv(env, substList, optpreop.get)
          (newEnv1, newSubstList1, boolPreType)
        }
        else (env, substList, boolPreType)

      // A variable with a resolved xov has its declared type fixed; the environment is neither
      // read nor updated.
      case PreXov(xov) if xov != null =>
        (env, substList, xov.typ.typetopretype)

      // Polymorphic variables are typed through the environment by symbol. On first occurrence, a
      // known xov fixes the type; otherwise a fresh variable is created, and either is recorded.
      // Later occurrences reuse that entry. If x first appears untyped and later as x : nat, the
      // fresh variable gets bound to nat.
      case polyxov: PrePolyXov =>
        val s = polyxov.polyxovsym
        val xov = polyxov.xov
        if(env.contains(s)) {
          if(xov == null)
            (env, substList, env(s))
          else {
            val givenTy = xov.typ.typetopretype
            val envTy = env(s)
            // Alternatives in which the recorded type and the given one conflict are dropped; the
            // given type is returned.
            val newSubstList = mapremove(Unification.unify(_, envTy, givenTy), substList)
            if (newSubstList.isEmpty)
              throw Typeinfererror(polyxov, "", substList.map(ApplySubstitution.applySubstRecursive(envTy, _)).distinct, substList, givenTy)
            (env, newSubstList, givenTy)
          }
        }
        else{
          if(xov == null){
            val newPreSysTyOv = PreSysTyOv.generateNextPreSysTyOv
            (env + (s -> newPreSysTyOv), substList, newPreSysTyOv)
          }
          else{
            val prety = xov.typ.typetopretype
            (env + (s -> prety), substList, prety)
          }
        }

      // Term metavariables follow the same environment discipline as polymorphic variables, keyed
      // by their own symbol.
      case polytermmv: PrePolyTermmv =>
        val s = polytermmv.polytermmvsym
        val termmv = polytermmv.termmv
        if(env.contains(s)){
          if(termmv == null)
            (env, substList, env(s))
          else{
            val givenTy = termmv.typ.typetopretype
            val envTy = env(s)
            val newSubstList = mapremove(Unification.unify(_, envTy, givenTy), substList)
            if(newSubstList.isEmpty)
              throw Typeinfererror(polytermmv, "", substList.map(ApplySubstitution.applySubstRecursive(envTy, _)).distinct, substList, givenTy)
            (env, newSubstList, givenTy)
          }
        }
        else {
          if(termmv == null)
          {
            val newPreSysTyOv = PreSysTyOv.generateNextPreSysTyOv
            (env + (s -> newPreSysTyOv), substList, newPreSysTyOv)
          }
          else{
            val prety = termmv.typ.typetopretype
            (env + (s -> prety), substList, prety)
          }
        }

      // Variable forms not matched by the cases above are rejected with an error at the variable's
      // location.
      case x: PreAnyXov =>
        throw Parsererror(List(Prettyprint.lformat("Illegal expr ~A", make_printable(x))), x.location)

      // Overloading branches the alternatives. Each one is copied once per fixed-type defop and
      // once per subop, which gets a fresh instance of its polymorphic type, and the copy binds
      // the node's stv. One alternative with two defops and one subop becomes three. When both
      // lists are empty, no alternatives are left.
      case op @ PreOp(_, _, suboplist, defoplist, _) =>
        val newSubstList1 = substList.flatMap((subst: Map[PreSysTyOv, PreType]) => {
          defoplist.map((defop: InstOp) => {
            subst + (op.stv -> defop.typ.typetopretype)
          })
        })

        // here we only add those possibilities to the substList which stem from matching with an allowed
        // operator in curly brackets
        val newSubstList2 = substList.flatMap((subst: Map[PreSysTyOv, PreType]) => {
          suboplist.map((subop: Op) => {
            subst + (op.stv -> PreSysTyOv.instance(subop.typ))
          })
        })

        (env, newSubstList1 ::: newSubstList2, op.stv)

      // Tuple selection binds stv to the selector pretype for its argument number in every
      // alternative, without branching.
      case sel: PreTupSel =>
        val prety = PreSysTyOv.preseltype(sel.argno)
        (env, substList.map((s: Map[PreSysTyOv, PreType]) => {
          s + (sel.stv -> prety)
        }), sel.stv)

      // Tuple update binds stv to the update pretype for its argument number in every alternative,
      // without branching.
      case upd: PreTupUpd =>
        val prety = PreSysTyOv.preupdtype(upd.argno)
        (env, substList.map((s: Map[PreSysTyOv, PreType]) => {
          s + (upd.stv -> prety)
        }), upd.stv)

      // A numeric string's type is given with the node, so the alternatives are left untouched.
      case PreNumstring(s, ty) => (env, substList, ty.typetopretype)

      case PreNumexpr(ne) => inferExpr(env, substList, ne)

      // Numerals branch over their candidate types like overloaded operators; an empty typelist
      // leaves no alternatives.
      case numint: PreNumint =>
        val resultSubstList =
          substList.flatMap((subst: Map[PreSysTyOv, PreType]) => {
            numint.typelist.map((ty: Type) => {
              subst + (numint.stv -> ty.typetopretype)
            })
          })
        (env, resultSubstList, numint.stv)
    }

  /**
   * Builds a Parsererror and returns it without throwing. Given types are newTy under every
   * alternative and expected types are each shouldty under every alternative, both deduplicated.
   * Both lists need at least one element, since head and tail are taken.
   */
  def Typeinfererror(expr: PrePExpr, extrainfo: String, shouldtys: List[PreType], substList: List[Substitution], newTy: PreType, alternativeLocation: Option[Location] = None): Parsererror = {
    val giventys = substList.map(x => ApplySubstitution.applySubstRecursive(newTy, x)).distinct
    val substShouldtys = shouldtys.flatMap(t => substList.map(x => ApplySubstitution.applySubstRecursive(t, x))).distinct

    val giventypes = giventys.map(_.pp_pretype)
    val shouldtypes = substShouldtys.map(_.pp_pretype)
    // Only when exactly one expected and one given type remain is unification rerun on them, with
    // Unification.unifypair cleared first. The first branch's text reports that the types unify,
    // and the second prints the conflicting pair left in unifypair.
    val errorpairmsg = if(!giventypes.tail.isEmpty || !shouldtypes.tail.isEmpty) "" else
      Basicfuns.orl({
        Unification.unifypair = None; Unification.unify(Map(), substShouldtys.head, giventys.head); "Internal error: Types unify!"},
        Unification.unifypair match {case None => "Internal error: No types set"
          case Some((ty1,ty2)) => Prettyprint.lformat("~2%[~A vs. ~A]", ty1.pp_pretype, ty2.pp_pretype)})
    // A single type is printed bare and several are printed as a set. The location is the
    // expression's own if it has one, else alternativeLocation.
    Parsererror(List(Prettyprint.lformat("Type Error: ~A~A should have ~A,~% but can only have ~A~A", make_printable(expr), extrainfo,
      if(!shouldtypes.tail.isEmpty) {
        Prettyprint.lformat("a type in~% { ~{~A~^; ~} }", shouldtypes)}
      else Prettyprint.lformat("type ~A", shouldtypes.head),
      if(!giventypes.tail.isEmpty){
        Prettyprint.lformat("one in~%{ ~{~A~^; ~} }", giventypes)}
      else giventypes.head, errorpairmsg)), (expr.location.toList ++ alternativeLocation.toList).headOption)
  }

  /**
   * A formula is an expression constrained to bool; its type is not returned because it is bool in
   * every survivor.
   */
  def inferFormula(env: Environment, substList: List[Substitution], expr: PreExpr): (Environment, List[Substitution]) =
    inferExprOfType(env, substList, expr, boolPreType)

  /**
   * An operator is inferred, which may branch for overloads. An operator metavariable adds
   * nothing.
   */
  def inferOpOrOpmv(env: Environment, substList: List[Substitution], oporopmv: PreOpOrOpmv):
  (Environment, List[Substitution]) =
    oporopmv match {
      case op: PreOp =>
        val (newEnv1, newSubstList1, ty1) = inferExpr(env, substList, op)
        (newEnv1, newSubstList1)
      case _: PreOpmv => (env, substList)
    }

  /**
   * An ordinary assignment infers its target as an expression, then its source, which may be a
   * program and so sees precalls. It keeps the alternatives where both have one type.
   */
  def inferAssign(env: Environment,
                  substList: List[Substitution],
                  preassign: PreAssign,
                  precalls: Map[Symbol, Either[PreType, ProcType]])
  : (Environment, List[Substitution]) =
    preassign match {
      case PreAsg(expr1, expr2) =>
        val (newEnv1, newSubstList1, ty11) = inferExpr(env, substList, expr1)
        val (newEnv2, newSubstList2, ty21) = inferPExpr(newEnv1, newSubstList1, expr2, precalls)

        val newSubstList3 = mapremove(Unification.unify(_, ty11, ty21), newSubstList2)
        if(newSubstList3.isEmpty){
          // The error combines both locations and lists each side's possible types under the
          // alternatives before unification.
          throw Parsererror(List(Prettyprint.lformat("Type Error in assignement: No common type for ~A (possible types: ~{~A~^; ~}) and ~A (possible types: ~{~A~^; ~})", make_printable(expr1), newSubstList2.map(ApplySubstitution.applySubstRecursive(ty11, _).pp_pretype).distinct, make_printable(expr2), newSubstList2.map(ApplySubstitution.applySubstRecursive(ty21, _).pp_pretype).distinct)), Location.OptLocation(expr1.location) ++ expr2.location)
        }

        (newEnv2, newSubstList3)

      // A random assignment only infers its target, with no constraint on the type.
      case PreRasg(expr) =>
        val (newEnv1, newSubstList1, ty1) = inferExpr(env, substList, expr)
        (newEnv1, newSubstList1)

      // Choice assignment: the source must be a predicate over the target's type. A target of type
      // nat requires a source of type (nat) -> bool.
      case PreCasg(expr1, expr2) =>
        val (newEnv1, newSubstList1, xovTy1) = inferExpr(env, substList, expr1)
        val funTy = PreFuntype(List(xovTy1), boolPreType)
        val (newEnv2, newSubstList2, newTy1) = inferExpr(newEnv1, newSubstList1, expr2)
        val newSubstList3 = mapremove(Unification.unify(_, newTy1, funTy), newSubstList2)
        if(newSubstList3.isEmpty)
          throw Typeinfererror(expr2, " choice-assigned to " + make_printable(expr1) + " ", newSubstList2.map(ApplySubstitution.applySubstRecursive(funTy, _)).distinct, newSubstList2, newTy1)
        (newEnv2, newSubstList3)
    }

  /**
   * Checks the argument counts for each parameter kind. Infers arguments in value, reference,
   * output order. Then unifies the declared signature with the actual argument types. The result
   * is a fresh variable, bound to the declared result type in the surviving alternatives.
   */
  def inferCall(env: Environment,
                substList: List[Substitution],
                procsym: Symbol,
                procloc: Location,
                proctype: ProcType,
                apl: PreApl,
                precalls: Map[Symbol, Either[PreType, ProcType]],
                preprog: PrePExpr)
  : (Environment, List[Substitution], PreType) = {
    val aoutps = apl.aoutparams
    val avarps = apl.avarparams
    val avalps = apl.avalueparams
    val mvalps = proctype.mvalueparams.map(_.typetopretype)
    val mvarps = proctype.mvarparams.map(_.typetopretype)
    val moutps = proctype.moutparams.map(_.typetopretype)
    val mrestype = proctype.resulttype.typetopretype

    // check whether number of parameters equals number of arguments;
    if(mvalps.length != avalps.length)
      // Count checks run before any inference, so a mismatch is reported at procloc without
      // touching the alternatives.
      throw Parsererror(List(Prettyprint.lformat("Type error: Procedure ~A should be called with ~A value parameters, but gets ~{~A~^, ~}", procsym, mvalps.length, avalps.map(make_printable(_)))), procloc)
    if(mvarps.length != avarps.length)
      throw Parsererror(List(Prettyprint.lformat("Type error: Procedure ~A should be called with ~A reference parameters, but gets ~{~A~^, ~}", procsym, mvarps.length, avarps.map(make_printable(_)))), procloc)
    if(moutps.length != aoutps.length)
      throw Parsererror(List(Prettyprint.lformat("Type error: Procedure ~A should be called with ~A output parameters, but gets ~{~A~^, ~}", procsym, moutps.length, aoutps.map(make_printable(_)))), procloc)

    // infer all the types of the arguments
    var newEnv = env
    var newSubstList = substList
    var tyList: List[PreType] = List()
    val exprlist = avalps ::: avarps ::: aoutps
    for(e <- exprlist) {
      val (newEnv2, newSubstList2, argty) = inferPExpr(newEnv, newSubstList, e, precalls)
      newEnv = newEnv2
      newSubstList = newSubstList2
      tyList = tyList :+ argty
    }

    // With no arguments, the signature is just the result type, matching preFunTy being the bare
    // fresh variable. Value nat, output bool and result unit give (nat, bool) -> unit.
    val funty = if(exprlist.isEmpty) mrestype else PreFuntype(mvalps ::: mvarps ::: moutps, mrestype)
    val newTy = PreSysTyOv.generateNextPreSysTyOv
    val preFunTy = if(tyList.isEmpty) newTy else PreFuntype(tyList, newTy)

    // let's first pretend that we are inferring the type of a normal function...
    val possibleFunTys = newSubstList.map(x => ApplySubstitution.applySubstRecursive(funty, x))
    // The declared signature is unified with (argument types) -> newTy per alternative, which
    // binds newTy to the result type.
    val resultSubstList = mapremove(Unification.unify(_, preFunTy, funty), newSubstList)
    if(resultSubstList.isEmpty) {
      // Argument-level diagnosis works as in inferAp. Because the counts were checked, each
      // candidate that is a function has one parameter per argument.
      val filteredList = possibleFunTys.zip(newSubstList).filter(x => x._1.prefuntypep && x._1.pretypelist.length == tyList.length)

      // infer which one of the arguments has the wrong type
      var i = 0
      for(tyTup <- tyList.zip(exprlist)) {
        val newSubstList3 = mapremove((ftySubst: (PreType, Substitution)) => Unification.unify(ftySubst._2, ftySubst._1.pretypelist(i), tyTup._1), filteredList)
        if(newSubstList3.isEmpty) {
          // get shouldty by List.unique
          val shouldty = filteredList.map(x => x._1.pretypelist(i).pp_pretype).distinct
          val giventy = newSubstList.map(x => ApplySubstitution.applySubstRecursive(tyTup._1, x).pp_pretype).distinct

          throw Parsererror(List(Prettyprint.lformat("Type Error in ~A(~{~A~^, ~}): Argument ~A should have ~A, but can only have ~A", procsym.name, exprlist.map(make_printable(_)), make_printable(tyTup._2),
            if(shouldty.length == 1) Prettyprint.lformat("the type ~A", shouldty.head)
            else Prettyprint.lformat("a type in { ~{~A~^; ~} }", shouldty),
            if(giventy.length == 1) Prettyprint.lformat("type ~A", giventy.head)
            else Prettyprint.lformat("one in { ~{~A~^; ~} }", giventy))), procloc)
        }
        i = i+1
      }

      val shouldtypes = newSubstList.map(x => ApplySubstitution.applySubstRecursive(preFunTy, x)).distinct
      // The generic error names the whole program node. Its expected types are those built from
      // the arguments, and its given type is the declared signature.
      throw Typeinfererror(preprog, "", shouldtypes, newSubstList, funty)
    }

    (newEnv, resultSubstList, newTy)
  }

  /**
   * Same count checks, argument inference and signature unification as inferCall. Then the bound
   * expression must be nat, and the call's fresh result variable is returned.
   */
  def inferBCall(env: Environment,
                 substList: List[Substitution],
                 procsym: Symbol,
                 procloc: Location,
                 proctype: ProcType,
                 apl: PreApl,
                 expr: PreExpr,
                 precalls: Map[Symbol, Either[PreType, ProcType]],
                 preprog: PrePExpr)
  : (Environment, List[Substitution], PreType) = {
    val aoutps = apl.aoutparams
    val avarps = apl.avarparams
    val avalps = apl.avalueparams
    val mvalps = proctype.mvalueparams.map(_.typetopretype)
    val mvarps = proctype.mvarparams.map(_.typetopretype)
    val moutps = proctype.moutparams.map(_.typetopretype)
    val mrestype = proctype.resulttype.typetopretype

    // check whether number of parameters equals number of arguments;
    if(mvalps.length != avalps.length)
      throw Parsererror(List(Prettyprint.lformat("Type error: Procedure ~A should be called with ~A value parameters, but gets ~{~A~^, ~}", procsym, mvalps.length, avalps.map(make_printable(_)))), procloc)
    if(mvarps.length != avarps.length)
      throw Parsererror(List(Prettyprint.lformat("Type error: Procedure ~A should be called with ~A reference parameters, but gets ~{~A~^, ~}", procsym, mvarps.length, avarps.map(make_printable(_)))), procloc)
    if(moutps.length != aoutps.length)
      throw Parsererror(List(Prettyprint.lformat("Type error: Procedure ~A should be called with ~A output parameters, but gets ~{~A~^, ~}", procsym, moutps.length, aoutps.map(make_printable(_)))), procloc)

    // infer all the types of the arguments
    var newEnv = env
    var newSubstList = substList
    var tyList: List[PreType] = List()
    val exprlist = avalps ::: avarps ::: aoutps
    for(e <- exprlist) {
      val (newEnv2, newSubstList2, argty) = inferPExpr(newEnv, newSubstList, e, precalls)
      newEnv = newEnv2
      newSubstList = newSubstList2
      tyList = tyList :+ argty
    }

    val funty = if(exprlist.isEmpty) mrestype else PreFuntype(mvalps ::: mvarps ::: moutps, mrestype)
    val newTy = PreSysTyOv.generateNextPreSysTyOv
    val preFunTy = if(tyList.isEmpty) newTy else PreFuntype(tyList, newTy)

    // let's first pretend that we are inferring the type of a normal function...
    val possibleFunTys = newSubstList.map(x => ApplySubstitution.applySubstRecursive(funty, x))
    val resultSubstList = mapremove(Unification.unify(_, preFunTy, funty), newSubstList)
    if(resultSubstList.isEmpty) {
      val filteredList = possibleFunTys.zip(newSubstList).filter(x => x._1.prefuntypep && x._1.pretypelist.length == tyList.length)

      // infer which one of the arguments has the wrong type
      var i = 0
      for(tyTup <- tyList.zip(exprlist)) {
        val newSubstList3 = mapremove((ftySubst: (PreType, Substitution)) => Unification.unify(ftySubst._2, ftySubst._1.pretypelist(i), tyTup._1), filteredList)
        if(newSubstList3.isEmpty) {
          // get shouldty by List.unique
          val shouldty = filteredList.map(x => x._1.pretypelist(i).pp_pretype).distinct
          val giventy = newSubstList.map(x => ApplySubstitution.applySubstRecursive(tyTup._1, x).pp_pretype).distinct

          throw Parsererror(List(Prettyprint.lformat("Type Error in ~A(~{~A~^, ~}): Argument ~A should have ~A, but can only have ~A", procsym.name, exprlist.map(make_printable(_)), make_printable(tyTup._2),
            if(shouldty.length == 1) Prettyprint.lformat("the type ~A", shouldty.head)
            else Prettyprint.lformat("a type in { ~{~A~^; ~} }", shouldty),
            if(giventy.length == 1) Prettyprint.lformat("type ~A", giventy.head)
            else Prettyprint.lformat("one in { ~{~A~^; ~} }", giventy))), procloc)
        }
        i = i+1
      }

      val shouldtypes = newSubstList.map(x => ApplySubstitution.applySubstRecursive(preFunTy, x)).distinct
      throw Typeinfererror(preprog, "", shouldtypes, newSubstList, funty)
    }

    // The bound is inferred only after the call's alternatives have been filtered, so it sees the
    // bindings the call fixed.
    val (newEnv2, newSubstList2, newTy2) = inferPExpr(newEnv, resultSubstList, expr, precalls)
    val newSubstList6 = mapremove(Unification.unify(_, newTy2, natPreType), newSubstList2)
    if(newSubstList6.isEmpty)
      throw Typeinfererror(expr, "", List(natPreType), newSubstList2, newTy2)

    (newEnv2, newSubstList6, newTy)
  }

  /**
   * PreVl3's two lists are concatenated in order. A variable-list metavariable yields no variables
   * to infer.
   */
  def xovlistOfVl(vl: PreVl) : List[PreExpr] = vl match {
    case PreVl1(xovlist) => xovlist
    case PreVl3(l1, l2) => l1 ::: l2
    case _: PreVlmv => List()
  }

  /**
   * PreVdl3's two declaration lists are concatenated in order. A declaration-list metavariable
   * yields no declarations.
   */
  def vdecllistOfVdl(vdl: PreVdl) : List[PreVdecl] = vdl match {
    case PreVdl1(vdl) => vdl
    case PreVdl3(l1, l2) => l1 ::: l2
    case _: PreVdlmv => List()
  }

  /* Entry points that start with an empty environment and a single empty substitution */

  def inferExprs(preexprs: List[PreExpr]): (Environment, List[Substitution], List[PreType]) =
    // One empty substitution is the neutral start. An empty list would mean no alternatives, and
    // every constraint check would then throw.
    inferExprs(Map(), List(Map()), preexprs)

  def inferExpr(preexpr: PreExpr): (Environment, List[Substitution], PreType) =
    inferExpr(Map(), List(Map()), preexpr)

  def inferExprsExp(preexprs: List[PreExpr], tys: List[Type]):
  (Environment, List[Substitution]) =
    // Converts the expected types to pretypes and starts from an empty environment with one empty
    // substitution.
    inferExprsExp(Map(), List(Map()), preexprs, tys.map(_.typetopretype))

  /**
   * All expressions are inferred first, then each type is unified with its expected type in order,
   * and the error names the first one that fails. zip stops at the shorter list, so only as many
   * expressions as there are types are checked.
   */
  def inferExprsExp(env: Environment, substList: List[Substitution], preexprs: List[PreExpr], tys: List[PreType]):
  (Environment, List[Substitution]) = {
    val (newEnv1, newSubstList1, newTys1) = inferExprs(env, substList, preexprs)
    var newSubstList2 = newSubstList1

    for((newTy, (ty, preexpr)) <- newTys1.zip(tys.zip(preexprs))) {
      val newSubstList3 = mapremove(Unification.unify(_, newTy, ty), newSubstList2)
      if(newSubstList3.isEmpty)
        throw Typeinfererror(preexpr, "", List(ty), newSubstList2, newTy)
      newSubstList2 = newSubstList3
    }

    (newEnv1, newSubstList2)
  }

  /**
   * Like inferPExprOfType, but also returns the inferred pretype, which unifies with ty in every
   * surviving alternative.
   */
  def inferPExprPExp(env: Environment, substList : List[Substitution], preexpr: PrePExpr, ty: PreType, precalls: Map[Symbol, Either[PreType, ProcType]]): (Environment, List[Substitution], PreType) = {

    val (newEnv, newSubstList, newTy) = inferPExpr(env, substList, preexpr, precalls)
    val newSubstList1 = mapremove(Unification.unify(_, newTy, ty), newSubstList)

    if(newSubstList1.isEmpty)
      throw Typeinfererror(preexpr, "", List(ty), newSubstList, newTy)

    (newEnv, newSubstList1, newTy)
  }

  /**
   * Shared by all formula and typed-expression checks: infer, keep the alternatives where the type
   * unifies with ty, otherwise throw the built type error.
   */
  def inferExprOfType(env: Environment, substList: List[Substitution], preexpr: PreExpr, ty: PreType):
  (Environment, List[Substitution]) = {
    val (newEnv1, newSubstList1, newTy1) = inferExpr(env, substList, preexpr)
    val newSubstList2 = mapremove(Unification.unify(_, newTy1, ty), newSubstList1)

    if(newSubstList2.isEmpty)
      throw Typeinfererror(preexpr, "", List(ty), newSubstList1, newTy1)

    (newEnv1, newSubstList2)
  }

  /**
   * Converts a concrete type to its pretype first.
   */
  def inferExprOfType(env: Environment, substList: List[Substitution], preexpr: PreExpr, ty: Type):
  (Environment, List[Substitution]) =
    inferExprOfType(env, substList, preexpr, ty.typetopretype)

  /**
   * Checks one expression against a concrete type, starting from an empty environment and one
   * empty substitution.
   */
  def inferExprOfType(preexpr: PreExpr, ty: Type):
  (Environment, List[Substitution]) =
    inferExprOfType(Map(), List(Map()), preexpr, ty.typetopretype)

  /**
   * Empty precalls mean any PrePrecall inside the program takes the weak, unit-typed path.
   */
  def inferProg(preprog: PreProg): (Environment, List[Substitution], PreType) =
    inferPExpr(Map(), List(Map()), preprog, Map())

  def inferPExpr(prepexpr: PrePExpr):
  (Environment, List[Substitution], PreType) =
    // Entry point for an expression or program, starting fresh with empty precalls.
    inferPExpr(Map(), List(Map()), prepexpr, Map())

}
