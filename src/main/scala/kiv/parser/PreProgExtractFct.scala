/*
 * Walks a parsed program tree and gathers what it contains: expressions, variables, types, numeric
 * and string literals, metavariables, annotations, return statements, operations and called
 * procedures. Each collector matches on the node kind, recurses into sub-programs and hands
 * expressions, binder lists and handler lists to their own collector of the same name. Results are
 * joined left part before right, so list order follows the order in which each case visits its
 * children. The variable and type collectors are thin wrappers over getAllPreExprs, so that method
 * decides which expressions they see. getFreePreXovs passes a list of bound variables down the
 * tree and extends it at let, choose and forall binders. In the matching collectors, a node that
 * no earlier case accepts reaches a final case that raises a Typeerror carrying the node's
 * location.
 */
package kiv.parser
import kiv.expr.Xov
import kiv.util.Primitive._
import kiv.util.{Typeerror}
import kiv.prog.Proc
import kiv.util.ScalaExtensions._

// Collecting expressions contained in a program.
//

trait PreProgExtractFct { this: PreProg =>

  /** Collect all pre-expression occuring in the program. */
  def getAllPreExprs: List[PreExpr] = 
    // The cases are tried top to bottom, so each specific case must stay above the catch-all at
    // the end, or that kind of node would raise the Typeerror instead.
    this match {
      // Leaf programs hold no expressions, so they end the recursion with an empty list.
      case _:NullaryPreProg => Nil
      case up:UnaryPreProg => up.prog.getAllPreExprs
      // The atomic node's own expression comes first, followed by everything found in its body.
      case PreAtomic(preexpr, preprog, _, _, _) => preexpr :: preprog.getAllPreExprs
      case bp:BinaryPreProg => bp.prog1.getAllPreExprs ++ bp.prog2.getAllPreExprs
      case pil:Interleaving => pil.prog1.getAllPreExprs ++ pil.prog2.getAllPreExprs
      // For an if, the test's expressions come first, then the then-branch, then the optional
      // else-branch. A missing else adds Nil, so an if without an else yields only the test and
      // then-branch expressions.
      case pai:PreAnyIf => pai.bxp.getAllPreExprs:::(pai.prog1.getAllPreExprs++pai.prog2.map(_.getAllPreExprs).getOrElse(Nil))
      case paw:PreAnyWhile => paw.bxp.getAllPreExprs ::: paw.prog.getAllPreExprs
      case pal:PreAnyLet => pal.patvdl.getAllPreExprs:::pal.prog.getAllPreExprs
      // For a choose, the binder list comes first, then the guard, then the main body, then the
      // optional alternative program. The alternative contributes nothing when it is absent.
      case pac:PreAnyChoose => pac.patchoosevl.getAllPreExprs ::: pac.bxp.getAllPreExprs:::pac.prog.getAllPreExprs:::pac.prog2.toList.flatMap(_.getAllPreExprs)
      case PreLoop(prog, expr, _,_,_,_ ) => expr :: prog.getAllPreExprs
      // The loop-variable list is visited after expr2, but expr2 still comes first in the result
      // because it is prepended with ::.
      case PreForall(_, vl:PreVl1, _, expr2:PreExpr, _, prog:PreProg, _) => expr2::(vl.getAllPreExprs ::: prog.getAllPreExprs)
      case pc:PreCall => pc.patapl.getAllPreExprs
      case PrePrecall(_, preapl) => preapl.getAllPreExprs
      case pb:PreBcall => pb.patcxp :: pb.patapl.getAllPreExprs
      // The guard matters: a PreParasg1 whose patassignlist1 is null fails this case and falls
      // through to the catch-all, which raises a Typeerror. The same applies to PreParasg3 if
      // either list is null.
      case parasg:PreParasg1 if parasg.patassignlist1 != null => parasg.patassignlist1.flatMap(_.getAllPreExprs)
      case parasg:PreParasg3 if parasg.patassignlist1 != null && parasg.patassignlist2 != null => (parasg.patassignlist1++parasg.patassignlist2).flatMap(_.getAllPreExprs)
      case PreAwait(expr,_,_) => List(expr)
      case PreExprprog(preexpr,_,_) => List(preexpr)
      // The label is ignored. The optional action expression comes first, then every expression of
      // every assertion, then the expressions of the optional wrapped program. An annotation with
      // neither action nor program yields only its assertion expressions.
      case PreAnnotated(optlab, optact, preassertions, optProg,_) =>
        optact.toList ::: preassertions.assertionlist.flatMap(_.getAllPreExprs) ::: optProg.toList.flatMap(_.getAllPreExprs)
      case PreReturnProg(_,_,optexpr,_) => optexpr.toList.flatMap(_.getAllPreExprs)
      case PreTryCatch(prog,ehl,_,_,_) => prog.getAllPreExprs++ehl.getAllPreExprs
      // The thrown operation is either a PreOp, which counts as an expression and is returned, or
      // a PreOpmv metavariable, which is dropped. The inner match has exactly these two cases.
      case PreThrow(op,_,_) =>
        op match {
          case preop:PreOp => List(preop)
          case _:PreOpmv => Nil
        }
      // A program metavariable holds no expressions of its own.
      case ppmv:PreProgMetaVariable => Nil

      // in case something changed in PreProg
      case _:PreProg =>
        // The message names the node's runtime class through simpleClassName and reports the
        // node's location, which helps find which node kind has no case in this method.
        throw Typeerror(List("Unknown preprog of type " + this.simpleClassName
                            + " in PreProg.getAllPreExprs"),
          location)

    }

