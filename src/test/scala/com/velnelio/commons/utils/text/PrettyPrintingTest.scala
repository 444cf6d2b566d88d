/*
 * Checks the pp interpolator. Products print as Name(field = value) without skipPrinting fields,
 * None as <N/A>, and empty strings quoted; Periods print in short units, and maps, sequences and
 * tuples in their own brackets.
 */
package com.velnelio.commons.utils.text

import com.velnelio.commons.utils.text.PrettyPrinting._
import org.joda.time.Period
import org.junit.Assert._
import org.junit.Test

case class Account(name: String, @PrettyPrinting.skipPrinting password: String, owner: Option[Owner])
case class Owner(id: Int)

class PrettyPrintingTest {
  @Test def printsValuesAndProductsWithoutSkippedFields(): Unit = {
    val account = Account("main", "secret", Some(Owner(7)))
    assertEquals("Account(name = main, owner = Owner(id = 7)) in 1m 30s",
      pp"$account in ${Period.millis(90000)}")
    // 14 months plus a week and 3 days carries into 1y 2mo and folds the week into 10d.
    assertEquals("1y 2mo 10d", pp"${Period.months(14).plusWeeks(1).plusDays(3)}")
    assertEquals("Account(name = \"\", owner = <N/A>)", pp"${Account("", "secret", None)}")
    assertEquals("{a -> [1, 2]} (1, 2)", pp"${Map("a" -> Seq(1, 2))} ${(1, 2)}")
  }
}
