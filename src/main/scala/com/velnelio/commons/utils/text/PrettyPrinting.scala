/*
 * Renders arbitrary values as readable text and offers that rendering as a pp string interpolator.
 * Printer.append dispatches on runtime type, recursing through options, eithers, collections and
 * products into one shared StringBuilder; the print methods wrap it with a fresh builder and
 * return the string.
 */
package com.velnelio.commons.utils.text

object PrettyPrinting {
	import org.joda.time._
	import org.joda.time.format._

	private val periodFormat = new PeriodFormatterBuilder()
		.appendYears().appendSuffix("y ")
		.appendMonths().appendSuffix("mo ")
		.appendDays().appendSuffix("d ")
		.appendHours().appendSuffix("h ")
		.appendMinutes().appendSuffix("m ")
		.appendSeconds().appendSuffix("s ")
		.appendMillis().appendSuffix("ms ")
		.toFormatter()

	/**
	 * Instants always print in UTC, whatever their own zone, to milliseconds.
	 */
	private val dateFormat = DateTimeFormat.forPattern("YYYY-MM-dd HH:mm:ss.SSS").withZoneUTC()

	type skipPrinting = SkipPrinting

	// Prints every element with printValue, separated by ", "
	private[text] def printIterator[K](to: StringBuilder, iter: Iterator[K])(printValue: (StringBuilder, K) => Unit): Unit = {
		// An empty iterator appends nothing, so an empty list prints as [].
		while (iter.hasNext) {
			printValue(to, iter.next())
			if (iter.hasNext) to.append(", ")
		}
	}

	private def buildToString(fn: StringBuilder => Unit): String = {
		val builder = new StringBuilder
		fn(builder)
		builder.toString()
	}

	/**
	 * Extends Any so the PP value class can mix it in; context holds the literal's parts.
	 */
	trait Printer extends Any {
		import java.util.Date
		def context: StringContext

		def appendMap(to: StringBuilder, map: scala.collection.Map[Any, Any]): Unit = {
			to.append("{")
			printIterator(to, map.iterator) { case (to, (k, v)) =>
				append(to, k)
				to.append(" -> ")
				append(to, v)
			}
			to.append("}")
		}

		def printMap(map: scala.collection.Map[Any, Any]): String = buildToString(appendMap(_, map))

		def appendTraversable(to: StringBuilder, tr: Traversable[Any], prefix: String = "(", suffix: String = ")"): Unit = {
			to.append(prefix)
			printIterator(to, tr.toIterator) { case (to, v) =>
				append(to, v)
			}
			to.append(suffix)
		}

		def printTraversable(tr: Traversable[Any], prefix: String = "(", suffix: String = ")"): String =
			buildToString(appendTraversable(_, tr, prefix, suffix))

		def append(to: StringBuilder, value: Any): Unit = {
			// Order matters: the Option and Either cases precede Product, and Map, Seq and Set
			// precede the general Traversable case, which would also match them.
			value match {
				case v: PrettyPrintable => to.append(v.prettyPrint)
				// Plain-string form avoids exponents: 1E+3 prints as 1000.
				case v: BigDecimal      => to.append(v.bigDecimal.toPlainString)
				case v: java.math.BigDecimal      => to.append(v.toPlainString)
				case v: ReadablePeriod  =>
					// Normalizing to years, months, days and smaller fields folds overflow upward. For
					// example, 90000 ms prints as "1m 30s". Trim drops the trailing suffix space.
					val normalized = v.toPeriod.normalizedStandard(PeriodType.yearMonthDayTime())
					to.append(periodFormat.print(normalized).trim)
				case v: ReadableInstant => to.append(dateFormat.print(v))
				case v: ReadableInterval => to.append(dateFormat.print(v.getStart)).append(" - ").append(dateFormat.print(v.getEnd))
				case v: Date            =>
					// Re-enters append so dates reuse the UTC instant format.
					append(to, new DateTime(v.getTime))
				case None               => to.append("<N/A>")
				case Some(v)            => append(to, v)
				case Left(v) =>
					to.append("Left(")
					append(to, v)
					to.append(")")
				case Right(v) =>
					to.append("Right(")
					append(to, v)
					to.append(")")

				case v: scala.collection.Map[_, _]    => appendMap(to, v.asInstanceOf[scala.collection.Map[Any, Any]])
				// For example, List(1, 2) prints [1, 2] and Set(1) prints {1}.
				case v: Seq[_]       => appendTraversable(to, v, "[", "]")
				case v: scala.collection.Set[_]       => appendTraversable(to, v, "{", "}")
				case v: Traversable[_]    => appendTraversable(to, v)
				case v: Product      => ProductPrinter.print(to, v, append)
				case ""              => to.append("\"\"")
				case _               => to.append(String.valueOf(value))
			}
		}

		def print(value: Any): String = buildToString(append(_, value))

		/**
		 * Arguments are rendered with print before joining with the escaped literal parts, so
		 * pp"x=${Some(3)}" yields x=3.
		 */
		def pp(args: Any*): String = {
			this.context.standardInterpolator(StringContext.treatEscapes, args.view.map(print))
		}
	}

	/**
	 * Importing this enables pp"..." literals on any string context.
	 */
	implicit class PP(val context: StringContext) extends AnyVal with Printer
}