  /** Collect all pre-any-xov occuring in the program. */
  def getAllPreAnyXov: List[PreAnyXov] =
    // Every variable found here comes from the list getAllPreExprs builds, so a construct it
    // skips, such as a throw's PreOpmv, adds nothing here either.
    getAllPreExprs.flatMap(_.getAllPreAnyXov)

  /** Collect the pre-xovs of all expressions in the program. */
  def getAllPreXov: List[PreXov] =
    // Like getAllPreAnyXov, this inherits its coverage and order from getAllPreExprs. Unlike
    // getFreePreXovs, it does not remove bound variables.
    getAllPreExprs.flatMap(_.getAllPreXov)

  /** Collect all pretypes. */
  def getAllPreTypes: List[PreType] =
    // The types come from each collected expression in turn, so duplicates across expressions are
    // kept.
    getAllPreExprs.flatMap(_.getAllPreTypes)

  /** Get free pre-xovs by recursively scanning for xovs and subtracting bound variables. */
  def getFreePreXovs: List[PreXov] =
    // The scan starts with no bound variables, so anything not bound inside this program is
    // reported as free.
    getFreePreXovs(Nil)

  /** Get free pre-xovs but subtract a list of already known bound xovs. */
  def getFreePreXovs(boundXovs:List[Xov]): List[PreXov] = {
    // Keeps only the binder entries that are themselves PreXov nodes and takes the underlying xov
    // of each. These are what gets added to the bound list at let, choose and forall.
    def extractXovs(preExprs: List[PreExpr]): List[Xov] =
      preExprs.filterType[PreXov].map(_.xov)

    // The bound list only grows on the way down. A binder's scope is the subtree handed the
    // extended list, and siblings still receive the caller's list.
    this match {
      case _:NullaryPreProg => Nil
      // Constructs that bind nothing pass boundXovs through unchanged to every child.
      case up:UnaryPreProg => up.prog.getFreePreXovs(boundXovs)
      case PreAtomic(preexpr, preprog, _, _, _) => preexpr.getFreePreXovs(boundXovs) ::: preprog.getFreePreXovs(boundXovs)
      case bp:BinaryPreProg => bp.prog1.getFreePreXovs(boundXovs) ::: bp.prog2.getFreePreXovs(boundXovs)
      case pil:Interleaving => pil.prog1.getFreePreXovs(boundXovs) ::: pil.prog2.getFreePreXovs(boundXovs)
      case pai:PreAnyIf => pai.bxp.getFreePreXovs(boundXovs):::pai.prog1.getFreePreXovs(boundXovs):::pai.prog2.map(_.getFreePreXovs(boundXovs)).getOrElse(Nil)
      case paw:PreAnyWhile => paw.bxp.getFreePreXovs(boundXovs) ::: paw.prog.getFreePreXovs(boundXovs)
      case pal:PreAnyLet =>
        // The let's declared variables are merged into the bound list with detunion_eq. Only the
        // body is then scanned, so the declaration list itself is never searched for free
        // variables.
        val newBoundXovs = detunion_eq(boundXovs, extractXovs(pal.patvdl.getAllPreExprs))
        pal.prog.getFreePreXovs(newBoundXovs)
      case pac:PreAnyChoose =>
        val newBoundXovs = detunion_eq(boundXovs, extractXovs(pac.patchoosevl.getAllPreExprs))
        // The guard and the main body are scanned with the choose variables bound. The optional
        // prog2 is scanned with the caller's boundXovs, so a choose variable that occurs in prog2
        // is reported as free there.
        pac.bxp.getFreePreXovs(newBoundXovs):::pac.prog.getFreePreXovs(newBoundXovs):::pac.prog2.toList.flatMap(_.getFreePreXovs(boundXovs))
      case PreLoop(prog, expr, _,_,_,_ ) => prog.getFreePreXovs(boundXovs) ::: expr.getFreePreXovs(boundXovs)
      // Both the range expression and the body see the forall's loop variables as bound. The
      // binder list itself is not scanned.
      case PreForall(_, vl:PreVl1, _, expr1:PreExpr, _, expr2:PrePExpr, _) =>
        val newBoundXovs = detunion_eq(boundXovs, extractXovs(vl.getAllPreExprs))
        expr1.getFreePreXovs(newBoundXovs) ++ expr2.getFreePreXovs(newBoundXovs)
      case pc:PreCall =>
        // Argument results are combined with detunionmap rather than plain ::: as in most other
        // cases. Repeated variables across arguments are therefore treated by that helper instead
        // of simply being kept.
        detunionmap((preexpr: PreExpr) => preexpr.getFreePreXovs(boundXovs), pc.patapl.getAllPreExprs)
      case PrePrecall(_, preapl) =>
        detunionmap((preexpr: PreExpr) => preexpr.getFreePreXovs(boundXovs), preapl.getAllPreExprs)
      case pb:PreBcall => detunionmap((preexpr: PreExpr) => preexpr.getFreePreXovs(boundXovs), pb.patapl.getAllPreExprs) ::: pb.patcxp.getFreePreXovs(boundXovs)
      // Assignment lists are flattened to their expressions first, and each expression is then
      // scanned with the same bound list. An assignment never binds anything here.
      case parasg:PreParasg1 if parasg.patassignlist1 != null => parasg.patassignlist1.flatMap(_.getAllPreExprs).flatMap(_.getFreePreXovs(boundXovs))
      case parasg:PreParasg3 if parasg.patassignlist1 != null && parasg.patassignlist2 != null => (parasg.patassignlist1++parasg.patassignlist2).flatMap(_.getAllPreExprs).flatMap(_.getFreePreXovs(boundXovs))
      case PreAwait(expr,_,_) => expr.getFreePreXovs(boundXovs)
      case PreExprprog(preexpr,_,_) => preexpr.getFreePreXovs(boundXovs)
      case PreAnnotated(optlab, optact, preassertions, optProg,_) =>
        optact.toList.flatMap(_.getFreePreXovs(boundXovs)) ::: preassertions.assertionlist.flatMap(_.getAllPreExprs).flatMap(_.getFreePreXovs(boundXovs)) ::: optProg.toList.flatMap(_.getFreePreXovs(boundXovs))
      // A return without an expression contributes no free variables.
      case PreReturnProg(_,_,optexpr,_) => optexpr.map(_.getFreePreXovs(boundXovs)).getOrElse(Nil)
      // Only the body and ehl.handlerprogs are scanned, each with the unchanged bound list. Any
      // other parts of ehl that getAllPreExprs visits are not looked at here.
      case PreTryCatch(prog,ehl,_,_,_) => prog.getFreePreXovs(boundXovs) ::: ehl.handlerprogs.flatMap(_.getFreePreXovs(boundXovs))
      // A throw yields no free variables. Its operation is not a xov, even though getAllPreExprs
      // reports it.
      case PreThrow(_,_,_) => Nil
      case ppmv:PreProgMetaVariable => Nil

      // in case something changed in PreProg
      case _:PreProg =>
        throw Typeerror(List("Unknown PreProg of type " + this.simpleClassName
                              + " in PreProg.getFreePreXovs"),
          location)
    }
  }

