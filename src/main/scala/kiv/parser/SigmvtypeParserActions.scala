package kiv.parser

import kiv.expr.{Op, Xov, TyCo}
import kiv.prog.Proc
import kiv.signature.GlobalSig
import kiv.mvmatch._

import kiv.util.{Parsererror, StringFct, ScalaExtensions}
import kiv.util.StringFct.mksym
import ScalaExtensions._

trait SigmvtypeParserActions {this:Parse =>

  def sigtype(str:String) : Int = sigtype1(str)

  def sigtype1(str:String) : Int =    // determines the token type of 'str', where 'str' is an identifier (no mvs or const ids)
  {    // may throw Parsererror if identifer 'str' is overloaded in inappropriate way
         if (str=="")  throw new Parsererror(List("sigtype on empty string???"))

         // Abbreviations starting with '.' get the same code as a plain postfix operator (7); all
         // others behave like a regular function (30).
         if (get_parser_abbreviation(mksym(str)).isDefined) return (if (str.head=='.') 7 else 30)   // MS.abbreviation

         if (str.head=='$') return 0                                                                // $xyz

         val entries_ext = parser_sig_entries_ext(mksym(str))
         val entries = entries_ext.map(_._1)
         val is_sort = entries.exists(_.isInstanceOf[TyCo])

         // Trailing digits are stripped so that indexed names resolve through their base, e.g.
         // "x12" is looked up as "x" and is a variable if x is one.
         val prefix = StringFct.trim_final_digits(str)
         val prefixentries_ext = parser_sig_entries_ext(Symbol(prefix))

         // The second tuple component marks top-level entries; with onlytopvars set, a
         // non-top-level variable entry does not make the name a variable.
         val is_direct_xov = if (Sigmvtype.onlytopvars)                                                // if 'onlytopvars' flag is set then only top-level vars are considered true vars, all others are considered constants
               (prefixentries_ext.exists(pa => pa._2  && pa._1.isInstanceOf[Xov]))     // (variable 'p1x' will be recognized only if 'p1' is top-level);
              else                                                                                    // if flag is unset then 'p1x' is recognized if either 'p1x' or 'p1' is top-level
               (prefixentries_ext.exists(_._1.isInstanceOf[Xov]))

         val downprefix = prefix.toLowerCase                                                           // check if "downcase(prefix)" is a xov (but never interpret e' (x') as (x)')
         // Lowercase lookup happens only when lowercasing changes the prefix and the prefix does
         // not end in a prime; otherwise the list stays empty and downcase_is_xov is false.
         val downentries_ext = if (!downprefix.equals(prefix) && prefix.last != '\'') parser_sig_entries_ext(Symbol(downprefix)) else Nil
         val downcase_is_xov = if (Sigmvtype.onlytopvars)
               downentries_ext.exists(pa => pa._2 && pa._1.isInstanceOf[Xov])
               else downentries_ext.exists(_._1.isInstanceOf[Xov])
         val opentries = entries.filterType[Op]
         // When the symbol has operator entries, only the exact prefix counts as a variable, so an
         // operator X never turns into the variable x through the lowercase fallback.
         val is_xov = if (opentries.isEmpty) (is_direct_xov || downcase_is_xov) else is_direct_xov  // prefer non-var interpretation of overloaded symbols (x/X is always interpreted as X and never as x)
         if (!opentries.isEmpty) return sigtype_opentries(opentries,is_sort,is_xov)

         if (entries.exists(_.isInstanceOf[Proc]))
         {
            // A procedure name must have exactly one entry; mixing it with any other kind is an
            // error.
            if (entries.length != 1)
              throw new Parsererror(List("Internal error: found overloaded procedure"))
            // The result type is compared by reference against the shared unit type: 4 for unit
            // procedures, 3 otherwise.
            return (if (entries.head.asInstanceOf[Proc].resulttype eq GlobalSig.unit_type) 4 else 3)
         }

         if (is_sort)
         {
            if (is_xov) return 6
            else return 1
         }

         if (is_xov) return 2

         // A name whose digit-stripped prefix is an operator but which has no entries itself gets
         // code 46.
         if (prefixentries_ext.exists(x => x._1.isInstanceOf[Op])) 46
         else 0
       }

