package kiv

package object printer {
  /** A value prepared for printing. */
  type Prepobj = String
}