  /** Collect all numeric literals of a program. */
  def getAllPreNumint: List[PreNumint] = 
    // This has the same shape as getAllPreExprs, but it asks each child expression for its numeric
    // literals instead of returning the expressions themselves.
    this match {
      case _:NullaryPreProg => Nil
      case up:UnaryPreProg => up.prog.getAllPreNumint
      case PreAtomic(preexpr, preprog, _, _, _) => preexpr.getAllPreNumint:::preprog.getAllPreNumint
      case bp:BinaryPreProg => bp.prog1.getAllPreNumint:::bp.prog2.getAllPreNumint
      case pil:Interleaving => pil.prog1.getAllPreNumint:::pil.prog2.getAllPreNumint
      case pai:PreAnyIf => pai.bxp.getAllPreNumint:::pai.prog1.getAllPreNumint:::pai.prog2.map(_.getAllPreNumint).getOrElse(Nil)
      case paw:PreAnyWhile => paw.bxp.getAllPreNumint ::: paw.prog.getAllPreNumint
      // The let's declaration list is first flattened to expressions, so literals in initialising
      // terms are found.
      case pal:PreAnyLet => pal.patvdl.getAllPreExprs.flatMap(_.getAllPreNumint):::pal.prog.getAllPreNumint
      case pac:PreAnyChoose => pac.patchoosevl.getAllPreExprs.flatMap(_.getAllPreNumint) ::: pac.bxp.getAllPreNumint:::pac.prog.getAllPreNumint:::pac.prog2.toList.flatMap(_.getAllPreNumint)
      case PreLoop(prog, expr, _,_,_,_ ) => prog.getAllPreNumint ::: expr.getAllPreNumint
      // Unlike getAllPreExprs, this pattern expects the last forall component to be a PrePExpr.
      case PreForall(_, vl:PreVl1, _, expr1:PreExpr, _, expr2:PrePExpr, _) => vl.getAllPreExprs.flatMap(_.getAllPreNumint) ::: expr1.getAllPreNumint ::: expr2.getAllPreNumint
      case pc:PreCall => pc.patapl.getAllPreExprs.flatMap(_.getAllPreNumint)
      case PrePrecall(_, preapl) => preapl.getAllPreExprs.flatMap(_.getAllPreNumint)
      case pb:PreBcall => pb.patapl.getAllPreExprs.flatMap(_.getAllPreNumint) ::: pb.patcxp.getAllPreNumint
      case parasg:PreParasg1 if parasg.patassignlist1 != null => parasg.patassignlist1.flatMap(_.getAllPreExprs).flatMap(_.getAllPreNumint)
      case parasg:PreParasg3 if parasg.patassignlist1 != null && parasg.patassignlist2 != null => (parasg.patassignlist1:::parasg.patassignlist2).flatMap(_.getAllPreExprs).flatMap(_.getAllPreNumint)
      case PreAwait(expr,_,_) => expr.getAllPreNumint
      case PreExprprog(preexpr:PreExpr,_,_) => preexpr.getAllPreNumint
      case PreAnnotated(optlab, optact, preassertions, optProg,_) =>
        optact.toList.flatMap(_.getAllPreNumint) ::: preassertions.assertionlist.flatMap(_.getAllPreExprs).flatMap(_.getAllPreNumint):::optProg.toList.flatMap(_.getAllPreNumint)
      case PreReturnProg(_,_,optexpr,_) => optexpr.map(_.getAllPreNumint).getOrElse(Nil)
      case PreTryCatch(prog, ehl, _,_,_) => (prog.getAllPreNumint:::ehl.getAllPreExprs).flatMap(_.getAllPreNumint)
      case PreThrow(_,_,_) => Nil
      case ppmv:PreProgMetaVariable => Nil

      // in case something changed in PreProg
      case _:PreProg =>
        throw Typeerror(List("Unknown preprog of type " + this.simpleClassName
                            + " in PreProg.getAllPreNumint"),
          location)

    }

