package kiv.parser

import kiv.signature.{GlobalSig, Signature}
import org.junit.Assert._
import org.junit.Test

class ExprTest {
  /** The self-check of Parse.main: true against the empty signature. */
  @Test def selfcheck(): Unit = {
    val psig = Signature.empty_signature.toCurrentsigWithKeep.toParsersig(Nil)
    val res = Parse.parse_expr("true", psig, GlobalSig.bool_type)
    assertEquals(GlobalSig.true_rop, res)
    assertEquals("true", res.toString)
  }
}