  def outsigtype(str:String) : Int = outsigtype1(str)

  def outsigtype1(str:String) : Int =     // returns token type of 'str' occurring at the output forms
  {    // may throw Parsererror if identifer 'str' is overloaded in inappropriate way
         if (str=="")  throw new Parsererror(List("outsigtype on empty string???"))

         if (str.head=='$') return 0                                                                // $xyz

         val entries = parser_sig_entries(mksym(str))
         val opentryopt = entries.find(_.isInstanceOf[Op])
         if (opentryopt.isDefined)
            {
              val fixity = opentryopt.get.asInstanceOf[Op].prioint
              // Infix (±2) and unknown priorities map to 4 and 0 so such operators are printed in
              // parentheses.
              fixity match
                  {case 0 => 1
                   case 1 => 2
                   case -1 => 3
                   case 2 => 4           // so terms are always put into parens...
                   case -2 => 4
                   case _ => 0}
            }
         else 0
       }

  def sigtype_opentries(ops:List[Op], is_sort:Boolean, is_xov:Boolean) : Int =
    {
      // Only the first op's type is inspected; the caller passes a nonempty list, and if that
      // first op is a constant the result is 30 whatever the other entries are.
      val ty = ops.head.typ         // nonempty list (ops are grouped by their string representations
      if (!ty.funtypep) return 30      // we have an overloaded constant (warning is detected elsewhere)

      val (regular, rest1) = ops.partition(_.prioint == 0)                  // regular operators
      val (methodfix, rest2) = rest1.partition(_.prioint == 16)             // method application:  a.b
      val (postfix, rest3) = rest2.partition(entry =>                       // regular unary postfix function
                               entry.prioint == 1 && entry.typ.typelist.length == 1)
      val (prefix, infix) = rest3.partition(entry =>                        // regular unary prefix function: ~a, -a
                              entry.prioint == -1 && entry.typ.typelist.length == 1)

      // Only the first prefix entry is checked for 'not; any other op group alongside negation is
      // rejected below.
      val is_negation = !prefix.isEmpty && prefix.head.opsym.equals('not)                  // '~' is unary and interpreted prefix op.

      if (is_negation)  // this is just '~', but could be overloaded with other ops.
      {
        if (!postfix.isEmpty || !methodfix.isEmpty || !infix.isEmpty || !regular.isEmpty)
          throw Parsererror("Found illegally overloaded negation (must be prefix)")
        else
          return 10
      }

      if (!prefix.isEmpty)
      {
        if (!methodfix.isEmpty)
          throw Parsererror("Found illegally overloaded symbol (method and prefix function)")
        if (!postfix.isEmpty)
          throw Parsererror("Found illegally overloaded symbol (postfix and prefix function)")
        if (!regular.isEmpty)
          throw Parsererror("Found illegally overloaded symbol (regular and prefix function)")
        if (is_sort)
          throw Parsererror("Found illegally overloaded symbol (type constructor and prefix function)")
        if (is_xov)
          throw Parsererror("Found illegally overloaded symbol (variable and prefix function)")
        return 8
      }

      if (!infix.isEmpty)
      {
        if (!regular.isEmpty)
          throw Parsererror("Found illegally overloaded symbol (regular and infix function)")
        if (!methodfix.isEmpty)
          throw Parsererror("Found illegally overloaded symbol (infix function and method)")
        if (!prefix.isEmpty)
          throw Parsererror("Found illegally overloaded symbol (prefix and infix function)")
        if (!postfix.isEmpty)
          throw Parsererror("Found illegally overloaded symbol (postfix and infix function)")
        if (is_sort)
          throw Parsererror("Found illegally overloaded symbol (type constructor and infix function)")
        if (is_xov)
          throw Parsererror("Found illegally overloaded symbol (variable and infix function)")
        // All infix overloads must share one priority, since the token type encodes it, e.g. prio
        // 5 gives 35.
        val fixities = infix.map(_.prioint).distinct
        if (fixities.length > 1)
          throw Parsererror("Found illegally overloaded symbol (infix function with prio = " +
            fixities.mkString(", ") + ")")
        return 30 + fixities.head
      }

      // Here infix and prefix are already empty, so only postfix or method forms can combine with
      // the regular one, and never both.
      if (!regular.isEmpty)     // prefer interpretation as non-var:  f' --> f'
      {
         if (is_xov)
           throw Parsererror("Found illegally overloaded symbol (function and variable)")
         if (!methodfix.isEmpty && !postfix.isEmpty)
           throw Parsererror("Found illegally overloaded symbol (method and postfix function)")

         return if (!postfix.isEmpty)
                  (if (is_sort) 62 else 60)
                else if (!methodfix.isEmpty)
                  (if (is_sort) 63 else 61)
                else
                  30
      }

      // Reached only when no regular, prefix or infix entry exists, so at most one of methodfix
      // and postfix is nonempty.
      if (!methodfix.isEmpty && !postfix.isEmpty)
        throw Parsererror("Found illegally overloaded symbol (method and postfix function)")

            if (!methodfix.isEmpty)      // user can type a.b', but system will print (b') a.
            {
               if (is_xov)
                 (if (is_sort) 55 else 51)       // so use either -sort-or-- -term-omv-
               else
                 (if (is_sort) 53 else 11)
            }
         else
            if (!postfix.isEmpty)
            {
               if (is_xov)
                 (if (is_sort) 56 else 52)
               else
                 (if (is_sort) 54 else 7)
            }
         else
             throw Parsererror("Internal error in sigmvtype for symbol "+ops.head.opsym.name)
    }

  /**
   * Classifies a single operator entry using the same codes as sigtype_opentries, without overload
   * checks.
   */
  def sigtype_opentry(entry:Op, is_sort:Boolean, is_xov:Boolean) : Int =
    {
      val ty = entry.typ
      if (!ty.funtypep) return 30      // we have a constant, so this is a regular function without args

      val soli = ty.typelist
      val fixity = entry.prioint  // fixity
      if (fixity==0) 30		// get normal function;    user can type f, system will print f.
      else
      if (fixity==16)
         {
            if (is_xov)
              (if (is_sort) 55 else 51)       // so use either -sort-or-- -term-omv-
            else
              (if (is_sort) 53 else 11)
         }
      else
       if (soli.length==1)      // user can type a.b', but system will print (b') a.
         if (entry.opsym.equals('not)) return 10                             // ~
         else if (fixity==1)
                 {
                   if (is_xov) (if (is_sort) 56 else 52)
                   else        (if (is_sort) 54 else 7)
                 }
              else 8		// unary operator
      else
        // Binary operators encode their priority in the code, e.g. fixity -3 gives 27.
        if (soli.length==2) 30+fixity		// infix op.
        else		// overloaded constant
            // Ops with zero or more than two arguments fall back to sort, variable or constant
            // codes.
            if (is_sort) { if (is_xov) 6 else 1 }
            else { if (is_xov) 2 else 30 }	// fall back on constant
    }

  def mvtype(str:String) : Int = mvtype1(str)

  def mvtype1(str:String) : Int =
  {
    if (str=="")  throw new Parsererror(List("mvtype on empty string???"))
    // Only names starting with '$' are metavariables; everything else is 0.
    if (!(str.head=='$')) return 0

    val entries = GlobalSig.kept_mv_entries(mksym(str))

    // When a name has several metavariable kinds, the first match in this order wins.
    if (entries.exists(_.isInstanceOf[Flmv])) 1
    else if (entries.exists(_.isInstanceOf[Exprmv])) 2
    else if (entries.exists(_.isInstanceOf[Termmv])) 3
    else if (entries.exists(_.isInstanceOf[Progmv])) 4
    else if (entries.exists(_.isInstanceOf[Xmv])) 6
    else if (entries.exists(_.isInstanceOf[Vdlmv])) 7
    else if (entries.exists(_.isInstanceOf[Vlmv])) 8
    else if (entries.exists(_.isInstanceOf[Parasgmv])) 10
    else if (entries.exists(_.isInstanceOf[Opmv])) 11
    else if (entries.exists(_.isInstanceOf[Ehlmv])) 12
    else if (entries.exists(_.isInstanceOf[Eslmv])) 13
    else 0
  }

}