  /************************************************************************/
  /* getAllMetavars findet alle metavariablen in einem PreProg            */
  /************************************************************************/

  def getAllMetaVars: List[PreMetaVariable] =
    // Collects metavariables standing for expressions, declaration lists, assignment lists and
    // whole programs, in visiting order. Duplicates are kept.
    this match {
      case _:NullaryPreProg => Nil
      case up:UnaryPreProg => up.prog.getAllMetaVars
      case PreAtomic(preexpr, preprog, _, _, _) => preexpr.getAllMetaVars:::preprog.getAllMetaVars
      case bp:BinaryPreProg => bp.prog1.getAllMetaVars:::bp.prog2.getAllMetaVars
      case pil:Interleaving => pil.prog1.getAllMetaVars:::pil.prog2.getAllMetaVars
      case pai:PreAnyIf => pai.bxp.getAllMetaVars:::pai.prog1.getAllMetaVars:::pai.prog2.map(_.getAllMetaVars).getOrElse(Nil)
      case paw:PreAnyWhile => paw.bxp.getAllMetaVars ::: paw.prog.getAllMetaVars
      // The declaration list is asked for its metavariables directly, not through getAllPreExprs,
      // so a metavariable standing for the list itself can be found.
      case pal:PreAnyLet => pal.patvdl.getAllMetaVars:::pal.prog.getAllMetaVars
      case pac:PreAnyChoose => pac.patchoosevl.getAllPreExprs.flatMap(_.getAllMetaVars):::pac.bxp.getAllMetaVars:::pac.prog.getAllMetaVars:::pac.prog2.toList.flatMap(_.getAllMetaVars)
      case PreLoop(prog, expr, _,_,_,_ ) => prog.getAllMetaVars ::: expr.getAllMetaVars
      case PreForall(_, vl:PreVl1, _, expr1:PreExpr, _, expr2:PrePExpr, _) => vl.getAllPreExprs.flatMap(_.getAllMetaVars) ::: expr1.getAllMetaVars ::: expr2.getAllMetaVars
      case pc:PreCall => pc.patapl.getAllPreExprs.flatMap(_.getAllMetaVars)
      case PrePrecall(_, preapl) => preapl.getAllPreExprs.flatMap(_.getAllMetaVars)
      case pb:PreBcall => pb.patapl.getAllPreExprs.flatMap(_.getAllMetaVars):::pb.patcxp.getAllMetaVars
      case parasg:PreParasg1 if parasg.patassignlist1 != null => parasg.patassignlist1.flatMap(_.getAllPreExprs).flatMap(_.getAllMetaVars)
      // For a PreParasg3, the result is the metavariables of the first list, then parasgmv itself,
      // then those of the second list.
      case parasg:PreParasg3 if parasg.patassignlist1 != null && parasg.patassignlist2 != null => parasg.patassignlist1.flatMap(_.getAllPreExprs).flatMap(_.getAllMetaVars):::parasg.parasgmv::parasg.patassignlist2.flatMap(_.getAllPreExprs).flatMap(_.getAllMetaVars)
      case PreAwait(expr,_,_) => expr.getAllMetaVars
      case PreExprprog(preexpr:PreExpr,_,_) => preexpr.getAllMetaVars
      case PreAnnotated(optlab, optact, preassertions, optProg,_) =>
        optact.toList.flatMap(_.getAllMetaVars) ::: preassertions.assertionlist.flatMap(_.getAllPreExprs).flatMap(_.getAllMetaVars):::optProg.toList.flatMap(_.getAllMetaVars)
      case PreReturnProg(_,_,optexpr,_)     => optexpr.map(_.getAllMetaVars).getOrElse(Nil)
      case PreTryCatch(prog, ehl, _,_,_)    => prog.getAllMetaVars:::ehl.getAllMetaVars
      case PreThrow(_,_,_)                  => Nil
      // A program metavariable is the one node that returns itself.
      case ppmv:PreProgMetaVariable         => List(ppmv)
      // in case something changed in PreProg
      case _:PreProg =>
        throw Typeerror(List("Unknown preprog of type " +
          this.simpleClassName + " in PreProg.getAllMetaVars "),
          location)

    }

