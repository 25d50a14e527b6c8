/*
 * Groups a module, its parsed instantiated specification and the located closing keyword.
 */
package kiv.parser
import kiv.module._

case class PreModule(module:Module, preinstspec : PreInstantiatedSpec, endmoduleKeyword : StringAndLocation)