  /** Collect all numstring literals of a program. */
  def getAllPreNumstring: List[PreNumstring] =
    // This repeats getAllPreNumint case for case, collecting PreNumstring literals instead.
    this match {
      case _:NullaryPreProg => Nil
      case up:UnaryPreProg => up.prog.getAllPreNumstring
      case PreAtomic(preexpr, preprog, _, _, _) => preexpr.getAllPreNumstring:::preprog.getAllPreNumstring
      case bp:BinaryPreProg => bp.prog1.getAllPreNumstring:::bp.prog2.getAllPreNumstring
      case pil:Interleaving => pil.prog1.getAllPreNumstring:::pil.prog2.getAllPreNumstring
      case pai:PreAnyIf => pai.bxp.getAllPreNumstring:::pai.prog1.getAllPreNumstring:::pai.prog2.map(_.getAllPreNumstring).getOrElse(Nil)
      case paw:PreAnyWhile => paw.bxp.getAllPreNumstring ::: paw.prog.getAllPreNumstring
      case pal:PreAnyLet => pal.patvdl.getAllPreExprs.flatMap(_.getAllPreNumstring):::pal.prog.getAllPreNumstring
      case pac:PreAnyChoose => pac.patchoosevl.getAllPreExprs.flatMap(_.getAllPreNumstring) ::: pac.bxp.getAllPreNumstring:::pac.prog.getAllPreNumstring:::pac.prog2.toList.flatMap(_.getAllPreNumstring)
      case PreLoop(prog, expr, _,_,_,_ ) => prog.getAllPreNumstring ::: expr.getAllPreNumstring
      case PreForall(_, vl:PreVl1, _, expr1:PreExpr, _, expr2:PrePExpr, _) => vl.getAllPreExprs.flatMap(_.getAllPreNumstring) ::: expr1.getAllPreNumstring ::: expr2.getAllPreNumstring
      case pc:PreCall => pc.patapl.getAllPreExprs.flatMap(_.getAllPreNumstring)
      case PrePrecall(_, preapl) => preapl.getAllPreExprs.flatMap(_.getAllPreNumstring)
      case pb:PreBcall => pb.patapl.getAllPreExprs.flatMap(_.getAllPreNumstring):::pb.patcxp.getAllPreNumstring
      case parasg:PreParasg1 if parasg.patassignlist1 != null => parasg.patassignlist1.flatMap(_.getAllPreExprs).flatMap(_.getAllPreNumstring)
      case parasg:PreParasg3 if parasg.patassignlist1 != null && parasg.patassignlist2 != null => (parasg.patassignlist1:::parasg.patassignlist2).flatMap(_.getAllPreExprs).flatMap(_.getAllPreNumstring)
      case PreAwait(expr,_,_) => expr.getAllPreNumstring
      case PreExprprog(preexpr:PreExpr,_,_) => preexpr.getAllPreNumstring
      case PreAnnotated(optlab, optact, preassertions, optProg,_) =>
        optact.toList.flatMap(_.getAllPreNumstring) ::: preassertions.assertionlist.flatMap(_.getAllPreExprs).flatMap(_.getAllPreNumstring):::optProg.toList.flatMap(_.getAllPreNumstring)
      case PreReturnProg(_,_,optexpr,_) => optexpr.map(_.getAllPreNumstring).getOrElse(Nil)
      case PreTryCatch(prog, ehl, _,_,_) => (prog.getAllPreNumstring:::ehl.getAllPreExprs).flatMap(_.getAllPreNumstring)
      case PreThrow(_,_,_) => Nil
      case ppmv:PreProgMetaVariable => Nil

      // in case something changed in PreProg
      case _:PreProg =>
        throw Typeerror(List("Unknown preprog of type " + this.simpleClassName
                            + " in PreProg.getAllPreNumstring"),
          location)

    }

  /** Collect all annotations of a program. */
  def getAllPreAnnotations: List[PreAnnotated] = 
    // Gathers annotation nodes only where programs or expressions can hold them. Call, assignment,
    // throw and return nodes contribute nothing.
    this match {
      case _:NullaryPreProg => Nil
      case se:UnaryPreProg => se.prog.getAllPreAnnotations
      case pre:PreAtomic => pre.expr.getAllPreAnnotations ++ pre.prog.getAllPreAnnotations
      case be:BinaryPreProg => be.prog1.getAllPreAnnotations ++ be.prog2.getAllPreAnnotations
      case pil:Interleaving => pil.prog1.getAllPreAnnotations++pil.prog2.getAllPreAnnotations
      // Only the branches are searched. The if test is not searched, and the same holds for the
      // while and let cases below.
      case pai:PreAnyIf => pai.prog1.getAllPreAnnotations++pai.prog2.map(_.getAllPreAnnotations).getOrElse(Nil)
      case paw:PreAnyWhile =>paw.prog.getAllPreAnnotations
      case pal:PreAnyLet =>pal.prog.getAllPreAnnotations
      case pac:PreAnyChoose => pac.bxp.getAllPreAnnotations:::pac.prog.getAllPreAnnotations:::pac.prog2.toList.flatMap(_.getAllPreAnnotations)
      case pl:PreLoop => pl.prog.getAllPreAnnotations ++ pl.cxp.getAllPreAnnotations
      case pf:PreForall => pf.bxp.getAllPreAnnotations ++ pf.prog.getAllPreAnnotations
      case PreAwait(expr,_,_) => expr.getAllPreAnnotations
      case PreAnnotated(optlab, optact, preassertions, optProg, lbltokens) =>
        // Each annotation found is copied with its action and inner program cleared, keeping
        // label, assertions and label tokens. Annotations nested in the inner program are still
        // collected, because the recursion follows afterwards. For example, an annotation wrapping
        // another annotated program gives two entries, the outer one first.
        PreAnnotated(optlab, None, preassertions, None,lbltokens):: optProg.toList.flatMap(_.getAllPreAnnotations)
      case PreTryCatch(prog, ehl, _,_,_) => prog.getAllPreAnnotations ++ ehl.getAllPreAnnotations
      case PreExprprog(fma,_,_) => fma.getAllPreAnnotations

      // These have no annotation-bearing children. Unlike the other collectors, the assignment
      // cases here have no null guard, so they return Nil even when their lists are null.
      case _:PreCall => Nil
      case _:PrePrecall => Nil
      case _:PreBcall => Nil
      case _:PreParasg1 => Nil
      case _:PreParasg3 => Nil
      case _:PreThrow => Nil
      case _:PreReturnProg => Nil
      case ppmv:PreProgMetaVariable => Nil

        // in case something changed in PreProg
        case pp:PreProg =>
          throw Typeerror(List("Unknown preprog of type " + this.simpleClassName
                              + " in PreProg.getAllPreAnnotations"),
            location)
    }

  /** Collect all return statements of a program. */
  def getAllPreReturns: List[PreReturnProg] =
    // Collects return nodes from programs and from expressions that can embed programs. It follows
    // the same set of children as getAllPreAnnotations.
    this match {
      case _:NullaryPreProg => Nil
      case se:UnaryPreProg => se.prog.getAllPreReturns
      case pre:PreAtomic => pre.expr.getAllPreReturns ++ pre.prog.getAllPreReturns
      case be:BinaryPreProg => be.prog1.getAllPreReturns ++ be.prog2.getAllPreReturns
      case pil:Interleaving => pil.prog1.getAllPreReturns++pil.prog2.getAllPreReturns
      case pai:PreAnyIf => pai.prog1.getAllPreReturns++pai.prog2.map(_.getAllPreReturns).getOrElse(Nil)
      case paw:PreAnyWhile => paw.prog.getAllPreReturns
      case pal:PreAnyLet => pal.prog.getAllPreReturns
      case pac:PreAnyChoose => pac.bxp.getAllPreReturns:::pac.prog.getAllPreReturns:::pac.prog2.toList.flatMap(_.getAllPreReturns)
      case pl:PreLoop => pl.prog.getAllPreReturns ++ pl.cxp.getAllPreReturns
      case pf:PreForall => pf.bxp.getAllPreReturns ++ pf.prog.getAllPreReturns
      case PreAwait(expr,_,_) => expr.getAllPreReturns
      // Only the wrapped program is searched. The action and the assertions are not.
      case PreAnnotated(_, _, _, optProg, _) =>  optProg.toList.flatMap(_.getAllPreReturns)
      // The return node itself is the result. Its optional expression is not searched for further
      // returns.
      case pr:PreReturnProg => List(pr)
      case PreTryCatch(prog, ehl, _,_,_) => prog.getAllPreReturns ++ ehl.getAllPreReturns
      case PreExprprog(fma,_,_) => fma.getAllPreReturns

      case _:PreCall => Nil
      case _:PrePrecall => Nil
      case _:PreBcall => Nil
      case _:PreParasg1 => Nil
      case _:PreParasg3 => Nil
      case _:PreThrow => Nil

      case ppmv:PreProgMetaVariable => Nil

      // in case something changed in PreProg
      case pp:PreProg =>
        throw Typeerror(List("Unknown preprog of type " + this.simpleClassName
                            + " in PreProg.getAllPreReturns"),
          location)

    }

  

  /**
   * Collects operation symbols from every expression in the program, plus the operation of a
   * throw. Duplicates are kept in visiting order.
   */
  def getAllPreOp: List[PreOp] = 
    this match {
      case _:NullaryPreProg => Nil
      case se:UnaryPreProg => se.prog.getAllPreOp
      case PreAtomic(preexpr, preprog, _, _, _) => preexpr.getAllPreOp:::preprog.getAllPreOp
      case bp:BinaryPreProg => bp.prog1.getAllPreOp:::bp.prog2.getAllPreOp
      case pil:Interleaving => pil.prog1.getAllPreOp:::pil.prog2.getAllPreOp
      case pai:PreAnyIf => pai.bxp.getAllPreOp:::pai.prog1.getAllPreOp:::pai.prog2.map(_.getAllPreOp).getOrElse(Nil)
      case paw:PreAnyWhile => paw.bxp.getAllPreOp ::: paw.prog.getAllPreOp
      case pal:PreAnyLet => pal.patvdl.getAllPreExprs.flatMap(_.getAllPreOp):::pal.prog.getAllPreOp
      case pac:PreAnyChoose => pac.patchoosevl.getAllPreExprs.flatMap(_.getAllPreOp) ::: pac.bxp.getAllPreOp:::pac.prog.getAllPreOp:::pac.prog2.toList.flatMap(_.getAllPreOp)
      case PreLoop(prog, expr, _,_,_,_ ) => prog.getAllPreOp ::: expr.getAllPreOp
      case PreForall(_, vl:PreVl1, _, expr1:PreExpr, _, expr2:PrePExpr, _) => vl.getAllPreExprs.flatMap(_.getAllPreOp) ::: expr1.getAllPreOp ::: expr2.getAllPreOp
      case pc:PreCall => pc.patapl.getAllPreExprs.flatMap(_.getAllPreOp)
      case PrePrecall(_, preapl) => preapl.getAllPreExprs.flatMap(_.getAllPreOp)
      case pb:PreBcall => pb.patapl.getAllPreExprs.flatMap(_.getAllPreOp):::pb.patcxp.getAllPreOp
      case parasg:PreParasg1 if parasg.patassignlist1 != null => parasg.patassignlist1.flatMap(_.getAllPreExprs).flatMap(_.getAllPreOp)
      case parasg:PreParasg3 if parasg.patassignlist1 != null && parasg.patassignlist2 != null => (parasg.patassignlist1:::parasg.patassignlist2).flatMap(_.getAllPreExprs).flatMap(_.getAllPreOp)
      case PreAwait(expr,_,_) => expr.getAllPreOp
      case PreExprprog(preexpr:PreExpr,_,_) => preexpr.getAllPreOp
      case PreAnnotated(optlab, optact, preassertions, optProg,_) =>
        optact.toList.flatMap(_.getAllPreOp) ::: preassertions.assertionlist.flatMap(_.getAllPreExprs).flatMap(_.getAllPreOp):::optProg.toList.flatMap(_.getAllPreOp)
      case PreReturnProg(_,_,optexpr,_) => optexpr.map(_.getAllPreOp).getOrElse(Nil)
      case PreTryCatch(prog, ehl, _,_,_) => (prog.getAllPreOp:::ehl.getAllPreExprs).flatMap(_.getAllPreOp)
      // This treats throw the same way getAllPreExprs does: a concrete operation is reported and
      // an operation metavariable is not.
      case PreThrow(op,_,_) =>
        op match {
          case preop:PreOp => List(preop)
          case _:PreOpmv => Nil
        }
      case ppmv:PreProgMetaVariable => Nil

      // in case something changed in PreProg
      case _:PreProg =>
        throw Typeerror(List("Unknown preprog of type " + this.simpleClassName
                            + " in PreProg.getAllPreOp"),
          location)

    }

  /** Extract proc from the program. */
  def getAllPreProc(knownProcs: Map[String, Proc]): List[PreProc] = 
    // Lists the procedures a program refers to. Resolved calls carry their own proc, while
    // PrePrecall nodes are resolved by name through knownProcs. Procedures reached through
    // value-parameter arguments are included too.
    this match {
      case _:NullaryPreProg => Nil
      // When patapl is null, this case is skipped and matching moves on to the later cases. Only
      // value arguments are searched; reference arguments are not.
      case pc:PreCall if pc.patapl != null =>
        pc.proc::pc.patapl.avalueparams.flatMap(_.getAllPreProc(knownProcs))
      case PrePrecall(procsym:SymbolAndLocation, preapl:PreApl) =>
        // The name is looked up in knownProcs and wrapped as a PreProc at the symbol's location.
        // An unknown name adds nothing. Here the proc comes after the argument procs, while
        // PreCall puts its proc first.
        preapl.avalueparams.flatMap(_.getAllPreProc(knownProcs)) ::: knownProcs.get(procsym.sym.name).map(PreProc(_, procsym.loc)).toList
      case pb:PreBcall if pb.patapl != null =>
        // The order is the call's proc, then procs in its value arguments, then procs inside
        // patcxp.
        pb.proc::(pb.patapl.avalueparams.flatMap(_.getAllPreProc(knownProcs)):::pb.patcxp.getAllPreProc(knownProcs))

      case se:UnaryPreProg => se.prog.getAllPreProc(knownProcs)
      case PreAtomic(preexpr, preprog, _, _, _) =>
        preexpr.getAllPreProc(knownProcs) ++ preprog.getAllPreProc(knownProcs)
      case bp:BinaryPreProg =>
        bp.prog1.getAllPreProc(knownProcs) ++ bp.prog2.getAllPreProc(knownProcs)
      case pil:Interleaving => pil.prog1.getAllPreProc(knownProcs) ++ pil.prog2.getAllPreProc(knownProcs)
      case pai:PreAnyIf => pai.bxp.getAllPreProc(knownProcs) ++ pai.prog1.getAllPreProc(knownProcs) ++ pai.prog2.map(_.getAllPreProc(knownProcs)).getOrElse(Nil)
      case paw:PreAnyWhile =>  paw.bxp.getAllPreProc(knownProcs) ++ paw.prog.getAllPreProc(knownProcs)
      // Let declarations use the helper below rather than getAllPreExprs, so only initialising
      // terms are searched.
      case pal:PreAnyLet =>     getAllPreProcVdl(pal.patvdl, knownProcs) ::: pal.prog.getAllPreProc(knownProcs)
      case pac:PreAnyChoose =>
        pac.patchoosevl.getAllPreExprs.flatMap(_.getAllPreProc(knownProcs)) ::: pac.bxp.getAllPreProc(knownProcs) ::: pac.prog.getAllPreProc(knownProcs) ::: pac.prog2.toList.flatMap(_.getAllPreProc(knownProcs))
      case PreLoop(prog, expr, _,_,_,_ ) =>     expr.getAllPreProc(knownProcs) ++ prog.getAllPreProc(knownProcs)
      case PreForall(_, vl:PreVl1, _, expr:PreExpr, _, prog:PrePExpr, _) =>     vl.getAllPreExprs.flatMap(_.getAllPreProc(knownProcs)) ++ expr.getAllPreProc(knownProcs) ++ prog.getAllPreProc(knownProcs)
      case parasg:PreParasg1 if parasg.patassignlist1 != null => parasg.patassignlist1.flatMap(_.getAllPreExprs).flatMap(_.getAllPreProc(knownProcs))
      case parasg:PreParasg3 if parasg.patassignlist1 != null && parasg.patassignlist2 != null => (parasg.patassignlist1:::parasg.patassignlist2).flatMap(_.getAllPreExprs).flatMap(_.getAllPreProc(knownProcs))
      case PreAwait(expr,_,_) => expr.getAllPreProc(knownProcs)
      case PreExprprog(fma,_,_) => fma.getAllPreProc(knownProcs)
      case PreAnnotated(optlab, optact, preassertions, optProg,_) =>
        optact.toList.flatMap(_.getAllPreProc(knownProcs)) ::: preassertions.assertionlist.flatMap(_.getAllPreExprs).flatMap(_.getAllPreProc(knownProcs)) ::: optProg.toList.flatMap(_.getAllPreProc(knownProcs))
      case PreReturnProg(_,_,oe,_) => oe.map(_.getAllPreProc(knownProcs)).getOrElse(List())
      case PreTryCatch(prog, ehl, _,_,_) => prog.getAllPreProc(knownProcs) ++ ehl.getAllPreProc(knownProcs)
      case PreThrow(_,_,_) => Nil
      case ppmv:PreProgMetaVariable => Nil

        // in case something changed in PreProg
        case _:PreProg =>
          throw Typeerror(List("Unknown preprog of type " + this.simpleClassName
                              + " in PreProg.getAllPreProc"),
            location)

    }

  /**
   * Returns the procs found in the initialising terms of a declaration list, keeping declaration
   * order across both parts of a PreVdl3.
   */
  private def getAllPreProcVdl(vdl:PreVdl, knownProcs: Map[String, Proc]): List[PreProc] = {
    // only the initialising terms of value declarations can contain procs
    def procsFromVdecl(vdecl: PreVdecl): List[PreProc] =
      // A PreRvardecl contributes no procs, and no other declaration kind is matched here.
      vdecl match {
        case vardecl:PreVardecl => vardecl.patterm.getAllPreProc(knownProcs)
        case _:PreRvardecl => Nil
      }

    vdl match {
      // A metavariable standing for the whole declaration list has no terms to search.
      case _:PreVdlmv => Nil
      case vdl1:PreVdl1 =>
        vdl1.patvdecllist1.flatMap(procsFromVdecl)
      case vdl3:PreVdl3 =>
        vdl3.patvdecllist1.flatMap(procsFromVdecl) :::
          vdl3.patvdecllist2.flatMap(procsFromVdecl)
    }
  }

}
